/*
 * LegacySdkEventHandler implements this interface. It forwards the barcode, image, video, binary
 * data, firmware update and auxiliary scanner callbacks to listeners, and it leaves the four
 * scanner and session callbacks empty.
 */
package com.zebra.scannercontrol;

/**
 * Callbacks through which the SDK reports scanners, sessions and the data they send.
 */
public interface IDcsSdkApiDelegate {
	void dcssdkEventScannerAppeared(DCSScannerInfo availableScanner);

	void dcssdkEventScannerDisappeared(int scannerID);

	void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo activeScanner);

	void dcssdkEventCommunicationSessionTerminated(int scannerID);

	void dcssdkEventBarcode(byte[] barcodeData, int barcodeType, int fromScannerID);

	void dcssdkEventImage(byte[] imageData, int fromScannerID);

	void dcssdkEventVideo(byte[] videoFrame, int fromScannerID);

	void dcssdkEventBinaryData(byte[] binaryData, int fromScannerID);

	void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent firmwareUpdateEvent);

	void dcssdkEventAuxScannerAppeared(DCSScannerInfo newTopology, DCSScannerInfo auxScanner);
}
