package com.zebra.scannercontrol;

import android.app.Application;
import android.os.Looper;

import com.zebra.standin.ShadowUsbScannerConnection;
import com.zebra.standin.UsbScannerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * USB scanners in SNAPI mode, through SDKHandler and a USB scanner stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbScannerConnection.class)
public class UsbScannerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final UsbScannerStandIn standIn = new UsbScannerStandIn("/dev/bus/usb/001/002", "USBSCAN-1", "SN0001");
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	private SDKHandler sdk;

	@Before
	public void setUp() {
		standIn.attach(app);
		sdk = new SDKHandler(app);
		sdk.dcssdkSetDelegate(new Recorder());
		sdk.dcssdkSubsribeForEvents(0xFF);
		sdk.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI);
	}

	@After
	public void tearDown() {
		standIn.detach(app);
	}

	@Test
	public void attachedScannerIsListedWithModelAndSerialNumberInItsName() {
		DCSScannerInfo scanner = listed();
		assertEquals("USBSCAN-1", scanner.getScannerModel());
		assertEquals("USBSCA:SN0001", scanner.getScannerName());
	}

	@Test
	public void scanInSeveralPacketsGivesOneBarcodeEvent() throws Exception {
		int id = listed().getScannerID();
		assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkEstablishCommunicationSession(id));
		assertEquals("session " + id, next());
		String data = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-abcdefghijklmnop";
		standIn.scan(data.getBytes(StandardCharsets.US_ASCII), 0x1B);
		assertEquals("barcode " + data + " 27 " + id, next());
		assertTrue(events.isEmpty());
	}

	@Test
	public void detachedScannerDisappears() throws Exception {
		int id = listed().getScannerID();
		standIn.detach(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("disappeared " + id, next());
	}

	private DCSScannerInfo listed() {
		List<DCSScannerInfo> scanners = sdk.dcssdkGetAvailableScannersList();
		assertEquals(1, scanners.size());
		return scanners.get(0);
	}

	private String next() throws InterruptedException {
		String event = events.poll(10, TimeUnit.SECONDS);
		return event != null ? event : "no event";
	}

	private class Recorder implements IDcsSdkApiDelegate {
		public void dcssdkEventScannerAppeared(DCSScannerInfo scanner) { events.add("appeared " + scanner.getScannerID()); }
		public void dcssdkEventScannerDisappeared(int id) { events.add("disappeared " + id); }
		public void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo scanner) { events.add("session " + scanner.getScannerID()); }
		public void dcssdkEventCommunicationSessionTerminated(int id) { events.add("terminated " + id); }
		public void dcssdkEventBarcode(byte[] data, int type, int id) { events.add("barcode " + new String(data, StandardCharsets.US_ASCII) + " " + type + " " + id); }
		public void dcssdkEventImage(byte[] data, int id) { events.add("image " + id); }
		public void dcssdkEventVideo(byte[] frame, int id) { events.add("video " + id); }
		public void dcssdkEventBinaryData(byte[] data, int id) { events.add("binary " + id); }
		public void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent event) { events.add("firmware"); }
		public void dcssdkEventAuxScannerAppeared(DCSScannerInfo topology, DCSScannerInfo aux) { events.add("aux " + aux.getScannerID()); }
	}
}
