/*
 * Wraps one scanner, found by its hardware ID, behind the BarcodeScanner interface by forwarding
 * connect and disconnect to the shared legacySdkProxy with the numeric ID looked up at
 * construction. Connection state is kept in a local flag that changes only after the proxy call
 * returns normally. Listener registration goes to the single handler from
 * LegacySdkEventHandler.getEventHandler(), passes no scanner ID and does not need a connection
 * first.
 */
package com.zebra.barcode.sdk;

public class ZebraBarcodeScanner implements BarcodeScanner {

    /**
     * Overwritten by the constructor's lookup; if that lookup throws, the constructor throws too
     * and no instance exists.
     */
    int scannerId = -1;
    boolean connected = false;

    public ZebraBarcodeScanner(BarcodeScannerInfo scannerInfo) throws BarcodeScannerSdkException {
        scannerId = BarcodeScannerSdk.legacySdkProxy.getScannerId(scannerInfo.getHardwareId());
    }

    @Override
    public void connect() throws BarcodeScannerSdkException {
        BarcodeScannerSdk.legacySdkProxy.connect(scannerId);
        // Set only after the proxy call, so if connect throws the flag stays false.
        connected = true;
    }

    @Override
    public void disconnect() throws BarcodeScannerSdkException {
        BarcodeScannerSdk.legacySdkProxy.disconnect(scannerId);
        // Cleared only after the proxy call, so a failing disconnect leaves the flag true.
        connected = false;
    }

    @Override
    public boolean isConnected() {
        // Reports the local flag without asking the device.
        return connected;
    }

    @Override
    public void addBarcodeDataListener(BarcodeDataListener listener) {
        LegacySdkEventHandler.getEventHandler().addDataEventListener(listener);
    }

    @Override
    public void addImageListener(ImageListener listener) {
        LegacySdkEventHandler.getEventHandler().addImageEventListener(listener);
    }

    @Override
    public void addVideoListener(VideoListener listener) {
        LegacySdkEventHandler.getEventHandler().addVideoEventListener(listener);
    }

    @Override
    public void addBinaryDataListener(BinaryDataListener listener) {
        LegacySdkEventHandler.getEventHandler().addBinaryDataEventListener(listener);
    }

    @Override
    public void addFirmwareUpdateEventListener(FirmwareUpdateEventListener listener) {
        LegacySdkEventHandler.getEventHandler().addFirmwareUpdateEventListener(listener);
    }

    @Override
    public void addAuxiliaryScannerStatusChangeListener(AuxiliaryScannerStatusChangeListener listener) {
        LegacySdkEventHandler.getEventHandler().addAuxiliaryScannerStatusChangeListener(listener);
    }

}
