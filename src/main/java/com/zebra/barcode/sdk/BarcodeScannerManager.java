package com.zebra.barcode.sdk;

import java.util.ArrayList;

/**
 * Lists the scanners a calling app can connect to.
 */
public interface BarcodeScannerManager {

    ArrayList<BarcodeScannerInfo> getScanners() throws BarcodeScannerSdkException;
}
