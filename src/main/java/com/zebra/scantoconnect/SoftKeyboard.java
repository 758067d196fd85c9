/*
 * While it lives, the service registers itself with ZebraScannerKBEmulator and unregisters on
 * destroy, so the emulator can type through the current input connection. Plain characters are
 * committed as text. Key codes go out as down/up KeyEvent pairs, optionally wrapped in Alt. Every
 * send is dropped while there is no input connection.
 */
package com.zebra.scantoconnect;

import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

/**
 * The input method the keyboard emulator types scanned barcodes through, into the focused app.
 */
public class SoftKeyboard extends InputMethodService {

    @Override
    public void onCreate() {
        super.onCreate();
        ZebraScannerKBEmulator.setKeyboard(this);
    }

    @Override
    public void onDestroy() {
        ZebraScannerKBEmulator.setKeyboard(null);
        super.onDestroy();
    }

    public void keyDownUp(int keyCode) {
        keyDownUp(keyCode, 0);
    }

    /**
     * The byte is committed as a single character, with the cursor placed after it.
     */
    public void sendKey(byte key) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.commitText(String.valueOf((char) key), 1);
        }
    }

    public void sendAltKey(int keyCode) {
        // Alt-left goes down first, the key is sent carrying the Alt meta state, and Alt comes up
        // last, so the receiver sees a complete Alt chord.
        int meta = KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON;
        sendKeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT, meta);
        keyDownUp(keyCode, meta);
        sendKeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT, 0);
    }

    private void keyDownUp(int keyCode, int meta) {
        sendKeyEvent(KeyEvent.ACTION_DOWN, keyCode, meta);
        sendKeyEvent(KeyEvent.ACTION_UP, keyCode, meta);
    }

    private void sendKeyEvent(int action, int keyCode, int meta) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            long now = SystemClock.uptimeMillis();
            ic.sendKeyEvent(new KeyEvent(now, now, action, keyCode, 0, meta));
        }
    }
}
