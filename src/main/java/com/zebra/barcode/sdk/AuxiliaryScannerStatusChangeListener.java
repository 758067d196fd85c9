/*
 * Callback through which LegacySdkEventHandler passes on an auxiliary scanner's appearance and the
 * new topology.
 */
package com.zebra.barcode.sdk;

import com.zebra.scannercontrol.DCSScannerInfo;

public interface AuxiliaryScannerStatusChangeListener {

    void onAuxiliaryScannerAppeared(DCSScannerInfo newTopology, DCSScannerInfo auxScanner);
}
