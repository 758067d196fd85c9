/*
 * Implements the SDK's public scanner API on Android. It keeps a set of known scanners
 * (devicesList) reached over classic Bluetooth, Bluetooth LE or USB, gives each one a numeric ID,
 * and connects or disconnects them by that ID. Scanners enter the set in two ways: discovery
 * passes that query the connection managers, and a broadcast receiver registered at construction
 * that reacts to bond, found, ACL-disconnect, USB attach/detach and adapter-state intents. A
 * removed scanner is moved to backupDevicesList so that a scanner of the same name that comes back
 * gets its old ID, and new IDs come from the static counter scannerID. dcssdkSetOperationalMode
 * sets bits in operationalModesMask and creates the managers, and many handlers act only when the
 * matching bit is set. Automatic reconnection runs on a ConnectionListener thread, and dcssdkClose
 * stops the managers and unregisters the receiver.
 */
package com.zebra.scannercontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.provider.Settings;
import android.util.Log;

import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_BT_PROTOCOL;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_CONN_TYPES;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SDKHandler implements IDcsSdkApi
{

	/**
	 * Timer thread that ends a classic Bluetooth discovery: it waits on the shared token for at
	 * most 10 seconds and then stops discovery. Another thread can notify the token to end the
	 * wait early, so discovery stops at once. connMgr is read when the wait ends, not when the
	 * thread is created.
	 */
	class StopDiscovery extends Thread
	{
		/**
		 * Same object as the handler's stopDiscoverySyncToken, so a notify from
		 * connectToAvailableScanner or dcssdkStartScanForAvailableDevices wakes this thread.
		 */
		final Object stopDiscoverySyncToken;

		StopDiscovery(Object syncToken)
		{
			stopDiscoverySyncToken = syncToken;

		}

		public void run()
		{
			synchronized (stopDiscoverySyncToken)
			{
				try
				{
					// wait releases the monitor while it waits, so a notifier can enter its
					// synchronized block. The wait ends on notify, after 10000 ms, or on a
					// spurious wakeup, and every one of these leads to the same stop below.
					stopDiscoverySyncToken.wait(10000);
				}
				catch (Exception e)
				{
					// An interrupt is only logged, and the code falls through so discovery is
					// still stopped.
					e.printStackTrace();
				}
				// Runs while the token's monitor is held, so a notifier that then calls join
				// (dcssdkStartScanForAvailableDevices) returns only after this stop has finished.
				connMgr.stopDeviceDiscovery();
			}
		}

	}

	/**
	 * generateUniqueId takes this many characters from the end of a random UUID string to build an
	 * address-shaped identifier.
	 */
	public static final int BLUETOOTH_MAC_ADDRESS_CHARACTER_COUNT = 12;
	/**
	 * In the replacement, "$0" stands for the whole matched text, so each matched pair is written
	 * back followed by a colon.
	 */
	public static final String REPLACEMENT_DELIMITER = "$0:";
	/**
	 * Matches any two characters that are not at the end of the input. Traced on "ABCDEF012345":
	 * the pairs AB, CD, EF, 01 and 23 each get a colon after them, but for "45" the lookahead
	 * (?!$) fails, so the result is "AB:CD:EF:01:23:45" with no trailing colon.
	 */
	public static final String MAC_ADDRESS_FORMATTING_REGULAR_EXPRESSION = "..(?!$)";
	/**
	 * Value meaning "no ID assigned"; callers compare assignNextScannerID results against it
	 * before using an ID.
	 */
	static final short DCSSDK_SCANNER_ID_INVALID = 0;
	/**
	 * First value of the static scannerID counter. setSDKHandler resets the counter to this value
	 * on every construction.
	 */
	private static final int DCSSDK_SCANNER_ID_MIN = 1;
	private static final int SCANNER_BOND_STATE_CHANGE = 1;
    private static final int SCANNER_DISCONNECTED = 0;
    private static final int BT_ADAPTER_STATE_CHANGE = 6;
    private static final int SCANNER_FOUND = 2;
    private static final int USB_ATTACHED = 3;
    private static final int USB_DETTACHED = 4;
    private static final int PAIRING_REQUEST = 5;

    /**
     * Broadcast action strings. The stop action is sent once from setSDKHandler when a handler is
     * built, and the start action is sent from dcssdkClose.
     */
    private static final String BT_SCANNER_SERVICE_START = "symbol.intent.BTScannerService.start";
    private static final String BT_SCANNER_SERVICE_STOP = "symbol.intent.BTScannerService.stop";

    /**
     * Next fresh scanner ID. The assignNextScannerID overloads hand out its current value and then
     * increment it. Because the field is static, every handler instance shares one counter, and
     * each constructor resets it to DCSSDK_SCANNER_ID_MIN.
     */
    static int scannerID;

    /**
     * Enable/Disable Bluetooth scanner discovery, connection, pairing
     */
    static boolean enableSTC = true;

    /**
     * While true, the receiver drops ACTION_FOUND intents. dcssdkStartScanForAvailableDevices is
     * the only shown code that changes it, setting it to false. The field is static, so the change
     * affects every instance.
     */
    private static boolean sessionPairedDevicesOnly = true;
    /**
     * Result slot for findAuxDeviceByID. getDeviceByScannerID clears it before each search and
     * reads it afterwards. Being static, it is shared by every lookup on every instance.
     */
    private static Scanner auxScanner;
    /**
     * Log tag, assigned in setSDKHandler from the runtime class's simple name.
     */
    private static String TAG;
    /**
     * Timer thread of the current classic Bluetooth discovery. It is replaced each time a scan
     * starts. Being non-null is what makes connectToAvailableScanner and
     * dcssdkStartScanForAvailableDevices signal stopDiscoverySyncToken.
     */
    private StopDiscovery stopDiscoveryTask;
    /**
     * Monitor shared with the StopDiscovery thread; a notify on it ends the discovery timer early.
     */
    private final Object stopDiscoverySyncToken;
    /**
     * Monitor that connectToAvailableScanner waits on for up to 25 seconds after it requests
     * pairing. handleBondStateChange notifies it when a bond completes while a connection is in
     * progress.
     */
    private final Object pairWait;

    /**
     * Operation Modes
     */
    private int operationalModesMask;
    /**
     * Classic Bluetooth manager. It stays null until dcssdkSetOperationalMode(BT_NORMAL) or an
     * adapter STATE_ON event creates it, so code paths that dereference it without a check depend
     * on that having happened first.
     */
    private BluetoothManager connMgr;
    /**
     * USB manager, created in setSDKHandler during construction, so it is non-null from then on.
     */
    private USBManager connMgrUSB;
    /**
     * Bluetooth LE manager, created on demand by dcssdkSetOperationalMode(BT_LE) or by adapter
     * STATE_ON. Callers check it for null before use, except btleDeviceDisconnected and the BLE
     * branches of connect, disconnect and removeBTScanner.
     */
    private BluetoothLEManager connMgrBTLE;
    /**
     * Application callback. It is copied into each scanner as that scanner is added, and
     * dcssdkSetDelegate pushes a new one into every scanner already listed. While it is null,
     * raiseScannerAppearanceDisappearanceNotification sends nothing.
     */
    private IDcsSdkApiDelegate sdkDelegate;
    private final Context context;
    /**
     * Bitmask of subscribed events. dcssdkSubsribeForEvents ORs bits in and
     * dcssdkUnsubsribeForEvents clears them. Each change is copied into every listed scanner, and
     * newly added scanners receive the current value.
     */
    private int notificationEventsMask;
    /**
     * Set only by dcssdkEnableAvailableScannersDetection. dcssdkSetOperationalMode reads it to
     * decide whether to run discovery right away and passes it to
     * connMgr.configureDeviceDetection.
     */
    private boolean availableScannerDetection;
    /**
     * Address-shaped identifier produced by generateUniqueId for the Bluetooth LE pairing barcode.
     * It is also handed to the BLE manager, and it stays null until that barcode has been
     * requested.
     */
    private String uniqueId;
    /**
     * Scanners currently known to the handler, with auxiliary scanners reachable only through
     * their parent's auxiliaryScanners map. The add and remove paths driven by Bluetooth events
     * take lockDeviceList first. Lookups and the USB add path iterate or change the set directly.
     */
    private Set<Scanner> devicesList = new HashSet<Scanner>();
    /**
     * Taken with tryLock and a 10-second timeout. If the lock cannot be acquired in that time, the
     * add or remove that wanted it is skipped and only a log line (or nothing) records it.
     */
    Lock lockDeviceList = new ReentrantLock();

    /**
     * Scanners removed from devicesList. They are kept so that assignNextScannerID can give a
     * returning scanner of the same name its earlier ID; a matching entry is removed from this set
     * when its ID is reused.
     */
    private Set<Scanner> backupDevicesList = new HashSet<Scanner>();
    /**
     * Guards backupDevicesList with the same 10-second tryLock pattern. The BLE paths
     * (assignNextScannerID for BLE and removeBTScanner for BLE) touch the set without taking it.
     */
    Lock lockBackupDeviceList = new ReentrantLock();

    /**
     * Suffix checked by both constructors against the address read from system settings.
     */
    private final String invalidMacAddressSuffix = "00:00:00:00:00";
    /**
     * Key read from Settings.Secure by both constructors to seed btMacAddress.
     */
    private final String bluetoothAddressString = "bluetooth_address";
    /**
     * Devices reported by ACTION_FOUND. pairBTDevice later searches this set by address to find
     * the device it should bond with.
     */
    private Set<BluetoothDevice> btDevicesForPairing = new HashSet<BluetoothDevice>();
    /**
     * Host Bluetooth address put into the non-LE pairing barcodes. It is seeded from system
     * settings, replaced by dcssdkSetBTAddress and set to an empty string by dcssdkClearBTAddress.
     */
    private String btMacAddress;
    /**
     * Holds the IDC settings; dcssdkSetIDCConfig copies values into this instance, and
     * dcssdkGetIDCConfig returns this same instance.
     */
    private IDCConfig idcConfigObject;
    /**
     * Paired classic Bluetooth scanners reported by connMgr during discovery. The same set object
     * is emptied and refilled on each discovery pass.
     */
    private Set<BluetoothScanner> pairedDevices;

    /**
     * Explicit BT pairing
     */
    private boolean deviceIsPaired = false;

    /**
     * State
     */
    private boolean isConnectingToScanner = false;

    /**
     * To handle automatic establish communication channel
     */
    private boolean bStopConnectionListner;
    /**
     * Read once by ConnectionListener after its initial 6-second delay. If it is false then, the
     * listener exits without trying to connect. connectToAvailableScanner clears it for the
     * duration of a classic Bluetooth connect.
     */
    private boolean bStartCOnnectionListner;
    /**
     * Most recently started reconnect thread. The removal and inactive paths check isAlive before
     * starting another one, so those paths start a new listener only when the previous one has
     * finished.
     */
    Thread thConnectionListner;

    /**
     * Builds the handler with discovery, connection and pairing over Bluetooth enabled:
     * setSDKHandler forces the static enableSTC to true and registers the plug-and-play receiver
     * before the monitors and address are set up.
     */
    public SDKHandler(Context contextIn)
    {
        // Calls Object's constructor. By the time the body runs, the field initializers, including
        // mPnPReceiver, have already been executed.
        super();

        this.context = contextIn;

        // Resets the shared static state (ID counter, enableSTC, TAG) and registers the receiver,
        // so intents can start arriving from this point on.
        setSDKHandler();

        stopDiscoverySyncToken = new Object();
        pairWait = new Object();
        // The address is kept only if present and not ending with invalidMacAddressSuffix. Otherwise
        // btMacAddress stays null until dcssdkSetBTAddress is called.
        String btAddress = Settings.Secure.getString(context.getContentResolver(), bluetoothAddressString);

        if (btAddress != null && !btAddress.endsWith(invalidMacAddressSuffix))
            btMacAddress = btAddress;
        idcConfigObject = new IDCConfig();
        pairedDevices = new HashSet<BluetoothScanner>();
    }

    /**
     * Same as the single-argument constructor, except that enableSTC ends up as stcEnabled;
     * setSDKHandler first forces it to true.
     */
    public SDKHandler(Context contextIn, boolean stcEnabled)
    {
        super();

        this.context = contextIn;

        /**
         * Basic objects , variables and others initialization/creation
         */
        setSDKHandler();

        stopDiscoverySyncToken = new Object();
        pairWait = new Object();

        // Same address rule as the single-argument constructor: the setting is kept only when it
        // is present and does not end with invalidMacAddressSuffix.
        String btAddress = Settings.Secure.getString(context.getContentResolver(), bluetoothAddressString);

        if (btAddress != null && !btAddress.endsWith(invalidMacAddressSuffix))
            btMacAddress = btAddress;

        idcConfigObject = new IDCConfig();
        pairedDevices = new HashSet<BluetoothScanner>();

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Set dcssdkSetSTCEnabledState");
        // setSDKHandler has just set enableSTC to true, so this only changes it when stcEnabled is
        // false. The field is static, so the new value applies to every handler.
        if (enableSTC != stcEnabled)
        {
            enableSTC = stcEnabled;
        }
    }

	/**
	 * Setup shared by both constructors. It creates the USB manager, registers the receiver, sets
	 * TAG, raises both connection-listener flags, enables Bluetooth discovery and pairing,
	 * restarts ID numbering at DCSSDK_SCANNER_ID_MIN and sends the stop broadcast.
	 */
	private void setSDKHandler()
    {
	    // Created before initializePnP, so a USB attach intent that arrives later finds connMgrUSB
	    // ready in handleUSBDeviceAttach.
	    connMgrUSB = new USBManager(context);
        initializePnP();

        // Static field, overwritten with the same simple name by every instance that is
        // constructed.
        TAG = this.getClass().getSimpleName();

        // Stop and start connection listner flags
        bStopConnectionListner = true;
        bStartCOnnectionListner = true;

        // Enable/Disable Bluetooth scanner discovery, connection, pairing
        enableSTC = true;

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Initialized");
        // Because the counter is static, building a new handler restarts numbering at 1, and IDs
        // already handed out by an earlier instance can be issued again.
        scannerID = DCSSDK_SCANNER_ID_MIN;

        //RSM Service Stop
        Intent rsmServiceIntent = new Intent(BT_SCANNER_SERVICE_STOP);
        // Sent once per construction; dcssdkClose sends the matching start action.
        context.sendBroadcast(rsmServiceIntent);
	}

	/**
	 * Registers mPnPReceiver for seven intent actions. The receiver has no branch for
	 * ACTION_ACL_CONNECTED, so those intents are received but not acted on. Every other action is
	 * routed to one of the handle* methods.
	 */
	private void initializePnP()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // The registration is undone only by the unregisterReceiver call in dcssdkClose.
        context.registerReceiver(mPnPReceiver, filter);
    }

    /**
     * Delivers an appearance or a disappearance to the delegate only when a delegate is set and
     * the matching event bit is in notificationEventsMask. For example, with only the appearance
     * bit subscribed, a call with appeared=true reaches the delegate and a call with
     * appeared=false is dropped. A disappearance passes only the scanner ID.
     */
    private void raiseScannerAppearanceDisappearanceNotification(DCSScannerInfo scannerInfo, boolean appeared)
    {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "raiseScannerAppearanceDisappearanceNotification() called");

        if (sdkDelegate == null)
            return;

        if (appeared)
        {
            // The test (mask & bit) == bit is true only when every bit of the event value is set
            // in the subscription mask.
            if ((notificationEventsMask & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value) == DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "raiseScannerAppearanceDisappearanceNotification(): DCSSDK_EVENT_SCANNER_APPEARANCE event sent for " + scannerInfo.getScannerName());

                sdkDelegate.dcssdkEventScannerAppeared(scannerInfo);
            }
        }
        else
        {
	        if ((notificationEventsMask & DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value) == DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value)
	        {
	            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "raiseScannerAppearanceDisappearanceNotification(): DCSSDK_EVENT_SCANNER_DISAPPEARANCE event sent for " + scannerInfo.getScannerName());

                sdkDelegate.dcssdkEventScannerDisappeared(scannerInfo.getScannerID());
	        }
        }

	}

	/*
     * USB Scanner SNAPI
     */
    void usbDeviceAppeared(UsbDevice device, UsbManager mUSBManager)
    {
        // Adds a newly attached USB device. Duplicates are detected by device name, and the
        // scanner enters devicesList only if initialize(this) succeeds, so a failed initialization
        // uses up no ID. It takes no lock on devicesList, and it announces the new scanner through
        // the scanner's own scannerAppeared rather than through
        // raiseScannerAppearanceDisappearanceNotification.
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared new discovered USB scanner " + device.getDeviceName());

        if (!isAlreadyAvailable(device))
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared Add new discovered USB scanner " + device.getDeviceName());

            USBScanner scanner = new USBScanner(context);
            scanner.setDelegate(sdkDelegate);
            scanner.setScannerName(device.getDeviceName());
            scanner.setInternalName(device.getDeviceName());
            scanner.setProductID(device.getProductId());
            scanner.setVendorID(device.getVendorId());
            scanner.setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI);
            scanner.setHWDevice(device);
            scanner.setUSBManager(mUSBManager);

            // Delegate and USB handles are set before initialize, because initialize is handed
            // this handler and runs against the configured scanner.
            if (scanner.initialize(this))
            {
                // This local variable shadows the static ID counter; the value comes from the USB
                // overload of assignNextScannerID, which may reuse an ID from backupDevicesList.
                int scannerID = assignNextScannerID(scanner);

                scanner.setScannerID(scannerID);
                scanner.setNotificationEventsMask(this.notificationEventsMask);

                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared Scanner ID " + scannerID + " assigned for " + device.getDeviceName());

                devicesList.add(scanner);
                // Called after the ID and event mask are set, so the scanner already holds both
                // when it reports its appearance.
                scanner.scannerAppeared();

                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared() " + scanner.getScannerName() + " has added in to the scannerList");
            }
            else
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared() " + scanner.getScannerName() + " Unable to initialize. Ignore that. ");
            }
        }
        else
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "usbDeviceAppeared " + device.getDeviceName() + " is already available");
        }
    }

	/**
	 * Looks for an existing USB_SNAPI entry whose internal name equals the device's name. Other
	 * connection types are skipped before the cast to USBScanner, and the search does not look
	 * into auxiliary scanners.
	 */
	boolean isAlreadyAvailable(UsbDevice device)
    {

        boolean bIsPresent = false;
        for (Scanner scanner : devicesList)
        {
            if (scanner.getConnectionType() == DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI)
            {
                if (((USBScanner) scanner).getInternalName().equals(device.getDeviceName()))
                {
                    bIsPresent = true;
                    break;
                }
            }
        }

        return bIsPresent;

    }

    /**
     * Removes the scanner that the BLE manager reports as connected, terminating its session and
     * moving it to backupDevicesList. Nothing happens when connectedScanner is null. connMgrBTLE
     * must already have been created.
     */
    void btleDeviceDisconnected()
    {

        BluetoothLEScanner scanner;

        if ((scanner = connMgrBTLE.connectedScanner) != null)
        {
            removeBTScanner(scanner, true);
        }

    }

    /*
     * Legacy/STC Mode Scanner
     */

    void addToBackupList(Scanner scanner)
    {
        // Adds the scanner to backupDevicesList under the backup lock. If the lock is not obtained
        // within 10 seconds, the scanner is silently left out and its ID will not be reused.
        try
        {
            if (lockBackupDeviceList.tryLock(10, TimeUnit.SECONDS))
            {
                backupDevicesList.add(scanner);
                lockBackupDeviceList.unlock();
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when Bluetooth LE mode has never created connMgrBTLE.
     */
    void stopBluetoothListners()
    {
        if (connMgrBTLE != null)
            connMgrBTLE.stop();
    }

    /**
     * Same null guard as stopBluetoothListners; this restarts the BLE manager only if one exists.
     */
    void startBluetoothListners()
    {

        if (connMgrBTLE != null)
            connMgrBTLE.start();

    }

    /**
     * Scanner list manipulation
     */
    private void addAvailableScannerWithNotification(BluetoothScanner scanner, boolean bNotify)
    {

        // Adds a classic Bluetooth scanner under lockDeviceList. A scanner whose name is already
        // listed is ignored. Otherwise the scanner gets an ID (reused from backup when its name
        // matches), the current delegate and event mask, and, when bNotify is set, an appearance
        // event. If the lock is not obtained within 10 seconds the scanner is dropped and only a
        // log line records it.
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() Started");

        int scannerID = DCSSDK_SCANNER_ID_INVALID;

        try
        {
            if (lockDeviceList.tryLock(10, TimeUnit.SECONDS))
            {

                if (!isAlreadyAvailable(scanner))
                {

                    scannerID = assignNextScannerID(scanner);

                    // The lock is released before the early return, so later adders are not left
                    // waiting for the rest of their 10-second timeout.
                    if (scannerID == DCSSDK_SCANNER_ID_INVALID)
                    {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification: Failed to assign a scanner ID");
                        lockDeviceList.unlock();
                        return;
                    }

                    scanner.setScannerID(scannerID);
                    scanner.setDelegate(this.sdkDelegate);
                    scanner.setNotificationEventsMask(this.notificationEventsMask);

                    for (Scanner listedScanner : devicesList)
                    {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification Available Scanners: ID = " + listedScanner.getScannerID() + " Name " + listedScanner.getScannerName() + " isActive" + listedScanner.isActive());
                    }

                    // The ID, delegate and mask are set before the scanner becomes visible in
                    // devicesList, so a lookup by ID never sees it half-configured.
                    devicesList.add(scanner);

                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() New device added into the list. Name = " + scanner.getScannerName() + " ID = " + scanner.getScannerID());

                    if (bNotify)
                    {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() call raiseScannerAppearanceDisappearanceNotification");

                        raiseScannerAppearanceDisappearanceNotification(scanner, true);
                    }
                }
                else
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() Device already available. Ignore this.");
                }

                // Reached from both the added and the already-listed branches, so the lock is
                // released whichever branch ran.
                lockDeviceList.unlock();
            }
            else
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() Unable to access devicesList");
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Name-only match across every listed scanner, whatever its connection type, so a USB or BLE
     * entry with the same name also counts as present.
     */
    private boolean isAlreadyAvailable(BluetoothScanner scanner)
    {

        boolean bIsPresent = false;
        for (Scanner listedScanner : devicesList)
        {
            if (listedScanner.getScannerName().equals(scanner.getScannerName()))
            {
                bIsPresent = true;
                break;
            }
        }

        return bIsPresent;

    }

    /**
     * Adds a USB scanner and then its auxiliary scanners. The method neither takes lockDeviceList
     * nor checks for duplicates; its callers first compare internal names against devicesList.
     * Auxiliary scanners get IDs but are not put into devicesList itself, and are found by ID
     * through their parent's map.
     */
    private void addAvailableUSBScannerWithNotification(USBScanner scanner, boolean bNotify)
    {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableUSBScannerWithNotification() called");

        // Resolves to the USBScanner overload, which reuses a backup ID only from a USB_SNAPI
        // backup entry with the same scanner name.
        int scannerID = assignNextScannerID(scanner);

        if (scannerID == DCSSDK_SCANNER_ID_INVALID)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification: Failed to assign a scanner ID");
            return;
        }

        scanner.setScannerID(scannerID);
        scanner.setDelegate(this.sdkDelegate);
        scanner.setNotificationEventsMask(this.notificationEventsMask);
        devicesList.add(scanner);

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() New device added into the list. Name = " + scanner.getScannerName() + " ID = " + scanner.getScannerID());

        if (bNotify)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableScannerWithNotification() call raiseScannerAppearanceDisappearanceNotification");

            raiseScannerAppearanceDisappearanceNotification(scanner, true);
        }

        // Runs after the parent has its ID and has been announced, and the auxiliary serial
        // numbers built next are derived from the parent's serial.
        addAvailableUSBAuxScannersWithNotification(scanner, bNotify);

    }

    /**
     * Auxiliary scanner ids are assigned here, recursively for nested auxiliary scanners
     */
    private void addAvailableUSBAuxScannersWithNotification(USBScanner scanner, boolean bNotify)
    {
        // Each non-null auxiliary entry gets an ID, the delegate and the mask, and a serial made
        // of the parent serial, "-", and the last character of its tunnel address. For example,
        // parent serial "S100" and a tunnel address ending in '2' give "S100-2". The recursion
        // into nested auxiliaries runs even when this entry's ID could not be assigned.
        if (scanner.auxiliaryScanners != null)
        {
            for (Scanner auxScanner : scanner.auxiliaryScanners.values())
            {
                if (auxScanner != null)
                {
                    int auxScannerID = assignNextScannerID((USBScanner) auxScanner);

                    if (auxScannerID != DCSSDK_SCANNER_ID_INVALID)
                    {
                        auxScanner.setScannerID(auxScannerID);
                        auxScanner.setDelegate(this.sdkDelegate);
                        auxScanner.setNotificationEventsMask(this.notificationEventsMask);

                        String primaryParentSerialNumber = scanner.getScannerHWSerialNumber();
                        // The tunnel address must be non-empty; for an empty one, charAt(length -
                        // 1) is charAt(-1) and throws.
                        char serialNumberCharSignature = auxScanner.getTunnelAddress().charAt(auxScanner.getTunnelAddress().length() - 1);
                        String auxScannerSerialNumber = primaryParentSerialNumber + "-" + serialNumberCharSignature;
                        auxScanner.setScannerHWSerialNumber(auxScannerSerialNumber);

                        if (bNotify)
                        {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "addAvailableUSBAuxScannersWithNotification() call raiseScannerAppearanceDisappearanceNotification");
                            raiseScannerAppearanceDisappearanceNotification(auxScanner, true);
                        }
                    }

                    // The cast requires every nested auxiliary to be a USBScanner; recursion depth
                    // follows the nesting depth.
                    addAvailableUSBAuxScannersWithNotification((USBScanner) auxScanner, bNotify);
                }
            }
        }
    }

    /**
     * Stops each collected scanner's RSM event thread and then empties the set in place. When it
     * is called with the field pairedDevices, it is the field's own contents that get cleared,
     * ready for the refill that follows.
     */
    private void removePreviousScannersFromList(Set<BluetoothScanner> pairedDevices)
    {
        if (pairedDevices != null && !pairedDevices.isEmpty())
        {
            for (BluetoothScanner pairedDevice : pairedDevices)
            {
                pairedDevice.stopRSMEventThread();
            }
            pairedDevices.clear();
        }
    }

    /**
     * One discovery pass. It clears and refills pairedDevices from connMgr when the BT_NORMAL bit
     * is set, and fills a fresh USB set from connMgrUSB when the SNAPI bit is set. It then adds
     * each Bluetooth scanner whose name is not yet listed, and each USB scanner whose internal
     * name is not yet listed. bNotify decides whether appearance events are raised. connMgr must
     * exist whenever the BT_NORMAL bit is set.
     */
    private void discoverAvailableScannersWithNotification(boolean bNotify)
    {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "discoverAvailableScannersWithNotification() Started");

        // Clear the previously collected paired devices before collecting them again
        removePreviousScannersFromList(pairedDevices);

        Set<USBScanner> usbScanners = new HashSet<USBScanner>();
        if ((operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "discoverAvailableScannersWithNotification() Operational mode is DCSSDK_OPMODE_BT_NORMAL");
            // The notifier is registered before the query, so the manager holds a reference to
            // this handler for its callbacks.
            connMgr.setNotifier(this);
            connMgr.getAvailableScannersList(pairedDevices);
        }

        if ((operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "discoverAvailableScannersWithNotification() Operational mode is DCSSDK_OPMODE_SNAPI");
            connMgrUSB.setNotifier(this);

            connMgrUSB.getAvailableScannersList(usbScanners);
        }

        // Check for newly discovered Bluetooth scanner
        Iterator<BluetoothScanner> bluetoothIterator = pairedDevices.iterator();
        // This name check runs without lockDeviceList; addAvailableScannerWithNotification repeats
        // it under the lock, so a scanner added in between is still not listed twice.
        while (bluetoothIterator.hasNext())
        {
            boolean bFound = false;
            BluetoothScanner bluetoothScanner = bluetoothIterator.next();

            Iterator<Scanner> iterator = devicesList.iterator();
            while (iterator.hasNext())
            {
                Scanner scanner = iterator.next();

                if (bluetoothScanner.getScannerName().equals(scanner.getScannerName()))
                {
                    bFound = true;
                    break;
                }

            }
            if (!bFound)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Add newly discovered Bluetooth scanner " + bluetoothScanner.getScannerName());

                addAvailableScannerWithNotification(bluetoothScanner, bNotify);
            }
        }

        // Check for newly discovered USB scanner
        for (USBScanner newUSBScanner : usbScanners)
        {
            boolean bFound = false;

            Iterator<Scanner> iterator = devicesList.iterator();
            while (iterator.hasNext())
            {
                Scanner scanner = iterator.next();
                // Only USB_SNAPI entries are compared, and only by internal name, so a Bluetooth
                // scanner that happens to share a name does not hide a USB one.
                if (scanner.getConnectionType() == DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI)
                {
                    if (newUSBScanner.getInternalName().equals(((USBScanner) scanner).getInternalName()))
                    {
                        bFound = true;
                        break;
                    }
                }
            }
            if (!bFound)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Add new discovered USB scanner " + newUSBScanner.getScannerName());

                addAvailableUSBScannerWithNotification(newUSBScanner, bNotify);
            }
        }
    }

    /**
     * Scanner connection/disconnection
     */
    private DCSSDK_RESULT disconnectScanner(int scannerID)
    {
        // Result codes: SCANNER_NOT_AVAILABLE when no top-level or auxiliary scanner has the ID,
        // SCANNER_NOT_ACTIVE when it exists but has no session, SUCCESS for classic Bluetooth, USB
        // and BLE scanners, and FAILURE for any other connection type. The scanner stays in
        // devicesList in every case.
        DCSSDK_RESULT dcssdkResult = DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "disconnectScanner() started");

        Scanner scanner = getDeviceByScannerID(scannerID);
        if (scanner != null)
        {
            if (scanner.isActive())
            {
                if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL)
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "disconnectScanner() scanner is a Bluetooth Scanner");
                    BluetoothScanner bluetoothScanner = (BluetoothScanner) scanner;
                    connMgr.disconnect(bluetoothScanner);
                    bluetoothScanner.setActive(false);
                    bluetoothScanner.communicationSessionTerminated();

                    int connectionDirection = bluetoothScanner.getConnectionDirection();
                    // A connection direction of 1 also reports the scanner as disappeared. For any
                    // other value only the session is ended.
                    if (connectionDirection == 1)
                    {
                        bluetoothScanner.scannerDisAppeared();

                    }
                    dcssdkResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

                }
                else if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI)
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "disconnectScanner() scanner is a SNAPI Scanner");
                    // The USB branch only clears the active flag and reports the end of the
                    // session; there is no manager call for the transport.
                    scanner.setActive(false);
                    scanner.communicationSessionTerminated();
                    dcssdkResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

                }
                else if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE)
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "disconnectScanner() scanner is a BTLE Scanner");
                    BluetoothLEScanner bluetoothLEScanner = (BluetoothLEScanner) scanner;
                    // The flag is cleared before the manager disconnects, so if removeBTScanner
                    // later handles this scanner it hands the BLE manager a null auto-connect
                    // target rather than this scanner.
                    bluetoothLEScanner.setAutoCommunicationSessionReestablishment(false);
                    connMgrBTLE.disconnect(bluetoothLEScanner);
                    bluetoothLEScanner.setActive(false);
                    bluetoothLEScanner.communicationSessionTerminated();

                    int connectionDirection = bluetoothLEScanner.getConnectionDirection();
                    if (connectionDirection == 1)
                    {
                        bluetoothLEScanner.scannerDisAppeared();

                    }
                    dcssdkResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

                }
            }
            else
            {
                dcssdkResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_ACTIVE;
            }
        }
        else
        {
            dcssdkResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
        }

        if (dcssdkResult == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "disconnectScanner Error occurred");
        }

        return dcssdkResult;

    }

    /**
     * The flag is read by handleBondStateChange to decide whether a finished bond should wake a
     * waiting connection attempt or be treated as a newly available scanner.
     */
    private void setConnectingToScanner(boolean connectingToScanner)
    {
        isConnectingToScanner = connectingToScanner;
    }

    private boolean isConnectingToScanner()
    {
        return isConnectingToScanner;
    }

	/**
	 * Connects the scanner with the given ID. The method is synchronized on the handler, so user
	 * calls and ConnectionListener retries run one at a time, and the synchronized
	 * isAlreadyAvailable(BluetoothDevice) also waits while it runs, including its sleeps and the
	 * 25-second pairing wait. Results: SCANNER_NOT_AVAILABLE for an unknown ID,
	 * SCANNER_ALREADY_ACTIVE when a session already exists, otherwise SUCCESS or FAILURE from the
	 * transport.
	 */
	private synchronized DCSSDK_RESULT connectToAvailableScanner(int scannerID)
    {
        DCSSDK_RESULT dcssdkResult;

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner() scannerID = " + scannerID);

        // The connecting flag is set before anything else, so a bond completion that arrives from
        // here on is routed to the pairing wait. Every path clears it again before the single
        // return at the end.
        setConnectingToScanner(true);

        if (connMgr != null)
        {
            // If a discovery timer exists and discovery is still running, the timer is woken so
            // its thread stops discovery; the notify happens while holding the token, as
            // wait/notify requires.
            if (stopDiscoveryTask != null)
            {
                if (connMgr.isDiscovering())
                {
                    synchronized (stopDiscoverySyncToken)
                    {
                        stopDiscoverySyncToken.notify();
                    }
                }
            }
        }
        Scanner scanner = getDeviceByScannerID(scannerID);

        if (scanner != null)
        {
            // Pairing happens here only in BT_NORMAL mode and only for an unpaired classic
            // Bluetooth scanner. pairBTDevice is called while pairWait is held, and
            // handleBondStateChange must take the same monitor to notify, so the bond notification
            // cannot arrive between the request and the start of the wait.
            if ((operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value)
            {
                if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL)
                {
                    if (!connMgr.isDevicePaired(scanner))
                    {
                        synchronized (pairWait)
                        {
                            pairBTDevice(scanner);
                            try
                            {
                                pairWait.wait(25000);
                                // Reached after a notify or after the 25-second timeout; the two
                                // are not told apart, and the connection attempt below goes ahead
                                // either way.
                                setConnectingToScanner(false);
                            }
                            catch (Exception e)
                            {

                            }
                        }
                    }
                }

            }

            // Only a scanner without a session is connected. An active one yields
            // SCANNER_ALREADY_ACTIVE without any manager call.
            if (!scanner.isActive())
            {
                if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL)
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner() scanner is a Bluetooth Scanner");
                    BluetoothScanner bluetoothScanner = (BluetoothScanner) scanner;

                    // Stop receiver for connection during remote connect event
                    bStartCOnnectionListner = false;

                    // When connection estblish start then disable auto session reestablishment of all other devices it may helpful to connect to the requested scanner else request may fail
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner() Before connecting Disable auto session reestablishment of other scanners");
                    disableOthersAutoSessionReestablishment(scannerID);

                    // Blocking connect. The 1-second sleep that follows runs whatever the outcome.
                    boolean bConnected = connMgr.connect(bluetoothScanner);

                    // Start it again after the connection attempt
                    bStartCOnnectionListner = true;

                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner() connMgr.connect returns " + bConnected);

                    // wait for connection
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    if (bConnected)
                    {
                        // A successful connect tells any running ConnectionListener to stop after
                        // its current pause instead of retrying.
                        bStopConnectionListner = true;

                        // These three calls run before the model check below, which reads
                        // getScannerModel.
                        bluetoothScanner.getPacketSize();
                        bluetoothScanner.setBTSupervisionTimeout();
                        bluetoothScanner.updateAssetInfo();

                        // When the model is null or starts with "PL3300", host initialization is
                        // skipped and SSI plus support is set to false. For any other model,
                        // support becomes true only if sendHostInit returns SSI_STATUS_SUCCESS.
                        if (bluetoothScanner.getScannerModel() != null && !bluetoothScanner.getScannerModel().startsWith("PL3300"))
                        {
                            bluetoothScanner.setSsiPlusSupport(false);

                            if (BluetoothScanner.SSI_STATUS_SUCCESS == bluetoothScanner.sendHostInit())
                            {
                                bluetoothScanner.setSsiPlusSupport(true);
                            }
                            else
                            {
                                bluetoothScanner.setSsiPlusSupport(false);
                            }
                        }
                        else
                            bluetoothScanner.setSsiPlusSupport(false);

                        // The scanner is marked active and ready, and the connecting flag is
                        // cleared, before the 2-second pause, and only after the pause is the
                        // established session reported.
                        bluetoothScanner.setActive(true);
                        bluetoothScanner.setReady(true);
                        setConnectingToScanner(false);

                        try
                        {
                            // The handler's monitor is still held during this pause, so another
                            // connect attempt, or a call to isAlreadyAvailable(BluetoothDevice),
                            // waits for it.
                            Thread.sleep(2000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        bluetoothScanner.communicationSessionEstablished();

                        dcssdkResult = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    }
                    else
                    {
                        dcssdkResult = DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
                    }

                }
                else if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI)
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner() scanner is a SNAPI Scanner. Name = " + scanner.getScannerName());
                    // For USB, connecting only sets the flags and reports the session after a
                    // 2-second pause; nothing is sent over the transport here.
                    scanner.setActive(true);
                    scanner.setReady(true);
                    try
                    {
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    scanner.communicationSessionEstablished();
                    setConnectingToScanner(false);
                    dcssdkResult = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
                else if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE)
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner() scanner is a Bluetooth LE Scanner");
                    BluetoothLEScanner bluetoothLEScanner = (BluetoothLEScanner) scanner;

                    // Success here means only that connectGATT returned true. This branch does not
                    // mark the scanner active; makeConnected(BluetoothLEScanner) is where the BLE
                    // path sets active and ready.
                    if (connMgrBTLE.connectGATT(bluetoothLEScanner.hwDevice))
                    {
                        dcssdkResult = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    }
                    else
                    {
                        dcssdkResult = DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
                    }
                }
                else
                {
                    // A scanner with any other connection type cannot be connected and yields
                    // FAILURE.
                    dcssdkResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
                }
            }
            else
            {
                dcssdkResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_ALREADY_ACTIVE;
            }
        }
        else
        {
            dcssdkResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
        }

        if (dcssdkResult == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connectToAvailableScanner Error occurred");
        }
        // Cleared once more on every path, including the not-available and already-active results,
        // so the flag cannot stay set after the method returns.
        setConnectingToScanner(false);

        return dcssdkResult;
	}

	/**
	 * Linear search over top-level scanners; for each one that has an auxiliary map, the nested
	 * auxiliaries are searched depth-first through findAuxDeviceByID. The first match is returned,
	 * and null when there is none. No lock is taken, so the search runs concurrently with adds and
	 * removes.
	 */
	private Scanner getDeviceByScannerID(int scannerID)
    {
        Scanner scanner = null;

        Iterator<Scanner> iterator = devicesList.iterator();
        while (iterator.hasNext())
        {
            scanner = iterator.next();

            if (scanner != null && scanner.getScannerID() == scannerID)
            {
                return scanner;
            }

            if ((scanner != null ? scanner.auxiliaryScanners : null) != null)
            {
                // The static slot is reset before each parent is searched, so a result left by an
                // earlier lookup is not returned by mistake.
                auxScanner = null;
                findAuxDeviceByID(scanner, scannerID);
                if (auxScanner != null)
                    return auxScanner;
            }
        }

        return null;

	}

    /**
     * Depth-first search of auxiliary scanners that stores a match in the static auxScanner slot.
     * The boolean is true only for a direct child match, so callers read the slot instead.
     * Example: parent P has auxiliary A with ID 5, and A has auxiliary B with ID 7. A lookup for 7
     * finds B in the recursive call and stores it; the outer call returns false, but the caller
     * gets B from the slot.
     */
    private boolean findAuxDeviceByID(Scanner scanner, int scannerID)
    {
        if (scanner.auxiliaryScanners != null)
        {
            for (Scanner auxScanner : scanner.auxiliaryScanners.values())
            {
                if (auxScanner != null)
                {
                    if (auxScanner.getScannerID() == scannerID)
                    {
                        SDKHandler.auxScanner = auxScanner;
                        return true;
                    }
                    else
                        findAuxDeviceByID(auxScanner, scannerID);
                }
            }
        }
        return false;
    }

    /**
     * Automatic establish communication channel
     */
    private class ConnectionListener implements Runnable
    {

        /**
         * ID of the scanner to reconnect; each retry looks the scanner up again through
         * connectToAvailableScanner.
         */
        int scannerID;

        public ConnectionListener(int scannerID)
        {
            this.scannerID = scannerID;
        }

        /**
         * Waits 6 seconds and then, if bStartCOnnectionListner is set, retries
         * connectToAvailableScanner every 5 seconds until it succeeds or, after a failed attempt
         * and its pause, bStopConnectionListner is found set. The removal and inactive paths clear
         * the stop flag just before starting this thread, and a successful connect or dcssdkClose
         * sets it.
         */
        @Override
        public void run()
        {
            try
            {
                // Initial delay before the first attempt; an interrupt only shortens it.
                Thread.sleep(6000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            // Read once; a later change to this flag is not rechecked between retries.
            if (bStartCOnnectionListner)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ConnectionListener ID = " + Thread.currentThread().getId() + " thread started");
                // Every attempt goes through the synchronized connect, so retries queue behind a
                // user-initiated connection.
                while (connectToAvailableScanner(scannerID) != DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS)
                {

                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ConnectionListener ID = " + Thread.currentThread().getId() + " thread: Connection is not successful. Retry in 5 seconds.");

                    try
                    {
                        Thread.sleep(5000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        // An interrupt during the pause skips the stop-flag check and goes
                        // straight to the next attempt.
                        continue;
                    }

                    // The stop flag is checked only after a failed attempt and its 5-second pause,
                    // so stopping can take up to that long plus one attempt.
                    if (bStopConnectionListner)
                    {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ConnectionListener ID = " + Thread.currentThread().getId() + "thread: Stop required.");
                        break;
                    }
                }
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ConnectionListener ID = " + Thread.currentThread().getId() + " thread: Connection successful. Exiting");
            }
            else
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ConnectionListener ID = " + Thread.currentThread().getId() + " thread: Not started.");
            }
        }
    }

    /**
     * Reuses the ID of a backup entry with exactly the same name, removing that entry; otherwise
     * it takes the counter value and increments the counter. Example: counter at 4 and backup
     * holding "X" with ID 2. Scanner "X" gets 2, the backup loses "X" and the counter stays 4;
     * scanner "Y" then gets 4 and the counter becomes 5. This overload does not take
     * lockBackupDeviceList.
     */
    int assignNextScannerID(BluetoothLEScanner bluetoothLEScanner)
    {

        int nextScannerID = DCSSDK_SCANNER_ID_INVALID;

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() called for BTLE scanner named " + bluetoothLEScanner.getScannerName());

        // check in backup list
        Scanner[] scanners = new Scanner[backupDevicesList.size()];

        backupDevicesList.toArray(scanners);

        for (Scanner scanner : scanners)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() ID backup name = " + scanner.getScannerName() + " scanner name = " + bluetoothLEScanner.getScannerName());

            if (scanner.getScannerName().equals(bluetoothLEScanner.getScannerName()))
            {
                nextScannerID = scanner.getScannerID();

                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() ID " + nextScannerID + " Assigned from the backup list");

                backupDevicesList.remove(scanner);

                break;
            }
        }

        if (nextScannerID == DCSSDK_SCANNER_ID_INVALID)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() device not found in the backup list. Creating a new ID.");

            nextScannerID = scannerID;

            scannerID++;

        }

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() returning " + nextScannerID);

        return nextScannerID;

    }

    /**
     * Classic Bluetooth version of the ID lookup. Names are compared after trimming, under the
     * backup lock. If the lock is not obtained within 10 seconds the backup is skipped and a fresh
     * ID is issued, so a returning scanner can get a new number.
     */
    int assignNextScannerID(BluetoothScanner bluetoothScanner)
    {

        int nextScannerID = DCSSDK_SCANNER_ID_INVALID;

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() called for BT scanner named " + bluetoothScanner.getScannerName());

        // check in backup list
        try
        {
            if (lockBackupDeviceList.tryLock(10, TimeUnit.SECONDS))
            {
                Scanner[] scanners = new Scanner[backupDevicesList.size()];

                backupDevicesList.toArray(scanners);

                for (Scanner scanner : scanners)
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() ID backup name = " + scanner.getScannerName() + " scanner name = " + bluetoothScanner.getScannerName());

                    // Trimming makes "Scanner1 " and "Scanner1" match, so trailing spaces in a
                    // reported name do not lose the old ID.
                    if (scanner.getScannerName().trim().equals(bluetoothScanner.getScannerName().trim()))
                    {
                        nextScannerID = scanner.getScannerID();

                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() ID " + nextScannerID + " Assigned from the backup list");

                        backupDevicesList.remove(scanner);

                        break;
                    }
                }

                lockBackupDeviceList.unlock();
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        if (nextScannerID == DCSSDK_SCANNER_ID_INVALID)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() device not found in the backup list. Creating a new ID.");

            nextScannerID = scannerID;

            scannerID++;

        }

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() returning " + nextScannerID);

        return nextScannerID;

    }

    /**
     * Only USB_SNAPI backup entries are considered, matched by scanner name rather than internal
     * name. The loop does not stop at the first match: every matching entry is removed, and the ID
     * of the last one wins.
     */
    int assignNextScannerID(USBScanner usbScanner)
    {

        int nextScannerID = DCSSDK_SCANNER_ID_INVALID;

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() called for USB scanner named " + usbScanner.getInternalName());

        // check in backup list
        try
        {

            if (lockBackupDeviceList.tryLock(10, TimeUnit.SECONDS))
            {

                Scanner[] scanners = new Scanner[backupDevicesList.size()];

                backupDevicesList.toArray(scanners);

                for (Scanner scanner : scanners)
                {
                    if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI)
                    {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() ID backup name = " + scanner.getScannerName() + " scanner name = " + usbScanner.getScannerName());

                        if (scanner.getScannerName().equals(usbScanner.getScannerName()))
                        {
                            nextScannerID = scanner.getScannerID();

                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() ID " + nextScannerID + " Assigned from the backup list");

                            backupDevicesList.remove(scanner);
                        }
                    }
                }

                lockBackupDeviceList.unlock();
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        if (nextScannerID == DCSSDK_SCANNER_ID_INVALID)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() device not found in the backup list. Creating a new ID.");

            // Reached when no backup entry matched or the backup lock timed out; the counter is
            // static, so the next fresh ID is one higher for every instance.
            nextScannerID = scannerID;

            scannerID++;
        }

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "assignNextScannerID() returning " + nextScannerID);

        return nextScannerID;
    }

	/*
     * IDcsSdkApi methods
     */

    @Override
    public DCSSDK_RESULT dcssdkSetDelegate(IDcsSdkApiDelegate sdkDelegate)
    {
        // Stores the delegate and pushes it into every scanner now in devicesList; scanners added
        // later pick it up when they are added. A null delegate is accepted and turns off the
        // handler-level appearance events. Always returns SUCCESS.
        DCSSDK_RESULT result = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetDelegate() called...");

        this.sdkDelegate = sdkDelegate;

        Iterator<Scanner> iterator = devicesList.iterator();
        while (iterator.hasNext())
        {
            Scanner scanner = iterator.next();
            scanner.setDelegate(this.sdkDelegate);
        }

        return result;

    }

    /**
     * Sets the stop flag for any ConnectionListener, stops the Bluetooth and BLE managers, sends
     * the start broadcast and unregisters the receiver. An exception from unregistering, such as
     * the one thrown when the receiver is already unregistered, is swallowed, so a repeated close
     * still returns SUCCESS. Scanners are neither disconnected nor removed from devicesList.
     */
    @Override
    public DCSSDK_RESULT dcssdkClose()
    {
        DCSSDK_RESULT result = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkClose() called");

        // A ConnectionListener still retrying stops after its current attempt and pause.
        bStopConnectionListner = true;

        if (connMgr != null)
        {
            connMgr.stop();
        }

        if (connMgrBTLE != null)
            connMgrBTLE.stop();

        // Counterpart of the stop broadcast sent in setSDKHandler.
        Intent rsmServiceIntent = new Intent(BT_SCANNER_SERVICE_START);
        context.sendBroadcast(rsmServiceIntent);

        try
        {
            context.unregisterReceiver(mPnPReceiver);
        }
        catch (Exception e)
        {
        }

        return result;

    }

    /**
     * Reads the version from the app_version string resource, so it reports whatever that resource
     * holds.
     */
    @Override
    public String dcssdkGetVersion()
    {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetVersion() called");

        return context.getResources().getString(R.string.app_version);
    }

    /**
     * Builds Code 128B content: a one-character prefix, then for protocols other than LEGACY_B a
     * "P" with an optional "DF" or "DR", then a protocol code, then the address with colons
     * removed. Example: SSI_BT_LE, SET_FACTORY_DEFAULTS and "AB:CD:EF:01:23:45" give prefix +
     * "PDF" + "H17A" + "ABCDEF012345". LEGACY_B gives prefix + "B" + the address. A protocol with
     * no case adds no code. btAddress must be non-null.
     */
    @Override
    public BarCodeView dcssdkGetPairingBarcode(DCSSDK_BT_PROTOCOL bt_protocol, DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG scannerConfig, String btAddress)
    {
        // The prefix is the single character whose code is 3, the same one used by
        // dcssdkGetUSBSNAPIWithImagingBarcode.
        char mtxCodeArr[] = {3};
        String sMtxCode = String.copyValueOf(mtxCodeArr);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(sMtxCode);

        if (bt_protocol == DCSSDK_BT_PROTOCOL.LEGACY_B)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetPairingBarcode() Legacy protocol. Default options will ignore");
        }
        else
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetPairingBarcode() STC protocol. Add P and Default option " + scannerConfig);
            stringBuilder.append("P");

            // For any protocol other than LEGACY_B, scannerConfig must be non-null, because a Java
            // switch on a null enum throws NullPointerException.
            switch (scannerConfig)
            {
            case SET_FACTORY_DEFAULTS:
                stringBuilder.append("DF");
                break;
            case RESTORE_FACTORY_DEFAULTS:
                stringBuilder.append("DR");
                break;

            default:
                break;
            }
        }

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetPairingBarcode() Selected protocol is  " + bt_protocol);

        switch (bt_protocol)
        {
        case SSI_BT_SSI_SLAVE:
            stringBuilder.append("H0DA");
            break;
        case SSI_BT_CRADLE_HOST:
            stringBuilder.append("H16A");
            break;

        case CRD_BT:
            stringBuilder.append("H0CA");
            break;

        case SPP_BT_MASTER:
            stringBuilder.append("H0EA");
            break;

        case SPP_BT_SLAVE:
            stringBuilder.append("H0FA");
            break;

        case HID_BT:
            stringBuilder.append("H11A");
            break;

        case CRD_BT_LE:
            stringBuilder.append("H15A");
            break;

        case SSI_BT_LE:
            stringBuilder.append("H17A");
            break;

        case HID_BT_LE:
            stringBuilder.append("H14A");
            break;

        case SSI_BT_MFI:
            stringBuilder.append("H13A");
            break;
        case LEGACY_B:
            stringBuilder.append("B");
            break;
        }

        // Only colons are removed, so an address made by generateUniqueId or one set through
        // dcssdkSetBTAddress becomes 12 characters of digits and letters.
        stringBuilder.append(btAddress.replace(":", ""));

        GenerateBarcode128B barcodeGenerator = new GenerateBarcode128B(stringBuilder.toString());

        return new BarCodeView(context, barcodeGenerator);
    }

    /**
     * Chooses the address and delegates to the three-argument overload. SSI_BT_LE gets a freshly
     * generated identifier, which is also stored in uniqueId and handed to the BLE manager; every
     * other protocol uses btMacAddress. Returns null when that address is null or empty, for
     * example after dcssdkClearBTAddress or when the constructor found no usable address and none
     * was set.
     */
    @Override
    public BarCodeView dcssdkGetPairingBarcode(DCSSDK_BT_PROTOCOL bt_protocol, DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG scannerConfig)
    {
        BarCodeView barCodeView = null;
        String receivedBTAddress = null;

        if (DCSSDK_BT_PROTOCOL.SSI_BT_LE == bt_protocol)
        {
            // Each call generates a new identifier and replaces the previous uniqueId, so only the
            // most recently returned BLE barcode matches what the BLE manager holds.
            uniqueId = generateUniqueId();

            if (uniqueId != null && !uniqueId.equals(""))
            {
                receivedBTAddress = uniqueId;
                if (connMgrBTLE != null)
                    connMgrBTLE.setBtAddress(uniqueId);

                barCodeView = dcssdkGetPairingBarcode(bt_protocol, scannerConfig, receivedBTAddress);
            }
        }
        else
        {
            receivedBTAddress = btMacAddress;
            if (receivedBTAddress != null && !receivedBTAddress.equals(""))
            {
                barCodeView = dcssdkGetPairingBarcode(bt_protocol, scannerConfig, receivedBTAddress);
            }
        }

        return barCodeView;
    }

    /**
     * Takes the last 12 characters of a random UUID, uppercases them and puts a colon after every
     * pair. UUID.toString is 36 characters long, so the length check passes and the 12 characters
     * are the final hex group. Example: a UUID ending "-0a1b2c3d4e5f" gives "0A:1B:2C:3D:4E:5F".
     */
    private String generateUniqueId()
    {
        UUID uuid = UUID.randomUUID();
        String uuidText = uuid.toString();
        String macAddress = null;

        if (uuidText != null)
        {
            if (uuidText.length() >= BLUETOOTH_MAC_ADDRESS_CHARACTER_COUNT)
            {
                macAddress = uuidText.substring(uuidText.length() - BLUETOOTH_MAC_ADDRESS_CHARACTER_COUNT);
            }
        }

        macAddress = macAddress.toUpperCase().replaceAll(MAC_ADDRESS_FORMATTING_REGULAR_EXPRESSION, REPLACEMENT_DELIMITER);

        return macAddress;
    }

    /**
     * Trims the input, validates its uppercased form with checkBluetoothAddress, which accepts
     * only the "XX:XX:XX:XX:XX:XX" form with uppercase hex, and then stores the trimmed text with
     * its original case. Example: " ab:cd:ef:01:23:45 " passes as "AB:CD:EF:01:23:45" and is
     * stored as "ab:cd:ef:01:23:45". A null address throws on trim. Invalid input leaves the old
     * address in place and returns INVALID_PARAMS.
     */
    @Override
    public DCSSDKDefs.DCSSDK_RESULT dcssdkSetBTAddress(String btAddress)
    {
        String trimmedbtAddr = btAddress.trim();
        if (BluetoothAdapter.checkBluetoothAddress(trimmedbtAddr.toUpperCase()))
        {
            btMacAddress = trimmedbtAddr;
            // The BLE manager, when present, receives the same address, replacing any identifier
            // set through the SSI_BT_LE barcode path.
            if (connMgrBTLE != null)
                connMgrBTLE.setBtAddress(btMacAddress);

            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        }
        else
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;

    }

    /**
     * After this call the address-less pairing-barcode overload returns null for non-LE protocols
     * until dcssdkSetBTAddress is called again.
     */
    @Override
    public DCSSDKDefs.DCSSDK_RESULT dcssdkClearBTAddress()
    {
        btMacAddress = "";
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * Fixed content: the same one-character prefix as the pairing barcodes, followed by a constant
     * string.
     */
    @Override
    public BarCodeView dcssdkGetUSBSNAPIWithImagingBarcode()
    {
        char mtxCodeArr[] = {3};
        String sMtxCode = String.copyValueOf(mtxCodeArr);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(sMtxCode);
        stringBuilder.append("SXUAH20009");

        GenerateBarcode128B barcodeGenerator = new GenerateBarcode128B(stringBuilder.toString());
        BarCodeView barcodeView = new BarCodeView(context, barcodeGenerator);

        return barcodeView;
    }

    /**
     * Asks every top-level scanner to refresh and reports SUCCESS whatever the individual
     * refreshes do.
     */
    @Override
    public DCSSDK_RESULT dcssdkStartScanForTopologyChanges()
    {
        for (Scanner scanner : devicesList)
        {
            scanner.refresh();
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * DISABLED clears every mode bit and stops the Bluetooth and BLE managers; the USB manager is
     * left as it is. A null mode returns INVALID_PARAMS; the DISABLED comparison before it is a
     * plain reference compare, so null passes it safely. For any other mode the bit is ORed in
     * before the mode-specific work, so it stays set even when that work returns FAILURE or
     * INVALID_PARAMS. Example: BT_NORMAL then SNAPI leaves both bits set.
     */
    @Override
    public DCSSDKDefs.DCSSDK_RESULT dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE operationalMode)
    {
        DCSSDK_RESULT dcssdkResult = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

        if (operationalMode == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_DISABLED)
        {
            operationalModesMask = 0;
            if (connMgr != null)
                connMgr.stop();
            if (connMgrBTLE != null)
                connMgrBTLE.stop();
        }
        else
        {
            if (operationalMode == null)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() received operational mode is NULL. Returning DCSSDK_RESULT_INVALID_PARAMS");
                return DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
            }

            operationalModesMask |= operationalMode.value;

            if (operationalMode == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() Received operational mode is DCSSDK_OPMODE_BT_NORMAL ");

                // Bluetooth manager initialization
                if (connMgr == null)
                    connMgr = new BluetoothManager(this.context);

                // Only a manager whose getState() returns 0 is started and configured here; a
                // manager in any other state is left as it is, with its earlier detection setting.
                if (connMgr.getState() == 0)
                {
                    connMgr.start();

                    connMgr.configureDeviceDetection(availableScannerDetection);
                    connMgr.setEnabled(true);
                }

                if (availableScannerDetection)
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Perform discovering according to [Auto Detection] option");

                    // Runs a discovery pass with notifications, so scanners that are already
                    // paired or attached are reported to the delegate straight away.
                    discoverAvailableScannersWithNotification(true);

                    Iterator<Scanner> iterator = devicesList.iterator();
                    while (iterator.hasNext())
                    {
                        Scanner scanner = iterator.next();

                        if (scanner.isActive())
                        {
                            break;
                        }
                    }
                }
                else
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() availableScannerDetection is false ");
                }

            }
            else if (operationalMode == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() Received operational mode is DCSSDK_OPMODE_SNAPI ");

                // connMgrUSB was created in setSDKHandler, so this check passes once construction
                // has finished.
                if (connMgrUSB != null)
                    connMgrUSB.setNotifier(this);

                if (availableScannerDetection)
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() availableScannerDetection is true ");

                    discoverAvailableScannersWithNotification(true);
                }
                else
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() availableScannerDetection is false ");
                }
            }
            else if (operationalMode == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_LE)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() Received operational mode is DCSSDK_OPMODE_BT_LE ");

                // A device without the Bluetooth LE system feature gets FAILURE, although the
                // BT_LE bit was already set above.
                if (!isBTLESupported())
                    return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;

                if (connMgrBTLE == null)
                    connMgrBTLE = new BluetoothLEManager(this.context);
                connMgrBTLE.setNotifier(this);
                // uniqueId is still null here unless an SSI_BT_LE pairing barcode has been
                // requested.
                connMgrBTLE.setBtAddress(this.uniqueId);
                connMgrBTLE.start();

            }
            else
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetOperationalMode() received operational mode is not DCSSDK_OPMODE_SNAPI or DCSSDK_OPMODE_BT_NORMAL ");

                return DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
            }
        }

        return dcssdkResult;
    }

    /**
     * True when the package manager reports the Bluetooth LE system feature.
     */
    private boolean isBTLESupported()
    {
        return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
    }

    /**
     * ORs the new bits into the mask and pushes the result to every top-level scanner. Example: a
     * mask of 0b0011 subscribed with 0b0100 becomes 0b0111. Always returns SUCCESS.
     */
    @Override
    public DCSSDK_RESULT dcssdkSubsribeForEvents(int notificationsMask)
    {
        DCSSDK_RESULT dcssdkResult = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSubsribeForEvents() called");

        notificationEventsMask |= notificationsMask;
        for (Scanner scanner : devicesList)
        {
            scanner.setNotificationEventsMask(notificationEventsMask);
        }

        return dcssdkResult;
    }

    /**
     * Clears only the given bits. Example: 0b0111 unsubscribed with 0b0001 becomes 0b0110, which
     * is then pushed to every top-level scanner.
     */
    @Override
    public DCSSDK_RESULT dcssdkUnsubsribeForEvents(int notificationsMask)
    {
        DCSSDK_RESULT dcssdkResult = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkUnsubsribeForEvents() called");

        notificationEventsMask &= ~notificationsMask;
        for (Scanner scanner : devicesList)
            scanner.setNotificationEventsMask(notificationEventsMask);

        return dcssdkResult;
    }

    /**
     * Returns INVALID_PARAMS for a null list. Otherwise it runs a discovery pass without
     * notifications and appends every top-level scanner that has no active session. The caller's
     * list is not cleared first, so existing entries remain. Auxiliary scanners are not appended
     * separately; they are reached through their parent's auxiliaryScanners.
     */
    @Override
    public DCSSDK_RESULT dcssdkGetAvailableScannersList(List<DCSScannerInfo> availableScannersList)
    {
        DCSSDK_RESULT dcssdkResult = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList() called");

        if (availableScannersList == null)
        {
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
        }

        discoverAvailableScannersWithNotification(false);
        for (Scanner scanner : devicesList)
        {
            if (!scanner.isActive())
            {
                // The live Scanner objects are what get appended; copyScanner only gives each one,
                // and each of its auxiliaries, a new HashMap holding the same auxiliary entries.
                copyScanner(scanner, scanner);
                availableScannersList.add(scanner);
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " added into the availableScannersList");
            }
            else
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " is not active");
            }
        }

        return dcssdkResult;
    }

    /**
     * Same selection as the list-filling overload, returned in a new ArrayList.
     */
    @Override
    public List<DCSScannerInfo> dcssdkGetAvailableScannersList()
    {

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList() called");

        List<DCSScannerInfo> availableScannersList = new ArrayList<DCSScannerInfo>();

        discoverAvailableScannersWithNotification(false);
        for (Scanner scanner : devicesList)
        {
            if (!scanner.isActive())
            {
                copyScanner(scanner, scanner);
                availableScannersList.add(scanner);
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " added into the availableScannersList");
            }
            else
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetAvailableScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " is not active");
            }
        }

        return availableScannersList;

    }

    /**
     * Gives scannerInfo a new HashMap with the same entries as scanner's auxiliary map, then does
     * the same recursively for each auxiliary. The entries themselves are shared, not copied. When
     * both arguments are the same object, each map is replaced by a copy of itself.
     */
    void copyScanner(DCSScannerInfo scannerInfo, Scanner scanner)
    {
        if (scanner.auxiliaryScanners != null)
        {
            scannerInfo.auxiliaryScanners = new HashMap<>(scanner.auxiliaryScanners);

            for (Scanner auxScanner : scanner.auxiliaryScanners.values())
            {
                copyScanner(auxScanner, auxScanner);
            }
        }
    }

    @Override
    public DCSSDK_RESULT dcssdkStartScanForAvailableDevices()
    {
        // Clearing the static flag lets ACTION_FOUND intents reach handleScannerFound for every
        // instance from now on. connMgr must already exist, because isDiscovering is called on it
        // unconditionally.
        DCSSDK_RESULT dcssdkResult = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

        sessionPairedDevicesOnly = false;

        // A discovery already running is stopped before a new one starts: through its
        // StopDiscovery thread when one exists, which is waited for, otherwise directly.
        if (connMgr.isDiscovering())
        {
            if (stopDiscoveryTask != null)
            {
                synchronized (stopDiscoverySyncToken)
                {
                    stopDiscoverySyncToken.notify();
                }
                try
                {
                    // join waits until the old timer thread has made its stopDeviceDiscovery call,
                    // so the old discovery is stopped before the new one starts.
                    stopDiscoveryTask.join();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            else
                connMgr.stopDeviceDiscovery();
        }

        if ((operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value)
        {
            if (stopDiscoveryTask != null)
            {
                // Only the reference is dropped; a Thread object can be started only once, so a
                // new StopDiscovery is created for each scan.
                stopDiscoveryTask = null;
            }

            stopDiscoveryTask = new StopDiscovery(stopDiscoverySyncToken);

            // Discovery starts before the timer thread does, so the 10-second wait covers the
            // discovery that was just started.
            connMgr.startDeviceDiscovery();

            stopDiscoveryTask.start();
        }

        return dcssdkResult;
    }

    @Override
    public DCSSDK_RESULT dcssdkStopScanningDevices()
    {
        // Returns FAILURE only when connMgr has never been created. A StopDiscovery thread that is
        // still waiting is not woken, so it later calls stopDeviceDiscovery once more.
        DCSSDK_RESULT dcssdkResult = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

        if (connMgr != null)
        {
            connMgr.stopDeviceDiscovery();
        }
        else
        {
            dcssdkResult = DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }

        return dcssdkResult;
    }

    @Override
    public DCSSDK_RESULT dcssdkGetActiveScannersList(List<DCSScannerInfo> activeScannersList)
    {
        // Returns INVALID_PARAMS for a null list. Otherwise it appends every top-level scanner
        // with an active session, without running discovery and without clearing the caller's
        // entries.
        DCSSDK_RESULT dcssdkResult = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList() called");

        if (activeScannersList == null)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "dcssdkGetActiveScannersList() returning. activeScannersList is null.");
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
        }

        for (Scanner scanner : devicesList)
        {

            if (scanner.isActive())
            {
                activeScannersList.add(scanner);
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " added into the activeScannersList");
            }
            else
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " is NOT active");
            }
        }

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList() returning DCSSDK_RESULT_SUCCESS");

        return dcssdkResult;

    }

    /**
     * Same selection as the list-filling overload, returned in a new ArrayList.
     */
    @Override
    public List<DCSScannerInfo> dcssdkGetActiveScannersList()
    {

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList() called");

        List<DCSScannerInfo> activeScannersList = new ArrayList<DCSScannerInfo>();

        for (Scanner scanner : devicesList)
        {

            if (scanner.isActive())
            {
                activeScannersList.add(scanner);
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " added into the activeScannersList");
            }
            else
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList: Device ID = " + scanner.getScannerID() + ". Name= " + scanner.getScannerName() + " is NOT active");
            }
        }

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkGetActiveScannersList() returning DCSSDK_RESULT_SUCCESS");

        return activeScannersList;

    }

    @Override
    public DCSSDK_RESULT dcssdkEstablishCommunicationSession(int scannerID)
    {

        // Discovery is stopped directly here, so the notify inside connectToAvailableScanner
        // happens only if isDiscovering still reports true afterwards; otherwise the StopDiscovery
        // thread runs out its own wait.
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEstablishCommunicationSession() called");

        if (connMgr != null)
        {
            if (connMgr.isDiscovering())
            {
                connMgr.stopDeviceDiscovery();
            }
        }

        return connectToAvailableScanner(scannerID);
    }

    @Override
    public DCSSDK_RESULT dcssdkTerminateCommunicationSession(int scannerID)
    {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkTerminateCommunicationSession() called");

        // Results are those of disconnectScanner: SCANNER_NOT_AVAILABLE, SCANNER_NOT_ACTIVE,
        // SUCCESS or FAILURE.
        return disconnectScanner(scannerID);
    }

    @Override
    public DCSSDK_RESULT dcssdkEnableAvailableScannersDetection(boolean availableScannerDetection)
    {
        // Acts only when the value changes, and then runs a discovery pass with notifications in
        // both directions, including when detection is being turned off.
        // connMgr.configureDeviceDetection is called only from dcssdkSetOperationalMode, so a
        // change made afterwards does not reconfigure a manager that is already started.
        DCSSDK_RESULT dcssdkResult = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEnableAvailableScannersDetection() called");

        if (this.availableScannerDetection != availableScannerDetection)
        {
            this.availableScannerDetection = availableScannerDetection;

            discoverAvailableScannersWithNotification(true);
        }
        else
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEnableAvailableScannersDetection() No change in availableScannerDetection");
        }

        return dcssdkResult;
    }

    @Override
    public DCSSDK_RESULT dcssdkEnableBluetoothScannersDiscovery(boolean enableSTCmode)
    {

        // Acts only when the static enableSTC value changes; connMgr must exist at that point,
        // because manualStart or stopBluetoothDiscovery is called on it without a null check.
        DCSSDK_RESULT dcssdkResult = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEnableBluetoothScannersDiscovery() called");

        if (enableSTC != enableSTCmode)
        {
            enableSTC = enableSTCmode;

            if (enableSTC)
            {
            	connMgr.manualStart();
            }
            else
            {
                connMgr.stopBluetoothDiscovery();
            }
        }

        return dcssdkResult;

    }

    @Override
    public DCSSDK_RESULT dcssdkSetSTCEnabledState(boolean stcEnabled)
    {
        // On a change, calls connMgr.start whether STC is being enabled or disabled. connMgr must
        // already exist.
        DCSSDK_RESULT dcssdkResult = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkSetSTCEnabledState() called");

        if (enableSTC != stcEnabled)
        {
            enableSTC = stcEnabled;
            connMgr.start();
        }

        return dcssdkResult;

    }

    @Override
    public DCSSDK_RESULT dcssdkEnableAutomaticSessionReestablishment(boolean enable, int scannerID)
    {
        // Returns FAILURE when the ID is unknown, when the scanner is neither classic Bluetooth
        // nor BLE, or when a classic Bluetooth scanner's connection direction is not 0. Enabling
        // the flag also clears it on every other top-level scanner. Example: scanners 1 and 2 have
        // it on, and enabling it for 3 leaves only 3 on.
        DCSSDK_RESULT dcssdkResult = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "dcssdkEnableAutomaticSessionReestablishment() called");

        Scanner scanner = getDeviceByScannerID(scannerID);

        if (scanner != null)
        {
            boolean bProcess = false;

            /**
             * Auto reconnect set enable/disable flag should work only with BTLE or BT_Normal device
             */
            if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL)
            {
                BluetoothScanner btScanner = (BluetoothScanner) scanner;
                if (btScanner.getConnectionDirection() == 0)
                {
                    bProcess = true;
                }
                else
                {
                    bProcess = false;
                }
            }
            else if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE)
            {
                bProcess = true;
            }

            if (bProcess)
            {
                scanner.setAutoCommunicationSessionReestablishment(enable);

                if (enable)
                {
                    disableOthersAutoSessionReestablishment(scannerID);
                }

            }
            else
            {
                dcssdkResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
            }

        }
        else
        {
            dcssdkResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }

        return dcssdkResult;

    }

    /**
     * Clears the automatic re-establishment flag on every top-level scanner except the given ID;
     * auxiliary scanners are not visited.
     */
    private void disableOthersAutoSessionReestablishment(int currScannerID)
    {
        for (Scanner scanner : devicesList)
        {
            if (scanner != null)
            {
                if (scanner.getScannerID() != currScannerID)
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "disableOthersAutoSessionReestablishment() set auto reconnection of " + scanner.getScannerName() + " to false");

                    scanner.setAutoCommunicationSessionReestablishment(false);
                }
            }

        }
    }

    @Override
    public DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE commandOpCode, String inXML, StringBuilder outXML, int scannerID)
    {
        // An unknown ID yields SCANNER_NOT_AVAILABLE even when the parameters are also null,
        // because the lookup is checked before the parameters. The two boolean arguments differ
        // from the SSI variant only in the last one.
        DCSSDKDefs.DCSSDK_RESULT scannerResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

        Scanner scanner = getDeviceByScannerID(scannerID);
        if (scanner != null)
        {
            if (commandOpCode == null || inXML == null || outXML == null)
            {
                scannerResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
            }
            else
            {
                scannerResult = scanner.executeCommand(commandOpCode, inXML, outXML, true, false);
            }
        }
        else
        {
            scannerResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
        }

        return scannerResult;

    }

    @Override
    public DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE commandOpCode, String inXML, StringBuilder outXML)
    {
        // The target ID is read from the input XML by ParamHelper; the lookup and parameter checks
        // are those of the four-argument overload.
        int scannerID = ParamHelper.getScannerIDFromXML(inXML);

        return dcssdkExecuteCommandOpCodeInXMLForScanner(commandOpCode, inXML, outXML, scannerID);
    }

    @Override
    public String dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE commandOpCode, String inXML)
    {
        // The result code is discarded; the returned text stays empty when the command did not
        // run, for example for an unknown ID or null parameters.
        StringBuilder outXML = new StringBuilder();
        int scannerID = ParamHelper.getScannerIDFromXML(inXML);
        dcssdkExecuteCommandOpCodeInXMLForScanner(commandOpCode, inXML, outXML, scannerID);
        return outXML.toString();
    }

    @Override
    public DCSSDK_RESULT dcssdkExecuteSSICommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE commandOpCode, String inXML, StringBuilder outXML, int scannerID)
    {
        // Same lookup and checks as dcssdkExecuteCommandOpCodeInXMLForScanner, but the last
        // argument passed to executeCommand is true.
        DCSSDKDefs.DCSSDK_RESULT scannerResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

        Scanner scanner = getDeviceByScannerID(scannerID);
        if (scanner != null)
        {
            if (commandOpCode == null || inXML == null || outXML == null)
            {
                scannerResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
            }
            else
            {
                scannerResult = scanner.executeCommand(commandOpCode, inXML, outXML, true, true);
            }
        }
        else
        {
            scannerResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
        }

        return scannerResult;
    }

    /**
     * Device PnP/Hardware event/Software events handling
     */
    private void handleUSBDeviceDetach(Intent intent)
    {
        // Acted on only while the SNAPI bit is set. The detached device is matched by device name
        // against internal names and removed with its session terminated.
        if ((operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value)
        {

            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (device != null)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ACTION_USB_DEVICE_DETACHED received for " + device.getDeviceName());
                findAndRemoveUSB(device, true);
            }

        }
        else
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Received an un-interested event");
        }
    }

    private void handleUSBDeviceAttach(Intent intent)
    {
        // Acted on only while the SNAPI bit is set, and only for the vendor and product IDs
        // defined in USBManager. After a 1-second wait it lists every attached USB scanner and
        // adds, with notifications, each one whose internal name is not yet listed.
        if ((operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value)
        {

            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ACTION_USB_DEVICE_ATTACHED received for " + device.getDeviceName() + " vendorID is " + device.getVendorId() + " productID is " + device.getProductId());

                if (device.getVendorId() == USBManager.SYMBOL_VENDOR_ID && device.getProductId() == USBManager.SNAPI_PRODUCT_ID)
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mPnPReceiver Matching device found");

                    Set<USBScanner> usbScanners = new HashSet<USBScanner>();
                    // waiting for USB scanners to be ready for SNAPI command
                    try
                    {
                        // onReceive runs on the main thread for a receiver registered without a
                        // Handler, so this sleep holds that thread for a second.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    connMgrUSB.getAvailableScannersList(usbScanners);
                    // Check for newly discovered USB scanner
                    for (USBScanner newUSBScanner : usbScanners)
                    {
                        boolean bFound = false;

                        Iterator<Scanner> iterator = devicesList.iterator();
                        while (iterator.hasNext())
                        {
                            Scanner scanner = iterator.next();
                            if (scanner.getConnectionType() == DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI)
                            {
                                if (newUSBScanner.getInternalName().equals(((USBScanner) scanner).getInternalName()))
                                {
                                    bFound = true;
                                    break;
                                }
                            }
                        }
                        if (!bFound)
                        {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Add new discovered USB scanner " + newUSBScanner.getScannerName());
                            addAvailableUSBScannerWithNotification(newUSBScanner, true);
                        }
                    }
                }
            }
        }
        else
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Received an un-interested event");
        }
    }

    private void handleScannerDisconnected(Intent intent)
    {
        // Acted on only in BT_NORMAL mode. The device is expected in the intent extras, and
        // getName is called on it without a null check.
        if ((operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value)
        {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ACTION_ACL_DISCONNECTED received for " + device.getName());

            makeInactive(device, true);
        }
        else
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Received an un-interested event");
        }
    }

    private void handleScannerFound(Intent intent)
    {

        // Acted on only in BT_NORMAL mode, and only for the five major device classes tested
        // below. A device is a duplicate when some listed scanner's hardware serial number equals
        // its address. A new device is kept for later pairing and added as an available scanner
        // under the part of its name before the first space, or the full name when there is no
        // space. Example: "Scan 42" becomes "Scan".
        if ((operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value)
        {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            BluetoothClass deviceClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);

            if (deviceClass != null)
            {
                // A missing class extra is logged and ignored; any major class other than these
                // five is ignored as well.
                if (deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.MISC || deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED || deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.PERIPHERAL
                        || deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING || deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.WEARABLE)
                {
                    // CHECK IF ALREADY IN LIST
                    boolean alreadyExists = false;
                    String deviceAddress = device.getAddress();

                    for (Scanner scanner : devicesList)
                    {
                        String serialNumber = scanner.getScannerHWSerialNumber();
                        if (deviceAddress != null && serialNumber != null && scanner.getScannerHWSerialNumber().equals(deviceAddress))
                        {
                            alreadyExists = true;
                        }
                    }

                    if (!alreadyExists)
                    {
                        // Kept so that pairBTDevice can later find this device by address when a
                        // connection to its scanner needs pairing.
                        btDevicesForPairing.add(device);
                        BluetoothScanner bluetoothScanner = new BluetoothScanner(this.context);

                        Log.d("SDKDEV", "Added new Scanner!");

                        String fullName = device.getName();

                        // A null name gives a null short name, and getBluetoothScanner then
                        // initializes the scanner under the name "Unknown".
                        String shortName = device.getName() != null && device.getName().indexOf(" ") != -1 ? device.getName().substring(0, device.getName().indexOf(" ")) : fullName;
                        addAvailableScannerWithNotification(getBluetoothScanner(device, bluetoothScanner, shortName), true);

                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "SCANNER_FOUND Address = " + device.getAddress() + ". Name = " + device.getName() + " added into the scannersList");
                    }
                }
                else
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "SCANNER_FOUND Name = " + device.getName() + " class = " + deviceClass.getMajorDeviceClass() + ". Ignore it.");
                }
            }
            else
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "SCANNER_FOUND Class is null. Ignore it.");
            }
        }
    }

    private void handleBTAdapterStateChange(Intent intent)
    {

        // Acted on only in BT_NORMAL mode. STATE_TURNING_OFF moves every classic Bluetooth scanner
        // to the backup list with its session terminated and stops both managers. STATE_ON creates
        // the managers if needed, starts them and runs a discovery pass with notifications.
        // STATE_OFF and STATE_TURNING_ON only log.
        if ((operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value)
        {
        	final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

        	DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothAdapter ACTION_STATE_CHANGED received ");

        	switch (state)
        	{
        	case BluetoothAdapter.STATE_OFF:
        		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothAdapter ACTION_STATE_CHANGED received: STATE_OFF");

        		break;
        	case BluetoothAdapter.STATE_TURNING_OFF:
        		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothAdapter ACTION_STATE_CHANGED received: STATE_TURNING_OFF ");

        		// When Bluetooth is turned off scanners are disconnected
        		makeAllBluetoothDevicesNotAvailble();
        		if (connMgr != null)
        			connMgr.stop();
        		if (connMgrBTLE != null)
        			connMgrBTLE.stop();

        		break;
        	case BluetoothAdapter.STATE_ON:

        		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothAdapter ACTION_STATE_CHANGED received: STATE_ON ");

        		if (connMgr == null)
        			connMgr = new BluetoothManager(context);

        		// The BLE manager is created and started below as well, whether or not the BT_LE
        		// mode bit is set.
        		connMgr.start();

        		if (connMgrBTLE == null)
        			connMgrBTLE = new BluetoothLEManager(context);
        		connMgrBTLE.setNotifier(this);
        		connMgrBTLE.start();

        		discoverAvailableScannersWithNotification(true);
        		break;
        	case BluetoothAdapter.STATE_TURNING_ON:
        		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothAdapter ACTION_STATE_CHANGED received: STATE_TURNING_ON ");
        		break;
        	}

        }
        else
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Received an un-interested event (BT_ADAPTER_STATE_CHANGE)");
        }

	}

    private void handleBondStateChange(Intent intent)
    {

        // Only two transitions are handled: BONDING to BONDED, and BONDED to NONE. A missing extra
        // reads as BluetoothDevice.ERROR, which matches neither.
        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        int previousbondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

        if (bondState == BluetoothDevice.BOND_BONDED && previousbondState == BluetoothDevice.BOND_BONDING)
        {

            // During a connection attempt the bond completion only wakes
            // connectToAvailableScanner's pairing wait, and the scanner is not added here. Holding
            // pairWait makes the notify reach a waiter that is already inside wait.
            if (isConnectingToScanner())
            {
                synchronized (pairWait)
                {
                    deviceIsPaired = true;
                    pairWait.notify();
                }
            }
            else
            {
                // Ignored only when SNAPI mode is set without Bluetooth normal mode
                if ((operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value
                        || (operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) != DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value)
                {

                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String deviceAddress = device.getAddress();

                    /**
                     * If scanner is encrypted and pairing request may come from the Host itself
                     */
                    if (device.getName() != null)
                    {
                        // The array snapshot is iterated instead of the live set.
                        Scanner scannersList[] = new Scanner[devicesList.size()];
                        devicesList.toArray(scannersList);
                        boolean alreadyExists = false;
                        for (Scanner scanner : scannersList)
                        {
                            String serialNumber = scanner.getScannerHWSerialNumber();
                            if (deviceAddress != null && serialNumber != null && scanner.getScannerHWSerialNumber().equals(deviceAddress))
                            {
                                alreadyExists = true;
                            }
                        }

                        // The duplicate test matches hardware serial numbers against the device
                        // address, the same test handleScannerFound uses.
                        if (!alreadyExists)
                        {
                            BluetoothScanner addedScanner = new BluetoothScanner(this.context);
                            String fullName = device.getName();

                            String shortName = device.getName() != null && device.getName().indexOf(" ") != -1 ? device.getName().substring(0, device.getName().indexOf(" ")) : fullName;
                            addAvailableScannerWithNotification(getBluetoothScanner(device, addedScanner, shortName), true);
                        }
                    }
                }
            }
        }
        else if (bondState == BluetoothDevice.BOND_NONE && previousbondState == BluetoothDevice.BOND_BONDED)
        {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // An unpaired device is removed with its session terminated and moved to the backup
            // list, so if it bonds again it can get the same ID back.
            findAndRemoveBT(device, true);
        }
    }

    /**
     * Marks a classic Bluetooth scanner connected for a connection the handler did not start. It
     * performs the same steps as the success path of connectToAvailableScanner, without
     * synchronization and without the preset to false before host initialization.
     */
    void makeConnected(BluetoothScanner scanner)
    {
        // Stop receiver for connection during remote connect event
        bStopConnectionListner = true;

        scanner.getPacketSize();
        scanner.setBTSupervisionTimeout();
        scanner.updateAssetInfo();

        // Same model rule as in connectToAvailableScanner: a null model or one starting with
        // "PL3300" gets no host initialization, and SSI plus support false.
        if (scanner.getScannerModel() != null && !scanner.getScannerModel().startsWith("PL3300"))
        {
            if (BluetoothScanner.SSI_STATUS_SUCCESS == scanner.sendHostInit())
            {
                scanner.setSsiPlusSupport(true);
            }
            else
            {
                scanner.setSsiPlusSupport(false);
            }
        }
        else
            scanner.setSsiPlusSupport(false);

        scanner.setActive(true);
        scanner.setReady(true);

        // wait 2 seconds before reporting the established session
        try
        {
            Thread.sleep(2000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        scanner.communicationSessionEstablished();
    }

    /**
     * BLE counterpart of makeConnected. SSI plus support becomes true only when sendHostInit
     * returns 1. The scanner is marked active and ready, and the session reported, only if
     * getPacketSize returns true; otherwise it stays inactive. There is no pause before the
     * report.
     */
    void makeConnected(BluetoothLEScanner scanner)
    {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "makeConnected BluetoothLEScanner  " + scanner.getScannerName());

        // Stop receiver for connection during remote connect event
        bStopConnectionListner = true;

        if (1 == scanner.sendHostInit())
        {
            scanner.setSsiPlusSupport(true);
        }
        else
        {
            scanner.setSsiPlusSupport(false);
        }

        if (scanner.getPacketSize())
        {
            scanner.setBTSupervisionTimeout();
            scanner.updateAssetInfo();
            scanner.setActive(true);
            scanner.setReady(true);
            scanner.communicationSessionEstablished();
        }
    }

    /**
     * Helper that sleeps for the given time and only logs an interrupt.
     */
    private void Sleep(int milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called when a classic Bluetooth device appears. Under lockDeviceList it drops any listed
     * scanner of the same name, reporting it as disappeared, then builds a new BluetoothScanner
     * with an ID, the delegate and the mask, lists it and reports its appearance. It returns the
     * new scanner, returns it without an ID if assignment fails, and returns null if the lock is
     * not obtained within 10 seconds or the wait is interrupted. btDevice must have a non-null
     * name.
     */
    BluetoothScanner bluetoothDeviceAppeared(BluetoothDevice btDevice)
    {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bluetoothDeviceAppeared Appeared BT scanner " + btDevice.getName());

        try
        {
            if (lockDeviceList.tryLock(10, TimeUnit.SECONDS))
            {

                // Remove the old one and add new one to notify
                if (isAlreadyAvailable(btDevice))
                {
                    // findAndRemoveFromList does not put the removed scanner into
                    // backupDevicesList, so its old ID comes back below only if a backup entry of
                    // the same name already exists. Example: "S" listed with ID 3 reappears with
                    // no backup entry and gets the current counter value.
                    findAndRemoveFromList(btDevice);
                }

                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bluetoothDeviceAppeared Add new discovered BT scanner " + btDevice.getName());

                BluetoothScanner bluetoothScanner = new BluetoothScanner(this.context);
                bluetoothScanner.setScannerName(btDevice.getName());

                int scannerID = assignNextScannerID(bluetoothScanner);

                if (scannerID == DCSSDK_SCANNER_ID_INVALID)
                {
                    lockDeviceList.unlock();
                    return bluetoothScanner;
                }

                bluetoothScanner.setScannerID(scannerID);
                bluetoothScanner.setDelegate(this.sdkDelegate);

                // The short name is the text before the first space, or empty when there is none;
                // handleScannerFound uses the full name in that case.
                String shortName = btDevice.getName().indexOf(" ") != -1 ? btDevice.getName().substring(0, btDevice.getName().indexOf(" ")) : "";
                // initAsBTDevice's return value replaces the local reference, and that returned
                // object is the one listed below.
                bluetoothScanner = bluetoothScanner.initAsBTDevice(btDevice.getAddress(), btDevice.getName(), shortName, this);

                bluetoothScanner.setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL);
                bluetoothScanner.setNotificationEventsMask(this.notificationEventsMask);
                Scanner previousScanner = null;

                for (Scanner scanner : devicesList)
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bluetoothDeviceAppeared Available Scanners: ID = " + scanner.getScannerID() + " Name " + scanner.getScannerName() + " isActive" + scanner.isActive());

                    // Removes any entry still listed under the new scanner's name; when several
                    // match, only the last one found is removed.
                    if (scanner.getScannerName().equals(bluetoothScanner.getScannerName()))
                    {
                        previousScanner = scanner;
                    }
                }

                if (previousScanner != null)
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bluetoothDeviceAppeared scannerToBeRemoved : ID = " + previousScanner.getScannerID() + " Name " + previousScanner.getScannerName() + " isActive " + previousScanner.isActive());
                    devicesList.remove(previousScanner);
                }

                devicesList.add(bluetoothScanner);

                bluetoothScanner.scannerAppeared();

                lockDeviceList.unlock();

                return bluetoothScanner;
            }
            else
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, " Unable to access device list");

        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * BLE counterpart of bluetoothDeviceAppeared, with the same lock, removal and return rules. It
     * has no second name pass, and it uses the BLE overload of assignNextScannerID, which does not
     * take the backup lock.
     */
    BluetoothLEScanner bluetoothLEDeviceAppeared(BluetoothDevice btLEDevice)
    {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bluetoothLEDeviceAppeared Appeared BT scanner " + btLEDevice.getName());

        try
        {
            if (lockDeviceList.tryLock(10, TimeUnit.SECONDS))
            {

                // Remove the old one and add new one to notify
                if (isAlreadyAvailable(btLEDevice))
                {
                    findAndRemoveFromList(btLEDevice);
                }

                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bluetoothLEDeviceAppeared Add new discovered BT scanner " + btLEDevice.getName());

                BluetoothLEScanner bluetoothScanner = new BluetoothLEScanner(this.context, btLEDevice);
                bluetoothScanner.setScannerName(btLEDevice.getName());

                int scannerID = assignNextScannerID(bluetoothScanner);

                if (scannerID == DCSSDK_SCANNER_ID_INVALID)
                {
                    lockDeviceList.unlock();
                    return bluetoothScanner;
                }

                bluetoothScanner.setScannerID(scannerID);
                bluetoothScanner.setDelegate(this.sdkDelegate);
                // Same short-name rule as bluetoothDeviceAppeared: empty when the name has no
                // space.
                String shortName = btLEDevice.getName().indexOf(" ") != -1 ? btLEDevice.getName().substring(0, btLEDevice.getName().indexOf(" ")) : "";
                bluetoothScanner = bluetoothScanner.initAsBTDevice(btLEDevice.getAddress(), btLEDevice.getName(), shortName, this);
                bluetoothScanner.setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE);
                bluetoothScanner.setNotificationEventsMask(this.notificationEventsMask);

                devicesList.add(bluetoothScanner);
                bluetoothScanner.scannerAppeared();
                lockDeviceList.unlock();
                return bluetoothScanner;
            }
            else
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, " Unable to access device list");

        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Removes the first scanner named like the device, after reporting its disappearance. The
     * break right after the removal matters: advancing the for-each iterator over the changed
     * HashSet would throw ConcurrentModificationException. The scanner is not added to the backup
     * list.
     */
    private void findAndRemoveFromList(BluetoothDevice device)
    {
        for (Scanner scanner : devicesList)
        {

            if (scanner.getScannerName().equals(device.getName()))
            {
                scanner.scannerDisAppeared();

                devicesList.remove(scanner);

                for (Scanner listedScanner : devicesList)
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveFromList Available Scanners: ID = " + listedScanner.getScannerID() + " Name " + listedScanner.getScannerName() + " isActive" + listedScanner.isActive());
                }

                break;
            }
        }
    }

    /**
     * Handles the first scanner named like the device. An active classic Bluetooth scanner with
     * direction 1 is removed through removeBTScanner; that call already clears its active flag, so
     * the termination block below is skipped for it. Example: direction 0 with auto
     * re-establishment on instead stays listed, becomes inactive, and starts a ConnectionListener
     * if none is running. The break after that block keeps the loop from continuing.
     */
    void makeInactive(BluetoothDevice device, boolean terminateSession)
    {

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive started for " + device.getName());

        for (Scanner scanner : devicesList)
        {

            if (scanner.getScannerName().equals(device.getName()))
            {
                if (scanner.isActive())
                {

                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive scanner is active");

                    if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL)
                    {
                        BluetoothScanner bluetoothScanner = (BluetoothScanner) scanner;

                        int connectionDirection = bluetoothScanner.getConnectionDirection();
                        if (connectionDirection == 1)
                        {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive scanner ConnectionDirection is 1. So unpair it.");
                            removeBTScanner(bluetoothScanner, true);
                        }

                        // Clears the manager's connected-scanner reference when it names this
                        // device; connMgr must exist, which holds in the BT_NORMAL path that calls
                        // this method.
                        if (connMgr.connectedScanner != null && connMgr.connectedScanner.getScannerName().equals(device.getName()))
                        {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive scanner matches with the connectedScanner. So make it null.");

                            connMgr.connectedScanner = null;
                        }
                    }
                }

                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive found the device and remove it");

                if (terminateSession)
                {
                // just inform the communication is not available
                    if (scanner.isActive())
                    {
                        scanner.setActive(false);
                        scanner.communicationSessionTerminated();

                        if (scanner.isAutoCommunicationSessionReestablishment())
                        {
                            if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL)
                            {
                                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive device has automatic communication session establishment on");

                                if (thConnectionListner != null)
                                {
                                    if (!thConnectionListner.isAlive())
                                    {
                                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive thConnectionListner is not live. Creating ConnectionListener thread");

                                        // The stop flag is cleared before the thread starts, so
                                        // the new listener keeps retrying instead of leaving after
                                        // its first failure.
                                        bStopConnectionListner = false;
                                        thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
                                        thConnectionListner.start();
                                    }
                                    else
                                    {
                                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive ConnectionListener is already alive. Skipping..");
                                    }
                                }
                                else
                                {
                                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "makeInactive thConnectionListner is null. Creating ConnectionListener thread");

                                    bStopConnectionListner = false;
                                    thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
                                    thConnectionListner.start();
                                }
                            }
                        }
                    }
                }

                break;
            }
        }

    }

    /**
     * Name match against every listed scanner of any type. The method is synchronized on the
     * handler, so it waits while connectToAvailableScanner runs, including its sleeps and the
     * 25-second pairing wait.
     */
    synchronized boolean isAlreadyAvailable(BluetoothDevice scannerToBeConnected)
    {

        boolean bAlreadyExists = false;

        for (Scanner scanner : devicesList)
        {
            if (scanner.getScannerName().equals(scannerToBeConnected.getName()))
            {
                bAlreadyExists = true;
                break;
            }
        }

        return bAlreadyExists;
    }

    /**
     * Returns the first listed scanner named like the device, cast to BluetoothScanner, or null
     * when none has that name.
     */
    private BluetoothScanner getBluetoothScanner(BluetoothDevice device)
    {
        BluetoothScanner bluetoothScanner = null;

        for (Scanner scanner : devicesList)
        {
            if (scanner.getScannerName().equals(device.getName()))
            {
                bluetoothScanner = (BluetoothScanner) scanner;
                break;
            }
        }

        return bluetoothScanner;
    }

    /**
     * Removes a BLE scanner by name without taking either lock. When terminateSession is set, it
     * ends an active session and reports the disappearance, then gives the BLE manager this
     * scanner as its auto-connect target if automatic re-establishment is on, or null otherwise.
     * The scanner is added to the backup list, and the break after the removal stops the
     * iteration.
     */
    private void removeBTScanner(BluetoothLEScanner bluetoothLEScanner, boolean terminateSession)
    {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner started for " + bluetoothLEScanner.getScannerName());

        for (Scanner scanner : devicesList)
        {

            if (scanner.getScannerName().equals(bluetoothLEScanner.getScannerName()))
            {

                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner found the device and remove it");

                if (terminateSession)
                {
                    if (scanner.isActive())
                    {
                        scanner.setActive(false);

                        scanner.communicationSessionTerminated();
                    }
                    scanner.scannerDisAppeared();

                    if (scanner.isAutoCommunicationSessionReestablishment())
                    {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner device has automatic communication session establishment on");
                        connMgrBTLE.setAutoConnectingScanner(bluetoothLEScanner);
                    }
                    else
                        connMgrBTLE.setAutoConnectingScanner(null);
                }

                backupDevicesList.add(scanner);

                devicesList.remove(scanner);

                for (Scanner listedScanner : devicesList)
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner Available Scanners: ID = " + listedScanner.getScannerID() + " Name " + listedScanner.getScannerName() + " isActive" + listedScanner.isActive());
                }

                break;
            }
        }
    }

    /**
     * Removes a classic Bluetooth scanner by name under lockDeviceList; nothing happens if the
     * lock is not obtained within 10 seconds. When terminateSession is set it ends the session,
     * reports the disappearance and may start a ConnectionListener. The scanner goes to
     * backupDevicesList only if the backup lock is obtained within 10 seconds; otherwise it is
     * dropped, and a returning scanner gets a fresh ID.
     */
    private void removeBTScanner(BluetoothScanner bluetoothScanner, boolean terminateSession)
    {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner started for " + bluetoothScanner.getScannerName());

        try
        {
            if (lockDeviceList.tryLock(10, TimeUnit.SECONDS))
            {

                for (Scanner scanner : devicesList)
                {

                    if (scanner.getScannerName().equals(bluetoothScanner.getScannerName()))
                    {

                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner found the device and remove it");

                        if (terminateSession)
                        {
                            if (scanner.isActive())
                            {
                                scanner.setActive(false);
                                scanner.communicationSessionTerminated();
                            }

                            scanner.scannerDisAppeared();

                            if (scanner.isAutoCommunicationSessionReestablishment())
                            {
                                if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL)
                                {
                                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner device has automatic communication session establishment on");

                                    if (thConnectionListner != null)
                                    {
                                        if (!thConnectionListner.isAlive())
                                        {
                                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner thConnectionListner is not live. Creating ConnectionListener thread");

                                            bStopConnectionListner = false;
                                            // The listener retries by this ID. Until the device is
                                            // listed again its attempts return
                                            // SCANNER_NOT_AVAILABLE, and the backup entry added
                                            // below lets bluetoothDeviceAppeared give the
                                            // returning scanner this same ID so a retry can find
                                            // it.
                                            thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
                                            thConnectionListner.start();
                                        }
                                        else
                                        {
                                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner ConnectionListener is already alive. Skipping..");
                                        }
                                    }
                                    else
                                    {
                                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner thConnectionListner is null. Creating ConnectionListener thread");

                                        bStopConnectionListner = false;
                                        thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
                                        thConnectionListner.start();
                                    }
                                }

                            }
                        }

                        if (lockBackupDeviceList.tryLock(10, TimeUnit.SECONDS))
                        {
                            backupDevicesList.add(scanner);
                            lockBackupDeviceList.unlock();
                        }

                        // The break that follows keeps the for-each iterator from being advanced
                        // after the set has changed.
                        devicesList.remove(scanner);

                        for (Scanner listedScanner : devicesList)
                        {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "removeBTScanner Available Scanners: ID = " + listedScanner.getScannerID() + " Name " + listedScanner.getScannerName() + " isActive" + listedScanner.isActive());
                        }

                        break;
                    }
                }

                lockDeviceList.unlock();
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as removeBTScanner for classic Bluetooth, matched by device name and applied to a
     * scanner of any type. The scanner leaves devicesList before it is added to the backup list,
     * and the backup add is skipped if the backup lock is not obtained within 10 seconds.
     */
    private void findAndRemoveBT(BluetoothDevice device, boolean terminateSession)
    {

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveBT started for " + device.getName());

        try
        {

            if (lockDeviceList.tryLock(10, TimeUnit.SECONDS))
            {
                for (Scanner scanner : devicesList)
                {

                    if (scanner.getScannerName().equals(device.getName()))
                    {

                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveBT found the device and remove it");

                        if (terminateSession)
                        {
                            if (scanner.isActive())
                            {
                                scanner.setActive(false);
                                scanner.communicationSessionTerminated();
                            }

                            scanner.scannerDisAppeared();

                            if (scanner.isAutoCommunicationSessionReestablishment())
                            {
                                if (scanner.getConnectionType() == DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL)
                                {
                                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveBT device has automatic communication session establishment on");

                                    if (thConnectionListner != null)
                                    {
                                        if (!thConnectionListner.isAlive())
                                        {
                                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveBT thConnectionListner is not live. Creating ConnectionListener thread");

                                            bStopConnectionListner = false;
                                            thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
                                            thConnectionListner.start();
                                        }
                                        else
                                        {
                                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveBT ConnectionListener is already alive. Skipping..");
                                        }
                                    }
                                    else
                                    {
                                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveBT thConnectionListner is null. Creating ConnectionListener thread");

                                        bStopConnectionListner = false;
                                        thConnectionListner = new Thread(new ConnectionListener(scanner.getScannerID()));
                                        thConnectionListner.start();
                                    }
                                }

                            }
                        }

                        devicesList.remove(scanner);

                        for (Scanner listedScanner : devicesList)
                        {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveBT Available Scanners: ID = " + listedScanner.getScannerID() + " Name " + listedScanner.getScannerName() + " isActive" + listedScanner.isActive());
                        }

                        if (lockBackupDeviceList.tryLock(10, TimeUnit.SECONDS))
                        {
                            backupDevicesList.add(scanner);
                            lockBackupDeviceList.unlock();
                        }
                        break;
                    }
                }
                lockDeviceList.unlock();
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Removes a USB scanner whose internal name equals the device name, under lockDeviceList. When
     * terminateSession is set, an active scanner is also cleaned up, and the disappearance is
     * reported whether or not it was active. No ConnectionListener is started for USB. The scanner
     * goes to the backup list so that reattaching it can reuse its ID.
     */
    private void findAndRemoveUSB(UsbDevice usbDevice, boolean terminateSession)
    {

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveUSB started for " + usbDevice.getDeviceName());

        try
        {
            if (lockDeviceList.tryLock(10, TimeUnit.SECONDS))
            {
                for (Scanner scanner : devicesList)
                {

                    if (scanner.getConnectionType() == DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI)
                    {
                        if (((USBScanner) scanner).getInternalName().equals(usbDevice.getDeviceName()))
                        {

                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "findAndRemoveUSB found the device and remove it");

                            if (terminateSession)
                            {
                                if (scanner.isActive())
                                {
                                    scanner.setActive(false);
                                    scanner.communicationSessionTerminated();
                                    scanner.cleanUp();
                                }
                                scanner.scannerDisAppeared();
                            }

                            if (lockBackupDeviceList.tryLock(10, TimeUnit.SECONDS))
                            {
                                backupDevicesList.add(scanner);
                                lockBackupDeviceList.unlock();
                            }
                            devicesList.remove(scanner);
                            break;
                        }
                    }
                }

                lockDeviceList.unlock();
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Finds the discovered device whose address equals the scanner's hardware serial number, the
     * same field handleScannerFound compares against addresses, and asks connMgr to bond with it.
     * When no such device was collected by ACTION_FOUND, null is passed to pairDevice.
     */
    void pairBTDevice(Scanner scanner)
    {
        BluetoothDevice btDeviceToPair = null;

        Iterator<BluetoothDevice> iterator = btDevicesForPairing.iterator();
        while (iterator.hasNext())
        {
            BluetoothDevice device = iterator.next();
            if (device.getAddress().equals(scanner.getScannerHWSerialNumber()))
            {
                btDeviceToPair = device;
                break;
            }
        }

        connMgr.pairDevice(btDeviceToPair);
    }

    /**
     * Fills a temporary set rather than pairedDevices and adds each scanner with notifications;
     * duplicates are filtered by name inside addAvailableScannerWithNotification.
     */
    private void addAlreadyPairedDevicesToDeviceList()
    {
        if ((operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value) == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL.value)
        {

            Set<BluetoothScanner> tempPairedDevices = new HashSet<BluetoothScanner>();
            connMgr.getAvailableScannersList(tempPairedDevices);

            for (BluetoothScanner scanner : tempPairedDevices)
            {
                addAvailableScannerWithNotification(scanner, true);
            }
        }
    }

    private void addAttachedUSBDevicesToDeviceList()
    {

        // USB half of discoverAvailableScannersWithNotification with notifications on: scanners
        // are matched by internal name and only unlisted ones are added.
        if ((operationalModesMask & DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value) == DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI.value)
        {
            Set<USBScanner> usbScanners = new HashSet<USBScanner>();

            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "discoverAvailableScannersWithNotification() Operational mode is DCSSDK_OPMODE_SNAPI");
            connMgrUSB.setNotifier(this);
            connMgrUSB.getAvailableScannersList(usbScanners);

            // Check for newly discovered USB scanner
            for (USBScanner newUSBScanner : usbScanners)
            {
                boolean bFound = false;

                Iterator<Scanner> iterator = devicesList.iterator();
                while (iterator.hasNext())
                {
                    Scanner scanner = iterator.next();
                    if (scanner.getConnectionType() == DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI)
                    {
                        if (newUSBScanner.getInternalName().equals(((USBScanner) scanner).getInternalName()))
                        {
                            bFound = true;
                            break;
                        }
                    }
                }
                if (!bFound)
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Add new discovered USB scanner " + newUSBScanner.getScannerName());
                    addAvailableUSBScannerWithNotification(newUSBScanner, true);
                }
            }
        }

    }

    /**
     * A device with no name is initialized under the name "Unknown"; the address and short name
     * are passed through unchanged.
     */
    private BluetoothScanner getBluetoothScanner(BluetoothDevice btDevice, BluetoothScanner bluetoothScanner, String shortName)
    {
        return btDevice.getName() != null ? bluetoothScanner.initAsBTDevice(btDevice.getAddress(), btDevice.getName(), shortName, this) : bluetoothScanner.initAsBTDevice(btDevice.getAddress(), "Unknown", shortName, this);
    }

    private void makeAllBluetoothDevicesNotAvailble()
    {

        // The classic Bluetooth scanners are collected first and removed afterwards, because
        // removeBTScanner changes devicesList and removing while iterating the same set would
        // throw ConcurrentModificationException. BLE and USB scanners are left in place.
        ArrayList<BluetoothScanner> bluetoothScannersInList = new ArrayList<BluetoothScanner>();
        for (Scanner scanner : devicesList)
        {
            if (scanner.getConnectionType() == DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL)
            {
                bluetoothScannersInList.add((BluetoothScanner) scanner);
            }
        }

        for (BluetoothScanner scanner : bluetoothScannersInList)
        {
            removeBTScanner(scanner, true);
        }

    }

    @Override
    public DCSSDK_RESULT dcssdkSetIDCConfig(IDCConfig idcConfig)
    {
        // Only the binary-event flag is copied, into the handler's own instance; idcConfig must be
        // non-null.
        idcConfigObject.setSendIDCDataAsBinaryEventEnabledFlag(idcConfig.getSendIDCDataAsBinaryEventEnabledFlag());
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    @Override
    public IDCConfig dcssdkGetIDCConfig()
    {
        // Returns the handler's own instance, so changes the caller makes to it take effect
        // directly.
        return idcConfigObject;
    }

    /**
     * Receiver for Bluetooth and USB plug and play events
     */
    private final BroadcastReceiver mPnPReceiver = new BroadcastReceiver()
    {

        // Dispatches by action; a null action is ignored. ACTION_FOUND is handled only after a
        // scan has cleared sessionPairedDevicesOnly. ACTION_ACL_CONNECTED is in the registered
        // filter but has no branch here. Each handler applies its own mode-bit rule.
        @Override
        public void onReceive(Context context, Intent intent)
        {

            final String action = intent.getAction();
            if (action != null)
            {
                if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
                {
                    handleBondStateChange(intent);
                }
                else if (action.equals(BluetoothDevice.ACTION_FOUND))
                {

                    if (!sessionPairedDevicesOnly)
                    {
                        handleScannerFound(intent);
                    }

                }
                else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED))
                {
                    handleScannerDisconnected(intent);
                }
                else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
                {
                    handleUSBDeviceAttach(intent);

                }
                else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
                {

                    handleUSBDeviceDetach(intent);
                }
                else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    handleBTAdapterStateChange(intent);
                }

            }

        }
    };
}
