/*
 * Tests the scanner core below the Bluetooth links by feeding byte packets straight into
 * BluetoothScanner and BluetoothLEScanner. connect joins a BluetoothScanner to an
 * SsiScannerStandIn through a pair of pipes and a reader thread, so commands and replies flow both
 * ways. leConnected builds an LE scanner whose GATT writes are answered from an RsmAttributeTable.
 * Other tests hand-build SSI packets with ssi, delta, retransmit and withChecksum. Every outcome
 * is read from Events, whose queue records each delegate callback in the order it happened.
 */
package com.zebra.scannercontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import com.zebra.standin.RsmAttributeTable;
import com.zebra.standin.SsiScannerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScannerCoreTest {

	/**
	 * Shared by every test through the delegate set in setUp; next() discards events until one
	 * with the wanted name turns up.
	 */
	private final Events events = new Events();
	private SDKHandler sdkHandler;
	private SsiScannerStandIn standIn;
	/**
	 * Set by connect, and read by the reader thread and by tests that need the scanner's ID.
	 */
	private BluetoothScanner scanner;
	/**
	 * Set by leConnected, so that a test can later change what the GATT shadow returns for writes.
	 */
	private BluetoothGatt gatt;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		sdkHandler = new SDKHandler(app);
		sdkHandler.dcssdkSetDelegate(events);
		// Only barcode and session-establishment events are subscribed here; the image test adds
		// DCSSDK_EVENT_IMAGE itself.
		sdkHandler.dcssdkSubsribeForEvents(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value
				| DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value);
	}

	@Test
	public void scanBecomesOneBarcodeEventAndIsAcked() throws Exception {
		connect(null);
		assertTrue(standIn.scan("0123456789", 3));
		Object[] barcode = events.next("barcode");
		assertArrayEquals("0123456789".getBytes(), (byte[]) barcode[1]);
		assertEquals(3, barcode[2]);
		assertEquals(scanner.getScannerID(), barcode[3]);
		// Exactly one ACK for the decode, and the empty poll below shows no second barcode event
		// was queued.
		assertEquals(1, standIn.received(SsiScannerStandIn.ACK));
		assertNull(events.queue.poll());
	}

	@Test
	public void unsubscribedEventIsNotDelivered() throws Exception {
		connect(null);
		sdkHandler.dcssdkUnsubsribeForEvents(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value);
		assertTrue(standIn.scan("0123456789", 3));
		sdkHandler.dcssdkSubsribeForEvents(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value);
		// next returns the first queued barcode, so finding SUBSCRIBED proves the barcode scanned
		// while unsubscribed was never queued.
		assertTrue(standIn.scan("SUBSCRIBED", 3));
		assertArrayEquals("SUBSCRIBED".getBytes(), (byte[]) events.next("barcode")[1]);
	}

	@Test
	public void attributeGetReturnsTheScannersValueAndSetChangesIt() throws Exception {
		connect(null);
		// Attribute 1, type 'F', value 1, which the first GET must report as "true".
		standIn.attributes().put(1, 'F', 1);
		String get = "<inArgs><scannerID>" + scanner.getScannerID() + "</scannerID><cmdArgs><arg-xml><attrib_list>1</attrib_list></arg-xml></cmdArgs></inArgs>";
		String set = "<inArgs><scannerID>" + scanner.getScannerID() + "</scannerID><cmdArgs><arg-xml><attrib_list><attribute>"
				+ "<id>1</id><datatype>F</datatype><value>False</value></attribute></attrib_list></arg-xml></cmdArgs></inArgs>";
		StringBuilder before = new StringBuilder(), after = new StringBuilder();
		assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS,
				sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GET, get, before));
		assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS,
				sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_SET, set, new StringBuilder()));
		// Its result is not checked here; only the XML it fills in is checked.
		sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GET, get, after);
		// The SET sends "False", but the read-back value is lowercase "false", so the check
		// compares the GET output, not the SET input.
		assertTrue(before.toString(), before.toString().contains("<attribute><id>1</id><datatype>F</datatype><value>true</value></attribute>"));
		assertTrue(after.toString(), after.toString().contains("<attribute><id>1</id><datatype>F</datatype><value>false</value></attribute>"));
	}

	@Test
	public void lateManagementResponseIsNotTakenForTheNextOne() throws Exception {
		connect(null);
		standIn.attributes().put(1, 'F', 1);
		RsmAttributeTable table = new RsmAttributeTable();
		table.put(1, 'F', 1);
		table.put(2, 'F', 0);
		// A second scanner over LE, whose table answers its own GET requests and reports 1 as
		// true.
		BluetoothLEScanner leScanner = leConnected(table);
		// The reply to an earlier GET of attribute 2 that timed out.
		byte[] late = ssi(0x80, table.answer(new byte[]{0, 6, RsmAttributeTable.GET, 0, 0, 2}));
		// The late reply arrives on both links before any request is outstanding. It must be
		// dropped or held apart, or the next GET would return attribute 2 instead of 1.
		scanner.readDataFromScanner(late, late.length);
		byte[] leLate = concat(new byte[2], late);
		leScanner.readDataFromScanner(leLate, leLate.length);
		for (int id : new int[]{scanner.getScannerID(), leScanner.getScannerID()}) {
			StringBuilder xml = new StringBuilder();
			assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GET,
					"<inArgs><scannerID>" + id + "</scannerID><cmdArgs><arg-xml><attrib_list>1</attrib_list></arg-xml></cmdArgs></inArgs>", xml));
			assertTrue(xml.toString(), xml.toString().contains("<attribute><id>1</id><datatype>F</datatype><value>true</value></attribute>"));
			assertFalse(xml.toString(), xml.toString().contains("<id>2</id>"));
		}
	}

	@Test
	public void leCommandFailsWhenItsWriteIsRefused() throws Exception {
		// An empty table is enough, since the vibration command is only written and no reply is
		// checked.
		BluetoothLEScanner leScanner = leConnected(new RsmAttributeTable());
		String inXML = "<inArgs><scannerID>" + leScanner.getScannerID() + "</scannerID></inArgs>";
		assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(
				DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_VIBRATION_FEEDBACK, inXML, new StringBuilder()));
		// The same command that just succeeded must now report FAILURE, so the result comes from
		// the write status.
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
		assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE, sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(
				DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_VIBRATION_FEEDBACK, inXML, new StringBuilder()));
	}

	@Test
	public void barcodeModeWithStcModeOnDeliversRawAdfRecords() throws Exception {
		connect("SC100-SR");
		// connect set the model to "SC100-SR", and the STC barcode mode below relies on the SSI+
		// support checked here.
		assertTrue(scanner.isSsiPlusSupport());
		String inXML = "<inArgs><scannerID>" + scanner.getScannerID() + "</scannerID></inArgs>";
		assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(
				DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_BARCODE_MODE, inXML, new StringBuilder("STC_MODE_ON")));
		assertTrue(standIn.scan("AB", 3));
		// ADF record: ASCII keys (0x01), 2-byte length, the keys.
		assertArrayEquals(new byte[]{0x01, 0, 2, 'A', 'B'}, (byte[]) events.next("barcode")[1]);
	}

	@Test
	public void triggerPullInImageModeBecomesOneImageEvent() throws Exception {
		connect(null);
		sdkHandler.dcssdkSubsribeForEvents(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_IMAGE.value);
		String inXML = "<inArgs><scannerID>" + scanner.getScannerID() + "</scannerID></inArgs>";
		assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(
				DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_IMAGE_MODE, inXML, new StringBuilder()));
		assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(
				DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_PULL_TRIGGER, inXML, new StringBuilder()));
		assertArrayEquals(standIn.picture(), (byte[]) events.next("image")[1]);
		// The release's ACK comes after anything else the stand-in sent for the image.
		assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdkHandler.dcssdkExecuteCommandOpCodeInXMLForScanner(
				DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_RELEASE_TRIGGER, inXML, new StringBuilder()));
		// Nothing else may be queued after the release: no second image and no barcode.
		assertNull(events.queue.poll());
	}

	@Test
	public void deltaCommandInsideABufferKeepsThePacketAfterIt() throws Exception {
		// No session is set up and no reader thread runs; packets go straight into
		// readDataFromScanner, and the ByteArrayOutputStream takes whatever the scanner writes
		// back.
		BluetoothScanner scanner = sdkHandler.bluetoothDeviceAppeared(device("Scanner A1"));
		scanner.setOutStream(new ByteArrayOutputStream());
		// An ACK, a session-lock-end delta command (length 3, 'r') and a decode packet in one read.
		byte[] buffer = concat(ssi(0xD0), delta('r'), ssi(0xF3, 0x03, 'H', 'I'));
		// The buffer is 6 + 5 + 9 = 20 bytes. Parsing must step over the 5-byte delta command by
		// its own length, or the decode packet after it would be lost.
		scanner.readDataFromScanner(buffer, buffer.length);
		Object[] barcode = events.next("barcode");
		assertArrayEquals("HI".getBytes(), (byte[]) barcode[1]);
	}

	@Test
	public void multipacketDecodeDataKeepsEveryDataByte() throws Exception {
		BluetoothScanner scanner = sdkHandler.bluetoothDeviceAppeared(device("Scanner A1"));
		scanner.setOutStream(new ByteArrayOutputStream());
		// The 12 payload values make an 18-byte packet with length byte 16.
		byte[] packet = ssi(0x73, MULTIPACKET_HELLO);
		scanner.readDataFromScanner(packet, packet.length);
		Object[] barcode = events.next("barcode");
		assertArrayEquals("HELLO".getBytes(), (byte[]) barcode[1]);
		// The code type, 3, comes from the multipacket header, not from the outer packet.
		assertEquals(3, barcode[2]);
	}

	@Test
	public void leMultipacketDecodeDataKeepsEveryDataByte() throws Exception {
		BluetoothLEScanner scanner = sdkHandler.bluetoothLEDeviceAppeared(device("Scanner B2"));
		// An LE read carries two bytes ahead of the SSI packet.
		byte[] buffer = concat(new byte[2], ssi(0x73, MULTIPACKET_HELLO));
		scanner.readDataFromScanner(buffer, buffer.length);
		assertArrayEquals("HELLO".getBytes(), (byte[]) events.next("barcode")[1]);
	}

	@Test
	public void retransmittedDecodeIsDroppedOnlyWhenItRepeatsThePreviousBarcode() throws Exception {
		BluetoothScanner scanner = sdkHandler.bluetoothDeviceAppeared(device("Scanner A1"));
		scanner.setOutStream(new ByteArrayOutputStream());
		BluetoothLEScanner leScanner = sdkHandler.bluetoothLEDeviceAppeared(device("Scanner B2"));
		// Each packet goes to the Bluetooth scanner and then to the LE scanner, so each delivered
		// barcode shows up twice in a row below.
		for (byte[] packet : new byte[][]{ssi(0xF3, 0x03, 'H', 'I'), retransmit(ssi(0xF3, 0x03, 'H', 'O')),
				retransmit(ssi(0xF3, 0x03, 'H', 'O')), ssi(0xF3, 0x03, 'H', 'A')}) {
			scanner.readDataFromScanner(packet, packet.length);
			byte[] leBuffer = concat(new byte[2], packet);
			leScanner.readDataFromScanner(leBuffer, leBuffer.length);
		}
		// HI is new and the first retransmitted HO differs from HI, so both are kept. The second
		// retransmitted HO repeats HO and is dropped, and HA is kept.
		for (String expected : new String[]{"HI", "HI", "HO", "HO", "HA", "HA"}) {
			assertArrayEquals(expected.getBytes(), (byte[]) events.next("barcode")[1]);
		}
	}

	@Test
	public void firmwareUpdateEventCarriesItsSoftwareComponent() throws Exception {
		BluetoothScanner scanner = sdkHandler.bluetoothDeviceAppeared(device("Scanner A1"));
		// RMD_EVENT: download progress, 100 records, software component 2, record 7, size 64, status 0.
		scanner.rsmEvent(new byte[]{0, 14, 0x30, 0, 0x0D, 0, 100, 0, 2, 0, 7, 0, 64, 0});
		FirmwareUpdateEvent event = (FirmwareUpdateEvent) events.next("firmware")[1];
		assertEquals(DCSSDKDefs.DCSSDK_FU_EVENT_TYPE.SCANNER_UF_DL_PROGRESS, event.getEventType());
		assertEquals(100, event.getMaxRecords());
		assertEquals(2, event.getSwComponent());
		assertEquals(7, event.getCurrentRecord());
		scanner.stopRSMEventThread();
	}

	/**
	 * Joins the stand-in to a scanner the way a Bluetooth link does: the host writes to it, a
	 * reader feeds what it sends to readDataFromScanner, and SDKHandler sets the session up.
	 */
	private void connect(String model) throws Exception {
		PipedInputStream fromHost = new PipedInputStream(4096), toHostEnd = new PipedInputStream(4096);
		PipedOutputStream toStandIn = new PipedOutputStream(fromHost);
		standIn = new SsiScannerStandIn(fromHost, new PipedOutputStream(toHostEnd));
		if (model != null) {
			standIn.attributes().put(Scanner.ATTRIBUTE_MODEL_NUMBER, 'S', model);
		}
		standIn.start();
		scanner = sdkHandler.bluetoothDeviceAppeared(device("Scanner A1"));
		// A pipe wakes its reader at once only on flush.
		scanner.setOutStream(new FilterOutputStream(toStandIn) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				out.flush();
			}
		});
		Thread reader = new Thread(() -> {
			byte[] buffer = new byte[1024];
			try {
				// Reads until the pipe ends (read returns -1) or throws when the link closes.
				for (int n; (n = toHostEnd.read(buffer)) > 0;) {
					// The buffer is reused on the next read, so each call gets its own array
					// trimmed to n bytes.
					scanner.readDataFromScanner(Arrays.copyOf(buffer, n), n);
				}
			} catch (IOException e) {
				// link closed
			}
		});
		// A daemon, so a reader still blocked on the pipe does not keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		sdkHandler.makeConnected(scanner);
		// Blocks until the session event arrives, so tests start only with a connected scanner.
		events.next("established");
	}

	/**
	 * An LE scanner in session over a GATT link whose writes complete at once; a management
	 * request written to it is answered from table.
	 */
	private BluetoothLEScanner leConnected(RsmAttributeTable table) {
		BluetoothDevice device = device("Scanner B2");
		BluetoothLEScanner leScanner = sdkHandler.bluetoothLEDeviceAppeared(device);
		// The GATT shadow's write result can later be changed through the gatt field, as
		// leCommandFailsWhenItsWriteIsRefused does.
		gatt = ShadowBluetoothGatt.newInstance(device);
		BluetoothGattCharacteristic out = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
		// Gives the characteristic a parent service, as a discovered characteristic has.
		new BluetoothGattService(UUID.randomUUID(), 0).addCharacteristic(out);
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic characteristic, int status) {
				// Released on every write, before any reply is fed back, so the scanner is not
				// left waiting on the latch.
				leScanner.signalCharacteristicWrite.countDown();
				// A written packet: 2-byte length, then the SSI packet.
				byte[] sent = characteristic.getValue();
				// Index 3 is the SSI type byte after the 2-byte length; 0x80 is the type the
				// test's management replies use.
				if ((sent[3] & 0xFF) == 0x80) {
					// Drops the 2-byte length prefix, the 4-byte SSI header and the 2-byte
					// checksum, leaving only the request data for table.answer. The reply gets the
					// two leading bytes an LE read carries.
					byte[] reply = concat(new byte[2], ssi(0x80, table.answer(Arrays.copyOfRange(sent, 6, sent.length - 2))));
					leScanner.readDataFromScanner(reply, reply.length);
				}
			}
		});
		leScanner.setBTGatt(gatt);
		leScanner.setOutCharacteristic(out);
		leScanner.setActive(true);
		// Marked active and ready directly, without the GATT discovery a real link goes through.
		leScanner.setReady(true);
		return leScanner;
	}

	/** Multipacket packet 0: number 0, decode payload (0xF3), total length 5, code type 3, "HELLO". */
	private static final int[] MULTIPACKET_HELLO = {0, 0xF3, 0, 0, 0, 5, 0x03, 'H', 'E', 'L', 'L', 'O'};

	private static BluetoothDevice device(String name) {
		// Every device gets the same address, and only the names differ between the Bluetooth and
		// LE scanners.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		return device;
	}

	/** An SSI packet from the scanner: length, type, source 0, status 0, data, checksum. */
	private static byte[] ssi(int type, int... data) {
		// Six bytes of framing: length, type, source, status, then the data, then the checksum.
		// For example, ssi(0xF3, 0x03, 'H', 'I') is 9 bytes with length byte 7.
		byte[] packet = new byte[data.length + 6];
		// The length byte counts everything but the two checksum bytes. Source and status stay 0
		// from array initialisation.
		packet[0] = (byte) (data.length + 4);
		packet[1] = (byte) type;
		for (int i = 0; i < data.length; i++) {
			packet[4 + i] = (byte) data[i];
		}
		return withChecksum(packet);
	}

	/** The packet with the retransmit status bit set. */
	private static byte[] retransmit(byte[] packet) {
		// Changes the given array in place and recomputes its checksum, since the sum now covers a
		// changed byte.
		packet[3] |= 0x01;
		return withChecksum(packet);
	}

	private static byte[] ssi(int type, byte[] data) {
		int[] values = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			// Masking keeps each value in 0 to 255 for the int overload, which casts it back to
			// the same byte.
			values[i] = data[i] & 0xFF;
		}
		return ssi(type, values);
	}

	/** A delta command: length 3, command, 0, checksum. */
	private static byte[] delta(int command) {
		// Five bytes, of which the checksum covers the first three.
		return withChecksum(new byte[]{3, (byte) command, 0, 0, 0});
	}

	private static byte[] withChecksum(byte[] packet) {
		int sum = 0;
		// Sums every byte before the two checksum bytes as unsigned values.
		for (int i = 0; i < packet.length - 2; i++) {
			sum += packet[i] & 0xFF;
		}
		// The 16-bit two's-complement negation of the sum, high byte first. For delta('r'), the
		// sum is 3 + 114 + 0 = 117, giving bytes 0xFF and 0x8B.
		packet[packet.length - 2] = (byte) (-sum >> 8);
		packet[packet.length - 1] = (byte) -sum;
		return packet;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	/** Records the delegate's calls in order, named by event. */
	static class Events implements IDcsSdkApiDelegate {
		/**
		 * Each entry is the event name followed by the callback's arguments. Image, video, binary
		 * and aux entries keep only their data or aux scanner.
		 */
		final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

		Object[] next(String name) throws InterruptedException {
			Object[] event;
			do {
				// Waits up to 10 seconds for each event, so a missing event fails the test instead
				// of hanging it.
				event = queue.poll(10, TimeUnit.SECONDS);
				assertNotNull("no " + name + " event", event);
			} while (!event[0].equals(name));
			return event;
		}

		public void dcssdkEventScannerAppeared(DCSScannerInfo scanner) {
			queue.add(new Object[]{"appeared", scanner});
		}

		public void dcssdkEventScannerDisappeared(int scannerID) {
			queue.add(new Object[]{"disappeared", scannerID});
		}

		public void dcssdkEventCommunicationSessionEstablished(DCSScannerInfo scanner) {
			queue.add(new Object[]{"established", scanner});
		}

		public void dcssdkEventCommunicationSessionTerminated(int scannerID) {
			queue.add(new Object[]{"terminated", scannerID});
		}

		public void dcssdkEventBarcode(byte[] data, int type, int scannerID) {
			queue.add(new Object[]{"barcode", data, type, scannerID});
		}

		public void dcssdkEventImage(byte[] data, int scannerID) {
			queue.add(new Object[]{"image", data});
		}

		public void dcssdkEventVideo(byte[] data, int scannerID) {
			queue.add(new Object[]{"video", data});
		}

		public void dcssdkEventBinaryData(byte[] data, int scannerID) {
			queue.add(new Object[]{"binary", data});
		}

		public void dcssdkEventFirmwareUpdate(FirmwareUpdateEvent event) {
			queue.add(new Object[]{"firmware", event});
		}

		public void dcssdkEventAuxScannerAppeared(DCSScannerInfo topology, DCSScannerInfo auxScanner) {
			queue.add(new Object[]{"aux", auxScanner});
		}
	}
}
