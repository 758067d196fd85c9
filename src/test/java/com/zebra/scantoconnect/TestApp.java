/*
 * Builds the app's test fixture. The constructor resets the app's statics and sets the
 * permissions, secure settings and enabled keyboard a phone would have. start() launches
 * MainActivity and builds the service it started, and stop() destroys that service. Tests hold a
 * TestApp in a field and adjust settings through secure, enableKeyboard or prefs before start().
 * await runs the main looper while polling a condition, and keyboard() returns a recorder of what
 * SoftKeyboard types.
 */
package com.zebra.scantoconnect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** The app started as a phone starts it (see StartApp), with the app's statics as a new process has them. */
class TestApp {
	static final String PHONE_ADDRESS = "00:A0:C6:4E:2B:17";
	static final String OTHER_APP = "com.example.pos";
	/**
	 * Robolectric's application for the current test.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by start(); null until then.
	 */
	ActivityController<MainActivity> main;
	ServiceController<ZebraScannerKBEmulator> service;

	TestApp() {
		// JUnit creates a new test instance for each test, so these resets run before every test.
		ZebraScannerKBEmulator.observers.clear();
		ZebraScannerKBEmulator.sdkHandler = null;
		ZebraScannerKBEmulator.ssiPlusSupport = false;
		ZebraScannerKBEmulator.setKeyboard(null);
		MainActivity.ssiScannerConnected = false;
		MainActivity.selectedProtocol = null;
		MainActivity.hasStoragePermissions = false;
		// Bluetooth permissions are granted up front.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		// SoftKeyboard is both the default and enabled, so no keyboard dialog shows unless a test
		// changes these.
		secure(Settings.Secure.DEFAULT_INPUT_METHOD, app.getPackageName() + "/.SoftKeyboard");
		secure("bluetooth_address", PHONE_ADDRESS);
		enableKeyboard(true);
	}

	void secure(String name, String value) {
		Settings.Secure.putString(app.getContentResolver(), name, value);
	}

	void enableKeyboard(boolean enabled) {
		// When enabled, SoftKeyboard is the only enabled input method; when disabled, the list is
		// empty.
		shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(enabled
				? Collections.singletonList(new InputMethodInfo(app.getPackageName(), SoftKeyboard.class.getName(), "Keyboard", null))
				: Collections.emptyList());
	}

	SharedPreferences prefs(String name) {
		// Mode 0 is Context.MODE_PRIVATE.
		return app.getSharedPreferences(name, 0);
	}

	/** An app with a launcher activity, to be chosen in Settings. */
	void installOtherApp() throws Exception {
		ComponentName main = new ComponentName(OTHER_APP, OTHER_APP + ".Main");
		// Adds an activity with ACTION_MAIN and CATEGORY_LAUNCHER so OTHER_APP shows up among
		// launchable apps.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	MainActivity start() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Runs create, start, postCreate and resume without showing the window yet.
		main = Robolectric.buildActivity(MainActivity.class, launch).create().start().postCreate(null).resume();
		// Builds the service from the intent MainActivity started, with start id 1.
		service = Robolectric.buildService(ZebraScannerKBEmulator.class, shadowOf(main.get()).getNextStartedService()).create().startCommand(0, 1);
		main.visible();
		// One second of looper time for posted start-up work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return main.get();
	}

	void stop() {
		// Null when start() was never called.
		if (service != null) {
			service.destroy();
		}
	}

	/** Runs the main looper until done holds, for at most 10 s. */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// Fails the test once 10 s of wall time have passed.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// Each round sleeps 10 ms of real time and advances the main looper's clock by 20 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** SoftKeyboard typing into an app that records what it receives: text as is, keys as [NAME], [alt+NAME] with Alt held. */
	static StringBuffer keyboard() {
		// StringBuffer's methods are synchronized, so await can poll its length.
		StringBuffer typed = new StringBuffer();
		InputMethodService ims = Robolectric.buildService(SoftKeyboard.class).create().get();
		// Stands in for the target app's input connection: committed text is appended unchanged.
		BaseInputConnection app = new BaseInputConnection(new View(ims), false) {
			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				typed.append(text);
				return true;
			}

			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				// Only key-down events of non-modifier keys are recorded, so each press appears
				// once and Alt itself leaves no mark.
				if (event.getAction() == KeyEvent.ACTION_DOWN && !KeyEvent.isModifierKey(event.getKeyCode())) {
					// For example, A pressed with Alt gives [alt+A].
					typed.append(event.isAltPressed() ? "[alt+" : "[").append(name(event.getKeyCode())).append(']');
				}
				return true;
			}
		};
		((InputMethod) ims.onCreateInputMethodInterface()).startInput(app, new EditorInfo());
		return typed;
	}

	/** KeyEvent.keyCodeToString needs native code that Robolectric lacks. */
	private static String name(int keyCode) {
		for (Field field : KeyEvent.class.getFields()) {
			// Compares the field's boxed value with keyCode; the first KEYCODE_ field with that
			// value wins.
			if (field.getName().startsWith("KEYCODE_") && ReflectionHelpers.getStaticField(KeyEvent.class, field.getName()).equals(keyCode)) {
				// Drops the 8-character KEYCODE_ prefix, so KEYCODE_ENTER gives ENTER.
				return field.getName().substring(8);
			}
		}
		// A code with no matching field is written as its number.
		return String.valueOf(keyCode);
	}
}
