/*
 * Callback that receives each barcode's raw bytes, its type code and the scanner ID.
 */
package com.zebra.barcode.sdk;

public interface BarcodeDataListener {

    void onBarcodeData(byte[] barcodeData, int barcodeType, int scannerId);
}
