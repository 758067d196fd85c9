package com.zebra.standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a USB scanner device in SNAPI mode, for tests. It plugs into Robolectric's
 * UsbManager as a device with the vendor and product ids the host matches and one HID interface
 * (interrupt IN and OUT endpoints). It reads the host's output reports (handed over by
 * ShadowUsbScannerConnection): it answers each with a 0x21 status report, reassembles management
 * requests (0x0D) and answers them from its RsmAttributeTable (model 533, serial number 534) in
 * 0x27 reports; it has no scanners behind it (a tunnel request gets "unknown command"). A scan
 * goes out as 0x22 decode packets (0x26 when too long for those). Input reports go out one at a
 * time on its own thread, each into the read the host has queued, a few milliseconds after a
 * host write.
 */
public class UsbScannerStandIn {
	private static final int VENDOR_ID = 0x05E0, PRODUCT_ID = 0x1900;
	private static final int REPORT = 32, DECODE_DATA = 26, LARGE_DECODE_DATA = 24, MGMT_DATA = 29;
	private static final List<UsbScannerStandIn> plugged = new CopyOnWriteArrayList<>();

	private final UsbDevice device;
	private final UsbInterface hid;
	private final ExecutorService wire = Executors.newSingleThreadExecutor();
	private final ByteArrayOutputStream request = new ByteArrayOutputStream();
	private final RsmAttributeTable attributes = new RsmAttributeTable();
	private volatile UsbDeviceConnection connection;
	private UsbRequest lastRead;

	public UsbScannerStandIn(String deviceName, String model, String serialNumber) {
		attributes.put(533, 'S', model);
		attributes.put(534, 'S', serialNumber);
		hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
		hid.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT, 1),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT, 1) });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
		configuration.setInterfaces(new UsbInterface[] { hid });
		device = new UsbDevice.Builder(deviceName, VENDOR_ID, PRODUCT_ID, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[] { configuration }, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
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
		if (connection != null) {
			try {
				connection.requestWait().close();
			} catch (IllegalStateException noReadQueued) {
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

	static void claimed(UsbDeviceConnection connection, UsbInterface intf) {
		for (UsbScannerStandIn standIn : plugged) {
			if (standIn.hid == intf) {
				standIn.connection = connection;
			}
		}
	}

	static void outputReport(UsbDeviceConnection connection, byte[] report) {
		for (UsbScannerStandIn standIn : plugged) {
			if (standIn.connection == connection) {
				standIn.wire.execute(() -> standIn.received(report));
			}
		}
	}

	private void received(byte[] report) {
		if (report[0] == 0x01) {
			return; // the host's status for one of our input reports
		}
		byte[] reply = null;
		if (report[0] == 0x0D) {
			if ((report[1] & 0x40) != 0) {
				request.reset();
			}
			request.write(report, 4, report[3] & 0xFF);
			if ((report[1] & 0x80) == 0) {
				byte[] rsm = request.toByteArray(); // the host may pad the last chunk
				reply = attributes.answer(Arrays.copyOf(rsm, Math.min(rsm.length, (rsm[0] & 0xFF) << 8 | (rsm[1] & 0xFF))));
			}
		}
		pause(2);
		send(new byte[] { 0x21, report[0], 1 });
		if (reply != null) {
			pause(5); // the host waits for the reply only once it has the status
			for (int from = 0; from < reply.length; from += MGMT_DATA) {
				int len = Math.min(MGMT_DATA, reply.length - from);
				byte[] out = new byte[REPORT];
				out[0] = 0x27;
				out[1] = (byte) (from + len < reply.length ? 0x10 : 0);
				out[2] = (byte) len;
				System.arraycopy(reply, from, out, 3, len);
				send(out);
			}
		}
	}

	/** Writes one input report into the read the host has queued since the previous report. */
	private void send(byte[] report) {
		UsbRequest read = null;
		while (read == null || read == lastRead) {
			try {
				read = connection.requestWait();
			} catch (IllegalStateException noReadQueuedYet) {
			}
			if ((read == null || read == lastRead) && !pause(1)) {
				return;
			}
		}
		lastRead = read;
		shadowOf(connection).writeIncomingData(Arrays.copyOf(report, REPORT));
		// Robolectric's UsbRequest reads from a pipe that wakes a waiting reader only when flushed.
		try {
			((PipedOutputStream) ReflectionHelpers.getField(Shadow.extract(read), "incomingDataPipedOutputStream")).flush();
		} catch (IOException readClosed) {
		}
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
