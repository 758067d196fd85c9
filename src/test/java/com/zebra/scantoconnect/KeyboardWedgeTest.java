package com.zebra.scantoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.zebra.standin.SsiScannerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class KeyboardWedgeTest {

	private static final int MODEL_NUMBER = 533;
	private final TestApp app = new TestApp();
	private SsiScannerStandIn scanner;

	@After
	public void tearDown() throws Exception {
		// Null when the test never connected a scanner.
		if (scanner != null) {
			scanner.close();
		}
		app.stop();
	}

	@Test
	public void scannerBarcodeIsTypedFromItsRawAdfRecords() throws Exception {
		StringBuffer typed = TestApp.keyboard();
		connectScanner();
		assertTrue(scanner.scan("Hi\r", 3));
		// "Hi[ENTER]" is 9 characters, so waiting for length 9 waits for the whole barcode.
		TestApp.await(() -> typed.length() == 9);
		assertEquals("Hi[ENTER]", typed.toString());

		// The stand-in sends ASCII-key records only: the other kinds come as the SDK hands them over
		typed.setLength(0);
		// Records of several kinds in one buffer; the assertion below gives the keys each one must
		// produce.
		byte[] records = {0x02, 0, 1, 'A', 0x05, 0, 1, 0x01, (byte) 0xC0, 3, 0x07, 0, 1, 0x0F, 0x06, 0, 3, '5', '.', 0x2B, 0x01, 0, 1, 'z'};
		long start = System.currentTimeMillis();
		app.service.get().dcssdkEventBarcode(records, 3, 1);
		// Typing this buffer must take at least 4 × 200 + 300 = 1100 ms.
		assertTrue(System.currentTimeMillis() - start >= 4 * 200 + 300);
		assertEquals("[alt+A][F1][DPAD_UP]5.[NUMPAD_ADD]z", typed.toString());
	}

	@Test
	public void functionKeysTenToTwelveAreTyped() {
		StringBuffer typed = TestApp.keyboard();
		// Decodes raw records and types them with no scanner or service running; the payload bytes
		// 10, 11 and 12 must come out as F10 to F12.
		ZebraScannerKBEmulator.sendKeys(ZebraScannerKBEmulator.createKeySequencesFromRawData(new byte[] {0x05, 0, 3, 10, 11, 12}));
		assertEquals("[F10][F11][F12]", typed.toString());
	}

	@Test
	public void barcodeOfAScannerWithoutSsiPlusIsTypedByteByByte() throws Exception {
		StringBuffer typed = TestApp.keyboard();
		// A model other than SSI-1; unlike connectScanner() this does not wait for ssiPlusSupport.
		connectScanner("PL3300-1");
		assertTrue(scanner.scan("A1\t\r\n", 3));
		// "A1[TAB][ENTER]" is 14 characters; the expected text has a single [ENTER] for the \r\n
		// pair.
		TestApp.await(() -> typed.length() == 14);
		assertEquals("A1[TAB][ENTER]", typed.toString());
	}

	@Test
	public void disconnectButtonShowsWhileInSessionAndEndsIt() throws Exception {
		View disconnect = connectScanner().findViewById(R.id.buttonDisconnect);
		assertEquals(View.VISIBLE, disconnect.getVisibility());
		disconnect.performClick();
		// The click must make the app close its side of the connection within 5 s.
		assertTrue(scanner.awaitHostClosed(5000));
		TestApp.await(() -> disconnect.getVisibility() == View.GONE);
	}

	@Test
	public void sessionLaunchesTheAppChosenInSettings() throws Exception {
		app.installOtherApp();
		app.prefs(MainActivity.shared_preferences).edit().putString(MainActivity.APP_TO_LAUNCH, TestApp.OTHER_APP).commit();
		connectScanner();
		// Polls started activities until one targets the package saved as APP_TO_LAUNCH.
		TestApp.await(() -> {
			Intent started = shadowOf(app.app).getNextStartedActivity();
			return started != null && TestApp.OTHER_APP.equals(started.getPackage());
		});
	}

	@Test
	public void testUtilityReplaysBarcodesFromDownloads() throws Exception {
		StringBuffer typed = TestApp.keyboard();
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		try (FileWriter file = new FileWriter(new File(downloads, "barcodes.txt"))) {
			// 72 and 105 are the ASCII codes of H and i, which show up as Hi in the report.
			file.write("1,0,2,72,105\n");
		}
		// Reads barcodes.txt from Downloads and types a report that frames each test's result with
		// start and end lines.
		TestUtility.CallCreateKeySequencesFromRawData();
		assertEquals("ADF Rule Automated test Start[ENTER][ENTER]-- Test 1 Result Start --[ENTER]Hi[ENTER]-- Test 1 Result End --[ENTER]"
				+ "[ENTER]ADF Rule Automated test End.", typed.toString());
	}

	private MainActivity connectScanner() throws Exception {
		// Waits until ssiPlusSupport turns on, which the byte-by-byte test with another model does
		// not do.
		MainActivity main = connectScanner("SSI-1");
		TestApp.await(() -> ZebraScannerKBEmulator.ssiPlusSupport);
		return main;
	}

	/** Starts the app and lets a scanner of that model connect to it in BT_NORMAL mode, as after reading the pairing barcode. */
	private MainActivity connectScanner(String model) throws Exception {
		MainActivity main = app.start();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("SSI Scanner");
		// Connects to the app's own listening socket, reached by reflection through
		// MainActivityTest.acceptThread().
		scanner = SsiScannerStandIn.connectOverRfcomm((BluetoothServerSocket) ReflectionHelpers.getField(MainActivityTest.acceptThread(), "serverSocket"), device);
		scanner.attributes().put(MODEL_NUMBER, 'S', model);
		scanner.start();
		// Waits until the app reports the SSI session as connected.
		TestApp.await(() -> MainActivity.ssiScannerConnected);
		return main;
	}
}
