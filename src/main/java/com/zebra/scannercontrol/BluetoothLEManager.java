/*
 * Finds a configured scanner through Bluetooth LE advertisements, connects to it over GATT and
 * runs a credit-based serial link on its characteristics. start builds a scan callback that sends
 * every advertisement to processScanRecord. That method either posts a connect for the configured
 * or auto-connect device or hands the device to sdkHandler for manual connection. GATT callbacks
 * arrive on a platform thread and are forwarded as Messages to LEEventHandler, which connects,
 * discovers services, enables notifications, sends the connection request and wires up the scanner
 * object. Data notifications are rebuilt from a two-byte length prefix and counted against
 * localCredits, and a top-up is requested once credits fall to half of the initial sixty.
 * setNotifier and setBtAddress must run before start, and because reassembly, credit and
 * connecting state are static, every instance shares them.
 */
package com.zebra.scannercontrol;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class BluetoothLEManager
{

    /**
     * enumerateServicesAndCharacteristics lowercases each platform UUID string before comparing it
     * with these constants, so any value placed here must be written in lowercase to match.
     */
    private static final String LE_SERIAL_SERVICE = "";
    private static final String UUID_CONNECTION_REQUEST = "";
    private static final String UUID_CONNECTION_RESPONSE = "";
    private static final String UUID_CREDIT_OUTPUT = "";
    private static final String UUID_CREDIT_INPUT = "";
    private static final String UUID_INFO_OUTPUT = "";
    private static final String UUID_INFO_INPUT = "";

    /**
     * Once localCredits falls to 30 or below, each further data notification calls requestCredits,
     * as long as no firmware update is in progress.
     */
    static final int LE_SERIAL_CLIENT_CREDIT_THRESHOLD = 30;
    /**
     * sendConnectionRequest resets localCredits to this count. AsyncTaskCreditSender sends the
     * difference between it and localCredits, so at the threshold of 30 it grants 60 - 30 = 30.
     */
    static final int LE_SERIAL_CLIENT_INITIAL_CREDITS = 60;


    /**
     * Message codes for LEEventHandler. Each is posted from a scan or GATT callback with an Intent
     * in Message.obj that carries the extras named below.
     */
    private static final int GATT_DEV_FOUND             = 0;
    private static final int GATT_CONNECTED             = 1;
    private static final int GATT_DISCONNECTED          = 2;
    private static final int GATT_SERVICES_DISCOVERED   = 3;
    private static final int GATT_CHARACTERISTICS_CHANGED = 4;
    private static final int GATT_CHARACTERISTICS_WRITE = 5;
    private static final int GATT_DESCRIPTOR_WRITE = 6;

    /**
     * Keys for the Intent extras. The Intent serves only as a container inside Message.obj and is
     * never sent anywhere by this class.
     */
    private static final String EXTRA_DEVICE = "connected_or_disconnected_device";
    private static final String EXTRA_CHARACTERISTICS = "characteristics_uuid";

    /**
     * Monitor that pairs each blocking descriptor write in writeDescriptors with the notify in
     * onDescriptorWrite.
     */
    private static final Object WAIT_OBJECT_DESCRIPTOR_WRITE = new Object();
    private static final String TAG = "BluetoothLEManager";
    private static final int PERMISSIONS_ACCESS_COARSE_LOCATION = 10;
    private static final String EXTRA_CHARACTERISTICS_DATA = "characteristics_data";
    private static final String EXTRA_DESCRIPTOR = "descriptor_uuid";

    /**
     * Static and package-visible. It is decremented once per info-input notification, reset to 60
     * by sendConnectionRequest and read by AsyncTaskCreditSender to size the grant.
     */
    static int localCredits = 0;
    private final int LE_SERIAL_SDU_LENGTH_LEN = 2;
    private final int LE_SERIAL_SDU_LENGTH_MAX = 329;
    /**
     * 329 + 2 = 331 bytes: the largest SDU plus its two-byte length prefix.
     */
    private final int LE_SERIAL_CLIENT_MTU = LE_SERIAL_SDU_LENGTH_MAX + LE_SERIAL_SDU_LENGTH_LEN;
    /**
     * Size of the default reassembly buffer. A first fragment that declares a longer packet
     * replaces the buffer with an array of exactly the declared length.
     */
    private final int LE_SERIAL_CLIENT_MPS = 20;

    /**
     * Each descriptor wait lasts up to 30000 ms, so writeDescriptors can block the handler thread
     * for up to 90 s when none of its three writes is acknowledged.
     */
    private static final long STATUS_WAITING_TIMEOUT = 30000;

    /**
     * Device for which GATT_DEV_FOUND has been posted but no connect or disconnect event has
     * arrived yet. It stops repeated advertisements from that device from posting another connect.
     */
    private static BluetoothDevice connectingDevice = null;

    private android.bluetooth.BluetoothManager mBluetoothManager;
    private BluetoothGatt mBluetoothGatt;
    private Context context;
    /**
     * Static so that the static LEEventHandler can reach it. It must be set through setNotifier
     * before scan results arrive, because processScanRecord and the handler call it without a null
     * check.
     */
    private static SDKHandler sdkHandler;
    private final BluetoothAdapter mAdapter ;
    private BluetoothLeScanner mScanner;

    private BluetoothAdapter.LeScanCallback leScanCallbackBelowAndroidL;
    private ScanCallback leScanCallbackAndroidLOrAbove;
    private LEEventHandler leEventHandler;

    private BluetoothGattCharacteristic btGCConnectionRequest;
    private BluetoothGattCharacteristic btGCConnectionResponse;
    private BluetoothGattCharacteristic btGCCreditOutput;
    private BluetoothGattCharacteristic btGCCreditInput;
    private BluetoothGattCharacteristic btGCInfoInput;
    private BluetoothGattCharacteristic btGCInfoOutput;

    private BluetoothGattDescriptor btGDConnectionResponse;
    private BluetoothGattDescriptor btGDCreditInput;
    private BluetoothGattDescriptor btGDInfoInput;

    /**
     * Stored without colons and in upper case so it can be compared directly with the
     * colon-stripped advertised address.
     */
    private String btAddress;

    /**
     * Created through sdkHandler on the first GATT_CONNECTED and cleared on GATT_DISCONNECTED.
     * onCharacteristicChanged uses it without a null check, so it must be set while data
     * notifications arrive.
     */
    BluetoothLEScanner connectedScanner;

    byte[] readBuffer = new byte[2 * 128 + 1];

    /**
     * Kept so that requestCredits starts a new grant only when this one is not RUNNING.
     */
    private AsyncTaskCreditSender asyncTaskCreditSender;
    /**
     * Static, so it is shared by all instances. The auto-connect branch of processScanRecord reads
     * its hwDevice address, so a scanner set here needs a non-null hwDevice.
     */
    private static BluetoothLEScanner autoConnectingScanner;

    /**
     * Buffer for the packet being reassembled from info-input notifications. Together with the
     * three static fields below it forms a small state machine that resets to a 20-byte buffer
     * after each delivered or discarded packet.
     */
    private byte[] tmpBuffer = new byte[LE_SERIAL_CLIENT_MPS];
    /**
     * True while the next fragment is expected to start with the length prefix. Like packetLength
     * and currentLength it is static, so this state is shared by every instance.
     */
    private static boolean firstPacket = true;
    private static int packetLength;
    private static int currentLength;

    /**
     * Blocks the calling thread and polls once a second until the adapter reports enabled or the
     * enable request fails. On interrupt it restores the interrupt flag and returns early, which
     * leaves context, mBluetoothManager and mScanner unset.
     */
    BluetoothLEManager(Context context)
    {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if(!mAdapter.isEnabled())
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "BluetoothLEManager: Bluetooth not enabled. Enable and wait until it enabled.");
            // A refused request (newer platforms refuse it to apps) is not waited for.
            boolean enabling = mAdapter.enable();
            while(enabling && !mAdapter.isEnabled())
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "BluetoothLEManager: Bluetooth not enabled. Wait until enable");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                // Still off a second after the request: the user denied it.
                enabling = mAdapter.getState() != BluetoothAdapter.STATE_OFF;
            }
        }
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "BluetoothLEManager: Bluetooth Enabled. Continue.");
        this.context = context;

        // The LE feature check only logs; construction continues either way.
        if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "BluetoothLEManager: Support BLUETOOTH_LE");
        }
        else
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "BluetoothLEManager: NOT Support BLUETOOTH_LE");
        }


        mBluetoothManager = (android.bluetooth.BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);


        // mScanner is only obtained on Lollipop and above, and startLEScan and stopLEScan touch it
        // only under the same version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
           mScanner = mAdapter.getBluetoothLeScanner();
        }

    }

    /**
     * Normalises, for example, "00:11:22:aa:bb:cc" to "001122AABBCC". A null argument leaves any
     * earlier address in place.
     */
    public void setBtAddress(String btAddress)
    {
        if(btAddress != null)
        {
            this.btAddress = btAddress.replace(":","").toUpperCase();
        }

    }

    /**
     * The handler is stored in a static field, so the last instance to call this decides the
     * handler for all instances.
     */
    public void setNotifier(SDKHandler sdkH)
    {
        sdkHandler = sdkH;
    }

    /**
     * Without the fine location permission nothing is created and no scan starts. Otherwise
     * LEEventHandler is created here, so it is bound to the looper of the thread that calls start,
     * and each connection step later runs on that thread. The callback for the running platform
     * version is also built before startLEScan registers it.
     */
    public void start()
    {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "start: Cannot continue. ACCESS_COARSE_LOCATION Permission required. ");
        }
        else
        {
            leEventHandler = new LEEventHandler(this);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                leScanCallbackAndroidLOrAbove = new ScanCallback()
                {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result)
                    {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            super.onScanResult(callbackType, result);
                            ScanRecord scanRecord = result.getScanRecord();
                            byte[] recordBytes;
                            // A result without a scan record is passed on as an empty array, which
                            // the record-pattern check rejects because it requires at least 16
                            // bytes.
                            if (scanRecord != null) {
                                recordBytes = scanRecord.getBytes();
                            } else {
                                recordBytes = new byte[0];
                            }
                            processScanRecord(recordBytes, result.getDevice());
                        }
                    }
                };

            }
            else
            {
                leScanCallbackBelowAndroidL = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice hwDevice, int rssi, byte[] scanRecord) {
                        processScanRecord(scanRecord , hwDevice);
                    }
                };
            }
            startLEScan();
        }
    }

    /**
     * Only scanning stops; an open GATT connection stays up until disconnect is called.
     */
    public void stop()
    {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "stop: BLE Scan stopping ");
        stopLEScan();
    }

    /**
     * Stops any scan using the same callback first, so calling start twice does not register it
     * twice. Because stopLEScan sleeps 1000 ms, each start takes at least a second. Any exception
     * is logged and leaves scanning off.
     */
    private void startLEScan()
    {
        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "startLEScan: LOLLIPOP or above scanning starts. ");
                stopLEScan();
                mScanner.startScan(leScanCallbackAndroidLOrAbove);
            }
            else
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "startLEScan: Below LOLLIPOP scanning starts. ");
                stopLEScan();
                mAdapter.startLeScan(leScanCallbackBelowAndroidL);
            }
        } catch (Exception e) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "startLEScan: Exception " + e.getMessage());
        }
    }
    /**
     * The one-second sleep after stopping blocks the caller, whether it is stop or startLEScan.
     * Exceptions from the platform are only logged.
     */
    private void stopLEScan()
    {
        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "stopLEScan: LOLLIPOP or above Scan stopping ");
                mScanner.stopScan(leScanCallbackAndroidLOrAbove);
            }
            else
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "stopLEScan: Below LOLLIPOP Scan stopping ");
                mAdapter.stopLeScan(leScanCallbackBelowAndroidL);
            }
            Sleep(1000);
        } catch (Exception e) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "stopLEScan: Exception " + e.toString());
        }
    }

    /**
     * Ignores every record that fails isZebraDeviceRecord. A passing record falls into one of
     * three cases: its advertised address equals btAddress; it carries the auto-connect flag and
     * comes from the device registered through setAutoConnectingScanner; or it is offered for
     * manual connection. In the first two cases nothing is posted while any GATT device is
     * connected or while the same device is already connecting. A different device replaces
     * connectingDevice and posts GATT_DEV_FOUND again.
     */
    private void processScanRecord(byte[] record,  BluetoothDevice hwDevice)
    {
        if(isZebraDeviceRecord(record)){
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "ScanCallback: onScanResult it is a Zebra device " + DebugConfig.GetLogHexString(record));
            // Colons are removed and case is ignored, so an advertised "00:11:22:AA:BB:CC" matches
            // a btAddress of "001122AABBCC".
            String advBtMac = getBTAddressFromAdvertisedData(record);
            advBtMac = advBtMac.replace(":","");

            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "ScanCallback: onScanResult My MAC = "+ this.btAddress + " advertised MAC= " + advBtMac );
            if(advBtMac.equalsIgnoreCase(this.btAddress))
            {
                // Any device connected to this phone over GATT suppresses the connect, not only
                // the scanner itself; the first such device is only logged.
                if(mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT).size() > 0)
                {
                    BluetoothDevice connectedDevice = mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT).get(0);
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "ScanCallback: onScanResult  Device already connected " + connectedDevice.getName());
                }
                else
                {
                    // connectingDevice is set only after the message is posted. The handler clears
                    // it on GATT_CONNECTED or GATT_DISCONNECTED, so while neither has arrived,
                    // further advertisements from the same address post nothing.
                    if(connectingDevice == null )
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.putExtra(EXTRA_DEVICE , hwDevice);
                        leEventHandler.sendMessage(leEventHandler.obtainMessage(GATT_DEV_FOUND, broadcastIntent));
                        connectingDevice = hwDevice;
                    }
                    else
                    {
                        if(connectingDevice.getAddress().equals(hwDevice.getAddress()))
                        {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "ScanCallback: onScanResult  Device; Address = " + hwDevice.getAddress() + " is in connecting state.");
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.putExtra(EXTRA_DEVICE , hwDevice);
                            leEventHandler.sendMessage(leEventHandler.obtainMessage(GATT_DEV_FOUND, broadcastIntent));
                            connectingDevice = hwDevice;
                        }

                    }
                }
            }
            else if (isAutoConnect(record) && (autoConnectingScanner != null) && (autoConnectingScanner.hwDevice.getAddress().equalsIgnoreCase(hwDevice.getAddress())))
            {
                if(mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT).size() > 0)
                {
                    BluetoothDevice connectedDevice = mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT).get(0);
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "ScanCallback: onScanResult  Device already connected " + connectedDevice.getName());
                }
                else
                {
                    if(connectingDevice == null )
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.putExtra(EXTRA_DEVICE , hwDevice);
                        leEventHandler.sendMessage(leEventHandler.obtainMessage(GATT_DEV_FOUND, broadcastIntent));
                        connectingDevice = hwDevice;
                    }
                    else
                    {
                        if(connectingDevice.getAddress().equals(hwDevice.getAddress()))
                        {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "ScanCallback: onScanResult  Device; Address = " + hwDevice.getAddress() + " is in connecting state.");
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.putExtra(EXTRA_DEVICE , hwDevice);
                            leEventHandler.sendMessage(leEventHandler.obtainMessage(GATT_DEV_FOUND, broadcastIntent));
                            connectingDevice = hwDevice;
                        }

                    }
                }
            }
            else
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "ScanCallback: onScanResult MAC address NOT found. Making it available for manual connection");
                // bluetoothLEDeviceAppeared is called only when isAlreadyAvailable returns false
                // for this device, so repeated advertisements do not announce it again through
                // this path.
                if(!sdkHandler.isAlreadyAvailable(hwDevice))
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "ScanCallback: onScanResult Device is not available. Making it available.");
                    sdkHandler.bluetoothLEDeviceAppeared(hwDevice);
                }
                else
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "ScanCallback: onScanResult Device is already available");
                }
            }
        }
    }

    /**
     * Accepts two layouts of the same record, one starting three bytes later than the other. The
     * header pair is checked at offsets 3 and 4 or at offsets 0 and 1, and the marker pair at
     * offsets 9 and 10 or 6 and 7. Because && binds tighter than ||, either marker position is
     * accepted whichever header matched. Records shorter than 16 bytes, including empty ones,
     * return false, which also keeps every read within offset 10.
     */
    private boolean isZebraDeviceRecord(byte[] record) {
        boolean result = false;
        if(record.length >= 16)
        {
            if(((record[3] & 0xFF) == 0x03) && ((record[4] & 0xFF) == 0x19) ||
                    ((record[0] & 0xFF) == 0x03) && ((record[1] & 0xFF) == 0x19) )
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "ScanCallback: onScanResult found a matching record");
                result = ((record[9] & 0xFF) == 0xF1) && ((record[10] & 0xFF) == 0x01) ||
                        ((record[6] & 0xFF) == 0xF1) && ((record[7] & 0xFF) == 0x01)
                        ;
            }
        }

        return result;
    }

    /**
     * Reads offsets 3 and 4 with no length check, so it must only see records already known to
     * hold at least 16 bytes. The flag byte sits at offset 17 in the later layout and at offset 14
     * in the earlier one, three bytes apart like the headers. Each is read only when the record is
     * long enough, and a record too short for its flag yields false.
     */
    private boolean isAutoConnect(byte[] record) {
        boolean result = false;
        if(((record[3] & 0xFF) == 0x03) && ((record[4] & 0xFF) == 0x19))
        {
            if (record.length > 17) {
                if ((record[17] & 0xFF) == 0x80) result = true;
            }
        }
        else if ( ((record[0] & 0xFF) == 0x03) && ((record[1] & 0xFF) == 0x19))
        {
            if (record.length > 14)
            {
                if ((record[14] & 0xFF) == 0x20)
                    result = true;
            }
        }

        return result;
    }

    /**
     * Reads six bytes in reverse order: offsets 16 down to 11 for the later layout, or 13 down to
     * 8 for the earlier one. Each byte's formatted text is appended with a colon, and the trailing
     * colon is then dropped. A record matching neither header, or too short for its layout, yields
     * an empty string. A 16-byte record in the later layout passes the record-pattern check but
     * gets no address here.
     */
    private String getBTAddressFromAdvertisedData(byte []advertisedData){

        StringBuilder advBtAddress = new StringBuilder();

        if(((advertisedData[3] & 0xFF) == 0x03) && ((advertisedData[4] & 0xFF) == 0x19))
        {
            if(advertisedData.length > 16)
            {
                for (int i = 16; i > 10; i--) {
                    String eachByte = String.format("", advertisedData[i]);
                    advBtAddress.append(eachByte);
                    advBtAddress.append(":");
                }

                // The guard skips the trim when nothing was appended.
                if (advBtAddress.length() > 1) {
                    advBtAddress.deleteCharAt(advBtAddress.length() - 1);
                }
            }
        }
        else if(((advertisedData[0] & 0xFF) == 0x03) && ((advertisedData[1] & 0xFF) == 0x19) )
        {
            if(advertisedData.length > 13)
            {
                for (int i = 13; i > 7; i--) {
                    String eachByte = String.format("", advertisedData[i]);
                    advBtAddress.append(eachByte);
                    advBtAddress.append(":");
                }

                if (advBtAddress.length() > 1) {
                    advBtAddress.deleteCharAt(advBtAddress.length() - 1);
                }
            }
        }
        return advBtAddress.toString().toUpperCase();
    }

    /**
     * Starts a direct connection (autoConnect false) and returns true for any non-null device
     * without waiting; the outcome arrives later in onConnectionStateChange. It returns false only
     * for null. TRANSPORT_LE is requested where possible so that a dual-mode device is reached
     * over LE rather than classic Bluetooth.
     */
    public boolean connectGATT(BluetoothDevice device)
    {

        if(device != null)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "connectGATT: connecting to " + device.getName());
            // A pending attempt to another device is given up.
            if(mBluetoothGatt != null) mBluetoothGatt.close();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "connectGATT: Marshmallow or above. Use TRANSPORT_LE");
                mBluetoothGatt = device.connectGatt(this.context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            }
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "connectGATT: Lollipop. Use TRANSPORT_LE using reflection");
                // The SDK exposes the connectGatt overload that takes a transport only from
                // Marshmallow, so on Lollipop it is looked up by reflection.
                mBluetoothGatt = connectGattUsingReflection(device, this.context, false, mGattCallback);
            }
            else
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "connectGATT: below Lollipop. Use connectGatt with no transport.");
                mBluetoothGatt = device.connectGatt(this.context, false, mGattCallback);
            }
          
            return true;
        }
        else
        {
            return false;
        }
    }
    /**
     * Falls back to the three-argument connectGatt when the lookup fails, when the call throws one
     * of the caught exceptions or when it returns null, so a failed reflective call still ends in
     * a plain connect attempt.
     */
    private BluetoothGatt connectGattUsingReflection(BluetoothDevice instance, Context context, boolean autoConnect, BluetoothGattCallback callback) {
        Method connectGatt = null;
        BluetoothGatt bluetoothGatt = null;
        try {
            connectGatt = instance.getClass().getMethod("connectGatt",   Context.class, boolean.class, BluetoothGattCallback.class, int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        if (connectGatt != null) {
            try {
                bluetoothGatt = (BluetoothGatt) connectGatt.invoke(instance, context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
            } catch (IllegalAccessException | NullPointerException | InvocationTargetException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (bluetoothGatt == null) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "connectGattUsingReflection: Reflection method didn't work. Use the generic one.");
            bluetoothGatt = instance.connectGatt(context, autoConnect, callback);
        }
        return bluetoothGatt;
    }


    /**
     * Only disconnects. The gatt is closed later by the GATT_DISCONNECTED handler, or by
     * connectGATT before a new connection.
     */
    private void disconnectGATT()
    {
        if(mBluetoothGatt != null)
        {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Runs on the GATT callback thread for every notification at or below the threshold, so it
     * starts a new AsyncTaskCreditSender only when none exists or the current one is not RUNNING.
     * A task that is still PENDING is replaced as well.
     */
    private void requestCredits()
    {
        if(asyncTaskCreditSender != null)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "requestCredits: asyncTaskCreditSender is not null status = " + asyncTaskCreditSender.getStatus());
            if(asyncTaskCreditSender.getStatus() != AsyncTask.Status.RUNNING)
            {
                asyncTaskCreditSender = new AsyncTaskCreditSender(this);
                asyncTaskCreditSender.execute(this);
            }
        }
        else
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "requestCredits: asyncTaskCreditSender is null. Create a new one.");
            asyncTaskCreditSender = new AsyncTaskCreditSender(this);
            asyncTaskCreditSender.execute(this);
        }
    }

    /**
     * Sends the credit grant off the GATT callback thread. The manager passed to execute is
     * ignored in favour of the one given to the constructor, and no callback here reads the
     * Boolean result.
     */
    private class AsyncTaskCreditSender extends AsyncTask<BluetoothLEManager, Boolean, Boolean>
    {
        BluetoothLEManager bluetoothLEManager;
        AsyncTaskCreditSender(BluetoothLEManager manager)
        {
            bluetoothLEManager = manager;
        }
        @Override
        protected Boolean doInBackground(BluetoothLEManager... manager) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,TAG, "AsyncTaskCreditSender: doInBackground requesting credit");
            // Worked example: after 30 notifications localCredits is 60 - 30 = 30, so 30 credits
            // are sent. localCredits is read when the task runs, so notifications that arrive
            // meanwhile make the grant larger.
            int creditsToSend = LE_SERIAL_CLIENT_INITIAL_CREDITS - localCredits;
            return bluetoothLEManager.connectedScanner.sendConnectionCredits(creditsToSend);
        }
    }

    /**
     * Runs the connection steps in order on the looper that start bound it to. It holds a strong
     * reference to its manager. The blocking sleeps and waits behind GATT_SERVICES_DISCOVERED keep
     * that looper busy for several seconds.
     */
    static class LEEventHandler extends Handler
    {
        private final BluetoothLEManager bluetoothLEManager;

        LEEventHandler(BluetoothLEManager le)
        {
            this.bluetoothLEManager = le;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Every message this class posts carries an Intent, including the empty one sent for
            // GATT_SERVICES_DISCOVERED, so the cast never sees a bare message from here.
            Intent broadcastIntent = (Intent)msg.obj;

            switch (msg.what)
            {
                case GATT_DEV_FOUND:
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "LEEventHandler GATT_DEV_FOUND received");
                    BluetoothDevice newDevice = broadcastIntent.getParcelableExtra(EXTRA_DEVICE);
                    if(newDevice != null)
                    {
                        bluetoothLEManager.connectGATT(newDevice);
                    }
                    break;

                case GATT_CONNECTED:
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "LEEventHandler GATT_CONNECTED received");
                    // Clearing connectingDevice lets later advertisements post a connect again
                    // once this connection ends.
                    connectingDevice = null;
                    BluetoothDevice connectedDevice = broadcastIntent.getParcelableExtra(EXTRA_DEVICE);

                    // The scanner object is created only for the first connect after a disconnect.
                    // A repeated STATE_CONNECTED while it is set neither recreates it nor restarts
                    // service discovery.
                    if(bluetoothLEManager.connectedScanner == null)
                    {

                        if(bluetoothLEManager.mBluetoothGatt != null)
                        {
                            bluetoothLEManager.connectedScanner = sdkHandler.bluetoothLEDeviceAppeared(connectedDevice);
                            // The discovery result comes back through onServicesDiscovered as
                            // GATT_SERVICES_DISCOVERED.
                            bluetoothLEManager.mBluetoothGatt.discoverServices();
                        }
                    }
                    break;


                case GATT_DISCONNECTED:
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "LEEventHandler GATT_DISCONNECTED received");
                    // Cleanup runs in this order: sdkHandler is told, the gatt is closed to
                    // release its resources, then connectedScanner is cleared so the next
                    // GATT_CONNECTED builds a fresh one.
                    connectingDevice = null;
                    sdkHandler.btleDeviceDisconnected();
                    if(bluetoothLEManager.mBluetoothGatt != null) bluetoothLEManager.mBluetoothGatt.close();
                    bluetoothLEManager.connectedScanner = null;
                    break;

                case GATT_SERVICES_DISCOVERED:
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "LEEventHandler GATT_SERVICES_DISCOVERED received");
                    // Enumeration must come first because it stores the characteristics and
                    // descriptors that writeDescriptors and sendConnectionRequest use.
                    // Notifications are enabled before the request so that the reply can be
                    // received.
                    bluetoothLEManager.enumerateServicesAndCharacteristics();
                    bluetoothLEManager.writeDescriptors();
                    if(bluetoothLEManager.btGCConnectionRequest != null)
                    {
                        bluetoothLEManager.sendConnectionRequest();
                    }
                    break;

                case GATT_CHARACTERISTICS_CHANGED:
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "LEEventHandler GATT_CHARACTERISTICS_CHANGED received");
                    String received_uuid = broadcastIntent.getStringExtra(EXTRA_CHARACTERISTICS);
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "GATT_CHARACTERISTICS_CHANGED: UUID = " + received_uuid);

                    // On a match, the scanner gets the info output characteristic, the gatt and
                    // the credit output characteristic before makeConnected hands it to
                    // sdkHandler.
                    if("".equalsIgnoreCase(received_uuid))
                    {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "GATT_CHARACTERISTICS_CHANGED UUID_CONNECTION_RESPONSE received");
                        bluetoothLEManager.connectedScanner.setOutCharacteristic(bluetoothLEManager.btGCInfoOutput);
                        bluetoothLEManager.connectedScanner.setBTGatt(bluetoothLEManager.mBluetoothGatt);
                        bluetoothLEManager.connectedScanner.setOutCharacteristicCredit(bluetoothLEManager.btGCCreditOutput);
                        sdkHandler.makeConnected(bluetoothLEManager.connectedScanner);
                    }

                    break;

                case GATT_CHARACTERISTICS_WRITE:
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "LEEventHandler GATT_CHARACTERISTICS_WRITE received");
                    // This message is posted two seconds after the matching write completes, and a
                    // disconnect in that time may have cleared connectedScanner; hence the null
                    // check before wiring.
                    String received_characteristics_uuid = broadcastIntent.getStringExtra(EXTRA_CHARACTERISTICS);
                    if("".equalsIgnoreCase(received_characteristics_uuid)){
                        if(bluetoothLEManager.connectedScanner != null)
                        {
                            bluetoothLEManager.connectedScanner.setOutCharacteristic(bluetoothLEManager.btGCInfoOutput);
                            bluetoothLEManager.connectedScanner.setBTGatt(bluetoothLEManager.mBluetoothGatt);
                            bluetoothLEManager.connectedScanner.setOutCharacteristicCredit(bluetoothLEManager.btGCCreditOutput);
                            sdkHandler.makeConnected(bluetoothLEManager.connectedScanner);
                        }
                    }
                    break;

                case GATT_DESCRIPTOR_WRITE:
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "LEEventHandler GATT_DESCRIPTOR_WRITE received");
                    break;

            }



        }
    }

    /**
     * Runs on a platform callback thread. Connection state, discovery and matched write
     * completions are forwarded to leEventHandler, while data notifications are reassembled and
     * credits counted directly here.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "BluetoothGattCallback: onConnectionStateChange status = " + status + " newState = " + newState);
            
            // Only newState is examined. status is logged, but a connect or disconnect that
            // reports an error status is handled the same way as a normal one.
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "BluetoothGattCallback: onConnectionStateChange STATE_CONNECTED");
                Intent broadcastIntent = new Intent();
                broadcastIntent.putExtra(EXTRA_DEVICE , gatt.getDevice());
                leEventHandler.sendMessage(leEventHandler.obtainMessage(GATT_CONNECTED, broadcastIntent));
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "BluetoothGattCallback: onConnectionStateChange STATE_DISCONNECTED");
                // On disconnect the bond is removed through reflection before the message is
                // posted, and the handler then closes the gatt.
                disconnectGATT();
                unpairScanner(gatt.getDevice());
                Intent broadcastIntent = new Intent();
                broadcastIntent.putExtra(EXTRA_DEVICE , gatt.getDevice());
                leEventHandler.sendMessage(leEventHandler.obtainMessage(GATT_DISCONNECTED, broadcastIntent));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "BluetoothGattCallback: onServicesDiscovered");
            // status is not checked, so the handler enumerates services even after a discovery
            // that reported an error.
            leEventHandler.sendMessage(leEventHandler.obtainMessage(GATT_SERVICES_DISCOVERED, new Intent()));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,  BluetoothGattCharacteristic characteristic,  int status )
        {
          DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "BluetoothGattCallback: onCharacteristicRead");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "BluetoothGattCallback: onCharacteristicChanged: UUID = " + characteristic.getUuid() + " Data = " + DebugConfig.GetLogHexString(characteristic.getValue()));
            String received_characteristics_uuid = characteristic.getUuid().toString();
            byte [] characteristicsData = characteristic.getValue();


            if("".equalsIgnoreCase(received_characteristics_uuid))
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "GATT_CHARACTERISTICS_CHANGED UUID_INFO_INPUT received");
                boolean fragmentAccepted = false;
                // The first fragment must carry at least the two length bytes, and later fragments
                // are appended only if they fit in the space left. currentLength counts the prefix
                // bytes too, so a packet is complete when the bytes received, prefix included,
                // reach packetLength.
                if(firstPacket)
                {
                    if(characteristicsData != null && characteristicsData.length >= LE_SERIAL_SDU_LENGTH_LEN)
                    {
                        // The first fragment starts with the little-endian total packet length
                        packetLength = 0 ;
                        // Worked example: bytes 0x2C 0x01 give 0x2C | (0x01 << 8) = 300. Since 300
                        // is more than 20, tmpBuffer becomes a 300-byte array. A 20-byte first
                        // fragment sets currentLength to 20, and fourteen more 20-byte fragments
                        // bring it to 300, at which point the packet is delivered.
                        packetLength = characteristicsData[0] & 0x00FF;
                        packetLength = packetLength | ((characteristicsData[1] & 0x00FF ) << 8);

                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "UUID_INFO_INPUT: First packet. Length=" + packetLength);

                        // A declared length of 20 or less keeps the buffer, which is always 20
                        // bytes at a first fragment because every reset allocates that size. For
                        // example, a 10-byte fragment declaring 10 is copied and delivered at
                        // once.
                        if(packetLength > LE_SERIAL_CLIENT_MPS)
                        {
                            tmpBuffer = new byte[packetLength];
                        }

                        // A first fragment larger than the buffer is rejected. A declared length
                        // smaller than the fragment still passes if the fragment fits: declaring 5
                        // in a 20-byte fragment delivers all 20 bytes.
                        if(characteristicsData.length <= tmpBuffer.length)
                        {
                            firstPacket = false;
                            System.arraycopy(characteristicsData, 0, tmpBuffer, 0 , characteristicsData.length);
                            currentLength = currentLength + characteristicsData.length;
                            fragmentAccepted = true;
                        }
                    }
                }
                else
                {
                    // A later fragment is appended only if it fits in what remains of the declared
                    // length. Anything larger, or a null value, rejects the packet.
                    if(characteristicsData != null && currentLength >= 0 && characteristicsData.length <= tmpBuffer.length - currentLength)
                    {
                        System.arraycopy(characteristicsData, 0, tmpBuffer, currentLength , characteristicsData.length);
                        currentLength = currentLength + characteristicsData.length;
                        fragmentAccepted = true;
                    }
                }

                // A rejected fragment discards the whole partial packet, and the next fragment is
                // read as a new first fragment even if it belonged to the discarded one.
                if(!fragmentAccepted)
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG,  "UUID_INFO_INPUT: Fragment does not fit the packet length. Discarding packet.");
                    tmpBuffer = new byte[LE_SERIAL_CLIENT_MPS];
                    currentLength = 0;
                    packetLength = 0;
                    firstPacket = true;
                }
                else if(currentLength >= packetLength)
                {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, "tmpBuffer ", DebugConfig.GetLogHexString(tmpBuffer));
                    // The scanner receives the buffer and the number of bytes actually received. A
                    // fresh buffer is then allocated rather than reused, so this class never
                    // writes into the delivered array again.
                    connectedScanner.readDataFromScanner(tmpBuffer, currentLength );
                    tmpBuffer = new byte[LE_SERIAL_CLIENT_MPS];
                    currentLength = 0;
                    packetLength = 0;
                    firstPacket = true;
                }

                // One credit is spent for every notification on this characteristic, including
                // fragments that were rejected.
                localCredits--;
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "BluetoothGattCallback: onCharacteristicChanged: localCredits = " + localCredits);
                // While a firmware update is in progress no credits are requested from here, so
                // the count keeps falling.
                if(!connectedScanner.isFirmwareUpdateInProgress())
                {
                    if(localCredits <= LE_SERIAL_CLIENT_CREDIT_THRESHOLD) {
                        requestCredits();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,  BluetoothGattCharacteristic characteristic,  int status )
        {

            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "BluetoothGattCallback: onCharacteristicWrite");
            // The matched characteristic's completion is posted to the handler with a 2000 ms
            // delay. Neither branch checks status.
            if("".equalsIgnoreCase(characteristic.getUuid().toString()))
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.putExtra(EXTRA_CHARACTERISTICS , characteristic.getUuid().toString());
                broadcastIntent.putExtra(EXTRA_CHARACTERISTICS_DATA , characteristic.getValue());
                leEventHandler.sendMessageDelayed(leEventHandler.obtainMessage(GATT_CHARACTERISTICS_WRITE, broadcastIntent), 2000);
            }
            else
            {

                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "BluetoothGattCallback: onCharacteristicWrite  characteristic = " + characteristic.getUuid() + " data = " + DebugConfig.GetLogHexString(characteristic.getValue()));
                // Completions of other writes are signalled to connectedScanner through
                // signalCharacteristicWrite. When no scanner is attached, the completion is
                // dropped.
                if(connectedScanner != null)
                {
                    connectedScanner.signalCharacteristicWrite.countDown();
                }
            }

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
              DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "BluetoothGattCallback: onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "BluetoothGattCallback: onDescriptorWrite. UUID = " + descriptor.getUuid().toString() + " status = " + status);

            // notify wakes at most one thread waiting in writeDescriptors, whatever the status. A
            // completion that arrives while nobody waits, for example during the sleeps in
            // enumerateServicesAndCharacteristics, has no effect.
            synchronized (WAIT_OBJECT_DESCRIPTOR_WRITE)
            {

                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "BluetoothGattCallback: onDescriptorWrite. notify WAIT_OBJECT_DESCRIPTOR_WRITE");
                WAIT_OBJECT_DESCRIPTOR_WRITE.notify();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
              DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "BluetoothGattCallback: onMtuChanged");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "BluetoothGattCallback: onReadRemoteRssi");
        }

    };

    /**
     * removeBond is invoked by reflection; any failure, including a missing method, is logged and
     * otherwise ignored.
     */
    private void unpairScanner(BluetoothDevice hwDevice)
    {
        try
        {
            if(hwDevice != null)
            {
                 Method m = hwDevice.getClass().getMethod("removeBond" , (Class[]) null);
                 m.invoke(hwDevice , (Object[]) null);
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, "**************************************** unpairDevice Exception occurred");
        }

    }

    /**
     * Looks only at the service matching LE_SERIAL_SERVICE and stores each known characteristic,
     * turning on local notification delivery for each one. For the connection response, credit
     * input and info input characteristics it also writes ENABLE_NOTIFICATION_VALUE to every
     * descriptor, and a characteristic with several descriptors leaves the last one in the field.
     * The sleeps after each write block the handler thread.
     */
    private void enumerateServicesAndCharacteristics()
    {

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: Started");
        for (BluetoothGattService gattService : mBluetoothGatt.getServices())
        {
            if(gattService.getUuid().toString().toLowerCase().equals(LE_SERIAL_SERVICE))
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: LE_SERIAL_SERVICE found. Enumerating Characteristics");

                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics())
                {
                    if(gattCharacteristic.getUuid().toString().toLowerCase().equals(UUID_CONNECTION_REQUEST))
                    {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: UUID_CONNECTION_REQUEST found.");
                        this.btGCConnectionRequest = gattCharacteristic;
                        this.mBluetoothGatt.setCharacteristicNotification(this.btGCConnectionRequest, true);
                    }
                    if(gattCharacteristic.getUuid().toString().toLowerCase().equals(UUID_CONNECTION_RESPONSE))
                    {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: UUID_CONNECTION_RESPONSE found.");

                        this.btGCConnectionResponse = gattCharacteristic;
                        this.mBluetoothGatt.setCharacteristicNotification(this.btGCConnectionResponse, true);

                        for (BluetoothGattDescriptor gattDescriptor : this.btGCConnectionResponse.getDescriptors())
                        {

                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: btGDConnectionResponse initiated.");
                            this.btGDConnectionResponse = gattDescriptor;
                            this.btGDConnectionResponse.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            boolean r = this.mBluetoothGatt.writeDescriptor(this.btGDConnectionResponse);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics writeDescriptors:" + DebugConfig.GetLogHexString(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)+ " UUID = " + this.btGDConnectionResponse.getUuid() + " returns " + r);
                            // The sleep gives each descriptor write time to finish, because the
                            // platform refuses a new GATT write while one is still pending. It
                            // lasts two seconds on Marshmallow and below and one second above, and
                            // the log shows whether writeDescriptor accepted the request.
                            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
                                Sleep(2000);
                            }
                            else{
                                Sleep(1000);
                            }
                        }

                    }
                    if(gattCharacteristic.getUuid().toString().toLowerCase().equals(UUID_CREDIT_OUTPUT))
                    {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: UUID_CREDIT_OUTPUT found.");
                        this.btGCCreditOutput = gattCharacteristic;
                        this.mBluetoothGatt.setCharacteristicNotification(this.btGCCreditOutput, true);
                    }
                    if(gattCharacteristic.getUuid().toString().toLowerCase().equals(UUID_CREDIT_INPUT))
                    {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: UUID_CREDIT_INPUT found.");
                        this.btGCCreditInput = gattCharacteristic;
                        this.mBluetoothGatt.setCharacteristicNotification(this.btGCCreditInput, true);

                        for (BluetoothGattDescriptor gattDescriptor : this.btGCCreditInput.getDescriptors())
                        {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: btGDCreditInput initiated.");
                            this.btGDCreditInput = gattDescriptor;
                            this.btGDCreditInput.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            boolean r = this.mBluetoothGatt.writeDescriptor(this.btGDCreditInput);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics writeDescriptors:" + DebugConfig.GetLogHexString(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)+ " UUID = " + this.btGDCreditInput.getUuid() + " returns " + r);
                            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
                                Sleep(2000);
                            }
                            else{
                                Sleep(1000);
                            }
                        }
                    }
                    if(gattCharacteristic.getUuid().toString().toLowerCase().equals(UUID_INFO_OUTPUT))
                    {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: UUID_INFO_OUTPUT found.");
                        this.btGCInfoOutput = gattCharacteristic;
                        this.mBluetoothGatt.setCharacteristicNotification(this.btGCInfoOutput, true);
                    }
                    if(gattCharacteristic.getUuid().toString().toLowerCase().equals(UUID_INFO_INPUT))
                    {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: UUID_INFO_INPUT found.");
                        this.btGCInfoInput = gattCharacteristic;
                        this.mBluetoothGatt.setCharacteristicNotification(this.btGCInfoInput, true);


                        for (BluetoothGattDescriptor gattDescriptor : this.btGCInfoInput.getDescriptors())
                        {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: btGDInfoInput initiated.");
                            this.btGDInfoInput = gattDescriptor;
                            this.btGDInfoInput.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            boolean r = this.mBluetoothGatt.writeDescriptor(this.btGDInfoInput);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics writeDescriptors:" + DebugConfig.GetLogHexString(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)+ " UUID = " + this.btGDInfoInput.getUuid() + " returns " + r);
                            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
                                Sleep(2000);
                            }
                            else{
                                Sleep(1000);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An interrupt ends the sleep early and is only printed, so callers carry on as if the full
     * time had passed.
     */
    private void Sleep(int millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Writes the same enable value to each stored descriptor again, this time waiting for each
     * completion. Holding the monitor from writeDescriptor until wait releases it means
     * onDescriptorWrite cannot notify before the wait has begun. Each wait ends on that notify or
     * after 30 s, a descriptor that was never found is skipped with an error log, and the final
     * one-second sleep separates the last write from the connection request.
     */
    private void  writeDescriptors()
    {
        char[] descriptorChars = {0x01, 0x00};

        byte [] descriptorsData;

        try
        {
            // ISO-8859-1 maps each char below 256 to a byte of the same value, so this yields
            // exactly 0x01 0x00, the same bytes as ENABLE_NOTIFICATION_VALUE. Every Java platform
            // must support that charset, so the catch below is not expected to run.
            descriptorsData = String.valueOf(descriptorChars, 0, 2).getBytes("ISO-8859-1");

            if(this.btGDConnectionResponse != null)
            {
                boolean val = this.btGDConnectionResponse.setValue(descriptorsData);

                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "btGDConnectionResponse.setValue returns:" + val);

                synchronized (WAIT_OBJECT_DESCRIPTOR_WRITE) {

                    boolean r = this.mBluetoothGatt.writeDescriptor(this.btGDConnectionResponse);
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "writeDescriptors:" + DebugConfig.GetLogHexString(descriptorsData) + " UUID = " + this.btGDConnectionResponse.getUuid() + " returns " + r);
                    try {
                        WAIT_OBJECT_DESCRIPTOR_WRITE.wait(STATUS_WAITING_TIMEOUT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                }
            }
            else
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "writeDescriptors btGDConnectionResponse is null");
            }

            if(this.btGDCreditInput != null)
            {
                this.btGDCreditInput.setValue(descriptorsData);

                synchronized (WAIT_OBJECT_DESCRIPTOR_WRITE)
                {

                    boolean r = this.mBluetoothGatt.writeDescriptor(this.btGDCreditInput);
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "writeDescriptors:" + DebugConfig.GetLogHexString(descriptorsData) + " UUID = " + this.btGDCreditInput.getUuid() + " returns " + r);
                    try {
                        WAIT_OBJECT_DESCRIPTOR_WRITE.wait(STATUS_WAITING_TIMEOUT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
            else
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "writeDescriptors btGDCreditInput is null");
            }
            if(this.btGDInfoInput != null)
            {
                this.btGDInfoInput.setValue(descriptorsData);

                synchronized (WAIT_OBJECT_DESCRIPTOR_WRITE)
                {

                    boolean r = this.mBluetoothGatt.writeDescriptor(this.btGDInfoInput);
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "writeDescriptors:" + DebugConfig.GetLogHexString(descriptorsData) + " UUID = " + this.btGDInfoInput.getUuid() + " returns " + r);
                    try {
                        WAIT_OBJECT_DESCRIPTOR_WRITE.wait(STATUS_WAITING_TIMEOUT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG,  "writeDescriptors btGDInfoInput is null");
            }

            Sleep(1000);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the request to the connection request characteristic, whose completion returns
     * through onCharacteristicWrite. It resets localCredits to 60 whatever writeCharacteristic
     * returns, so each connection starts counting from the full initial grant.
     */
    private void sendConnectionRequest()
    {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "sendConnectionRequest: Started.");


        if(this.btGCConnectionRequest != null)
        {
            char[] requestChars = {};

            byte [] connectionRequestData;

            try
            {
                connectionRequestData = String.valueOf(requestChars, 0, 6).getBytes("ISO-8859-1");

                this.btGCConnectionRequest.setValue(connectionRequestData);

                boolean r = this.mBluetoothGatt.writeCharacteristic(this.btGCConnectionRequest);

                localCredits = LE_SERIAL_CLIENT_INITIAL_CREDITS;

                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,  "sendConnectionRequest: writeCharacteristic Data = " + DebugConfig.GetLogHexString(connectionRequestData) + " UUID = " + btGCConnectionRequest.getUuid() + " returns " + r + ".");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The scanner argument is not used. The resulting disconnect callback then drives bond
     * removal, closing of the gatt and clearing of connectedScanner through GATT_DISCONNECTED.
     * With no gatt, nothing happens.
     */
    public void disconnect(BluetoothLEScanner mLeScanner)
    {
        disconnectGATT();
    }

    /**
     * The scanner is stored statically, so the choice applies to all instances. Passing null
     * switches off the auto-connect branch of processScanRecord.
     */
    public void setAutoConnectingScanner(BluetoothLEScanner scanner)
    {
        autoConnectingScanner = scanner;
    }
}
