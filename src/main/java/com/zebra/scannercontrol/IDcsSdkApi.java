/*
 * Calls an app makes on the scanner SDK. Most report a DCSSDK_RESULT, which callers compare with
 * DCSSDK_RESULT_SUCCESS as LegacySdkProxy.check does. Several calls come in two forms: one fills a
 * caller's list or StringBuilder and returns a status, the other returns the data itself.
 */
package com.zebra.scannercontrol;

import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_BT_PROTOCOL;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;

import java.util.List;

/**
 * The public calls of the scanner SDK.
 */
public interface IDcsSdkApi {
	/**
	 * BarcodeScannerSdk.start passes the LegacySdkEventHandler singleton here before subscribing
	 * to events.
	 */
	DCSSDK_RESULT dcssdkSetDelegate(IDcsSdkApiDelegate sdkDelegate);

	DCSSDK_RESULT dcssdkClose();

	String dcssdkGetVersion();

	/**
	 * Returns a BarCodeView that draws a Code 128 symbol, which a drag on the view can resize.
	 */
	BarCodeView dcssdkGetPairingBarcode(DCSSDK_BT_PROTOCOL bt_protocol, DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG scannerConfig, String btAddress);

	BarCodeView dcssdkGetPairingBarcode(DCSSDK_BT_PROTOCOL bt_protocol, DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG scannerConfig);

	DCSSDKDefs.DCSSDK_RESULT dcssdkSetBTAddress(String btAddress);

	DCSSDKDefs.DCSSDK_RESULT dcssdkClearBTAddress();

	BarCodeView dcssdkGetUSBSNAPIWithImagingBarcode();

	DCSSDK_RESULT dcssdkStartScanForTopologyChanges();

	DCSSDKDefs.DCSSDK_RESULT dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE operationalMode);

	/**
	 * The mask ORs DCSSDK_EVENT values together; start ORs every one of them.
	 */
	DCSSDK_RESULT dcssdkSubsribeForEvents(int notificationsMask);

	DCSSDK_RESULT dcssdkUnsubsribeForEvents(int notificationsMask);

	DCSSDK_RESULT dcssdkGetAvailableScannersList(List<DCSScannerInfo> availableScannersList);

	/**
	 * LegacySdkProxy.getScannerId calls addAll on the returned list, so that list must be
	 * modifiable.
	 */
	List<DCSScannerInfo> dcssdkGetAvailableScannersList();

	DCSSDK_RESULT dcssdkStartScanForAvailableDevices();

	DCSSDK_RESULT dcssdkStopScanningDevices();

	DCSSDK_RESULT dcssdkGetActiveScannersList(List<DCSScannerInfo> activeScannersList);

	List<DCSScannerInfo> dcssdkGetActiveScannersList();

	/**
	 * LegacySdkProxy turns any result other than success into a BarcodeScannerSdkException that
	 * names the call and the scanner.
	 */
	DCSSDK_RESULT dcssdkEstablishCommunicationSession(int scannerID);

	DCSSDK_RESULT dcssdkTerminateCommunicationSession(int scannerID);

	DCSSDK_RESULT dcssdkEnableAvailableScannersDetection(boolean availableScannerDetection);

	DCSSDK_RESULT dcssdkEnableBluetoothScannersDiscovery(boolean enableSTCmode);

	DCSSDK_RESULT dcssdkSetSTCEnabledState(boolean stcEnabled);

	DCSSDK_RESULT dcssdkEnableAutomaticSessionReestablishment(boolean enable, int scannerID);

	/**
	 * The three forms differ in whether a scanner ID is given and whether the reply comes back in
	 * outXML or as the return value.
	 */
	DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE commandOpCode, String inXML, StringBuilder outXML, int scannerID);

	DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE commandOpCode, String inXML, StringBuilder outXML);

	String dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE commandOpCode, String inXML);

	DCSSDK_RESULT dcssdkExecuteSSICommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE commandOpCode, String inXML, StringBuilder outXML, int scannerID);

	DCSSDK_RESULT dcssdkSetIDCConfig(IDCConfig idcConfig);

	IDCConfig dcssdkGetIDCConfig();
}
