/*
 * Callback that receives each firmware update event exactly as the SDK delivered it.
 */
package com.zebra.barcode.sdk;

import com.zebra.scannercontrol.FirmwareUpdateEvent;

public interface FirmwareUpdateEventListener {

    void onFirmwareUpdateEvent(FirmwareUpdateEvent firmwareUpdateEvent);
}
