package com.zebra.scannercontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import com.zebra.standin.SsiScannerStandIn;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {

	/**
	 * The standard Serial Port Profile UUID, used to open the RFCOMM socket that the second test
	 * listens on.
	 */
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Reuses ScannerCoreTest's queue recorder, so events.next skips unrelated events and fails
	 * after 10 seconds without a match.
	 */
	private final ScannerCoreTest.Events events = new ScannerCoreTest.Events();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private SDKHandler sdkHandler;
	private BluetoothDevice device;
	private SsiScannerStandIn standIn;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		// The name set here is what the tests later expect as the scanner name.
		device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("SSI Scanner");
		sdkHandler = new SDKHandler(app);
		sdkHandler.dcssdkSetDelegate(events);
		// Mask 0xFF subscribes widely enough for the appeared, established, barcode and terminated
		// events these tests wait for.
		sdkHandler.dcssdkSubsribeForEvents(0xFF);
	}

	@After
	public void tearDown() throws Exception {
		sdkHandler.dcssdkClose();
		if (standIn != null) {
			standIn.close();
		}
	}

	@Test
	public void scannerConnectsScansAndHostEndsTheSession() throws Exception {
		sdkHandler.dcssdkEnableAvailableScannersDetection(true);
		// BT_NORMAL mode starts the accept thread that listeningSocket reaches by reflection, so
		// the mode must be set before that call.
		sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);
		standIn = SsiScannerStandIn.connectOverRfcomm(listeningSocket(), device);
		// Set before start, so the model number is already there when the host asks for it during
		// session set-up.
		standIn.attributes().put(Scanner.ATTRIBUTE_MODEL_NUMBER, 'S', "SSI-1");
		standIn.start();

		DCSScannerInfo scanner = (DCSScannerInfo) events.next("appeared")[1];
		assertEquals("SSI Scanner", scanner.getScannerName());
		assertEquals(scanner, events.next("established")[1]);
		assertTrue(standIn.isSsiPlus());

		assertTrue(standIn.scan("FIRST", 3));
		assertTrue(standIn.scan("SECOND", 8));
		Object[] first = events.next("barcode"), second = events.next("barcode");
		assertArrayEquals("FIRST".getBytes(), (byte[]) first[1]);
		assertArrayEquals("SECOND".getBytes(), (byte[]) second[1]);
		// The second event keeps its own code type, 8, rather than the first scan's 3.
		assertEquals(8, second[2]);

		assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdkHandler.dcssdkTerminateCommunicationSession(scanner.getScannerID()));
		assertEquals(scanner.getScannerID(), events.next("terminated")[1]);
		assertTrue(standIn.awaitHostClosed(5000));
	}

	@Test
	public void pairedScannerIsListedAndConnectedToUntilItDropsTheLink() throws Exception {
		BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:66");
		// An audio/video headphones device class marks the second bonded device as a non-scanner.
		shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)));
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device, headset)));
		standIn = SsiScannerStandIn.on(device.createRfcommSocketToServiceRecord(SERIAL_PORT)).start();
		sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);

		List<DCSScannerInfo> available = sdkHandler.dcssdkGetAvailableScannersList();
		// Both devices are bonded but only one is listed, and its hardware serial number is the
		// scanner's MAC address, so the headphones are left out.
		assertEquals(1, available.size());
		assertEquals("00:11:22:33:44:55", available.get(0).getScannerHWSerialNumber());
		int scannerID = available.get(0).getScannerID();
		assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdkHandler.dcssdkEstablishCommunicationSession(scannerID));
		assertEquals(scannerID, ((DCSScannerInfo) events.next("established")[1]).getScannerID());

		// Closing from the scanner side must yield a terminated event and leave no active scanner.
		standIn.close();
		assertEquals(scannerID, events.next("terminated")[1]);
		assertTrue(sdkHandler.dcssdkGetActiveScannersList().isEmpty());
	}

	@Test
	public void scannerBondedAfterAFailedConnectIsListed() throws Exception {
		sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);
		// ID 99 was never listed, so the connect fails before the bond broadcast arrives.
		assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE, sdkHandler.dcssdkEstablishCommunicationSession(99));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
				.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
		// The broadcast is delivered on the main looper, so idling it runs the SDK's receiver
		// before the appeared event is awaited.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SSI Scanner", ((DCSScannerInfo) events.next("appeared")[1]).getScannerName());
	}

	@Test
	public void scanStartedWhileOneRunsKeepsDiscovering() throws Exception {
		sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);
		sdkHandler.dcssdkStartScanForAvailableDevices();
		// The sleeps let the first discovery start before the second call. The test then checks
		// the adapter is still discovering 500 ms later.
		Thread.sleep(200);
		sdkHandler.dcssdkStartScanForAvailableDevices();
		Thread.sleep(500);
		assertTrue(adapter.isDiscovering());
	}

	@Test
	@Config(shadows = RefusingBluetoothAdapter.class)
	public void leModeStartsWhenBluetoothIsOffAndStaysOff() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter).setEnabled(false);
		// Run on a daemon thread with a 5-second join, so that a hang in LE start-up fails the
		// assertion instead of blocking the test run.
		Thread start = new Thread(() -> sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_LE));
		start.setDaemon(true);
		start.start();
		start.join(5000);
		assertFalse(start.isAlive());
	}

	/** An adapter that refuses to be turned on, as newer platforms do for apps. */
	@Implements(BluetoothAdapter.class)
	public static class RefusingBluetoothAdapter extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean enable() {
			// Always refuses, so the adapter stays off whatever the SDK does.
			return false;
		}
	}

	/** The server socket on which BT_NORMAL mode listens for scanners. */
	private BluetoothServerSocket listeningSocket() {
		// Reads the private chain connMgr, then acceptThread, then serverSocket; renaming any of
		// these fields in SDKHandler breaks this helper.
		Object acceptThread = ReflectionHelpers.getField(ReflectionHelpers.getField(sdkHandler, "connMgr"), "acceptThread");
		return ReflectionHelpers.getField(acceptThread, "serverSocket");
	}
}
