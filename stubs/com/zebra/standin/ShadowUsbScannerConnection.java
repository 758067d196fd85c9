package com.zebra.standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Shadows for tests, the USB host stack between the host and a UsbScannerStandIn. Robolectric's
 * own drop what the host sends, block in UsbRequest.queue, serve one request per connection, and
 * let an old request, once finalized, unregister the one being read. Here, as on a device,
 * queue returns at once, data for an endpoint goes into the requests queued on it, in order, and
 * requestWait returns the next completed request (null once the device is unplugged or the host
 * has closed the connection). The claimed
 * interface, the serial number and the host's HID output reports (SET_REPORT control transfers)
 * go to the stand-in that owns the interface.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbScannerConnection extends ShadowUsbDeviceConnection {
	@RealObject
	private UsbDeviceConnection realConnection;
	private final List<Request> queued = new ArrayList<>();
	private final BlockingQueue<UsbRequest> completed = new LinkedBlockingQueue<>();
	private volatile UsbScannerStandIn device;
	private volatile boolean unplugged;
	volatile boolean closed;

	@Override
	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		device = UsbScannerStandIn.claimed(this, intf);
		return super.claimInterface(intf, force);
	}

	@Implementation
	protected String getSerial() {
		return device == null ? null : device.serialNumber;
	}

	@Override
	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		device.outputReport(Arrays.copyOf(buffer, length));
		return length;
	}

	@Override
	@Implementation
	protected UsbRequest requestWait() {
		try {
			UsbRequest request = null;
			while (request == null && !unplugged) {
				request = completed.poll(50, TimeUnit.MILLISECONDS);
			}
			return request;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/** The device's side: fills the requests queued on endpoint with data, waiting for each. False once unplugged. */
	synchronized boolean deliver(UsbEndpoint endpoint, byte[] data) {
		for (int from = 0; from < data.length;) {
			Request request = null;
			while (request == null) {
				for (Request each : queued) {
					if (each.endpoint == endpoint) {
						request = each;
						break;
					}
				}
				if (unplugged) {
					return false;
				}
				if (request == null) {
					try {
						wait(50);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return false;
					}
				}
			}
			queued.remove(request);
			int length = Math.min(request.length, data.length - from);
			request.buffer.put(data, from, length);
			from += length;
			completed.add(request.realRequest);
		}
		return true;
	}

	@Implementation
	protected void close() {
		closed = true;
		unplug();
	}

	synchronized void unplug() {
		unplugged = true;
		notifyAll();
	}

	private synchronized void queue(Request request) {
		queued.add(request);
		notifyAll();
	}

	@Implements(UsbRequest.class)
	public static class Request {
		@RealObject
		private UsbRequest realRequest;
		private ShadowUsbScannerConnection connection;
		private UsbEndpoint endpoint;
		private ByteBuffer buffer;
		private int length;

		@Implementation
		protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
			ReflectionHelpers.setField(realRequest, "mEndpoint", endpoint);
			this.connection = Shadow.extract(connection);
			this.endpoint = endpoint;
			return !this.connection.unplugged;
		}

		@Implementation
		protected boolean queue(ByteBuffer buffer, int length) {
			this.buffer = buffer;
			this.length = length;
			connection.queue(this);
			return !connection.unplugged;
		}
	}
}
