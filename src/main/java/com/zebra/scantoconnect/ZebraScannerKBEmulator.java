/*
 * Turns barcode scans from Zebra scanners into typed keystrokes, running as an Android service
 * that acts as the Zebra scanner SDK's event delegate. onCreate sets up the SDK, subscribes to
 * scanner appearance, session and barcode events, and registers a receiver that switches scanner
 * listening off. When a session starts, the observers are notified and raw ADF mode is requested;
 * whether that request succeeds decides how later barcodes are decoded. Each barcode goes one of
 * two ways to the static SoftKeyboard. Raw data is parsed into typed KeySequence records and
 * replayed with pauses. Otherwise each byte is sent as an ASCII keystroke.
 */
package com.zebra.scantoconnect;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.FirmwareUpdateEvent;
import com.zebra.scannercontrol.IDcsSdkApiDelegate;
import com.zebra.scannercontrol.SDKHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ZebraScannerKBEmulator extends Service implements IDcsSdkApiDelegate {

    /**
     * Static, so observers attached through any instance share one list and stay registered for
     * the whole process.
     */
    public static List<SSIScannerObserver> observers = new ArrayList<>();
    /**
     * Filled by onCreate from the SDK's active-scanner query. Only element 0 is used, to find out
     * whether a scanner was already connected.
     */
    public static ArrayList<DCSScannerInfo> mScannerInfoList = new ArrayList<>();
    /**
     * Static handle to the SDK, created in onCreate and closed in onDestroy; the listening and
     * disconnect methods skip their work while it is null.
     */
    public static SDKHandler sdkHandler;
    BroadcastReceiver broadcastReceiver;
    private static final String LOG_TAG = ZebraScannerKBEmulator.class.getName();
    /**
     * Last byte handled by sendAsciiCode, starting at 0. It persists across barcodes, so a CR at
     * the end of one scan suppresses a LF at the start of the next.
     */
    private static int previousCode;

    // data output method
    // Define constants for each data type and output method
    private static final byte ADF_ASCII_KEY = 0x01;
    /**
     * Category bytes that open each record in raw ADF barcode data, matched in
     * createKeySequencesFromRawData.
     */
    private static final byte ADF_ALT_KEY = 0x02;
    private static final byte ADF_FUNCTION_KEY = 0x05;
    private static final byte ADF_NUMERIC_KEY = 0x06;
    private static final byte ADF_EXTENDED_KEY = 0x07;
    /**
     * The cast is required because 0xC0 is outside the signed byte range. It stores -64, which is
     * exactly what a signed bytes[i] holds when the raw data contains 0xC0, so the switch still
     * matches.
     */
    private static final byte ADF_PAUSE = (byte) 0xc0;

    // ascii key types
    private static final byte ASCII_NULL = 0x00;
    private static final byte ASCII_START_OF_HEADING = 0x01;
    private static final byte ASCII_START_OF_TEXT = 0x02;
    private static final byte ASCII_END_OF_TEXT = 0x03;
    private static final byte ASCII_END_OF_TRANSMISSION = 0x04;
    private static final byte ASCII_ENQUIRY = 0x05;
    private static final byte ASCII_ACKNOWLEDGE = 0x06;
    private static final byte ASCII_BELL = 0x07;
    private static final byte ASCII_BACKSPACE = 0x08;
    private static final byte ASCII_HORIZONTAL_TAB = 0x09;
    private static final byte ASCII_LINEFEED = 0x0A;
    private static final byte ASCII_VERTICAL_TAB = 0x0B;
    private static final byte ASCII_FORM_FEED = 0x0C;
    private static final byte ASCII_ENTER = 0x0D;
    private static final byte ASCII_SHIFT_OUT = 0x0E;
    private static final byte ASCII_SHIFT_IN = 0x0F;
    private static final byte ASCII_DATA_LINK_ESCAPE = 0x10;
    private static final byte ASCII_DEVICE_CONTROL_X_ON  = 0x11;
    private static final byte ASCII_DEVICE_CONTROL = 0x12;
    private static final byte ASCII_DEVICE_CONTROL_X_OFF  = 0x13;
    private static final byte ASCII_DEVICE_CONTROL_2 = 0x14;
    private static final byte ASCII_NEGATIVE_ACKNOWLEDGE = 0x15;
    private static final byte ASCII_SYNCHRONOUS_IDLE = 0x16;
    private static final byte ASCII_END_TRANSMISSION_BLOCKS = 0x17;
    private static final byte ASCII_CANCEL = 0x18;
    private static final byte ASCII_END_OF_MEDIUM = 0x19;
    private static final byte ASCII_SUBSTITUTE = 0x1A;
    private static final byte ASCII_ESCAPE = 0x1B;
    private static final byte ASCII_FILE_SEPERATOR = 0x1C;
    private static final byte ASCII_GROUP_SEPERATOR = 0x1D;
    private static final byte ASCII_CTRL_6 = 0x1E;
    private static final byte ASCII_CTRL_MINUS = 0x1F;
    /**
     * These few printable values are the keys sendAltCode accepts besides A to Z.
     */
    private static final byte ASCII_MINUS = 0x2D;
    private static final byte ASCII_Z = 0x5A;
    private static final byte ASCII_BACKSLASH = 0x5C;
    private static final byte ASCII_AT = 0x40;
    private static final byte ASCII_LEFT_BRACKET = 0x5B;
    private static final byte ASCII_RIGHT_BRACKET = 0x5D;
    private static final byte ASCII_UNDEFINED = 0x7F;

    // alternative key types
    private static final byte ASCII_A = 0x41;
    private static final byte ASCII_6 = 0x36;
    private static final byte ASCII_2 = 0x32;

    // numeric key types
    private static final byte NUMERIC_ADD =  0x2B;
    /**
     * Byte values found inside NUMERIC records. Digits and dot are typed as their own characters,
     * while the operator, enter and num-lock values become numeric keypad key events.
     */
    private static final byte NUMERIC_SUBTRACT = 0x2D;
    private static final byte NUMERIC_DIVIDE = 0x2F;
    private static final byte NUMERIC_DOT = 0x2E;
    private static final byte NUMERIC_ENTER = 0x3A;
    private static final byte NUMERIC_MULTIPLY = 0x2A;
    private static final byte NUMERIC_UNDEFINED = 0x2C;
    private static final byte NUMERIC_NUM_LOCK = 0x3B;
    private static final byte NUMERIC_0 = 0x30;
    private static final byte NUMERIC_1 = 0x31;
    private static final byte NUMERIC_2 = 0x32;
    private static final byte NUMERIC_3 = 0x33;
    private static final byte NUMERIC_4 = 0x34;
    private static final byte NUMERIC_5 = 0x35;
    private static final byte NUMERIC_6 = 0x36;
    private static final byte NUMERIC_7 = 0x37;
    private static final byte NUMERIC_8 = 0x38;
    private static final byte NUMERIC_9 = 0x39;

    /**
     * Set from outside through setKeyboard. Every send method uses it without a null check, so
     * dcssdkEventBarcode checks it before any typing starts.
     */
    static SoftKeyboard keyboard;
    /**
     * Set by notifyAllObservers from the result of enableRawAdfData. Only when it is true does
     * dcssdkEventBarcode parse raw ADF records instead of plain ASCII.
     */
    static boolean ssiPlusSupport = false;
    /**
     * Compile-time switch that is true here, so raw ADF mode is requested on every notification.
     */
    static final boolean PROCESS_ADF_RAW_DATA = true;

    // extended key types
    private static final byte EXTENDED_BREAK = 0x01;
    /**
     * In an EXTENDED record these values map to navigation keys. sendFunctionCode reuses 0x01
     * through 0x0C by value to mean F1 through F12.
     */
    private static final byte EXTENDED_DELETE = 0x02;
    private static final byte EXTENDED_PAGE_UP = 0x03;
    private static final byte EXTENDED_END = 0x04;
    private static final byte EXTENDED_PAGE_DOWN = 0x05;
    private static final byte EXTENDED_PAUSE = 0x06;
    private static final byte EXTENDED_SCROLL_LOCK = 0x07;
    private static final byte EXTENDED_BACKSPACE = 0x08;
    private static final byte EXTENDED_TAB = 0x09;
    private static final byte EXTENDED_PRINT_SCREEN = 0x0A;
    private static final byte EXTENDED_INSERT = 0x0B;
    private static final byte EXTENDED_HOME = 0x0C;
    private static final byte EXTENDED_ENTER = 0x0D;
    private static final byte EXTENDED_ESCAPE = 0x0E;
    private static final byte EXTENDED_UP_ARROW = 0x0F;
    private static final byte EXTENDED_DN_ARROW = 0x10;
    private static final byte EXTENDED_LEFT_ARROW = 0x11;
    private static final byte EXTENDED_RIGHT_ARROW = 0x12;
    /**
     * Id of the scanner from the most recent session-established event.
     */
    private static int scannerID;

    public static void setKeyboard(SoftKeyboard keyboard) {
        ZebraScannerKBEmulator.keyboard = keyboard;
    }

    @Override
    public void onCreate() {
        Log.i(LOG_TAG, "onCreate()");
        // The delegate is set before detection and subscription, so events raised by the following
        // calls reach this service.
        sdkHandler = new SDKHandler(this); // New instance
        sdkHandler.dcssdkSetDelegate(this);
        sdkHandler.dcssdkEnableAvailableScannersDetection(true);

        // Both Bluetooth modes are set one after the other; enableListening repeats this same pair
        // to turn listening back on.
        sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);

        sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_LE);

        // Bitwise OR of the SDK event flags: appearance and disappearance, session start and end,
        // and barcode. Events outside the mask are not delivered.
        int notifications_mask = 0;
        notifications_mask |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value |
                DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value;
        notifications_mask |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value |
                DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value;
        notifications_mask |= DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value;

        sdkHandler.dcssdkSubsribeForEvents(notifications_mask);

        // A session may already exist when the service starts. In that case the connection flag is
        // set and observers are notified without waiting for a session event.
        sdkHandler.dcssdkGetActiveScannersList(mScannerInfoList);
        if(mScannerInfoList.size() > 0)
        {
            Log.i(LOG_TAG, "onCreate(). Device already connected. ");

            MainActivity.ssiScannerConnected = true;
            notifyAllObservers(mScannerInfoList.get(0).getScannerID());
        }


        // disable listening when a listening-started broadcast arrives
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zebra.scannercontrol.LISTENING_STARTED");
        // Inner receiver, so onReceive can call this service's disableListening. It is
        // unregistered in onDestroy, which keeps registration and removal paired.
        broadcastReceiver = new SCAListeningStartedReceiver();

        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        Log.i(LOG_TAG, "onBind()");

        // Returning null makes this a started-only service that clients cannot bind to.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "onStartCommand()");
        // A fresh list is used so that repeated start commands do not add to the static
        // mScannerInfoList.
        ArrayList<DCSScannerInfo> scannerInfoList = new ArrayList<>();
        sdkHandler.dcssdkGetActiveScannersList(scannerInfoList);
        if(scannerInfoList.size() > 0)
        {
            Log.i(LOG_TAG, "onStartCommand(). Device already connected. ");

            MainActivity.ssiScannerConnected = true;
            notifyAllObservers(scannerInfoList.get(0).getScannerID());
        }
        // START_STICKY asks the system to recreate the service after it is killed, so keystroke
        // emulation resumes without a new start request.
        return Service.START_STICKY;
    }


    @Override
    public void onDestroy() {
        sdkHandler.dcssdkClose();
        // Unregisters the receiver registered in onCreate. This has to run once per service
        // instance, which onDestroy ensures.
        unregisterReceiver(broadcastReceiver);
    }

    // Observer pattern
    public void attach(SSIScannerObserver scannerObserver)
    {
        observers.add(scannerObserver);
    }

    /**
     * Calls every observer's update and then, because PROCESS_ADF_RAW_DATA is true, re-requests
     * raw ADF mode. The result replaces ssiPlusSupport on every call, including the call made when
     * a session terminates.
     */
    public void notifyAllObservers(int scannerId)
    {
        for(SSIScannerObserver observer : observers)
        {
            observer.update();
        }
        if(PROCESS_ADF_RAW_DATA) {
            Log.i(LOG_TAG, "PROCESS_ADF_RAW_DATA is true");
            ssiPlusSupport = enableRawAdfData(scannerId);
        }
    }

    /**
     * Sends the DEVICE_BARCODE_MODE command with the scanner id wrapped in inArgs XML. Returns
     * true only when the SDK reports success, and false whenever sdkHandler is null.
     */
    private boolean enableRawAdfData(int scannerId)
    {
        if (sdkHandler != null) {
            DCSSDKDefs.DCSSDK_RESULT result;
            StringBuilder outXML = new StringBuilder("STC_MODE_ON");
            String inXML = "<inArgs>" + "<scannerID>" + scannerId +
                    "</scannerID></inArgs>";
            result = sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_BARCODE_MODE, inXML, outXML);
            Log.i(LOG_TAG, "STC_MODE_ON returns " + result);
            if(result == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS)
                return true;
        }
        return false;
    }

    /**
     * Starts the launcher activity of the given package. It returns quietly when the package has
     * no launch intent, for example when it is not installed.
     */
    public void startNewActivity(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return;
        }
        // A Service is not an activity context, so a new task is needed for startActivity to
        // succeed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void dcssdkEventScannerAppeared(DCSScannerInfo dcsScannerInfo) {

    }

    @Override
    public void dcssdkEventScannerDisappeared(int scannerId) {
    }

    @Override
    public void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo activeScanner) {
        // Records the id and notifies observers first, so raw ADF mode is requested before the
        // configured app is brought to the front.
        scannerID = activeScanner.getScannerID();
        MainActivity.ssiScannerConnected = true;
        notifyAllObservers(scannerID);

        if(!MainActivity.appToLaunch.equals(""))
                startNewActivity(this, MainActivity.appToLaunch);

    }

    @Override
    public void dcssdkEventCommunicationSessionTerminated(int scannerId) {
        // The flag is cleared before observers update, so they see the disconnected state; after
        // that the SDK session for this scanner is ended.
        MainActivity.ssiScannerConnected = false;
        notifyAllObservers(scannerId);
        sdkHandler.dcssdkTerminateCommunicationSession(scannerId);
    }

    @Override
    public void dcssdkEventBarcode(byte[] bytes, int barcodeType, int scannerId) {

        Log.i(LOG_TAG, "dcssdkEventBarcode started PROCESS_ADF_RAW_DATA = " + PROCESS_ADF_RAW_DATA +" SSI Plus Support = " + ssiPlusSupport);
        // The raw ADF path needs a successful raw mode request and a keyboard. Without raw mode
        // every byte is typed as ASCII, and with no keyboard nothing is typed at all.
        if(PROCESS_ADF_RAW_DATA && ssiPlusSupport && keyboard != null)
        {
            // if process raw adf data then keep track of the data types and send to the typing
            Log.i(LOG_TAG, "dcssdkEventBarcode processing adf raw data");
            sendKeys(createKeySequencesFromRawData(bytes));

        }
        else if(keyboard != null)
        {
            // if not keep going with processing ascii data
            Log.i(LOG_TAG, "dcssdkEventBarcode processing ascii data");
            for(int j = 0; j < bytes.length; j++)
                sendAsciiCode(bytes[j]);
        }
        else
        {
            Log.e(LOG_TAG, "Keyboard is null. Unable to send key stocks");
        }
    }

    /**
     * Joins two bytes big-endian into an unsigned value. Masking stops sign extension, so high
     * 0x01 and low 0x02 give 258, and 0xFF counts as 255, not -1.
     */
    private static int getInt(byte highByte, byte lowByte)
    {
        return (highByte & 0xFF) << 8 | lowByte & 0xFF;
    }

    /**
     * Walks records laid out as a category byte, a two-byte big-endian length, then the payload;
     * PAUSE records instead carry a single count byte. For example, 01 00 02 41 42 C0 05 yields
     * ASCII "AB" followed by PAUSE 5. If a record runs past the end of the array, the exception is
     * logged and the sequences parsed so far are returned.
     */
    public static ArrayList<KeySequence> createKeySequencesFromRawData(byte[] bytes)
    {

        ArrayList<KeySequence> keySequences = new ArrayList<KeySequence>();
        try {
            int i = 0;
            while (i < bytes.length)
            {
                int len;
                Log.i(LOG_TAG, "createKeySequencesFromRawData key category " + bytes[i]);
                 switch(bytes[i])
                {
                    case ADF_ASCII_KEY:
                        // The pre-increments run left to right: i moves to the high length byte,
                        // then the low byte, then the payload start. The range end i+len is
                        // evaluated after the third increment. If len reaches past the array,
                        // copyOfRange pads the payload with zeros.
                        len = getInt(bytes[++i], bytes[++i]);
                        byte[] keys = Arrays.copyOfRange(bytes, ++i, i+len);
                        Log.i(LOG_TAG, "createKeySequencesFromRawData  ADF_ASCII_KEY" + getLogHexString(keys));
                        keySequences.add(new KeySequence(KEY_TYPE.ASCII, keys));
                        i = i+len;
                        break;
                    case ADF_NUMERIC_KEY:
                        len = getInt(bytes[++i], bytes[++i]);
                        keys = Arrays.copyOfRange(bytes, ++i, i+len);
                        Log.i(LOG_TAG, "createKeySequencesFromRawData  ADF_NUMERIC_KEY " + getLogHexString(keys));
                        keySequences.add(new KeySequence(KEY_TYPE.NUMERIC, keys));
                        i = i+len;
                        break;
                    case ADF_FUNCTION_KEY:
                        len = getInt(bytes[++i], bytes[++i]);
                        keys = Arrays.copyOfRange(bytes, ++i, i+len);
                        Log.i(LOG_TAG, "createKeySequencesFromRawData ADF_FUNCTION_KEY " + getLogHexString(keys));
                        keySequences.add(new KeySequence(KEY_TYPE.FUNCTION, keys));
                        i = i+len;
                        break;
                    case ADF_EXTENDED_KEY:
                        len = getInt(bytes[++i], bytes[++i]);
                        keys = Arrays.copyOfRange(bytes, ++i, i+len);
                        Log.i(LOG_TAG, "createKeySequencesFromRawData ADF_EXTENDED_KEY " + getLogHexString(keys));
                        keySequences.add(new KeySequence(KEY_TYPE.EXTENDED, keys));
                        i = i+len;
                        break;
                    case ADF_ALT_KEY:
                        len = getInt(bytes[++i], bytes[++i]);
                        keys = Arrays.copyOfRange(bytes, ++i, i+len);
                        Log.i(LOG_TAG, "createKeySequencesFromRawData ADF_ALT_KEY " + getLogHexString(keys));
                        keySequences.add(new KeySequence(KEY_TYPE.ALT, keys));
                        i = i+len;
                        break;
                    case ADF_PAUSE:
                        // A PAUSE record is two bytes long: the category byte and one count byte,
                        // which sendKeys multiplies by 100 ms.
                        i++;
                        Log.i(LOG_TAG, "createKeySequencesFromRawData ADF_PAUSE " + bytes[i]);
                        keys = new byte[1];
                        keys[0] = bytes[i];
                        keySequences.add(new KeySequence(KEY_TYPE.PAUSE, keys));
                        i++;
                        break;
                    default:
                        Log.i(LOG_TAG, "createKeySequencesFromRawData Unsupported key category ignore this ");
                        // An unknown category is skipped using its length field. At this point i
                        // is on the low length byte, so adding len+1 lands on the next record's
                        // category byte.
                        len = getInt(bytes[++i], bytes[++i]);
                        i=i+len+1;
                }
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG,e.toString());
        }

        return keySequences;
    }



    /**
     * Replays the records in order on the calling thread. Each typed key or pause blocks, so a
     * long barcode holds up the SDK callback until all keys are sent.
     */
    public static void sendKeys(ArrayList<KeySequence> keySequenceList)
    {
        for(KeySequence keySequence : keySequenceList)
        {
            Log.i(LOG_TAG, "sendKeys key type = " + keySequence.keyType.name() + " keys =  " + getLogHexString(keySequence.keys));
            switch(keySequence.keyType)
            {
                case PAUSE:
                    // The count byte is signed, so a count of 5 sleeps 500 ms.
                    Sleep(100 * (keySequence.keys[0]));
                    break;
                case ASCII:
                    for(byte key : keySequence.keys)
                        sendAsciiCode(key);
                    break;
                case ALT:
                    for(byte key : keySequence.keys)
                        sendAltCode(key);
                    break;
                case NUMERIC:
                    for(byte key : keySequence.keys)
                    {
                        sendNumericCode(key);
                    }
                    break;
                case FUNCTION:
                    for(byte key : keySequence.keys)
                    {
                        sendFunctionCode(key);
                    }
                    break;
                case EXTENDED:
                    for(byte key : keySequence.keys)
                    {
                        sendExtendedCode(key);
                    }
                    break;
                default:

                    break;
            }
        }
    }

    /**
     * Maps bytes 0x01 through 0x0C to F1 through F12. Other bytes type nothing, but the 200 ms
     * pause after the switch still runs.
     */
    private static void sendFunctionCode(byte key)
    {
        try
        {
            switch(key)
            {
                case EXTENDED_BREAK: keyboard.keyDownUp(KeyEvent.KEYCODE_F1); break;
                case EXTENDED_DELETE: keyboard.keyDownUp(KeyEvent.KEYCODE_F2); break;
                case EXTENDED_PAGE_UP: keyboard.keyDownUp(KeyEvent.KEYCODE_F3); break;
                case EXTENDED_END: keyboard.keyDownUp(KeyEvent.KEYCODE_F4); break;
                case EXTENDED_PAGE_DOWN: keyboard.keyDownUp(KeyEvent.KEYCODE_F5); break;
                case EXTENDED_PAUSE: keyboard.keyDownUp(KeyEvent.KEYCODE_F6); break;
                case EXTENDED_SCROLL_LOCK: keyboard.keyDownUp(KeyEvent.KEYCODE_F7); break;
                case EXTENDED_BACKSPACE: keyboard.keyDownUp(KeyEvent.KEYCODE_F8); break;
                case EXTENDED_TAB: keyboard.keyDownUp(KeyEvent.KEYCODE_F9); break;
                case EXTENDED_PRINT_SCREEN: keyboard.keyDownUp(KeyEvent.KEYCODE_F10); break;
                case EXTENDED_INSERT: keyboard.keyDownUp(KeyEvent.KEYCODE_F11); break;
                case EXTENDED_HOME: keyboard.keyDownUp(KeyEvent.KEYCODE_F12); break;
                default:
                    break;
            }

            Sleep(200);
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Bytes map to navigation and editing key events. A byte without a case, such as
     * EXTENDED_PAUSE, types nothing but still waits 200 ms.
     */
    private static void sendExtendedCode(byte key)
    {
        try
        {
            switch(key)
            {
                case EXTENDED_BREAK: keyboard.keyDownUp(KeyEvent.KEYCODE_BREAK); break;
                case EXTENDED_DELETE: keyboard.keyDownUp(KeyEvent.KEYCODE_FORWARD_DEL); break;
                case EXTENDED_PAGE_UP: keyboard.keyDownUp(KeyEvent.KEYCODE_PAGE_UP); break;
                case EXTENDED_END: keyboard.keyDownUp(KeyEvent.KEYCODE_MOVE_END); break;
                case EXTENDED_PAGE_DOWN: keyboard.keyDownUp(KeyEvent.KEYCODE_PAGE_DOWN); break;
                case EXTENDED_SCROLL_LOCK: keyboard.keyDownUp(KeyEvent.KEYCODE_SCROLL_LOCK); break;
                case EXTENDED_BACKSPACE: keyboard.keyDownUp(KeyEvent.KEYCODE_DEL); break;
                case EXTENDED_TAB: keyboard.keyDownUp(KeyEvent.KEYCODE_TAB); break;
                case EXTENDED_PRINT_SCREEN: keyboard.keyDownUp(KeyEvent.KEYCODE_SYSRQ); break;
                case EXTENDED_INSERT: keyboard.keyDownUp(KeyEvent.KEYCODE_INSERT); break;
                case EXTENDED_HOME: keyboard.keyDownUp(KeyEvent.KEYCODE_MOVE_HOME); break;
                case EXTENDED_ENTER: keyboard.keyDownUp(KeyEvent.KEYCODE_ENTER); break;
                case EXTENDED_ESCAPE: keyboard.keyDownUp(KeyEvent.KEYCODE_ESCAPE); break;
                case EXTENDED_UP_ARROW: keyboard.keyDownUp(KeyEvent.KEYCODE_DPAD_UP); break;
                case EXTENDED_DN_ARROW: keyboard.keyDownUp(KeyEvent.KEYCODE_DPAD_DOWN); break;
                case EXTENDED_LEFT_ARROW: keyboard.keyDownUp(KeyEvent.KEYCODE_DPAD_LEFT); break;
                case EXTENDED_RIGHT_ARROW: keyboard.keyDownUp(KeyEvent.KEYCODE_DPAD_RIGHT); break;
                default:
                    break;
            }
            Sleep(200);
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Letters A to Z become consecutive Android key codes. For example, 'C' (0x43) gives 0x43 -
     * 0x41 = 2, which is KEYCODE_A + 2, or KEYCODE_C. A byte matched by neither the range nor the
     * switch is still passed to sendAltKey as 0.
     */
    private static void sendAltCode(byte key)
    {
        int altKeyCode = 0;
        if(ASCII_A <= key && key <= ASCII_Z)
            altKeyCode = key - ASCII_A + KeyEvent.KEYCODE_A;
        else
            switch (key)
            {
                case ASCII_MINUS: altKeyCode = KeyEvent.KEYCODE_MINUS; break;
                case ASCII_2: altKeyCode = KeyEvent.KEYCODE_2; break;
                case ASCII_6: altKeyCode = KeyEvent.KEYCODE_6; break;
                case ASCII_AT: altKeyCode = KeyEvent.KEYCODE_AT; break;
                case ASCII_LEFT_BRACKET: altKeyCode = KeyEvent.KEYCODE_LEFT_BRACKET; break;
                case ASCII_BACKSLASH: altKeyCode = KeyEvent.KEYCODE_BACKSLASH; break;
                case ASCII_RIGHT_BRACKET: altKeyCode = KeyEvent.KEYCODE_RIGHT_BRACKET; break;

            }
        try
        {
            keyboard.sendAltKey(altKeyCode);
            Sleep(200);
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Operator keys are sent as keypad key events followed by 200 ms. Digits and dot are sent as
     * characters with no pause. Any other byte is ignored.
     */
    private static void sendNumericCode(byte key)
    {
        try
        {
            switch (key) {
                case NUMERIC_NUM_LOCK: keyboard.keyDownUp(KeyEvent.KEYCODE_NUM_LOCK); Sleep(200); break;
                case NUMERIC_DIVIDE: keyboard.keyDownUp(KeyEvent.KEYCODE_NUMPAD_DIVIDE); Sleep(200);break;
                case NUMERIC_MULTIPLY: keyboard.keyDownUp(KeyEvent.KEYCODE_NUMPAD_MULTIPLY); Sleep(200);break;
                case NUMERIC_ADD: keyboard.keyDownUp(KeyEvent.KEYCODE_NUMPAD_ADD); Sleep(200);break;
                case NUMERIC_SUBTRACT: keyboard.keyDownUp(KeyEvent.KEYCODE_NUMPAD_SUBTRACT); Sleep(200);break;
                case NUMERIC_ENTER: keyboard.keyDownUp(KeyEvent.KEYCODE_NUMPAD_ENTER); Sleep(200);break;
                case NUMERIC_DOT: keyboard.sendKey(key); break;
                case NUMERIC_0: case NUMERIC_1: case NUMERIC_2: case NUMERIC_3:
                case NUMERIC_4: case NUMERIC_5: case NUMERIC_6: case NUMERIC_7:
                case NUMERIC_8: case NUMERIC_9:
                    keyboard.sendKey(key);
                    break;
                default:
                    break;
            }
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Printable bytes from 0x20 to 0x7E are typed directly with no pause. Control bytes are mapped
     * to key events, and unmapped control bytes are dropped but still incur the 200 ms pause.
     * Bytes of 0x80 and above are negative as Java bytes, so they also fall into the control
     * branch and type nothing.
     */
    public static void sendAsciiCode(byte key)
    {
            try
            {
                if (0x20 <= key && key < 0x7F){
                    keyboard.sendKey(key);
                }
                else
                {
                    switch(key)
                    {
                        case ASCII_NULL: keyboard.sendKey(key); break;
                        case ASCII_BACKSPACE: keyboard.keyDownUp(KeyEvent.KEYCODE_DEL); break;
                        case ASCII_HORIZONTAL_TAB: keyboard.keyDownUp(KeyEvent.KEYCODE_TAB); break;
                        case ASCII_ESCAPE: keyboard.keyDownUp(KeyEvent.KEYCODE_ESCAPE); break;
                        case ASCII_LINEFEED:
                            // For a CR followed by LF, the CR sends Enter and sets previousCode to
                            // 0x0D, so the LF is skipped. A lone LF still sends Enter.
                            if(previousCode != ASCII_ENTER) // avoid typing extra line when ENTER is followed by LF
                                keyboard.keyDownUp(KeyEvent.KEYCODE_ENTER);
                            break;
                        case ASCII_ENTER: keyboard.keyDownUp(KeyEvent.KEYCODE_ENTER); break;
                    }
                    Sleep(200);
                }
                // Updated for every byte, printable or not, so only a LF directly after a CR is
                // suppressed.
                previousCode = key;

            }
            catch (Exception ev)
            {

            }
    }

    /**
     * Blocks the calling thread. An interruption is caught and printed instead of propagated, so
     * callers always continue to the next key.
     */
    private static void Sleep(int milliseconds)
    {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dcssdkEventImage(byte[] bytes, int scannerId) {
    }

    @Override
    public void dcssdkEventVideo(byte[] bytes, int scannerId) {

    }

    @Override
    public void dcssdkEventBinaryData(byte[] bytes, int scannerId) {
    }

    @Override
    public void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent firmwareUpdateEvent) {

    }

    @Override
    public void dcssdkEventAuxScannerAppeared(DCSScannerInfo newTopology, DCSScannerInfo activeTopology) {

    }

    /**
     * Uses the same pair of operational modes as onCreate to turn scanner listening back on after
     * disableListening.
     */
    public void enableListening() {
        if(sdkHandler != null)
        {
            sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);
            sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_LE);
        }
    }

    public void disableListening() {
        if(sdkHandler != null)
        {
            // Called by SCAListeningStartedReceiver whenever the listening-started broadcast
            // arrives.
            sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_DISABLED);
        }
    }

    /**
     * Queries the SDK for the currently active scanners and ends each one's session. Each
     * termination result is only logged, and a failure does not stop the loop.
     */
    public void disconnectScanner()
    {
        if(sdkHandler != null)
        {
            DCSSDKDefs.DCSSDK_RESULT result;

            ArrayList<DCSScannerInfo> availableScannersList = new ArrayList<>();

            sdkHandler.dcssdkGetActiveScannersList(availableScannersList);

            for(DCSScannerInfo scannerInfo : availableScannersList)
            {
                Log.i(LOG_TAG, "disconnectScanner id =  " + scannerInfo.getScannerID());
                result = sdkHandler.dcssdkTerminateCommunicationSession(scannerInfo.getScannerID());
                Log.i(LOG_TAG, "disconnectScanner returns " + result);
            }
        }
    }

    /**
     * Formats each byte as two hex digits with a trailing space. Formatter adds 256 to negative
     * bytes, so {0x41, 0xC0} becomes "0x41 0xC0 ".
     */
    public static String getLogHexString(byte[] key)
    {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < key.length; i ++)
        {
            sb.append("0x");
            sb.append(String.format("%02X", key[i]));
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Registered in onCreate for the listening-started action; every broadcast of that action
     * switches the SDK's operational mode to disabled.
     */
    public class SCAListeningStartedReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            disableListening();
        }
    }
}
