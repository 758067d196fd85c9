/*
 * Checks MainActivity under Robolectric, starting with which pairing barcode it shows for each
 * locale and saved protocol. It also covers the dialogs for old settings, a hidden Bluetooth
 * address and a disabled keyboard, as well as printing, loading a production config and launching
 * the chosen app. The remaining tests cover the lifecycle of the listening and discovery threads.
 * Each test builds the app through TestApp, whose constructor resets statics, and tearDown
 * destroys the service that app.start() created. pairingCode turns the barcode's Code 128 B values
 * back into text, and acceptThread reaches the SDK's listening thread by reflection;
 * KeyboardWedgeTest uses that helper too.
 */
package com.zebra.scantoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.IInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zebra.scannercontrol.BarCodeView;
import com.zebra.scannercontrol.BluetoothManagerTest;
import com.zebra.scannercontrol.GenerateBarcode128B;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final TestApp app = new TestApp();

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void enUsShowsSsiOverBleAtFirstStartThenTheSavedProtocol() {
		MainActivity main = app.start();
		// With no saved protocol an en-US phone gets PH17A and twelve hex digits; the message
		// shows the actual code on failure.
		assertTrue(pairingCode(main), pairingCode(main).matches("<FNC3>PH17A[0-9A-F]{12}"));

		app.main.pause();
		// Saved while paused so that the next resume reads the new protocol.
		app.prefs(MainActivity.shared_preferences).edit().putInt(MainActivity.BT_PROTOCOL, MainActivity.ENHANCED_HID_KEYBOARD).commit();
		app.main.resume();
		// 00A0C64E2B17 is TestApp.PHONE_ADDRESS with the colons removed.
		assertEquals("<FNC3>PH16A00A0C64E2B17", pairingCode(main));
	}

	@Test
	public void oldSettingsAreNoticedThenTheDefaultProtocolIsShown() {
		// A value under BT_TYPE makes start show dialogUseDefaultSettings.
		app.prefs(MainActivity.shared_preferences).edit().putInt(MainActivity.BT_TYPE, 1).commit();
		MainActivity main = app.start();
		assertTrue(main.dialogUseDefaultSettings.isShowing());
		main.dialogUseDefaultSettings.findViewById(R.id.ok).performClick();
		assertTrue(pairingCode(main), pairingCode(main).matches("<FNC3>PH17A[0-9A-F]{12}"));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void elsewhereShowsHidWithThePhonesAddress() {
		MainActivity main = app.start();
		// Outside en-US the HID code carries the phone address, which start also saves under
		// BT_ADDRESS.
		assertEquals("<FNC3>PH11A00A0C64E2B17", pairingCode(main));
		assertEquals(TestApp.PHONE_ADDRESS, app.prefs(MainActivity.shared_preferences_bt_address).getString(MainActivity.BT_ADDRESS, ""));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void hiddenAddressIsTypedIntoTheDialog() {
		// This address in the secure setting makes the app ask for the address through
		// dialogBTAddress.
		app.secure("bluetooth_address", "02:00:00:00:00:00");
		MainActivity main = app.start();
		assertTrue(main.dialogBTAddress.isShowing());
		EditText address = main.dialogBTAddress.findViewById(R.id.text_bt_address);
		TextView button = main.dialogBTAddress.findViewById(R.id.cancel_continue);

		// Four of six groups: the button still says Cancel.
		address.setText("00:A0:C6:4E");
		assertEquals("Cancel", button.getText().toString());
		address.setText("00:A0:C6:4E:2B:18");
		// A full address adds a right-hand compound drawable (index 2 in left, top, right, bottom
		// order) and turns the button to Continue.
		assertNotNull(address.getCompoundDrawables()[2]);
		assertEquals("Continue", button.getText().toString());
		button.performClick();
		assertEquals("00:A0:C6:4E:2B:18", app.prefs(MainActivity.shared_preferences_bt_address).getString(MainActivity.BT_ADDRESS, ""));
		// Continue saves the address, clears the dialog field and restarts MainActivity.
		assertNull(main.dialogBTAddress);
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void keyboardIsToBeEnabledThenChosen() {
		app.enableKeyboard(false);
		// Another IME is the default, so even after the app's keyboard is enabled the app must ask
		// for it to be chosen.
		app.secure(android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.ime/.Ime");
		MainActivity main = app.start();
		main.dialogEnbleSTCKB.findViewById(R.id.language_and_input).performClick();
		assertEquals(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		app.enableKeyboard(true);
		// The resume re-checks the keyboard: the enable dialog is gone and the choose dialog
		// shows.
		app.main.pause().resume();
		assertNull(main.dialogEnbleSTCKB);
		assertTrue(main.dialogChangeKB.isShowing());
		main.dialogChangeKB.findViewById(R.id.default_keyboard).performClick();
		assertNull(main.dialogChangeKB);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void printButtonPrintsTheBarcodeAtTheChosenSize() throws Exception {
		List<String> printed = new ArrayList<>();
		// Makes printing available and registers a proxy IPrintManager that records each call's
		// method name and first argument and returns null.
		shadowOf(app.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
		Class<?> printService = Class.forName("android.print.IPrintManager");
		ShadowServiceManager.addBinderService(Context.PRINT_SERVICE, (Class<IInterface>) printService, (IInterface) Proxy.newProxyInstance(
				printService.getClassLoader(), new Class<?>[] {printService}, (proxy, method, args) -> {
					printed.add(method.getName() + " " + args[0]);
					return null;
				}));
		app.prefs(MainActivity.shared_preferences).edit().putBoolean(MainActivity.PRINT_BUTTON, true).commit();
		MainActivity main = app.start();
		// Robolectric gives activities the application's print manager, which refuses to print
		ReflectionHelpers.setField(main.getSystemService(Context.PRINT_SERVICE), "mContext", main);
		NDSpinner sizes = main.findViewById(R.id.spinner_print);
		assertEquals(View.VISIBLE, sizes.getVisibility());

		// The button opens the size list; position 1 prints at 6/10 of the screen width, so for
		// example 1080 px gives 648.
		main.findViewById(R.id.button_print).performClick();
		sizes.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		Point screen = new Point();
		main.getWindowManager().getDefaultDisplay().getSize(screen);
		assertEquals(screen.x * 6 / 10, barcode(main).getXSize());
		// After printing, the size spinner's adapter is cleared.
		assertNull(sizes.getAdapter());
		// Exactly one call, print, whose first argument reads Print Bitmap.
		assertEquals(Collections.singletonList("print Print Bitmap"), printed);
	}

	@Test
	public void productionModeLoadsTheConfigAndHidesSettings() throws Exception {
		shadowOf(app.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION);
		// The config is a serialized map under the external files directory; start copies it into
		// the shared preferences.
		File config = new File(app.app.getExternalFilesDir(null), MainActivity.LOADING_CONFIG_PATH);
		config.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(config))) {
			out.writeObject(Collections.singletonMap(MainActivity.PRINT_BUTTON, true));
		}
		MainActivity main = app.start();
		assertTrue(app.prefs(MainActivity.shared_preferences).getBoolean(MainActivity.PRINT_BUTTON, false));
		assertEquals(View.VISIBLE, main.findViewById(R.id.spinner_print).getVisibility());
		// In production mode the settings menu item is hidden.
		assertFalse(((MenuItem) ReflectionHelpers.getField(main, "settingsMenu")).isVisible());
	}

	@Test
	public void pairingCompleteLaunchesTheChosenAppAndFinishes() throws Exception {
		app.installOtherApp();
		app.prefs(MainActivity.shared_preferences).edit().putString(MainActivity.APP_TO_LAUNCH, TestApp.OTHER_APP).commit();
		MainActivity main = app.start();
		// A connection broadcast as the Bluetooth stack would send it; idling the looper delivers
		// it.
		main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Pairing Complete \u221A", ShadowToast.getTextOfLatestToast());
		// The activity starts the chosen app and finishes itself.
		assertEquals(TestApp.OTHER_APP, shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void listeningStartedElsewhereStopsListeningUntilResume() {
		MainActivity main = app.start();
		assertNotNull(acceptThread());
		// Another app announcing that it listens makes this one drop its accept thread until the
		// next resume.
		main.sendBroadcast(new Intent("com.zebra.scannercontrol.LISTENING_STARTED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(acceptThread());
		app.main.pause().resume();
		assertNotNull(acceptThread());
	}

	@Test
	@Config(qualifiers = "w600dp-h1000dp")
	public void largeScreenShrinksTheBarcodeOnce() {
		MainActivity main = app.start();
		main.invalidateOptionsMenu(); // a phone makes the menu after onResume
		shadowOf(Looper.getMainLooper()).idle();
		Point screen = new Point();
		main.getWindowManager().getDefaultDisplay().getSize(screen);
		// Integer steps from the left: a width of 1000 gives 900, then 810; shrinking a second
		// time would give 729.
		assertEquals(screen.x * 9 / 10 * 9 / 10, barcode(main).getXSize());
	}

	/**
	 * Bounded by a timeout, so a start that never returns fails instead of hanging.
	 */
	@Test(timeout = 20000)
	@Config(shadows = BluetoothManagerTest.RefusingBluetoothAdapter.class)
	public void screenShowsWhileBluetoothIsOff() {
		BluetoothAdapter.getDefaultAdapter().disable();
		Robolectric.buildActivity(MainActivity.class).setup();
		// bInitialized must be set even with the adapter disabled.
		assertTrue(MainActivity.bInitialized);
	}

	@Test
	public void discoveryEndsWithTheScreen() throws Exception {
		app.start();
		// Read before the screen ends; destroying the activity must end this thread within 5 s.
		Thread discovery = ReflectionHelpers.getField(app.main.get(), "mDiscoveryThread");
		app.main.pause().stop().destroy();
		discovery.join(5000);
		assertFalse(discovery.isAlive());
	}

	/** The thread on which BT_NORMAL mode accepts scanners, null while not listening. */
	static Object acceptThread() {
		// Follows sdkHandler, then connMgr, then acceptThread; KeyboardWedgeTest reads the
		// serverSocket field of the result.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(ZebraScannerKBEmulator.sdkHandler, "connMgr"), "acceptThread");
	}

	private static BarCodeView barcode(MainActivity main) {
		// The barcode view is the first child of barcode_layout.
		return (BarCodeView) ((FrameLayout) main.findViewById(R.id.barcode_layout)).getChildAt(0);
	}

	/** The text of the pairing barcode shown. */
	private static String pairingCode(MainActivity main) {
		// The code values of the Code 128 B barcode drawn.
		int[] values = ((GenerateBarcode128B) ReflectionHelpers.getField(barcode(main), "barcode")).getCodeValues();
		StringBuilder code = new StringBuilder();
		// Skips the start value at index 0 and the check and stop values at the end; in set B the
		// value 96 is FNC3 and any other value v is the character v + 32, so 48 gives P.
		for (int i = 1; i < values.length - 2; i++) {
			code.append(values[i] == 96 ? "<FNC3>" : String.valueOf((char) (values[i] + 32)));
		}
		return code.toString();
	}
}
