/*
 * Checked error with a message, thrown by LegacySdkProxy for an unknown hardware ID or a failed
 * call.
 */
package com.zebra.barcode.sdk;

public class BarcodeScannerSdkException extends Exception {

    public BarcodeScannerSdkException(String message) {
        super(message);
    }
}
