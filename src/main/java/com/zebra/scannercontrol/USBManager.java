/*
 * Finds attached USB devices matching one vendor/product ID pair and turns those the app may
 * already use into initialized USBScanner objects, which are added to a set the caller supplies. A
 * matching device without permission is not added; instead permission is requested and a broadcast
 * receiver is registered, and a later grant hands the device to the SDKHandler through
 * usbDeviceAppeared. The context, system UsbManager and SDKHandler live in static fields shared by
 * all instances. The constructor and setNotifier must therefore run before
 * getAvailableScannersList, which uses both.
 */
package com.zebra.scannercontrol;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

class USBManager {
    //Vendor and product IDs of the supported SNAPI scanner
    public static final int SYMBOL_VENDOR_ID = 0x05E0;
    /**
     * A device counts as a scanner only when both its vendor ID and its product ID equal these
     * constants; all other devices are logged and skipped.
     */
    public static final int SNAPI_PRODUCT_ID = 0x1900;

    /**
     * Static but reassigned by every constructor call; it is the log tag for both the scan and the
     * permission receiver.
     */
    private static String TAG;
    /**
     * Refreshed on every scan; the permission receiver reuses the last stored value when it
     * forwards a granted device.
     */
    private static UsbManager mUSBManager;

    /**
     * Set only through setNotifier; the already-available check and the device-appeared callback
     * both go through it, so it must be set before scanning.
     */
    private static SDKHandler sdkHandler;
    private static Context context;
    /**
     * Links the permission PendingIntent to the receiver's IntentFilter; both must use this same
     * action or the grant never reaches the receiver.
     */
    private final static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    public USBManager(Context context)
    {
        TAG=this.getClass().getSimpleName();
        // Kept statically and used later to look up the USB service and to register and unregister
        // the permission receiver.
        USBManager.context = context;
    }

    public void getAvailableScannersList(Set<USBScanner> scannerList) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Started");

        // If the service lookup yields null, nothing else runs and the caller's set is left
        // unchanged.
        mUSBManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        if (mUSBManager != null) {


            HashMap<String, UsbDevice> deviceList = mUSBManager.getDeviceList();

            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() System has " + deviceList.size() + " USB devices");

            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

            while (deviceIterator.hasNext()) {
                UsbDevice device = deviceIterator.next();
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Device " + device.getDeviceName() +
                        " vendorID is " + device.getVendorId() +
                        " productID is " + device.getProductId()
                );

                // For example, a device with vendor 0x05E0 and product 0x1900 passes, while one
                // with the same vendor and any other product is skipped.
                if (device.getVendorId() == SYMBOL_VENDOR_ID  && device.getProductId() == SNAPI_PRODUCT_ID ) {

                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Matching device found");



                    // With permission the scanner is built now; without it the request is
                    // asynchronous and this call adds nothing for the device.
                    if (mUSBManager.hasPermission(device))
                    {
                        //if has permissions no need to request it.

                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() manager has permissions to communicate with the device");

                        // Skips hardware the SDK handler already tracks, so repeated scans do not
                        // create a second scanner object for the same device.
                        if (sdkHandler.isAlreadyAvailable(device))
                        {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Device is already available");
                            continue;
                        }

                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Creating a new USB device object");

                        USBScanner scanner = new USBScanner(context);



                        scanner.setScannerName(device.getDeviceName());
                        scanner.setInternalName(device.getDeviceName());
                        scanner.setProductID(device.getProductId());
                        scanner.setVendorID(device.getVendorId());
                        scanner.setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI);
                        // The scanner gets the system manager and the raw device so it has what it
                        // needs to open its own connection during initialize.
                        scanner.setUSBManager(mUSBManager);
                        scanner.setHWDevice(device);

                            // Only a scanner whose initialize returns true goes into the set; a
                            // failed one is logged and dropped.
                            if (scanner.initialize(sdkHandler)) {
                                scannerList.add(scanner);
                                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() " + scanner.getScannerName() + " has added in to the scannerList");
                            }
                            else
                            {
                                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() " + scanner.getScannerName() + " Unable to initialize. Ignore that. ");
                            }
                    }
                    else
                    {
                        //request permission; the result arrives in mUsbPermissionReceiverInit
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Matching device found and permission requested");


                        // Every request uses request code 0 and the same action, so one
                        // PendingIntent serves all devices; the device itself comes back in the
                        // broadcast's EXTRA_DEVICE extra.
                        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                        // registered once, however many devices ask
                        try {
                            // Unregistering before registering leaves exactly one registration
                            // across several devices and repeated scans; the receiver stays
                            // registered after the scan returns.
                            context.unregisterReceiver(mUsbPermissionReceiverInit);
                        } catch (IllegalArgumentException e) {
                            // not registered yet
                        }
                        context.registerReceiver(mUsbPermissionReceiverInit, filter);

                        // Returns at once; the user's answer arrives later as an
                        // ACTION_USB_PERMISSION broadcast.
                        mUSBManager.requestPermission(device, permissionIntent);

                    }
                }
            }

            // The count covers the whole set, including any entries the caller had already put in
            // it.
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Completed and found " + scannerList.size() + " USB Scanners that has permissions");

        }

    }



    /**
     * Devices granted after a scan reach the SDK only through this receiver, which calls
     * sdkHandler.usbDeviceAppeared instead of adding to a list. A denial, or a missing grant flag
     * (which defaults to false), is only logged.
     */
    private final BroadcastReceiver mUsbPermissionReceiverInit = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the anonymous receiver instance itself.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // A grant that carries no device extra is ignored without logging.
                        if (device != null) {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mUsbPermissionReceiverInit() Permission received. Scanner appeared event sent");
                            sdkHandler.usbDeviceAppeared(device, mUSBManager);

                        }
                    } else {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mUsbPermissionReceiverInit() Permission NOT received.");
                    }

                }
            }
        }
    };
    /**
     * Static, so the most recent call from any instance replaces the handler for all of them.
     */
    public void setNotifier(SDKHandler sdkHandler) {
        USBManager.sdkHandler = sdkHandler;
    }
}
