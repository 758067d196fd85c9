/*
 * Connecting and disconnecting can fail with BarcodeScannerSdkException. Listeners are added by
 * event kind: barcode data, images, video frames, binary data, firmware updates and auxiliary
 * scanner appearances.
 */
package com.zebra.barcode.sdk;

/**
 * One scanner a calling app connects to and receives events from.
 */
public interface BarcodeScanner {

    void connect() throws BarcodeScannerSdkException;

    void disconnect() throws BarcodeScannerSdkException;

    boolean isConnected();

    void addBarcodeDataListener(BarcodeDataListener listener);

    void addImageListener(ImageListener listener);

    void addVideoListener(VideoListener listener);

    void addBinaryDataListener(BinaryDataListener listener);

    void addFirmwareUpdateEventListener(FirmwareUpdateEventListener listener);

    void addAuxiliaryScannerStatusChangeListener(AuxiliaryScannerStatusChangeListener listener);
}
