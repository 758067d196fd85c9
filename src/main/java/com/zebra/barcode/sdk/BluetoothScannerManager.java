/*
 * Keeps the SDK handler's available scanners whose connection type is normal Bluetooth.
 * BarcodeScannerSdk.start must run first, because legacySdkProxy stays null until then.
 */
package com.zebra.barcode.sdk;

import com.zebra.scannercontrol.DCSSDKDefs;

import java.util.ArrayList;

/**
 * Lists the available classic Bluetooth scanners.
 */
public class BluetoothScannerManager implements BarcodeScannerManager {

    @Override
    public ArrayList<BarcodeScannerInfo> getScanners() throws BarcodeScannerSdkException {
        return BarcodeScannerSdk.legacySdkProxy.getScanners(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL);
    }
}
