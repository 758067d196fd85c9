/*
 * Callback that receives a scanner's image bytes together with its scanner ID.
 */
package com.zebra.barcode.sdk;

public interface ImageListener {

    void onImage(byte[] imageData, int scannerId);
}
