/*
 * Holds one decoded barcode: its raw bytes, stored as passed in and not copied, its numeric type
 * and the ID of the scanner that read it.
 */
package com.zebra.scannercontrol;

class Barcode {
	int barcodeType;
	int scannerID;

	byte [] barcodeData;

	public int getBarcodeType() {
		return barcodeType;
	}

	public byte[] getBarcodeData() {
		return barcodeData;
	}

	public int getScannerID() {
		return scannerID;
	}

	public Barcode(byte[] barcodeData, int barcodeType, int scannerID) {
		this.barcodeData = barcodeData;
		this.barcodeType = barcodeType;
		this.scannerID = scannerID;
	}
}
