package com.zebra.standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

/**
 * Shadow for tests: Robolectric's UsbDeviceConnection drops what the host sends; this one hands
 * the claimed interface and the host's HID output reports (SET_REPORT control transfers) over to
 * the UsbScannerStandIn that owns the interface.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbScannerConnection extends ShadowUsbDeviceConnection {
	@RealObject
	private UsbDeviceConnection realConnection;

	@Override
	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		UsbScannerStandIn.claimed(realConnection, intf);
		return super.claimInterface(intf, force);
	}

	@Override
	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		UsbScannerStandIn.outputReport(realConnection, Arrays.copyOf(buffer, length));
		return length;
	}
}
