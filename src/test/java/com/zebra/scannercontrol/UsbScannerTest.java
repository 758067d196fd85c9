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

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * USB scanners in SNAPI mode, through SDKHandler and a USB scanner stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbScannerConnection.class, ShadowUsbScannerConnection.Request.class})
public class UsbScannerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final UsbScannerStandIn standIn = new UsbScannerStandIn("/dev/bus/usb/001/002", "USBSCAN-1", "SN0001");
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
	private final BlockingQueue<byte[]> data = new LinkedBlockingQueue<>();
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
		int id = inSession();
		String data = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-abcdefghijklmnop";
		standIn.scan(data.getBytes(StandardCharsets.US_ASCII), 0x1B);
		assertEquals("barcode " + data + " 27 " + id, next());
		assertTrue(events.isEmpty());
	}

	@Test
	public void triggerPullInImageModeGivesOneImageAndInVideoModeAFrame() throws Exception {
		int id = inSession();
		command(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_IMAGE_MODE, id);
		command(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_PULL_TRIGGER, id);
		assertEquals("image " + id, next());
		assertArrayEquals(standIn.picture(), data.poll());

		command(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_VIDEO_MODE, id);
		command(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_PULL_TRIGGER, id);
		assertEquals("video " + id, next());
		assertArrayEquals(standIn.picture(), data.poll());
		assertTrue(events.isEmpty());
	}

	@Test
	public void idcDataIsABinaryEventWhenConfiguredElseItsIso15434BarcodeIsRead() throws Exception {
		int id = inSession();
		String barcode = String.join("", Collections.nCopies(120, "IDC-BARCODE"));
		byte[] message = iso15434("09\u001DBarCode\u001Dx\u001D" + (barcode.length() + 1) + "\u001D\u0011" + barcode + "\u001E\u0004");
		IDCConfig config = new IDCConfig();
		config.setSendIDCDataAsBinaryEventEnabledFlag(true);
		sdk.dcssdkSetIDCConfig(config);
		standIn.sendIdc(message);
		assertEquals("binary " + id, next());
		assertArrayEquals(message, data.poll());

		config.setSendIDCDataAsBinaryEventEnabledFlag(false);
		sdk.dcssdkSetIDCConfig(config);
		standIn.sendIdc(message);
		assertEquals("barcode " + barcode + " 17 " + id, next());
	}

	@Test
	public void shortIso15434MessageGivesItsBarcode() throws Exception {
		int id = inSession();
		standIn.sendIdc(iso15434("09\u001DBarCode\u001Dx\u001D13\u001D\u0011SHORT-DOC-77\u001E\u0004"));
		assertEquals("barcode SHORT-DOC-77 17 " + id, next());
	}

	@Test
	public void signatureEnvelopeGivesExactlyItsBitmapBetweenBarcodes() throws Exception {
		int id = inSession();
		char[] bitmap = new char[1200];
		for (int i = 0; i < bitmap.length; i++)
			bitmap[i] = (char) (i * 7 % 256);
		String signature = "\u0000\u0000\u0000\u0000\u0004\u00B0" + new String(bitmap);
		standIn.sendIdc(iso15434("09\u001DBarCode\u001Dx\u001D6\u001D\u0011FIRST\u001E"
				+ "09\u001DSignature\u001Dx\u001D1206\u001D" + signature + "\u001E"
				+ "09\u001DBarCode\u001Dx\u001D7\u001D\u0011SECOND\u001E\u0004"));
		assertEquals("barcode FIRST 17 " + id, next());
		assertEquals("image " + id, next());
		assertArrayEquals(new String(bitmap).getBytes(StandardCharsets.ISO_8859_1), data.poll());
		assertEquals("barcode SECOND 17 " + id, next());

		// A streamed image's envelope starts with "]Z3", which is skipped.
		standIn.sendIdc(iso15434("09\u001DSignature\u001Dx\u001D1209\u001D]Z3" + signature + "\u001E\u0004"));
		assertEquals("image " + id, next());
		assertArrayEquals(new String(bitmap).getBytes(StandardCharsets.ISO_8859_1), data.poll());
		assertTrue(events.isEmpty());
	}

	@Test
	public void scannerJoiningTheCradleAppearsUnderItsOwnIdAndAnswersThroughTheTunnel() throws Exception {
		int cradle = inSession();
		standIn.placeBehind(3, "AUXSCAN-2", "SN0002", true);
		int id = cradle + 1;
		assertEquals("aux " + id + " AUXSCAN-2", next());
		assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkEstablishCommunicationSession(id));
		assertEquals("session " + id, next());

		StringBuilder values = new StringBuilder();
		assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GET,
				"<inArgs><scannerID>" + id + "</scannerID><cmdArgs><arg-xml><attrib_list>533,534</attrib_list></arg-xml></cmdArgs></inArgs>", values));
		assertTrue(values.toString(), values.toString().contains("AUXSCAN-2") && values.toString().contains("SN0002"));
		assertFalse(values.toString(), values.toString().contains("USBSCAN-1"));
	}

	@Test
	public void topologyScanFindsAScannerPlacedBehindTheCradle() throws Exception {
		int cradle = inSession();
		standIn.placeBehind(2, "AUXSCAN-3", "SN0003", false);
		assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkStartScanForTopologyChanges());
		assertEquals("aux " + (cradle + 1) + " AUXSCAN-3", next());
	}

	@Test
	public void detachedScannerDisappears() throws Exception {
		int id = listed().getScannerID();
		standIn.detach(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("disappeared " + id, next());
	}

	@Test
	public void detachedScannerInSessionEndsItAndHasItsConnectionsClosed() throws Exception {
		int id = inSession();
		standIn.detach(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("terminated " + id, next());
		assertEquals("disappeared " + id, next());
		assertTrue(standIn.closedByHost());
	}

	private DCSScannerInfo listed() {
		List<DCSScannerInfo> scanners = sdk.dcssdkGetAvailableScannersList();
		assertEquals(1, scanners.size());
		return scanners.get(0);
	}

	private int inSession() throws InterruptedException {
		int id = listed().getScannerID();
		assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkEstablishCommunicationSession(id));
		assertEquals("session " + id, next());
		return id;
	}

	private void command(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opcode, int id) {
		assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS,
				sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(opcode, "<inArgs><scannerID>" + id + "</scannerID></inArgs>", new StringBuilder()));
	}

	/** An ISO 15434 message as the scanner frames it: 4-byte length of the rest, message type 0, "[)>" RS, the envelopes. */
	private static byte[] iso15434(String envelopes) {
		byte[] body = ("\u0000[)>\u001E" + envelopes).getBytes(StandardCharsets.ISO_8859_1);
		return ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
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
		public void dcssdkEventImage(byte[] image, int id) { data.add(image); events.add("image " + id); }
		public void dcssdkEventVideo(byte[] frame, int id) { data.add(frame); events.add("video " + id); }
		public void dcssdkEventBinaryData(byte[] binary, int id) { data.add(binary); events.add("binary " + id); }
		public void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent event) { events.add("firmware"); }
		public void dcssdkEventAuxScannerAppeared(DCSScannerInfo topology, DCSScannerInfo aux) { events.add("aux " + aux.getScannerID() + " " + aux.getScannerModel()); }
	}
}
