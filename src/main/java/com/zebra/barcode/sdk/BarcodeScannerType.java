/*
 * The transports a scanner can use: classic Bluetooth, Bluetooth Low Energy or USB.
 */
package com.zebra.barcode.sdk;

public enum BarcodeScannerType {
    BLUETOOTH,
    BLUETOOTH_LE,
    USB
}
