/*
 * Callback that receives each video frame's bytes together with its scanner ID.
 */
package com.zebra.barcode.sdk;

public interface VideoListener {

    void onVideoFrame(byte[] videoFrame, int scannerId);
}
