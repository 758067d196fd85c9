/*
 * Callback that receives a scanner's binary data bytes together with its scanner ID.
 */
package com.zebra.barcode.sdk;

public interface BinaryDataListener {

    void onBinaryData(byte[] binaryData, int scannerId);
}
