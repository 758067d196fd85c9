package com.zebra.barcode.sdk;

/**
 * A listed scanner, known by its hardware serial number.
 */
public class BarcodeScannerInfo {

    private final String hardwareId;

    BarcodeScannerInfo(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public String getHardwareId() {
        return hardwareId;
    }
}
