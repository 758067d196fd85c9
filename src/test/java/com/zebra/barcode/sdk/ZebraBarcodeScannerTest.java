/*
 * Runs the barcode scanner SDK under Robolectric against scripted scanners: a bonded Bluetooth
 * device whose RFCOMM socket is served by SsiScannerStandIn, and a USB device that
 * UsbScannerStandIn attaches through shadowed connection classes. Both transport tests follow one
 * path: list with ZebraScannerManager, wrap the entry in ZebraBarcodeScanner, add a listener,
 * connect, have the scanner side scan, compare the bytes, and disconnect. setUp builds the
 * Bluetooth side and starts its socket server before starting the SDK.
 */
package com.zebra.barcode.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.zebra.scannercontrol.SDKHandler;
import com.zebra.standin.ShadowUsbScannerConnection;
import com.zebra.standin.SsiScannerStandIn;
import com.zebra.standin.UsbScannerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ZebraBarcodeScannerTest {

	/**
	 * The well-known Serial Port Profile UUID; the scripted SSI scanner listens on an RFCOMM
	 * socket created for it.
	 */
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private SsiScannerStandIn standIn;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Grants BLUETOOTH_CONNECT and BLUETOOTH_SCAN on the shadow application, so Bluetooth
		// calls made here and by the SDK are permitted.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("SSI Scanner");
		// The single bonded device is what the first test expects to be listed, with its address
		// as the hardware ID.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		standIn = SsiScannerStandIn.on(device.createRfcommSocketToServiceRecord(SERIAL_PORT)).start();
		BarcodeScannerSdk.start(app);
	}

	@After
	public void tearDown() throws Exception {
		((SDKHandler) ReflectionHelpers.getField(BarcodeScannerSdk.legacySdkProxy, "sdkHandler")).dcssdkClose();
		// The SDK handler is read from the legacySdkProxy field by reflection and closed first;
		// only then is the socket server behind the Bluetooth device closed.
		standIn.close();
	}

	@Test
	public void pairedScannerIsListedConnectsScansAndDisconnects() throws Exception {
		ArrayList<BarcodeScannerInfo> scanners = new ZebraScannerManager(BarcodeScannerType.BLUETOOTH).getScanners();
		assertEquals(1, scanners.size());
		assertEquals("00:11:22:33:44:55", scanners.get(0).getHardwareId());

		ZebraBarcodeScanner scanner = new ZebraBarcodeScanner(scanners.get(0));
		LinkedBlockingQueue<byte[]> barcodes = new LinkedBlockingQueue<byte[]>();
		scanner.addBarcodeDataListener((data, type, scannerId) -> barcodes.add(data));
		scanner.connect();
		assertTrue(scanner.isConnected());

		// scan reports delivery as a boolean. The listener may fire on another thread, so the test
		// waits on a blocking queue for up to 10 seconds.
		assertTrue(standIn.scan("API SCAN", 3));
		assertArrayEquals("API SCAN".getBytes(), barcodes.poll(10, TimeUnit.SECONDS));

		scanner.disconnect();
		assertFalse(scanner.isConnected());
		// Confirms that disconnect closed the link on the scanner side within 5 seconds, not just
		// the local connected flag.
		assertTrue(standIn.awaitHostClosed(5000));
	}

	/**
	 * Installs ShadowUsbScannerConnection and its Request shadow so USB traffic reaches
	 * UsbScannerStandIn.
	 */
	@Test
	@Config(shadows = {ShadowUsbScannerConnection.class, ShadowUsbScannerConnection.Request.class})
	public void usbScannerIsListedConnectsScansAndDisconnects() throws Exception {
		UsbScannerStandIn usb = new UsbScannerStandIn("/dev/bus/usb/001/002", "USBSCAN-1", "SN0001");
		usb.attach(RuntimeEnvironment.getApplication());
		try {
			ArrayList<BarcodeScannerInfo> scanners = new ZebraScannerManager(BarcodeScannerType.USB).getScanners();
			assertEquals(1, scanners.size());
			// For USB, the hardware ID is the serial number given to UsbScannerStandIn, not the
			// device path.
			assertEquals("SN0001", scanners.get(0).getHardwareId());

			ZebraBarcodeScanner scanner = new ZebraBarcodeScanner(scanners.get(0));
			LinkedBlockingQueue<byte[]> barcodes = new LinkedBlockingQueue<byte[]>();
			scanner.addBarcodeDataListener((data, type, scannerId) -> barcodes.add(data));
			scanner.connect();
			usb.scan("USB SCAN".getBytes(), 3);
			assertArrayEquals("USB SCAN".getBytes(), barcodes.poll(10, TimeUnit.SECONDS));
			scanner.disconnect();
			assertFalse(scanner.isConnected());
		} finally {
			// Detached in finally, so a failed assertion does not leave the device attached for
			// later tests.
			usb.detach(RuntimeEnvironment.getApplication());
		}
	}

	/**
	 * Wrapping an address that no listing reported must throw BarcodeScannerSdkException.
	 */
	@Test(expected = BarcodeScannerSdkException.class)
	public void unknownHardwareIdThrows() throws Exception {
		new ZebraBarcodeScanner(new BarcodeScannerInfo("66:77:88:99:AA:BB"));
	}
}
