package com.zebra.barcode.sdk;

import android.content.Context;

import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.SDKHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of the API. start creates the one SDK handler every scanner and manager of this
 * package goes through, by way of legacySdkProxy.
 */
public class BarcodeScannerSdk {

    static LegacySdkProxy legacySdkProxy;

    /**
     * Listens for classic Bluetooth and USB scanners, with every event passed to the
     * LegacySdkEventHandler.
     */
    public static void start(Context context) {
        SDKHandler sdkHandler = new SDKHandler(context);
        sdkHandler.dcssdkSetDelegate(LegacySdkEventHandler.getEventHandler());
        int notificationsMask = 0;
        for (DCSSDKDefs.DCSSDK_EVENT event : DCSSDKDefs.DCSSDK_EVENT.values()) {
            notificationsMask |= event.value;
        }
        sdkHandler.dcssdkSubsribeForEvents(notificationsMask);
        sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);
        sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI);
        legacySdkProxy = new LegacySdkProxy(sdkHandler);
    }

    /**
     * Maps the API's calls onto the SDK handler and its results onto BarcodeScannerSdkException.
     */
    static class LegacySdkProxy {

        private final SDKHandler sdkHandler;

        LegacySdkProxy(SDKHandler sdkHandler) {
            this.sdkHandler = sdkHandler;
        }

        /**
         * The available scanners of one transport.
         */
        ArrayList<BarcodeScannerInfo> getScanners(DCSSDKDefs.DCSSDK_CONN_TYPES connectionType) {
            ArrayList<BarcodeScannerInfo> scanners = new ArrayList<BarcodeScannerInfo>();
            for (DCSScannerInfo scannerInfo : sdkHandler.dcssdkGetAvailableScannersList()) {
                if (scannerInfo.getConnectionType() == connectionType) {
                    scanners.add(new BarcodeScannerInfo(scannerInfo.getScannerHWSerialNumber()));
                }
            }
            return scanners;
        }

        /**
         * Looks in the available scanners, then the active ones.
         */
        int getScannerId(String hardwareId) throws BarcodeScannerSdkException {
            List<DCSScannerInfo> scanners = sdkHandler.dcssdkGetAvailableScannersList();
            scanners.addAll(sdkHandler.dcssdkGetActiveScannersList());
            for (DCSScannerInfo scannerInfo : scanners) {
                if (scannerInfo.getScannerHWSerialNumber() != null && scannerInfo.getScannerHWSerialNumber().equals(hardwareId)) {
                    return scannerInfo.getScannerID();
                }
            }
            throw new BarcodeScannerSdkException("No scanner with hardware id " + hardwareId);
        }

        void connect(int scannerId) throws BarcodeScannerSdkException {
            check(sdkHandler.dcssdkEstablishCommunicationSession(scannerId), "connect", scannerId);
        }

        void disconnect(int scannerId) throws BarcodeScannerSdkException {
            check(sdkHandler.dcssdkTerminateCommunicationSession(scannerId), "disconnect", scannerId);
        }

        private void check(DCSSDKDefs.DCSSDK_RESULT result, String call, int scannerId) throws BarcodeScannerSdkException {
            if (result != DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
                throw new BarcodeScannerSdkException(call + " of scanner " + scannerId + " failed: " + result);
            }
        }
    }
}
