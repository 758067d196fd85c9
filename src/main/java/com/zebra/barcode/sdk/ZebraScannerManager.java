/*
 * Lists the available scanners of one connection type by delegating to sub-managers chosen at
 * construction and merging their results.
 */
package com.zebra.barcode.sdk;

import java.util.ArrayList;

public class ZebraScannerManager implements BarcodeScannerManager {

    ArrayList<BarcodeScannerManager> remoteScannerManagers = new ArrayList<BarcodeScannerManager>();

    public ZebraScannerManager(final BarcodeScannerType barcodeScannerType) {

        // BLUETOOTH and BLUETOOTH_LE both get a BluetoothScannerManager; any other type adds none,
        // so getScanners then returns an empty list.
        if (barcodeScannerType == BarcodeScannerType.BLUETOOTH) {
            remoteScannerManagers.add(new BluetoothScannerManager());
        }
        if (barcodeScannerType == BarcodeScannerType.BLUETOOTH_LE) {
            remoteScannerManagers.add(new BluetoothScannerManager());
        }
        if (barcodeScannerType == BarcodeScannerType.USB) {
            remoteScannerManagers.add(new UsbScannerManager());
        }
    }

    @Override
    public ArrayList<BarcodeScannerInfo> getScanners() throws BarcodeScannerSdkException {
        ArrayList<BarcodeScannerInfo> scannerInfoArray = new ArrayList<BarcodeScannerInfo>();

        // Results are appended in list order; an exception from any manager propagates, and the
        // partial list is dropped.
        for (BarcodeScannerManager manager : remoteScannerManagers) {
            scannerInfoArray.addAll(manager.getScanners());
        }

        return scannerInfoArray;
    }
}
