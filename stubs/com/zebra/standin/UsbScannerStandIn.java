package com.zebra.standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;


import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a USB scanner device in SNAPI mode, for tests. It plugs into Robolectric's
 * UsbManager as a device with the vendor and product ids the host matches, a HID interface
 * (interrupt IN and OUT endpoints) and a bulk interface (image IN, video IN, OUT). It reads the
 * host's output reports (handed over by ShadowUsbScannerConnection): it answers each with a 0x21
 * status report, reassembles management requests (0x0D) and answers them from its
 * RsmAttributeTable (model 533, serial number 534) in 0x27 reports. As a cradle it lists the hops
 * of the scanners placed behind it (TUNNEL_REPORT_NEXT_HOP), and between a TUNNEL_SETUP for a hop
 * and the TUNNEL_BREAKDOWN answers requests from that scanner's own table. A scan goes out as
 * 0x22 decode packets (0x26 when too long for those). It keeps the capture mode the host sets (0x03: decode, image, video); a trigger
 * pull (0x0A) in image mode sends its picture as a JPG image, in video mode as a video frame. Bulk
 * data is a 32-byte header (total length, least significant byte first; encoding at byte 8), then
 * the data. Reports and bulk data go out one at a time on its own thread, into the reads the host
 * has queued.
 */
public class UsbScannerStandIn {
	private static final int VENDOR_ID = 0x05E0, PRODUCT_ID = 0x1900;
	private static final int REPORT = 32, DECODE_DATA = 26, LARGE_DECODE_DATA = 24, MGMT_DATA = 29;
	private static final int IMAGE_MODE = 1, VIDEO_MODE = 2, JPG = 0x31, MP4_INTERLACE = 0x31, IMP = 0xB5;
	private static final int TUNNEL_REPORT_NEXT_HOP = 0x10, TUNNEL_SETUP = 0x12, TUNNEL_BREAKDOWN = 0x13;
	private static final byte RMD_EVENT = 0x30, SCANNER_JOINED = 0x11;
	private static final List<UsbScannerStandIn> plugged = new CopyOnWriteArrayList<>();

	final String serialNumber;
	private final UsbDevice device;
	private final UsbInterface hid, bulk;
	private final ExecutorService wire = Executors.newSingleThreadExecutor();
	private final ByteArrayOutputStream request = new ByteArrayOutputStream();
	private final RsmAttributeTable attributes = new RsmAttributeTable();
	private final byte[] picture = new byte[2500];
	private final Map<Integer, RsmAttributeTable> behind = new ConcurrentSkipListMap<>();
	private RsmAttributeTable tunnel;
	private volatile ShadowUsbScannerConnection hidConnection, bulkConnection;
	private int captureMode;

	public UsbScannerStandIn(String deviceName, String model, String serialNumber) {
		this.serialNumber = serialNumber;
		attributes.put(533, 'S', model);
		attributes.put(534, 'S', serialNumber);
		for (int i = 0; i < picture.length; i++) {
			picture[i] = (byte) (i * 7);
		}
		hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
		hid.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT, 1),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT, 1) });
		bulk = new UsbInterface(1, 0, "Bulk", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		bulk.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x84, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x05, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
		configuration.setInterfaces(new UsbInterface[] { hid, bulk });
		device = new UsbDevice.Builder(deviceName, VENDOR_ID, PRODUCT_ID, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[] { configuration }, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	/** Whether the host has closed its connections to both interfaces. */
	public boolean closedByHost() {
		return hidConnection.closed && bulkConnection.closed;
	}

	/** The picture a trigger pull sends in image or video mode. */
	public byte[] picture() {
		return picture.clone();
	}

	/**
	 * Places a scanner behind this one, as a cradle has them, at a hop (0 to 9); announced, it
	 * also sends the RMD event (0x30) that tells of a scanner joining (0x11).
	 */
	public void placeBehind(int hop, String model, String serialNumber, boolean announced) {
		RsmAttributeTable scanner = new RsmAttributeTable();
		scanner.put(533, 'S', model);
		scanner.put(534, 'S', serialNumber);
		behind.put(hop, scanner);
		if (announced) {
			wire.execute(() -> sendManagement(new byte[] { 0, 5, RMD_EVENT, 0, SCANNER_JOINED }));
		}
	}

	/** IDC data, sent as an IMP image. */
	public void sendIdc(byte[] data) {
		wire.execute(() -> sendBulk(bulk.getEndpoint(0), IMP, data));
	}

	/** Plugs the device in, with the user's permission already granted. */
	public void attach(Context context) {
		plugged.add(this);
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
	}

	/** Pulls the plug: the pending read fails and the system broadcasts the detach. */
	public void detach(Context context) {
		plugged.remove(this);
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
		wire.shutdownNow();
		for (ShadowUsbScannerConnection connection : new ShadowUsbScannerConnection[] { hidConnection, bulkConnection }) {
			if (connection != null) {
				connection.unplug();
			}
		}
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	/** A decode: 0x22 packets of up to 26 bytes, or 0x26 packets when more than 255 are needed. */
	public void scan(byte[] data, int codeType) {
		wire.execute(() -> {
			boolean large = (data.length + DECODE_DATA - 1) / DECODE_DATA > 255;
			int size = large ? LARGE_DECODE_DATA : DECODE_DATA;
			int packets = Math.max(1, (data.length + size - 1) / size);
			for (int i = 0; i < packets; i++) {
				int from = i * size, len = Math.min(size, data.length - from);
				byte[] report = new byte[REPORT];
				if (large) {
					report[0] = 0x26;
					report[1] = (byte) packets; report[2] = (byte) (packets >> 8);
					report[3] = (byte) i; report[4] = (byte) (i >> 8);
					report[5] = (byte) len;
					report[6] = (byte) codeType; report[7] = (byte) (codeType >> 8);
					System.arraycopy(data, from, report, 8, len);
				} else {
					report[0] = 0x22;
					report[1] = (byte) packets;
					report[2] = (byte) i;
					report[3] = (byte) len;
					report[4] = (byte) codeType;
					System.arraycopy(data, from, report, 6, len);
				}
				send(report);
			}
		});
	}

	static UsbScannerStandIn claimed(ShadowUsbScannerConnection connection, UsbInterface intf) {
		for (UsbScannerStandIn standIn : plugged) {
			if (standIn.hid == intf) {
				standIn.hidConnection = connection;
				return standIn;
			} else if (standIn.bulk == intf) {
				standIn.bulkConnection = connection;
				return standIn;
			}
		}
		return null;
	}

	void outputReport(byte[] report) {
		wire.execute(() -> received(report));
	}

	private void received(byte[] report) {
		if (report[0] == 0x01) {
			return; // the host's status for one of our input reports
		}
		byte[] reply = null;
		if (report[0] == 0x03) {
			captureMode = report[1];
		} else if (report[0] == 0x0D) {
			if ((report[1] & 0x40) != 0) {
				request.reset();
			}
			request.write(report, 4, report[3] & 0xFF);
			if ((report[1] & 0x80) == 0) {
				byte[] rsm = request.toByteArray(); // the host may pad the last chunk
				reply = answer(Arrays.copyOf(rsm, Math.min(rsm.length, (rsm[0] & 0xFF) << 8 | (rsm[1] & 0xFF))));
			}
		}
		pause(2);
		send(new byte[] { 0x21, report[0], 1 });
		if (reply != null) {
			pause(5); // the host waits for the reply only once it has the status
			sendManagement(reply);
		}
		if (report[0] == 0x0A && report[1] == 1 && captureMode == IMAGE_MODE) {
			sendBulk(bulk.getEndpoint(0), JPG, picture);
		} else if (report[0] == 0x0A && report[1] == 1 && captureMode == VIDEO_MODE) {
			sendBulk(bulk.getEndpoint(1), MP4_INTERLACE, picture);
		}
	}

	/** As a cradle: the hops of its scanners, and a tunnel to one of them that requests go through until its breakdown. */
	private byte[] answer(byte[] rsm) {
		int opcode = rsm[2] & 0xFF;
		if (opcode == TUNNEL_SETUP || opcode == TUNNEL_BREAKDOWN) {
			tunnel = opcode == TUNNEL_SETUP ? behind.get(rsm[4] & 0xFF) : null;
			return new byte[] { 0, 4, (byte) opcode, 0 };
		} else if (opcode == TUNNEL_REPORT_NEXT_HOP && tunnel == null) {
			byte[] reply = new byte[4 + behind.size()];
			reply[1] = (byte) reply.length;
			reply[2] = (byte) opcode;
			int i = 4;
			for (int hop : behind.keySet()) {
				reply[i++] = (byte) hop;
			}
			return reply;
		}
		return (tunnel == null ? attributes : tunnel).answer(rsm);
	}

	/** A management payload in 0x27 reports. */
	private void sendManagement(byte[] payload) {
		for (int from = 0; from < payload.length; from += MGMT_DATA) {
			int len = Math.min(MGMT_DATA, payload.length - from);
			byte[] out = new byte[REPORT];
			out[0] = 0x27;
			out[1] = (byte) (from + len < payload.length ? 0x10 : 0);
			out[2] = (byte) len;
			System.arraycopy(payload, from, out, 3, len);
			send(out);
		}
	}

	private void sendBulk(UsbEndpoint endpoint, int encoding, byte[] data) {
		byte[] header = new byte[32];
		for (int i = 0; i < 4; i++) {
			header[i] = (byte) (data.length >> (8 * i));
		}
		header[8] = (byte) encoding;
		if (bulkConnection.deliver(endpoint, header)) {
			bulkConnection.deliver(endpoint, data);
		}
	}

	/** Writes one input report into the read the host has queued. */
	private void send(byte[] report) {
		hidConnection.deliver(hid.getEndpoint(0), Arrays.copyOf(report, REPORT));
	}

	/** False once the device is unplugged. */
	private static boolean pause(int millis) {
		try {
			Thread.sleep(millis);
			return true;
		} catch (InterruptedException unplugged) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
