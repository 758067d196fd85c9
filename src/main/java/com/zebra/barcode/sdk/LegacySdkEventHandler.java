/*
 * Fans SDK events out to the API's listeners. BarcodeScannerSdk.start registers the single
 * instance as the SDK handler's delegate. The package-private add methods each append to one
 * copy-on-write list per event kind. Each event callback walks its list in the order listeners
 * were added. Listeners are never removed. The handler does not filter by scanner: every listener
 * in a list gets each event of its kind, with the scanner ID passed along.
 */
package com.zebra.barcode.sdk;

import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.FirmwareUpdateEvent;
import com.zebra.scannercontrol.IDcsSdkApiDelegate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The delegate of the SDK handler: passes each event on to every listener added for its kind.
 * Scanner and session events have no listeners and are dropped.
 */
public class LegacySdkEventHandler implements IDcsSdkApiDelegate {

    /**
     * Created when the class loads, and the constructor is private, so getEventHandler always
     * returns this object; listeners added anywhere reach the delegate the SDK calls.
     */
    private static final LegacySdkEventHandler eventHandler = new LegacySdkEventHandler();

    // Events arrive on the SDK's reader threads while listeners may be added from others.
    private final List<BarcodeDataListener> dataEventListeners = new CopyOnWriteArrayList<>();
    private final List<ImageListener> imageEventListeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoEventListeners = new CopyOnWriteArrayList<>();
    private final List<BinaryDataListener> binaryDataEventListeners = new CopyOnWriteArrayList<>();
    private final List<FirmwareUpdateEventListener> firmwareUpdateEventListeners = new CopyOnWriteArrayList<>();
    private final List<AuxiliaryScannerStatusChangeListener> auxiliaryScannerStatusChangeListeners = new CopyOnWriteArrayList<>();

    private LegacySdkEventHandler() {
    }

    public static LegacySdkEventHandler getEventHandler() {
        return eventHandler;
    }

    /**
     * There is no duplicate check, so a listener added twice is called twice for each event.
     */
    void addDataEventListener(BarcodeDataListener listener) {
        dataEventListeners.add(listener);
    }

    void addImageEventListener(ImageListener listener) {
        imageEventListeners.add(listener);
    }

    void addVideoEventListener(VideoListener listener) {
        videoEventListeners.add(listener);
    }

    void addBinaryDataEventListener(BinaryDataListener listener) {
        binaryDataEventListeners.add(listener);
    }

    void addFirmwareUpdateEventListener(FirmwareUpdateEventListener listener) {
        firmwareUpdateEventListeners.add(listener);
    }

    void addAuxiliaryScannerStatusChangeListener(AuxiliaryScannerStatusChangeListener listener) {
        auxiliaryScannerStatusChangeListeners.add(listener);
    }

    /**
     * Empty, so appearance, disappearance and session changes reach no listener.
     */
    @Override
    public void dcssdkEventScannerAppeared(DCSScannerInfo availableScanner) {
    }

    @Override
    public void dcssdkEventScannerDisappeared(int scannerID) {
    }

    @Override
    public void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo activeScanner) {
    }

    @Override
    public void dcssdkEventCommunicationSessionTerminated(int scannerID) {
    }

    /**
     * The copy-on-write iterator walks a snapshot, so a listener added during dispatch first hears
     * the next event. If a listener throws, the loop stops and the listeners after it miss that
     * event.
     */
    @Override
    public void dcssdkEventBarcode(byte[] barcodeData, int barcodeType, int fromScannerID) {
        for (BarcodeDataListener listener : dataEventListeners) {
            // Every listener gets the same array, so a change one listener makes is visible to the
            // listeners after it.
            listener.onBarcodeData(barcodeData, barcodeType, fromScannerID);
        }
    }

    @Override
    public void dcssdkEventImage(byte[] imageData, int fromScannerID) {
        for (ImageListener listener : imageEventListeners) {
            listener.onImage(imageData, fromScannerID);
        }
    }

    @Override
    public void dcssdkEventVideo(byte[] videoFrame, int fromScannerID) {
        for (VideoListener listener : videoEventListeners) {
            listener.onVideoFrame(videoFrame, fromScannerID);
        }
    }

    @Override
    public void dcssdkEventBinaryData(byte[] binaryData, int fromScannerID) {
        for (BinaryDataListener listener : binaryDataEventListeners) {
            listener.onBinaryData(binaryData, fromScannerID);
        }
    }

    @Override
    public void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent firmwareUpdateEvent) {
        for (FirmwareUpdateEventListener listener : firmwareUpdateEventListeners) {
            listener.onFirmwareUpdateEvent(firmwareUpdateEvent);
        }
    }

    @Override
    public void dcssdkEventAuxScannerAppeared(DCSScannerInfo newTopology, DCSScannerInfo auxScanner) {
        for (AuxiliaryScannerStatusChangeListener listener : auxiliaryScannerStatusChangeListeners) {
            listener.onAuxiliaryScannerAppeared(newTopology, auxScanner);
        }
    }
}
