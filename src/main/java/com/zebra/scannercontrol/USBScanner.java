/*
 * Drives a barcode scanner attached over USB. Commands go out as short HID output reports through
 * control transfers, or, for some flash records, over a bulk OUT endpoint, and replies come back
 * on a HID IN endpoint read by a dedicated thread. initialize calls
 * enumerateEndPointsAndStartReading, which claims the HID and vendor-specific interfaces and
 * starts the HID reader; bulkReader then starts a second thread that reassembles image and video
 * frames from two bulk IN endpoints. Each command method writes its report while holding the
 * IN_STATUS monitor and waits there until processStatus, on the reader thread, stores the device
 * status in iCommandStatus and notifies; management replies collect in mgmtData and are signalled
 * through IN_MGMT_DATA. The monitors, the status slot and the reassembly buffers are static, so
 * all instances share them.
 */
package com.zebra.scannercontrol;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Scanner attached over USB, driven through HID reports and an optional
 * vendor specific bulk interface.
 */
class USBScanner extends Scanner implements Runnable {

	/**
	 * Set by the first two constructors from the runtime class name; static, so every instance
	 * logs under the last value written.
	 */
	private static String TAG;
	
	/* HOST to DEVICE */

	private final byte REPORT_OUT_STATUS = 0x01;
	/**
	 * Output report IDs go in byte 0 of each buffer passed to writeData; each command method uses
	 * one of them.
	 */
	private final byte REPORT_OUT_AIM = 0x02;
	private final byte REPORT_OUT_CAPTURE = 0x03;
	private final byte REPORT_OUT_BEEP = 0x04;
	private final byte REPORT_OUT_LED = 0x05;
	private final byte REPORT_OUT_SCAN = 0x06;
	private final byte REPORT_OUT_MGMT = 0x0D;
	private final byte REPORT_OUT_TRIGGER = 0x0A;

	/* DEVICE to HOST */

	private final byte REPORT_IN_STATUS = 0x21;
	/**
	 * Input report IDs are read from byte 0 of each 32-byte HID read and dispatched in
	 * processData; status reports are not acknowledged, while the other four kinds are.
	 */
	private final byte REPORT_IN_DECODE_DATA = 0x22;
	private final byte REPORT_IN_NOTIFICATION = 0x24;
	private final byte REPORT_IN_MGMT = 0x27;
	private final byte REPORT_IN_LARGE_DECODE_DATA = 0x26;

	/**
	 * Sent back in acknowledgements; a device status byte of the same value makes iCommandStatus
	 * equal SNAPI_STATUS_SUCCESS in the command methods.
	 */
	private final byte STATUS_SUCCESS = 0x01;
	/**
	 * Milliseconds passed to Object.wait; a wait that ends by timeout leaves iCommandStatus at
	 * SNAPI_STATUS_TIMEOUT unless a status report arrived meanwhile.
	 */
	private final int STATUS_WAITING_TIMEOUT = 5000; // 5 sec
	private final int MGMT_DATA_WAITING_TIMEOUT = 5000; // 5 sec
	private final int BULK_DATA_WAITING_TIMEOUT = 3000; // 3 sec

	/**
	 * Results the command methods return: the negative values are only ever set locally, the
	 * positive ones normally arrive as the device status byte copied by processStatus, though
	 * mgmtOutputReportBulk sets success itself.
	 */
	private final int SNAPI_STATUS_WRITE_FAILED = -2;
	private final int SNAPI_STATUS_TIMEOUT = -1;
	private final int SNAPI_STATUS_SUCCESS = 1;
	private final int SNAPI_STATUS_FAILED = 2;
	private final int SNAPI_STATUS_NOT_SUPPORTED = 3;
	private final int SNAPI_STATUS_CANNOT_COMPLETE = 4;

	private final int SNAPI_MAX_DECODE_DATA_SIZE = 6630;

	private final int IMAGE_EVENT = 1;
	private final int VIDEO_EVENT = 2;

	private final byte RELEASE_TRIGGER = 0x00;
	private final byte PULL_TRIGGER = 0x01;

	private final byte SCAN_ENABLE = 0x01;
	private final byte SCAN_DIABLE = 0x00;

	private final byte DECODE_DATA = 0x00;
	private final byte IMAGE = 0x01;
	private final byte VIDEO = 0x02;

	private final byte AIM_OFF = 0x00;
	private final byte AIM_ON = 0x01;
	private final byte AIM_ON_ALWAYS = 0x02;

	/**
	 * ISO 15434 separators (record separator, group separator, end of transmission) used by
	 * processISO15434DocCap and ISO15434formatEnvelope.
	 */
	private final byte ISO_RS = 0x1E;
	private final byte ISO_GS = 0x1D;
	private final byte ISO_EOT = 0x04;

	/**
	 * Expected in byte 4 of a document capture buffer before its envelopes are walked.
	 */
	private final byte MSG_EASYCAP = 0x00;

	/**
	 * True while the next completed image read is a header; processImageHeader clears it and
	 * processImageData sets it again once a whole image has been collected. The video flag works
	 * the same way, but processVideoHeader clears it only for a header it accepts.
	 */
	private boolean imagePacketStart = true;
	private boolean videoPacketStart = true;
	/**
	 * Loop guard of the bulk reader thread; disconnect clears it and initialize sets it again
	 * before starting that thread.
	 */
	private boolean scannerConnected = true;

	/**
	 * Largest bulk read after a header; longer images and video frames arrive as several reads of
	 * this size followed by one shorter read for the remainder.
	 */
	public static final int INTERMEDIATE_IMAGE_PACKET_SIZE = 1024;
	/**
	 * Total announced by the last image header and the bytes collected so far; processImageData
	 * compares them and zeroes the count on completion. The video pair is kept the same way by
	 * processVideoData.
	 */
	private int imagePacketTotalLen;
	private int imagePacketCurrentLen;
	private int videoPacketTotalLen;
	private int videoPacketCurrentLen;

	/**
	 * Encoding byte taken from header byte 8; written by both the image and the video header
	 * parsers and read by processImageData when an image completes.
	 */
	private int imageType = 0;
	/**
	 * Each field holds only the most recent request built by its reader; a fresh UsbRequest is
	 * created for every read.
	 */
	private UsbRequest request;
	private UsbRequest imageRequest;
	private UsbRequest videoRequest;
	/**
	 * Monitors shared by every instance: a command thread waits on IN_STATUS for the status report
	 * and on IN_MGMT_DATA for a completed management reply, and the HID reader thread notifies
	 * them.
	 */
	private static final Object IN_STATUS = new Object();
	private static final Object IN_MGMT_DATA = new Object();
	/**
	 * Shared status slot: a command method seeds it with SNAPI_STATUS_TIMEOUT, processStatus
	 * overwrites it with the device status byte, and the command reads it once its wait ends.
	 */
	private static int iCommandStatus;
	/**
	 * Reassembly buffers: decodeData joins barcode fragments, mgmtData holds a management reply
	 * until a command reads and resets it, imageData and videoData collect bulk frames.
	 */
	private static ByteArrayOutputStream decodeData;
	private static ByteArrayOutputStream mgmtData;
	private static ByteArrayOutputStream imageData;
	private static ByteArrayOutputStream videoData;

	private UsbManager mUSBManager;
	private UsbDevice mHWDevice;
	private int VendorID;
	private int ProductID;
	/**
	 * Holds the claimed HID interface; writeData and the HID reader both use it, and disconnect
	 * closes it.
	 */
	private UsbDeviceConnection mConnection;
	/**
	 * A second connection to the same device, opened to claim the vendor-specific interface for
	 * bulk transfers.
	 */
	private UsbDeviceConnection mConnectionBulk;
	private UsbInterface mIntfHid;
	private UsbInterface mIntfBulk;
	/**
	 * Filled during enumeration: the last HID IN endpoint, bulk IN endpoint 0 for images, any
	 * later bulk IN endpoint for video, and the last bulk OUT endpoint.
	 */
	private UsbEndpoint mEndpointHidIn;
	private UsbEndpoint mEndpointBulkInImage;
	private UsbEndpoint mEndpointBulkInVideo;
	private UsbEndpoint mEndpointBulkOut;
	private String GUID;
	private String internalName;
	/**
	 * Set true when enumeration finds a vendor-specific interface; FLASH_RECORD only takes the
	 * bulk path while it is true.
	 */
	private boolean bulkFirmwareUpdateAvailable;

	/**
	 * Creates fresh reassembly buffers; because they are static, this replaces the buffers seen by
	 * every existing instance too.
	 */
	public USBScanner(Context context) {
		super(context);
		TAG = this.getClass().getSimpleName();

		decodeData = new ByteArrayOutputStream();
		mgmtData = new ByteArrayOutputStream();
		imageData = new ByteArrayOutputStream();
		videoData = new ByteArrayOutputStream();
	}
	
	/**
	 * Shares the other instance's HID connection but none of its endpoints or bulk connection, and
	 * recreates only the decode and management buffers, leaving the image and video buffers as
	 * they were.
	 */
	public USBScanner(Context context, USBScanner usbScanner) {
		super(context);
		TAG = this.getClass().getSimpleName();

		decodeData = new ByteArrayOutputStream();
		mgmtData = new ByteArrayOutputStream();
		
		this.mConnection = usbScanner.mConnection;
	}

	/**
	 * Leaves TAG and the static buffers untouched, so they keep whatever an earlier constructor
	 * set.
	 */
	public USBScanner(Scanner aScanner) {
		super(aScanner);
	}

	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public boolean isBulkFirmwareUpdateAvailable() {
		return bulkFirmwareUpdateAvailable;
	}

	public void setBulkFirmwareUpdateAvailable(boolean bulkFirmwareUpdateAvailable) {
		this.bulkFirmwareUpdateAvailable = bulkFirmwareUpdateAvailable;
	}

	/**
	 * Delegates to disconnect, which closes both connections and clears the bulk reader's loop
	 * flag.
	 */
	@Override
	public void cleanUp() {
		disconnect();
	}

	/**
	 * Finds the HID and vendor-specific interfaces, opens one connection per interface and claims
	 * it, and starts the HID reader thread once the HID interface is claimed. Returns true when
	 * either interface was claimed, and false otherwise or when any exception is thrown, which is
	 * printed and swallowed.
	 */
	protected boolean enumerateEndPointsAndStartReading() {
		boolean retStatus = false;
		try {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"enumerateEndPointsAndStartReading() Started for " + mHWDevice.getDeviceName());

			int usbIntfCount = mHWDevice.getInterfaceCount();
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"enumerateEndPointsAndStartReading() "
							+ mHWDevice.getDeviceName() + " has "
							+ usbIntfCount + " interfaces");

			// Search for the HID interface and the vendor specific (bulk)
			// interface.
			mIntfHid = null;
			// When several interfaces share a class, the last one seen wins.
			for (int intfIndex = 0; intfIndex < usbIntfCount; intfIndex++) {
				UsbInterface usbIntf = mHWDevice.getInterface(intfIndex);
				if (usbIntf.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
					DebugConfig
							.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
									TAG,
									"enumerateEndPointsAndStartReading() USB_CLASS_HID interface found");
					mIntfHid = usbIntf;
				}
				if (usbIntf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
					DebugConfig
							.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
									TAG,
									"enumerateEndPointsAndStartReading() USB_CLASS_VENDOR_SPEC interface found");
					mIntfBulk = usbIntf;
					setBulkFirmwareUpdateAvailable(true);
				} else if (mIntfBulk == null) {
					// Only cleared while no vendor-specific interface has been recorded, so a
					// later interface of another class cannot undo a true set by an earlier one.
					setBulkFirmwareUpdateAvailable(false);
				}

			}

			// HID interface is found. Start reading process.
			if (mIntfHid != null) {
				// Search for IN endpoint
				mEndpointHidIn = null;
				DebugConfig
						.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
								TAG,
								"enumerateEndPointsAndStartReading() USB_CLASS_HID interface has "
										+ mIntfHid.getEndpointCount()
										+ " endpoints");
				// The last IN endpoint on the HID interface becomes the read endpoint; OUT
				// endpoints are passed over because commands go out through control transfers.
				for (int j = 0; j < mIntfHid.getEndpointCount(); j++) {
					if (mIntfHid.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
						DebugConfig
								.logAsMessage(
										DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
										TAG,
										"enumerateEndPointsAndStartReading() Endpoint "
												+ Integer.toString(j)
												+ " direction is USB_DIR_IN");
						mEndpointHidIn = mIntfHid.getEndpoint(j);
					} else {
						DebugConfig.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"enumerateEndPointsAndStartReading() Endpoint "
										+ Integer.toString(j)
										+ " direction is "
										+ mIntfHid.getEndpoint(j)
												.getDirection());
					}
				}

				// A connection with the claimed interface is needed before
				// reading can start
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
						TAG,
						"enumerateEndPointsAndStartReading() open IN UsbDeviceConnection for "
								+ mHWDevice.getDeviceName());
				// openDevice can return null; then the HID side is skipped and only the bulk side
				// can make the method succeed.
				UsbDeviceConnection usbDeviceConnection = mUSBManager
						.openDevice(mHWDevice);

				// claimInterface is called with force set, which lets Android disconnect a kernel
				// driver from the interface; a failed claim closes this connection again.
				if (usbDeviceConnection != null) {
					DebugConfig
							.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
									TAG,
									"enumerateEndPointsAndStartReading() UsbDeviceConnection for "
											+ mHWDevice.getDeviceName()
											+ " opened. Claim HID interface");
					// claim the HID interface for reading
					if (usbDeviceConnection.claimInterface(mIntfHid, true)) {
						DebugConfig
								.logAsMessage(
										DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
										TAG,
										"enumerateEndPointsAndStartReading() HID interface of "
												+ mHWDevice.getDeviceName()
												+ " claimed");
						// The connection is stored only after a successful claim, because the
						// reader thread started next reads from mConnection and mEndpointHidIn.
						mConnection = usbDeviceConnection;
						setScannerHWSerialNumber(mConnection.getSerial());
						DebugConfig
								.logAsMessage(
										DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
										TAG,
										"enumerateEndPointsAndStartReading() GUID of this device is "
												+ getGUID());
						// Reader
						Thread thread = new Thread(this);
						// The reader runs this object's run method; it must be running before
						// initialize sends its setup commands, since their status reports are
						// delivered only through it.
						thread.start();
						retStatus = true;
					} else {
						DebugConfig
								.logAsMessage(
										DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
										TAG,
										"enumerateEndPointsAndStartReading() Unable to open claim HID interface for "
												+ mHWDevice.getDeviceName());
						// mConnection keeps whatever value it had before this call.
						usbDeviceConnection.close();
					}
				} else {
					DebugConfig
							.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
									TAG,
									"enumerateEndPointsAndStartReading() Unable to open UsbDeviceConnection for "
											+ mHWDevice.getDeviceName());
				}
			}
			
			// Bulk enumeration does not depend on the HID result; its own connection lets the bulk
			// reader wait on bulk requests alone.
			if (mIntfBulk != null) {
				// Search for Ins and Out endpoints
				mEndpointBulkInImage = null;
				mEndpointBulkInVideo = null;
				DebugConfig
						.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
								TAG,
								"enumerateEndPointsAndStartReading() USB_CLASS_VENDOR_SPEC interface has "
										+ mIntfBulk.getEndpointCount()
										+ " endpoints");
				// Endpoint order decides the role: an IN endpoint at index 0 is taken for image
				// data and any later IN endpoint for video; the last OUT endpoint is the one
				// writeDataBulk uses.
				for (int j = 0; j < mIntfBulk.getEndpointCount(); j++) {
					if (mIntfBulk.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
						if (j == 0) {
							DebugConfig
									.logAsMessage(
											DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
											TAG,
											"enumerateEndPointsAndStartReading() Endpoint "
													+ Integer.toString(j)
													+ " image");
							mEndpointBulkInImage = mIntfBulk.getEndpoint(j);
						} else {
							DebugConfig.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
									"enumerateEndPointsAndStartReading() Endpoint "
											+ Integer.toString(j) + " video");
							mEndpointBulkInVideo = mIntfBulk.getEndpoint(j);
						}
					} else {
						mEndpointBulkOut = mIntfBulk.getEndpoint(j);
						DebugConfig.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"enumerateEndPointsAndStartReading() Endpoint "
										+ Integer.toString(j)
										+ " direction is "
										+ mIntfBulk.getEndpoint(j)
												.getDirection());
					}
				}

				// A connection with the claimed interface is needed before
				// reading can start
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
						TAG,
						"enumerateEndPointsAndStartReading() open IN UsbDeviceConnection for "
								+ mHWDevice.getDeviceName());
				UsbDeviceConnection usbDeviceConnection = mUSBManager
						.openDevice(mHWDevice);

				if (usbDeviceConnection != null) {
					DebugConfig
							.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
									TAG,
									"enumerateEndPointsAndStartReading() UsbDeviceConnection for "
											+ mHWDevice.getDeviceName()
											+ " opened. Claim HID interface");
					// claim the bulk interface for reading
					if (usbDeviceConnection.claimInterface(mIntfBulk, true)) {
						DebugConfig
								.logAsMessage(
										DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
										TAG,
										"enumerateEndPointsAndStartReading() HID interface of "
												+ mHWDevice.getDeviceName()
												+ " claimed");
						// The bulk connection also sets the hardware serial number, overwriting
						// the value taken from the HID connection.
						mConnectionBulk = usbDeviceConnection;
						setScannerHWSerialNumber(mConnectionBulk.getSerial());
						DebugConfig
								.logAsMessage(
										DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
										TAG,
										"enumerateEndPointsAndStartReading() GUID of this device is "
												+ getGUID());
						// A successful bulk claim alone is enough for the method to return true.
						retStatus = true;
					} else {
						DebugConfig
								.logAsMessage(
										DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
										TAG,
										"enumerateEndPointsAndStartReading() Unable to open claim Bulk interface for "
												+ mHWDevice.getDeviceName());
						usbDeviceConnection.close();
					}
				} else {
					DebugConfig
							.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
									TAG,
									"enumerateEndPointsAndStartReading() Unable to open UsbDeviceConnection for "
											+ mHWDevice.getDeviceName());
				}
			}
		} catch (Exception e) {
		    e.printStackTrace();

		}
		return retStatus;
	}

	public String getGUID() {
		return GUID;
	}

	public void setGUID(String guid) {
		this.GUID = guid;
	}

	public int getVendorID() {
		return VendorID;
	}

	public void setVendorID(int vendorID) {
		this.VendorID = vendorID;
	}

	public int getProductID() {
		return ProductID;
	}

	public void setProductID(int prodID) {
		this.ProductID = prodID;
	}

	/**
	 * Maps one command packet onto its output report and, for management commands, copies the
	 * collected reply into respPkt. Returns SUCCESS only when the chosen report returns
	 * SNAPI_STATUS_SUCCESS, OPCODE_NOT_SUPPORTED for vibration feedback, and FAILURE for every
	 * other outcome, including opcodes with no case.
	 */
	@Override
	DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(CommandPacket cmdPacket,
			ResponsePacket respPkt, boolean waitForResponse) {

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"processInterfaceCommand started for "
						+ getScannerName());

		// Starts as failure so a timeout, a write failure, a refusing device or an unknown opcode
		// all end up here.
		DCSSDKDefs.DCSSDK_RESULT retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
		int status = SNAPI_STATUS_FAILED;
		switch (cmdPacket.getOpcode()) {
		case CommandPacket.SCAN_ENABLE:
			status = scanControlOutputReport(SCAN_ENABLE);
			if (SNAPI_STATUS_SUCCESS == status) {
				retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case CommandPacket.SCAN_DISABLE:
			status = scanControlOutputReport(SCAN_DIABLE);
			if (SNAPI_STATUS_SUCCESS == status) {
				retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case CommandPacket.AIM_OFF:
			status = aimControlOutputReport(AIM_OFF);
			if (SNAPI_STATUS_SUCCESS == status) {
				retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case CommandPacket.AIM_ON:
			status = aimControlOutputReport(AIM_ON);
			if (SNAPI_STATUS_SUCCESS == status) {
				retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case CommandPacket.PULL_TRIGGER:
			status = triggerControlOutputReport(PULL_TRIGGER);
			if (SNAPI_STATUS_SUCCESS == status) {
				retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case CommandPacket.RELEASE_TRIGGER:
			status = triggerControlOutputReport(RELEASE_TRIGGER);
			if (SNAPI_STATUS_SUCCESS == status) {
				retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case CommandPacket.SET_ACTION:
			// The first parameter's value is parsed as a decimal string and narrowed to a byte,
			// keeping the low eight bits: "300" becomes 44. A non-numeric value throws
			// NumberFormatException out of this method.
			int actionVal = Integer.parseInt((String) ((RSMAttribute) cmdPacket.getParams().get(0)).getAttributeValue());
			status = setAction((byte)actionVal);
			if (SNAPI_STATUS_SUCCESS == status) {
				retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case CommandPacket.ATTRIBUTE_GET:
			byte[] payload = cmdPacket.getManagementPayload();
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"processInterfaceCommand ATTRIBUTE_GET payload "
							+ DebugConfig.GetLogHexString(payload));
			// A management report carries at most 28 payload bytes (32 minus the 4-byte header
			// mgmtOutputReport adds), so longer payloads are split. numOfPackets is a ceiling
			// division: 60 bytes gives 2 remainder 4, so 3 packets.
			if (payload.length > 28) {
				DebugConfig
						.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
								TAG,
								"processInterfaceCommand ATTRIBUTE_GET payload length is "
										+ payload.length);
				int startPosition = 0;
				int numOfPackets = payload.length / 28;
				if (payload.length % 28 != 0) {
					numOfPackets += 1;
				}
				DebugConfig
						.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
								TAG,
								"processInterfaceCommand ATTRIBUTE_GET num of packets required is "
										+ numOfPackets);
				byte[] packetData;
				for (int i = 0; i < numOfPackets; i++) {

					DebugConfig
							.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
									TAG,
									"processInterfaceCommand ATTRIBUTE_GET packet # "
											+ (i+1) + " started");
					// Every GET chunk is copied as 28 bytes; Arrays.copyOfRange pads with zeros
					// past the end, so for a 60-byte payload the third chunk holds bytes 56 to 59
					// followed by 24 zero bytes.
					packetData = Arrays.copyOfRange(payload, startPosition,
							startPosition + 28);
					// Only the first chunk carries the start flag, every chunk but the last
					// carries the more flag, and only the last one waits for the management reply,
					// so mgmtData is complete when the final call returns.
					if (i == 0) {
						DebugConfig.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"processInterfaceCommand ATTRIBUTE_GET Sending First Packet");
						// Send first 28 bytes of payload
						status = mgmtOutputReport(packetData, true, true, false);
					} else if (i + 1 == numOfPackets) {
						DebugConfig.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"processInterfaceCommand ATTRIBUTE_GET Sending Last Packet");
						// Send last packet of payload
						status = mgmtOutputReport(packetData, false, false, true);
					} else {
						DebugConfig.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"processInterfaceCommand ATTRIBUTE_GET Sending Intermediate Packet");
						// Send intermediate 28 bytes of payload
						status = mgmtOutputReport(packetData, false, true, false);
					}
					// Tested with the position of the chunk just sent: for 60 bytes the sums are
					// 28 and 56, both short, then 84, which ends the loop after the third chunk.
					if (startPosition + 28 >= payload.length) {
						DebugConfig
								.logAsMessage(
										DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
										TAG,
										"processInterfaceCommand ATTRIBUTE_GET startPosition is "
												+ (startPosition + 28)
												+ " breaking loop");
						break;
					}
					startPosition += 28;
				}
			} else {
				status = mgmtOutputReport(cmdPacket.getManagementPayload(),
						true, false, true);
			}
			// Only the status of the last chunk is checked; an earlier chunk's status is
			// overwritten by the next call. On success the reply goes to respPkt and mgmtData is
			// reset so the next command starts empty.
			if (SNAPI_STATUS_SUCCESS == status) {
				retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				respPkt.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				respPkt.setOpcode(CommandPacket.ATTRIBUTE_GET);
			}
			break;
		case CommandPacket.ATTRIBUTE_SET:
		// Store shares the set path; the response opcode echoes whichever of the two was
		// requested.
		case CommandPacket.ATTRIBUTE_STORE:
			payload = cmdPacket.getManagementPayload();
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"processInterfaceCommand ATTRIBUTE_SET payload "
							+ DebugConfig.GetLogHexString(payload));
			if (payload.length > 28) {
				DebugConfig
						.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
								TAG,
								"processInterfaceCommand ATTRIBUTE_GET payload length is "
										+ payload.length);
				int startPosition = 0;
				// SET chunks differ from GET in that the last chunk holds only the remaining
				// bytes: 60 bytes go out as 28, 28 and 4; exactly 56 bytes go out as 28 and 28,
				// the second taken by the last-packet branch.
				int numOfPackets = payload.length / 28;
				if (payload.length % 28 != 0) {
					numOfPackets += 1;
				}
				DebugConfig
						.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
								TAG,
								"processInterfaceCommand ATTRIBUTE_SET num of packets required is "
										+ numOfPackets);
				byte[] packetData = null;
				for (int i = 0; i < numOfPackets; i++) {

					DebugConfig
							.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
									TAG,
									"processInterfaceCommand ATTRIBUTE_SET packet # "
											+ (i+1) + " started");
					
					if (i == 0) {
						DebugConfig.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"processInterfaceCommand ATTRIBUTE_SET Sending First Packet");
						packetData = Arrays.copyOfRange(payload, startPosition,
								startPosition + 28);
						startPosition += 28;
						// Send first 28 bytes of payload
						status = mgmtOutputReport(packetData, true, true, false);
					} else if (i + 1 == numOfPackets) {
						DebugConfig.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"processInterfaceCommand ATTRIBUTE_SET Sending Last Packet");
						packetData = Arrays.copyOfRange(payload, startPosition,
								payload.length);
						startPosition = payload.length;
						// Send remaining bytes of payload
						status = mgmtOutputReport(packetData, false, false, true);
					} else {
						DebugConfig.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"processInterfaceCommand ATTRIBUTE_SET Sending Intermediate Packet");
						packetData = Arrays.copyOfRange(payload, startPosition,
								startPosition + 28);
						startPosition += 28;
						// Send intermediate 28 bytes of payload
						status = mgmtOutputReport(packetData, false, true, false);
					}
					// startPosition already points past the chunk just sent, so this breaks right
					// after the last one.
					if (startPosition >= payload.length) {
						DebugConfig
								.logAsMessage(
										DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
										TAG,
										"processInterfaceCommand ATTRIBUTE_SET startPosition is "
												+ startPosition
												+ " breaking loop");
						break;
					}
				}
			} else {
				status = mgmtOutputReport(cmdPacket.getManagementPayload(),
						true, false, true);
			}
			if (SNAPI_STATUS_SUCCESS == status) {
				retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				respPkt.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				respPkt.setOpcode(cmdPacket.getOpcode());
			}
			break;
		// Single-report management commands: the payload must fit in 28 bytes, since
		// mgmtOutputReport copies it into a 32-byte report at offset 4 and a longer array makes
		// System.arraycopy throw.
		case CommandPacket.ATTRIBUTE_GETALL:
			status = mgmtOutputReport(cmdPacket.getManagementPayload(), true,
					false, true);
			if (SNAPI_STATUS_SUCCESS == status) {
				retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				respPkt.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				respPkt.setOpcode(CommandPacket.ATTRIBUTE_GETALL);
			}
			break;
		case CommandPacket.ATTRIBUTE_GET_OFFSET:
			status = mgmtOutputReport(cmdPacket.getManagementPayload(), true,
					false, true);
			if (SNAPI_STATUS_SUCCESS == status) {
				retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				respPkt.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				respPkt.setOpcode(CommandPacket.ATTRIBUTE_GET_OFFSET);
			}
			break;
		// The four tunnel opcodes share one path and echo the requested opcode in the response.
		case CommandPacket.TUNNEL_REPORT_NEXT_HOP:
		case CommandPacket.TUNNEL_REPORT_CONTEXT:
		case CommandPacket.TUNNEL_SETUP:
		case CommandPacket.TUNNEL_BREAKDOWN:
			status = mgmtOutputReport(cmdPacket.getManagementPayload(), true,
					false, true);
			if (SNAPI_STATUS_SUCCESS == status) {
				retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				respPkt.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				respPkt.setOpcode(cmdPacket.getOpcode());
			}
			break;
		case CommandPacket.RMD_GET_PACKETSIZE:
			status = mgmtOutputReport(cmdPacket.getManagementPayload(), true,
					false, true);
			if (SNAPI_STATUS_SUCCESS == status) {
				retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				respPkt.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				respPkt.setOpcode(CommandPacket.RMD_GET_PACKETSIZE);
			}
			break;
		case CommandPacket.FLASH_RECORD:

            // The bulk route needs all four conditions: more than five bytes, byte 2 equal to the
            // FLASH_RECORD opcode, byte 4 equal to 5 and a vendor-specific interface found during
            // enumeration. Anything else goes through 28-byte HID management reports.
            payload = cmdPacket.getManagementPayload();
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
                    "processInterfaceCommand FLASH_RECORD payload "
                            + DebugConfig.GetLogHexString(payload));
            //Use bulk when the payload is a FLASH_RECORD request with status type 5 and bulk is available
            if(payload.length> 5
                        && payload[2] == CommandPacket.FLASH_RECORD
                        && payload[4] == 5 //Status type
                        && isBulkFirmwareUpdateAvailable()) {

                //Use bulk channel
                DebugConfig
                        .logAsMessage(
                                DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
                                TAG,
                                "processInterfaceCommand FLASH_RECORD command can use bulk channel");
                // Bulk chunks are 64 bytes with the remainder last: 150 bytes gives 150 / 64 = 2
                // remainder 22, so chunks of 64, 64 and 22. Each is a plain bulk write with no
                // report header and no status wait.
                if(payload.length > 64) {
                    DebugConfig
                            .logAsMessage(
                                    DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
                                    TAG,
                                    "processInterfaceCommand FLASH_RECORD bulk payload length is "
                                            + payload.length);
                    int startPosition = 0;
                    int numOfPackets = payload.length / 64;
                    if (payload.length % 64 != 0) {
                        numOfPackets += 1;
                    }
                    DebugConfig
                            .logAsMessage(
                                    DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
                                    TAG,
                                    "processInterfaceCommand FLASH_RECORD bulk num of packets required is "
                                            + numOfPackets);
                    byte[] packetData = null;
                    for (int i = 0; i < numOfPackets; i++) {

                        DebugConfig
                                .logAsMessage(
                                        DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
                                        TAG,
                                        "processInterfaceCommand FLASH_RECORD bulk packet # "
                                                + (i + 1) + " started");

                        if (i + 1 == numOfPackets) {
                            DebugConfig.logAsMessage(
                                    DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
                                    "processInterfaceCommand FLASH_RECORD bulk Sending Last Packet");
                            packetData = Arrays.copyOfRange(payload, startPosition,
                                    payload.length);
                            startPosition = payload.length;
                            // Send remaining bytes of payload
                            status = mgmtOutputReportBulk(packetData,cmdPacket.isWaitForResponse());

                        }
                        else {
                            DebugConfig.logAsMessage(
                                    DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
                                    "processInterfaceCommand FLASH_RECORD bulk Sending First/Intermediate Packet");
                            packetData = Arrays.copyOfRange(payload, startPosition,
                                    startPosition + 64);
                            startPosition += 64;
                            // Send next 64 bytes of payload
                            status = mgmtOutputReportBulk(packetData,cmdPacket.isWaitForResponse());

                        }
                        if (startPosition >= payload.length) {
                            DebugConfig
                                    .logAsMessage(
                                            DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
                                            TAG,
                                            "processInterfaceCommand FLASH_RECORD bulk startPosition is "
                                                    + startPosition
                                                    + " breaking loop");
                            break;
                        }
                    }
					// Success here means only that the last bulk write transferred data; mgmtData
					// holds whatever HID management data has accumulated, since this path awaits
					// no reply.
					if (SNAPI_STATUS_SUCCESS == status) {
						retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
						respPkt.addResponse(mgmtData.toByteArray());
						mgmtData.reset();
						respPkt.setOpcode(cmdPacket.getOpcode());
					}
                } else {
                    status = mgmtOutputReportBulk(cmdPacket.getManagementPayload(), cmdPacket.isWaitForResponse());

					if (SNAPI_STATUS_SUCCESS == status) {
						retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
						respPkt.addResponse(mgmtData.toByteArray());
						mgmtData.reset();
						respPkt.setOpcode(cmdPacket.getOpcode());
					}
                }
            } else {
                DebugConfig
                        .logAsMessage(
                                DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
                                TAG,
                                "processInterfaceCommand FLASH_RECORD command can't use bulk channel");
                // The HID fallback splits like ATTRIBUTE_SET, except that the final report waits
                // for a reply only when the command packet asks for one.
                if (payload.length > 28) {
                    DebugConfig
                            .logAsMessage(
                                    DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
                                    TAG,
                                    "processInterfaceCommand FLASH_RECORD payload length is "
                                            + payload.length);
                    int startPosition = 0;
                    int numOfPackets = payload.length / 28;
                    if (payload.length % 28 != 0) {
                        numOfPackets += 1;
                    }
                    DebugConfig
                            .logAsMessage(
                                    DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
                                    TAG,
                                    "processInterfaceCommand FLASH_RECORD num of packets required is "
                                            + numOfPackets);
                    byte[] packetData = null;
                    for (int i = 0; i < numOfPackets; i++) {

                        DebugConfig
                                .logAsMessage(
                                        DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
                                        TAG,
                                        "processInterfaceCommand FLASH_RECORD packet # "
                                                + (i + 1) + " started");

                        if (i == 0) {
                            DebugConfig.logAsMessage(
                                    DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
                                    "processInterfaceCommand FLASH_RECORD Sending First Packet");
                            packetData = Arrays.copyOfRange(payload, startPosition,
                                    startPosition + 28);
                            startPosition += 28;
                            // Send first 28 bytes of payload
                            status = mgmtOutputReport(packetData, true, true, false);

                        } else if (i + 1 == numOfPackets) {
                            DebugConfig.logAsMessage(
                                    DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
                                    "processInterfaceCommand FLASH_RECORD Sending Last Packet");
                            packetData = Arrays.copyOfRange(payload, startPosition,
                                    payload.length);
                            startPosition = payload.length;
                            // Send remaining bytes of payload
                            status = mgmtOutputReport(packetData, false, false, cmdPacket.isWaitForResponse());

                        }
                        else {
                            DebugConfig.logAsMessage(
                                    DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
                                    "processInterfaceCommand FLASH_RECORD Sending Intermediate Packet");
                            packetData = Arrays.copyOfRange(payload, startPosition,
                                    startPosition + 28);
                            startPosition += 28;
                            // Send intermediate 28 bytes of payload
                            status = mgmtOutputReport(packetData, false, true, false);

                        }
                        if (startPosition >= payload.length) {
                            DebugConfig
                                    .logAsMessage(
                                            DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
                                            TAG,
                                            "processInterfaceCommand FLASH_RECORD startPosition is "
                                                    + startPosition
                                                    + " breaking loop");
                            break;
                        }
                    }
                } else {

                    // A payload of 28 bytes or fewer goes out as one report with start set and no
                    // more flag.
                    status = mgmtOutputReport(cmdPacket.getManagementPayload(), true, false, cmdPacket.isWaitForResponse());


                }
                if (SNAPI_STATUS_SUCCESS == status) {
					retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
						respPkt.addResponse(mgmtData.toByteArray());
						mgmtData.reset();
						respPkt.setOpcode(cmdPacket.getOpcode());
				}
			}

			break;
		case CommandPacket.FLASH_START:
			status = mgmtOutputReport(cmdPacket.getManagementPayload(), true,
					false, true);
			if (SNAPI_STATUS_SUCCESS == status) {
				retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				respPkt.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				respPkt.setOpcode(cmdPacket.getOpcode());
			}
			break;
		case CommandPacket.VIBRATION_FEEDBACK:
			retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_OPCODE_NOT_SUPPORTED;
			break;
		// Capture commands await only the status report; nothing is added to respPkt.
		case CommandPacket.DEVICE_CAPTURE_IMAGE:
			status = captureModeOutputReport(IMAGE);
			if (SNAPI_STATUS_SUCCESS == status) {
				retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case CommandPacket.DEVICE_CAPTURE_BARCODE: // back to decode mode
			status = captureModeOutputReport(DECODE_DATA);
			if (SNAPI_STATUS_SUCCESS == status) {
				retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case CommandPacket.DEVICE_CAPTURE_VIDEO:
			status = captureModeOutputReport(VIDEO);
			if (SNAPI_STATUS_SUCCESS == status) {
				retValue = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		default:
			break;
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"processInterfaceCommand retuning " + retValue);
		return retValue;
	}

	@Override
	DCSSDKDefs.DCSSDK_RESULT processFasterFirmwareInterfaceCommand(byte[] payload, boolean waitForResponse) {
		// Faster firmware update is not supported on USB yet.
		Log.e(TAG, "Try to perform faster firmware update with USB connection. This is not supported yet");
		return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
	}

	/**
	 * Builds a fixed seven-byte management request, grows it to nine bytes with the action value
	 * at index 7 and a zero at index 8, and sends it as one report that waits for the reply.
	 */
	private int setAction(byte actionVal) {

		byte[] requestBuffer = { 0x00,
				0x09,
				0x05,
				0x00,
				0x17, 0x70, 0x58 };

		// Add action value to this request
		requestBuffer = Arrays.copyOf(requestBuffer, requestBuffer.length + 2);
		requestBuffer[requestBuffer.length - 2] = actionVal;
		requestBuffer[requestBuffer.length - 1] = 0x00;

		return mgmtOutputReport(requestBuffer, true, false, true);
	}

	/**
	 * Writes the data unchanged to the bulk OUT endpoint while holding IN_STATUS, so it cannot
	 * interleave with a HID command waiting for its status. A positive transfer count becomes
	 * SNAPI_STATUS_SUCCESS; no status report is awaited on this path.
	 */
	private int mgmtOutputReportBulk(byte[] data, boolean waitForResponse) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"mgmtOutputReportBulk started.");
		iCommandStatus = SNAPI_STATUS_TIMEOUT;

		synchronized (IN_STATUS) {
			DebugConfig
					.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
							TAG,
							"mgmtOutputReportBulk write command in bulk channel");

			// Send management data in bulk channel
			if (writeDataBulk(data) > 0) {
				DebugConfig.logAsMessage(
						DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
						TAG,
						"mgmtOutputReportBulk command write successful in Bulk channel.");
				iCommandStatus = SNAPI_STATUS_SUCCESS;
			} else {
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"mgmtOutputReportBulk returning " + iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * Wraps up to 28 payload bytes in a 32-byte management report: byte 0 is the report ID, byte 1
	 * the flags, byte 2 zero and byte 3 the payload length. It then waits up to 5 s for the status
	 * report and, when that status is success and waitForResponse is set, up to another 5 s for
	 * the management reply.
	 */
	private int mgmtOutputReport(byte[] data, boolean start, boolean hasMore,
			boolean waitForResponse) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"mgmtOutputReport started.");
		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		byte[] requestBuffer = new byte[32];
		requestBuffer[0] = REPORT_OUT_MGMT;
		// Both flags give 0xC0, start alone 0x40, more alone 0x80, and neither, as on the last of
		// several chunks, 0x00.
		if (start && hasMore) {
			requestBuffer[1] = (byte) (0x80 | 0x40);
		} else if (start) {
			requestBuffer[1] = 0x40;
		} else if (hasMore) {
			requestBuffer[1] = (byte) 0x80;
		} else {
			requestBuffer[1] = 0x00;
		}

		requestBuffer[2] = 0x00;
		// The length byte and the copy require data.length of at most 28; unused bytes of the
		// report stay zero.
		requestBuffer[3] = (byte) data.length;
		System.arraycopy(data, 0, requestBuffer, 4, data.length);

		// The write happens inside the monitor, so processStatus cannot notify until this thread
		// releases it by entering wait; a status report that comes back at once is therefore not
		// lost.
		synchronized (IN_STATUS) {
			DebugConfig
					.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
							TAG,
							"mgmtOutputReport write command in hid channel");

			// send management data in hid channel.
			if (writeData(requestBuffer) > 0) {
				DebugConfig
						.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
								TAG,
								"mgmtOutputReport command write successful. Wait for Status.");

				try {
					DebugConfig
							.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
									TAG,
									"mgmtOutputReport wait until IN_STATUS notify");
					// wait releases IN_STATUS and returns on notify or after 5 s; the two are not
					// told apart, so the result is whatever iCommandStatus holds at that point.
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"mgmtOutputReport Waiting completed");
					// The IN_STATUS monitor is still held here, but processMgmtData takes only
					// IN_MGMT_DATA, so the reader thread can still deliver the reply.
					if (iCommandStatus == SNAPI_STATUS_SUCCESS && waitForResponse) {
						DebugConfig
								.logAsMessage(
										DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
										TAG,
										"mgmtOutputReport STATUS is "
												+ " SNAPI_STATUS_SUCCESS. Wait for output data");
						synchronized (IN_MGMT_DATA) {
							try {
								DebugConfig
										.logAsMessage(
												DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
												TAG,
												"mgmtOutputReport wait until IN_MGMT_DATA notify");
								// processMgmtData notifies once a report without the continuation
								// marker completes the reply; the returned status stays as it is
								// if this wait times out.
								IN_MGMT_DATA.wait(MGMT_DATA_WAITING_TIMEOUT);
								DebugConfig.logAsMessage(
										DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
										"mgmtOutputReport Waiting completed. Data received");
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}

			else {
				// A zero or negative transfer count, including -1 when there is no connection,
				// skips the wait.
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"mgmtOutputReport returning " + iCommandStatus);
		return iCommandStatus;

	}

	/**
	 * Two-byte report of ID and state, followed by the status wait; the result is the device
	 * status byte, SNAPI_STATUS_TIMEOUT after 5 s without one, or SNAPI_STATUS_WRITE_FAILED.
	 */
	private int aimControlOutputReport(byte aimState) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"aimControlOutputReport started.");
		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		byte[] requestBuffer = new byte[2];
		requestBuffer[0] = REPORT_OUT_AIM;
		requestBuffer[1] = aimState;

		synchronized (IN_STATUS) {
			if (writeData(requestBuffer) > 0) {
				DebugConfig
						.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
								TAG,
								"aimControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig
							.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
									TAG,
									"aimControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"aimControlOutputReport Waiting completed");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"aimControlOutputReport returning " + iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * Sends the pull or release value under the trigger report ID and waits exactly as
	 * aimControlOutputReport does.
	 */
	private int triggerControlOutputReport(byte triggerState) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"triggerControlOutputReport started.");
		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		byte[] requestBuffer = new byte[2];
		requestBuffer[0] = REPORT_OUT_TRIGGER;
		requestBuffer[1] = triggerState;

		synchronized (IN_STATUS) {
			if (writeData(requestBuffer) > 0) {
				DebugConfig
						.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
								TAG,
								"triggerControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig
							.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
									TAG,
									"triggerControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"triggerControlOutputReport Waiting completed");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"triggerControlOutputReport returning " + iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * Sends enable or disable under the scan report ID with the same status wait.
	 */
	private int scanControlOutputReport(byte scanState) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"scanControlOutputReport started.");
		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		byte[] requestBuffer = new byte[2];
		requestBuffer[0] = REPORT_OUT_SCAN;
		requestBuffer[1] = scanState;

		synchronized (IN_STATUS) {
			if (writeData(requestBuffer) > 0) {
				DebugConfig
						.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
								TAG,
								"scanControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig
							.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
									TAG,
									"scanControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"scanControlOutputReport Waiting completed");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"scanControlOutputReport returning " + iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * Sends the DECODE_DATA, IMAGE or VIDEO mode byte under the capture report ID with the same
	 * status wait.
	 */
	private int captureModeOutputReport(byte captureMode) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"captureModeOutputReport started.");
		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		byte[] requestBuffer = new byte[2];
		requestBuffer[0] = REPORT_OUT_CAPTURE;
		requestBuffer[1] = captureMode;

		synchronized (IN_STATUS) {
			if (writeData(requestBuffer) > 0) {
				DebugConfig
						.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
								TAG,
								"captureModeOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig
							.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
									TAG,
									"captureModeOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"captureModeOutputReport Waiting completed");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"captureModeOutputReport returning " + iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * HID reader loop: each pass queues one 32-byte read on the HID IN endpoint, blocks in
	 * requestWait, and hands the whole array to processData when the request that completed is
	 * this one. The loop exits only through the two breaks or an exception.
	 */
	@Override
	public void run() {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"Reader Thread Started");
		while (true)
		{
			// A new buffer and request per pass, so processData and everything it calls may keep
			// the array without the next read overwriting it.
			ByteBuffer buffer = ByteBuffer.allocate(32);
			request = new UsbRequest();
			if (!request.initialize(mConnection, mEndpointHidIn)) {
				DebugConfig
						.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"Reader Thread returning. Cannot initialize UsbRequest");
				break;
			}

			if (!request.queue(buffer, 32)) {
				DebugConfig
						.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"Reader Thread returning. Cannot queue UsbRequest");
				break;
			}

			// requestWait returns whichever request on this connection completed; anything else,
			// including null, is ignored, and the request is closed and rebuilt.
			if (mConnection.requestWait() == request) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
						TAG,
						"Reader Thread Receive "
								+ DebugConfig
										.GetLogHexString(buffer.array()));
				processData(buffer.array());
			}
			request.close();
		}
	}

	/**
	 * Starts a thread that keeps one read queued on each bulk IN endpoint and runs a small state
	 * machine per stream: a header-sized read is parsed as a header, the body is then read in
	 * pieces of at most 1024 bytes until the announced length is reached, and the next read is a
	 * header again. The thread exits when the wait returns null, when a request cannot be queued
	 * again, or on the first wait that returns after disconnect.
	 */
	private void bulkReader() {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				ByteBuffer bufferImage = ByteBuffer.allocate(ProtocolDefs.BULK_IMAGE_HEADER_SIZE);
				ByteBuffer bufferVideo = ByteBuffer.allocate(ProtocolDefs.BULK_IMAGE_HEADER_SIZE);
				imagePacketCurrentLen = 0;
				videoPacketCurrentLen = 0;
				// Both requests must be queued before the loop starts; if the bulk connection or
				// either endpoint is missing, the thread ends here without reading.
				if (!initializeImageRequest(bufferImage))
					return;

				if (!initializeVideoRequest(bufferVideo))
					return;

				while (scannerConnected) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
							TAG, "bulkReader: Waiting for bulk data");

					// One wait serves both streams; the returned request's endpoint says which
					// buffer was filled.
					UsbRequest usbRequest = mConnectionBulk.requestWait();
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
							TAG, "bulkReader: Waiting completed");
					if (usbRequest == null) {
						DebugConfig
								.logAsMessage(
										DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
										TAG,
										"bulkReader: Waiting completed returned null. Exiting");
						break;
					} else {
						if (usbRequest.getEndpoint() == mEndpointBulkInImage) {
							DebugConfig.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
									"bulkReader: data received from image end point");
							// A position above zero is taken to mean data arrived; otherwise the
							// same buffer is queued again.
							if (bufferImage.position() > 0) {
								DebugConfig.logAsMessage(
										DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
										TAG,
										"bulkReader: image data available in buffer");
								if (imagePacketStart) {
									DebugConfig.logAsMessage(
											DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
											TAG,
											"bulkReader: image header packet received");
									// processImageHeader records the length and type and clears
									// imagePacketStart, so the next completion on this endpoint is
									// handled as body data.
									processImageHeader(bufferImage.array());
									// The first data read after an image header is the total
									// length the header gave, at most 1024 bytes.
									bufferImage = ByteBuffer
											.allocate(Math.min(imagePacketTotalLen, INTERMEDIATE_IMAGE_PACKET_SIZE));
									if (!initializeImageRequest(bufferImage))
										return;
								} else {
									// processImageData appends the whole buffer array, so each
									// read is sized to what is still expected. With a total of
									// 2500 bytes the reads are 1024, 1024 and 452: after 2048
									// bytes, 452 remain, which is below 1024.
									int currentLen = processImageData(bufferImage
											.array());
									// Zero means the image was complete and the counters were
									// reset, so the next read is header-sized.
									if (currentLen == 0) {
										DebugConfig
												.logAsMessage(
														DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
														TAG,
														"bulkReader: complete image received. Prepare for header.");
										bufferImage = ByteBuffer.allocate(ProtocolDefs.BULK_IMAGE_HEADER_SIZE);
									} else {
										int left = imagePacketTotalLen
												- currentLen;
										DebugConfig
												.logAsMessage(
														DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
														TAG,
														"bulkReader: "
																+ left
																+ " bytes are remaining in current image");
										if (left < INTERMEDIATE_IMAGE_PACKET_SIZE) {
											bufferImage = ByteBuffer
													.allocate(left);
										} else {
											bufferImage = ByteBuffer
													.allocate(INTERMEDIATE_IMAGE_PACKET_SIZE);
										}
									}
									if (!initializeImageRequest(bufferImage))
										return;
								}
							} else {
								DebugConfig
										.logAsMessage(
												DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
												TAG,
												"bulkReader: No data available in image buffer");
								if (!initializeImageRequest(bufferImage))
									return;
							}
						} else if (usbRequest.getEndpoint() == mEndpointBulkInVideo) {
							DebugConfig.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
									"bulkReader: data received from video end point");
							if (bufferVideo.position() > 0) {
								DebugConfig.logAsMessage(
										DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
										TAG,
										"bulkReader: video data available in buffer");
								// A header that fails processVideoHeader's checks returns 0 and
								// leaves videoPacketStart set, so another header-sized read
								// follows instead of body data.
								if (videoPacketStart) {
									DebugConfig.logAsMessage(
											DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
											TAG,
											"bulkReader: video header packet received");
									int totalLength = processVideoHeader(bufferVideo
											.array());
									if (totalLength > 0) {
										DebugConfig
												.logAsMessage(
														DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
														TAG,
														"bulkReader: video header is correct. totalLength is "
																+ totalLength);
										// A length of exactly 1024 takes this branch; either way
										// the first body read is at most 1024 bytes.
										if (totalLength <= INTERMEDIATE_IMAGE_PACKET_SIZE) {
											DebugConfig
													.logAsMessage(
															DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
															TAG,
															"bulkReader: total size is below INTERMEDIATE_IMAGE_PACKET_SIZE");
											bufferVideo = ByteBuffer
													.allocate(totalLength);
										} else {
											DebugConfig
													.logAsMessage(
															DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
															TAG,
															"bulkReader: total size is greater than INTERMEDIATE_IMAGE_PACKET_SIZE");
											bufferVideo = ByteBuffer
													.allocate(INTERMEDIATE_IMAGE_PACKET_SIZE);
										}
									} else {
										DebugConfig
												.logAsMessage(
														DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
														TAG,
														"bulkReader: video header is not correct. Read BULK_IMAGE_HEADER_SIZE again");
										bufferVideo = ByteBuffer.allocate(ProtocolDefs.BULK_IMAGE_HEADER_SIZE);
									}
									if (!initializeVideoRequest(bufferVideo))
										return;
								} else {
									// Video bodies use the same remaining-length sizing as images,
									// ending in videoEvent when the frame is complete.
									int currentLen = processVideoData(bufferVideo
											.array());
									if (currentLen == 0) {
										DebugConfig
												.logAsMessage(
														DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
														TAG,
														"bulkReader: complete video frame received. Prepare for header.");
										bufferVideo = ByteBuffer.allocate(ProtocolDefs.BULK_IMAGE_HEADER_SIZE);
									} else {
										int left = videoPacketTotalLen
												- currentLen;
										DebugConfig
												.logAsMessage(
														DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
														TAG,
														"bulkReader: "
																+ left
																+ " bytes are remaining in current video frame");
										if (left < INTERMEDIATE_IMAGE_PACKET_SIZE) {
											bufferVideo = ByteBuffer
													.allocate(left);
										} else {
											bufferVideo = ByteBuffer
													.allocate(INTERMEDIATE_IMAGE_PACKET_SIZE);
										}
									}
									if (!initializeVideoRequest(bufferVideo))
										return;
								}
							} else {
								DebugConfig
										.logAsMessage(
												DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
												TAG,
												"bulkReader: No data available in video buffer");
								if (!initializeVideoRequest(bufferVideo))
									return;
							}
						}
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Builds a new request for the video endpoint and queues the full buffer capacity; returns
	 * false when the bulk connection or endpoint is absent or the request cannot be initialized or
	 * queued, which ends the bulk reader.
	 */
	private boolean initializeVideoRequest(ByteBuffer bufferVideo) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"initializeVideoRequest: started. bufferImage capacity = "
						+ bufferVideo.capacity());
		videoRequest = new UsbRequest();

		if (mConnectionBulk == null || mEndpointBulkInVideo == null) {
			DebugConfig
					.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
							TAG,
							"initializeImageRequest: returning. Connection or endpoint not available.");
			return false;
		}

		if (!videoRequest.initialize(mConnectionBulk, mEndpointBulkInVideo)) {
			DebugConfig
					.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"bulkReader: returning. Cannot initialize UsbRequest");
			return false;
		}

		if (!videoRequest.queue(bufferVideo, bufferVideo.capacity())) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"bulkReader: returning. Cannot queue UsbRequest");
			return false;
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"initializeImageRequest: returning.");
		return true;
	}

	/**
	 * Same as initializeVideoRequest for the image endpoint and buffer.
	 */
	private boolean initializeImageRequest(ByteBuffer bufferImage) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"initializeImageRequest: started. bufferImage capacity = "
						+ bufferImage.capacity());
		imageRequest = new UsbRequest();

		if (mConnectionBulk == null || mEndpointBulkInImage == null) {
			DebugConfig
					.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
							TAG,
							"initializeImageRequest: returning. Connection or endpoint not available.");
			return false;
		}

		if (!imageRequest.initialize(mConnectionBulk, mEndpointBulkInImage)) {
			DebugConfig
					.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"initializeImageRequest: returning. Cannot initialize UsbRequest");
			return false;
		}

		if (!imageRequest.queue(bufferImage, bufferImage.capacity())) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"initializeImageRequest: returning. Cannot queue UsbRequest");
			return false;
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"initializeImageRequest: returning.");
		return true;
	}

	/**
	 * Appends the chunk and, once the collected count reaches the announced total, raises
	 * videoEvent with the whole frame and resets, returning 0; otherwise returns the running count
	 * bulkReader uses to size the next read.
	 */
	private int processVideoData(byte[] data) {
		try {

			videoData.write(data);
			videoPacketCurrentLen += data.length;
			DebugConfig
					.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
							TAG,
							"processBulkData: multiPacket data current length = "
									+ videoPacketCurrentLen);

			// Reaching or passing the total completes the frame; since reads are sized to the
			// remainder, the count normally lands exactly on it.
			if (videoPacketCurrentLen >= videoPacketTotalLen) {
				videoEvent(videoData.toByteArray());
				videoData.reset();
				videoPacketStart = true;
				videoPacketCurrentLen = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return videoPacketCurrentLen;
	}

	/**
	 * Collects image bytes like processVideoData but, on completion, picks the event by imageType:
	 * BMP, TIFF and JPG bytes go to imageEvent as they are, IMP data goes to binaryDataEvent or
	 * through the ISO 15434 parser, and other types are logged and dropped.
	 */
	private int processImageData(byte[] data) {
		try {
			imageData.write(data);
			imagePacketCurrentLen += data.length;
			DebugConfig
					.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
							TAG,
							"processBulkData: image data current length = "
									+ imagePacketCurrentLen);
			if (imagePacketCurrentLen >= imagePacketTotalLen) {
				byte[] image = imageData.toByteArray();
				switch (imageType) {
				case BulkIdcImageMetadata.IDCImageEncoding.BMP:
					imageEvent(image);
					break;
				case BulkIdcImageMetadata.IDCImageEncoding.TIFF:
					imageEvent(image);
					break;
				case BulkIdcImageMetadata.IDCImageEncoding.JPG:
					imageEvent(image);
					break;
				case BulkIdcImageMetadata.IDCImageEncoding.IMP:
					// The IDC configuration of the base class's static SDK handler decides the IMP
					// route at the moment the image completes.
					if(Scanner.sdkHandler.dcssdkGetIDCConfig().getSendIDCDataAsBinaryEventEnabledFlag()) {
						binaryDataEvent(image);
					}
					else {
						processISO15434DocCap(image);
					}
					break;
				default:
					DebugConfig.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
							TAG,
							" processBulkData:  Invalid image type received = "
									+ imageType);
					break;
				}
				// The reset follows the dispatch, so every branch, the dropped one included,
				// leaves the stream ready for the next header.
				imageData.reset();
				imagePacketStart = true;
				imagePacketCurrentLen = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imagePacketCurrentLen;
	}

	/**
	 * Reads the total length as a little-endian 32-bit value from bytes 0 to 3 and the encoding
	 * from byte 8; hex bytes 10 27 00 00 give 0x2710 = 10000. A buffer of another size leaves the
	 * total at 0 and imagePacketStart set.
	 */
	private int processImageHeader(byte[] data) {
		imagePacketTotalLen = 0;
		if (data.length == ProtocolDefs.BULK_IMAGE_HEADER_SIZE) {
			imagePacketTotalLen = SnapiImageDecodeData
					.getPacketDataTotalLenth(data);
			DebugConfig
					.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
							TAG,
							"processBulkHeader: Image data total length = "
									+ imagePacketTotalLen);
			imageType = data[8] & 0xff;
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"processBulkHeader: Image type value = " + imageType);
			imagePacketStart = false;
		}
		return imagePacketTotalLen;
	}

	/**
	 * Parses the same header layout as processImageHeader but accepts it only when the length is
	 * not negative and the type is MP4_INTERLACE; otherwise returns 0 so bulkReader reads another
	 * header. A length whose top bit is set comes out negative and is rejected.
	 */
	private int processVideoHeader(byte[] data) {
		videoPacketTotalLen = 0;
		if (data.length == ProtocolDefs.BULK_IMAGE_HEADER_SIZE) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"processVideoHeader: Received "
							+ DebugConfig.GetLogHexString(data));
			videoPacketTotalLen = SnapiImageDecodeData
					.getPacketDataTotalLenth(data);
			DebugConfig
					.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
							TAG,
							"processVideoHeader: Video data total length = "
									+ videoPacketTotalLen);
			// Writes the shared imageType field that processImageData also reads.
			imageType = data[8] & 0xff;
			if ((videoPacketTotalLen < 0)
					|| imageType != BulkVideoMetadata.IDCVideoEncoding.MP4_INTERLACE) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"processVideoHeader: This is not a valid header packet");
				videoPacketTotalLen = 0;
				return videoPacketTotalLen;
			}
			videoPacketStart = false;
		}
		return videoPacketTotalLen;
	}

	/* ISO 15434 */
	private void processISO15434DocCap(byte[] data) {
		// Checks the outer frame before walking the envelopes: bytes 0 to 3 are a big-endian
		// length of everything after them, byte 4 the message type, bytes 5 to 8 the ISO 15434
		// header ending in a record separator, and the last byte end of transmission. For a
		// 120-byte buffer the length field must hold 116. Any mismatch is logged and the buffer
		// dropped.
		try {
			byte[] header = data;
			// header[0] is shifted unmasked; its sign-extended bits are pushed out above bit 31,
			// so the result equals the masked form.
			int dataSize = header[0] << 24 | (header[1] & 0xFF) << 16
					| (header[2] & 0xFF) << 8 | (header[3] & 0xFF);
			dataSize += 4;
			if (dataSize != data.length)
				throw new Exception("bytes received doesn't match packet length ("
						+ dataSize + " vs " + data.length + ")");

			/* check packet MSG type */
			if (header[4] != MSG_EASYCAP)
				throw new Exception("invalid MSG type. Got " + header[4]
						+ " expected " + MSG_EASYCAP);

			/* check ISO 15434 envelope header */
			// check application indicator followed by Rs
			if ((header[5] != '[') || (header[6] != ')') || (header[7] != '>')
					|| (header[8] != ISO_RS))
				throw new Exception("invalid MSG header");

			// check ISO15434 trailier
			if (data[data.length - 1] != ISO_EOT)
				throw new Exception("invalid MSG trailer. Got "
						+ data[data.length - 1] + " expected " + ISO_EOT);
		} catch (Exception e) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"Bad ISO15434 envelope: " + e.getMessage() );

			return;
		}

		try {
			// Walking starts at index 9, right after the record separator that ends the header.
			ISO15434formatEnvelope envelope = new ISO15434formatEnvelope(data, 9);

			// Each getNext call moves to the next format 09 envelope; envelopes handled before a
			// later error have already raised their events.
			while (envelope.getNext()) {

				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"Envelop file type : " + envelope.getFileType());
				// A barcode envelope's first data byte is taken as the code type and the rest as
				// the barcode: a 13-byte data field yields a 12-byte barcode.
				if (envelope.getFileType().equals("BarCode")) {
					byte[] barcodeData = new byte[envelope.getDataLength() - 1];
					System.arraycopy(data, envelope.getDataIndex() + 1, barcodeData, 0,
							envelope.getDataLength() - 1);
					barcodeEvent(barcodeData, data[envelope.getDataIndex()]);
				} else { // image

					int imageStart = envelope.getDataIndex();

					/* skip Volume B header for streamed images */
					int skipSize = 0;
					// && binds tighter than ||, so this matches either three-character prefix; a
					// match moves the start three bytes forward.
					if ((data[imageStart] == ']') && (data[imageStart + 1] == 'Z')
							&& (data[imageStart + 2] == '3') || (data[imageStart] == 'P') &&
							(data[imageStart+1] == '0') && (data[imageStart + 2] == 'X')) {
						skipSize = 3;
					}

					// After the optional prefix, byte 1 must be zero and bytes 2 to 5 hold a
					// big-endian bitmap length; with the 6-byte head, that length must fill the
					// envelope exactly, as a 1000-byte bitmap in a 1006-byte data field, or 1009
					// bytes with the prefix.
					imageStart += skipSize;
					/* making sure it is actual bitmap */
					int bitMmapSize = ((data[imageStart + 2] << 24) | (data[imageStart + 3] & 0xFF) << 16
							| (data[imageStart + 4] & 0xFF) << 8 | (data[imageStart + 5] & 0xFF));

					// make sure it is bitmap
					if (data[imageStart + 1] != 0x00) {
						throw new Exception("expected sigcap type of 0. Got " + data[imageStart + 1]);
					}

					if (bitMmapSize + 6 != envelope.getDataLength() - skipSize) {
						throw new Exception("length mismatch between bitmap and ISO msg:" +
								+ (bitMmapSize + 6) + " vs "
								+ envelope.getDataLength());
					}
					// SendCaptureImage reads the length again and emits only the bitmap bytes
					// after the 6-byte head.
					SendCaptureImage(data, imageStart);
				}
			}
		} catch (Exception e) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"Bad ISO15434 message: " + e.getMessage() );
			return;
		}

	}

	/**
	 * Scans input from its first byte and adds startPos to the hit, because callers pass a slice
	 * that begins at startPos in a larger array: for a slice taken from index 12 with the byte at
	 * slice position 3, it returns 15. Returns -1 when the byte is absent, without adding
	 * startPos.
	 */
	public static int indexOf(byte[] input, byte searchByte, int startPos) {

		for (int i = 0; i < input.length; i++) {

			if (input[i] == searchByte) {

				return startPos + i;

			}

		}

		return -1;

	}

	/**
	 * Rechecks the size field at strtPos. The event data is the bitmap that starts at strtPos + 6.
	 */
	private void SendCaptureImage(byte[] data, int strtPos) {
		/* making sure it is actual bitmap */
		int bitMmapSize = ((data[strtPos + 2] << 24) | (data[strtPos + 3] & 0xFF) << 16 | (data[strtPos + 4] & 0xFF) << 8 | (data[strtPos + 5] & 0xFF));

		// A bitmap that would run past the end of data is not emitted at all.
		if ((bitMmapSize + strtPos + 6) <= data.length) {
			byte[] bmpBytes = new byte[bitMmapSize];
			imageEvent(Arrays.copyOfRange(data, strtPos + 6, strtPos + 6 + bitMmapSize));
		}
	}

	/**
	 * Sends an LED state under its report ID with the same status wait as the other two-byte
	 * control reports.
	 */
	private int sendLEDControlOutputReport(byte ledState) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"sendLEDControlOutputReport started.");
		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		byte[] requestBuffer = new byte[2];
		requestBuffer[0] = REPORT_OUT_LED;
		requestBuffer[1] = ledState;

		synchronized (IN_STATUS) {
			if (writeData(requestBuffer) > 0) {
				DebugConfig
						.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
								TAG,
								"sendLEDControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig
							.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
									TAG,
									"sendLEDControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"sendLEDControlOutputReport Waiting completed");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"sendLEDControlOutputReport returning " + iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * Sends a beep code under its report ID with the same status wait as the other two-byte
	 * control reports.
	 */
	private int sendBeeperControlOutputReport(byte beepCode) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"sendBeeperControlOutputReport started.");
		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		byte[] requestBuffer = new byte[2];
		requestBuffer[0] = REPORT_OUT_BEEP;
		requestBuffer[1] = beepCode;

		synchronized (IN_STATUS) {
			if (writeData(requestBuffer) > 0) {
				DebugConfig
						.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
								TAG,
								"sendBeeperControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig
							.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
									TAG,
									"sendBeeperControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"sendBeeperControlOutputReport Waiting completed");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
			}
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"sendBeeperControlOutputReport returning " + iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * Acknowledges an input report by naming its report ID and a status byte. It does not wait on
	 * IN_STATUS: it is called from the HID reader thread, the only thread that delivers status, so
	 * such a wait could not be satisfied.
	 */
	private int sendStatusOutputReport(byte reportID, byte data) {
		byte[] requestBuffer = new byte[4];
		requestBuffer[0] = REPORT_OUT_STATUS;
		requestBuffer[1] = reportID;
		requestBuffer[2] = data;
		requestBuffer[3] = 0;
		return writeData(requestBuffer);
	}

	/**
	 * Sends the report as a control transfer with a timeout of 0, which Android treats as no
	 * timeout; returns the transferred byte count or a negative value, and -1 when no HID
	 * connection exists.
	 */
	private int writeData(byte[] data) {
		if (mConnection != null) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"writeData " + DebugConfig.GetLogHexString(data));
			return mConnection.controlTransfer(0x21, 0x09, 0x0201, 0, data,
					data.length, 0);
		}
		return -1;
	}

	/**
	 * Bulk counterpart of writeData on the OUT endpoint found during enumeration, also without a
	 * timeout; -1 when no bulk connection exists.
	 */
	private int writeDataBulk(byte[] data) {
		if (mConnectionBulk != null) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"writeDataBulk " + DebugConfig.GetLogHexString(data));
			return mConnectionBulk.bulkTransfer(mEndpointBulkOut, data,
					data.length, 0);
		
		}
		return -1;
	}

	/**
	 * Dispatches one 32-byte HID input report by its first byte, but only while at least one
	 * scanner reports active; otherwise the report is dropped. Decode, large decode and management
	 * handlers get the report without its ID byte, while the status and notification handlers get
	 * it whole.
	 */
	private void processData(byte[] data) {
		if (isAtleastOneActive()) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"processData started report ID = " + data[0]);
			byte snapiDataReportID = SnapiData.getReportID(data);
			switch (snapiDataReportID) {
			case REPORT_IN_STATUS:
				processStatus(data);
				break;
			case REPORT_IN_DECODE_DATA:
				DebugConfig
						.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
								TAG,
								"processData send STATUS_SUCCESS for  REPORT_IN_DECODE_DATA");
				// The acknowledgement goes out before the fragment is processed, so the device is
				// answered before any event handler runs on this thread.
				sendStatusOutputReport(REPORT_IN_DECODE_DATA, STATUS_SUCCESS);
				processDecodeData(SnapiData.getPayload(data));
				break;
			case REPORT_IN_NOTIFICATION:
				DebugConfig
						.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
								TAG,
								"processData send STATUS_SUCCESS for  REPORT_IN_NOTIFICATION");
				sendStatusOutputReport(REPORT_IN_NOTIFICATION, STATUS_SUCCESS);
				processNotification(data);
				break;
			case REPORT_IN_LARGE_DECODE_DATA:
				DebugConfig
						.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
								TAG,
								"processData send STATUS_SUCCESS for  REPORT_IN_LARGE_DECODE_DATA");
				sendStatusOutputReport(REPORT_IN_LARGE_DECODE_DATA,
						STATUS_SUCCESS);
				processLargeDecodeData(SnapiData.getPayload(data));
				break;
			case REPORT_IN_MGMT:
				DebugConfig
						.logAsMessage(
								DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
								TAG,
								"processData send STATUS_SUCCESS for  REPORT_IN_MGMT");
				sendStatusOutputReport(REPORT_IN_MGMT, STATUS_SUCCESS);
				processMgmtData(SnapiData.getPayload(data));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Writes the bytes to a timestamped file in external storage, deleting any file of the same
	 * name first; write errors are logged, not thrown.
	 */
	private void saveImage(byte[] imageBytes, int imagetype) {
		File file = new File(Environment.getExternalStorageDirectory(),
				getFileName(imagetype));
		if (file.exists()) {
			file.delete();
		}

		try {
			FileOutputStream fos = new FileOutputStream(file.getPath());
			fos.write(imageBytes);
			fos.close();
		} catch (java.io.IOException e) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"saveImage Exception " + e);
		}
	}

	/**
	 * Builds ASSDK_IMG_ followed by a local timestamp to the second and an extension chosen by
	 * encoding; an unknown type gets no extension, and two calls within the same second produce
	 * the same name.
	 */
	private String getFileName(int type) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String currentDateandTime = sdf.format(new Date());
		currentDateandTime = "ASSDK_IMG_" + currentDateandTime;
		switch (type) {
		case BulkIdcImageMetadata.IDCImageEncoding.BMP:
			currentDateandTime += "_.bmp";
			break;
		case BulkIdcImageMetadata.IDCImageEncoding.TIFF:
			currentDateandTime += "_.tif";
			break;
		case BulkIdcImageMetadata.IDCImageEncoding.JPG:
			currentDateandTime += "_.jpg";
			break;
		default:
			break;
		}
		return currentDateandTime;
	}

	/**
	 * Appends the reply fragment of one management report to mgmtData. Once a report arrives
	 * without the continuation marker the reply is complete: an RMD_EVENT is raised as an event
	 * and cleared, and anything else wakes the command thread waiting in mgmtOutputReport, which
	 * then reads and resets mgmtData.
	 */
	private void processMgmtData(byte[] data) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"processMgmtData started for " + DebugConfig.GetLogHexString(data));
		try {

			DebugConfig
					.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
							TAG,
							"processMgmtData writing "
									+ DebugConfig.GetLogHexString(SnapiMgmtData
											.getMgmtData(data)));
			mgmtData.write(SnapiMgmtData.getMgmtData(data));
			DebugConfig
					.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
							TAG,
							"processMgmtData mgmt data enqueue into buffer. Buffer = "
									+ DebugConfig.GetLogHexString(mgmtData
											.toByteArray()));
		} catch (IOException e) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"processMgmtData Exception occurred. " + e.getMessage());
			e.printStackTrace();
		}

		
		// Until a report without the continuation marker arrives, fragments only accumulate.
		if (!SnapiMgmtData.isContinuation(data)) {
			DebugConfig
					.logAsMessage(
							DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
							TAG,
							"processMgmtData continuation over buffer = "
									+ DebugConfig.GetLogHexString(mgmtData
											.toByteArray()));
			// The opcode is read from the whole accumulated reply, not from the last fragment
			// alone.
			int opCode = Scanner.RSMResponse.getOpcode(mgmtData.toByteArray());
			// An RMD_EVENT is unsolicited, everything else answers a pending command
			if (CommandPacket.RMD_EVENT == opCode) {
				rsmEvent(mgmtData.toByteArray());
				mgmtData.reset();
			} else {
				synchronized (IN_MGMT_DATA) {
					DebugConfig
							.logAsMessage(
									DebugConfig.DEBUG_TYPE.TYPE_DEBUG,
									TAG,
									"processMgmtData notify IN_MGMT_DATA");
					// Wakes a single waiter, the command blocked in mgmtOutputReport; mgmtData is
					// left for that command to read and reset.
					IN_MGMT_DATA.notify();
				}
	
			}
		}
	}

	/**
	 * Same accumulation as processDecodeData but with 16-bit little-endian packet count, packet
	 * number and code type. Packet numbers start at 0, so with a count of 3 the barcode is emitted
	 * after packet 2; the event is raised only while this scanner is active, but the buffer is
	 * reset either way.
	 */
	private void processLargeDecodeData(byte[] data) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"processLargeDecodeData started");
		try {

			DebugConfig
					.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"processLargeDecodeData decode data enqueue into buffer");
			// Shares decodeData with processDecodeData; the fragment length comes from byte 4 and
			// its data starts at byte 7.
			decodeData.write(SnapiLargeDecodeData.getDecodeData(data));
		} catch (IOException e) {
			DebugConfig
					.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"processLargeDecodeData Exception occurred. "
									+ e.getMessage());
			e.printStackTrace();
		}

		int totalPackets = SnapiLargeDecodeData.getNumOfPackets(data);

		int packetNum = SnapiLargeDecodeData.getPacketNumber(data) + 1;
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"processLargeDecodeData packets " + packetNum
						+ " received out of " + totalPackets);
		if (packetNum == totalPackets) {
			byte[] barcode = decodeData.toByteArray();
			int codeType = SnapiLargeDecodeData.getCodeType(data);
			DebugConfig
					.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"processLargeDecodeData Barcode Data = "
									+ DebugConfig.GetLogHexString(barcode)
									+ " Type = " + codeType);
			if (isActive()) {
				barcodeEvent(barcode, codeType);

			}
			decodeData.reset();
		}

	}

	/**
	 * Receives the whole report: byte 1 names the report being answered and byte 2 is the status.
	 * The status is stored before the monitor is taken, so the waiting command sees it as soon as
	 * it wakes.
	 */
	private void processStatus(byte[] data) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"processStatus started");

		byte inReportID = data[1];
		iCommandStatus = data[2];

		synchronized (IN_STATUS) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"processStatus notify IN_STATUS");
			IN_STATUS.notify();
		}
	}

	/**
	 * Appends one decode fragment, with its length in byte 2 and data from byte 5, to decodeData;
	 * on the last fragment it raises barcodeEvent with the joined bytes and the unsigned code type
	 * from byte 3 while this scanner is active, then resets the buffer.
	 */
	private void processDecodeData(byte[] data) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"processDecodeData started");
		try {
			DebugConfig
					.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"processDecodeData decode data enqueue into buffer");
			decodeData.write(SnapiDecodeData.getDecodeData(data));
		} catch (IOException e) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"processDecodeData Exception occurred. " + e.getMessage());
			e.printStackTrace();
		}

		// Both sides are byte values so they compare with the same sign. With 3 packets, numbered
		// 0, 1 and 2, the barcode completes when 2 + 1 = 3.
		int totalPackets = SnapiDecodeData.getNumOfPackets(data);
		int packetNum = (byte) (SnapiDecodeData.getPacketNumber(data) + 1);
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"processDecodeData packets " + packetNum + " received out of "
						+ totalPackets);
		if (packetNum == totalPackets) {
			byte[] barcode = decodeData.toByteArray();
			int codeType = SnapiDecodeData.getCodeType(data);
			DebugConfig
					.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"processDecodeData Barcode Data = "
									+ DebugConfig.GetLogHexString(barcode)
									+ " Type = " + codeType);
			if (isActive()) {
				barcodeEvent(barcode, codeType);

			}
			decodeData.reset();
		}
	}

	/**
	 * Must be set before initialize, since enumeration opens the device through this manager.
	 */
	protected void setUSBManager(UsbManager manager) {
		mUSBManager = manager;
	}

	/**
	 * A null device makes enumeration throw inside its own try, so initialize then returns false.
	 */
	protected void setHWDevice(UsbDevice device) {
		mHWDevice = device;
	}

	/**
	 * Only the bulk reader checks this flag; the HID reader loop ends when its connection is
	 * closed. Closing a connection releases its claimed interface.
	 */
	public void disconnect() {
		// The bulk reader sees the cleared flag only after its current requestWait returns.
		scannerConnected = false;
		if (mConnection != null)
			mConnection.close();
		if (mConnectionBulk != null)
			mConnectionBulk.close();
	}

	/**
	 * Renames the scanner to the first six characters of the model, a colon and the serial number,
	 * so model ABCDEFGH with serial 123 becomes ABCDEF:123. A model of six characters or fewer, or
	 * a missing model or serial, leaves the name unchanged.
	 */
	public void updateScannerName() {
		String scannerModel = getScannerModel();
		String scannerHWSerialNumber = getSerialNumber();
		if (scannerModel != null && scannerHWSerialNumber != null
				&& scannerModel.length() > 6) {
			scannerModel = scannerModel.substring(0, 6) + ":";
			setScannerName(scannerModel + scannerHWSerialNumber);
		}
	}

	/**
	 * Sets the scanner active for the duration of setup and clears the flag again whatever the
	 * outcome. After a successful enumeration the HID reader is already running, so the setup
	 * calls that follow can send commands and receive their status. scannerConnected is set before
	 * bulkReader so its loop condition holds again after an earlier disconnect. Returns whether
	 * enumeration claimed an interface.
	 */
	public boolean initialize(SDKHandler sdkHandler) {
		setActive(true);
		boolean connected = enumerateEndPointsAndStartReading();
		if (connected) {
			scannerConnected = true;
			bulkReader();
			getPacketSize();
			updateAssetInfo();
			updateScannerName();
			setTunnelAddress("1");
			setSdkHandler(sdkHandler);
			enumerateAuxScanners(this);
			setupScannerForEvents();
			setReady(true);
		}
		setActive(false);
		return connected;
	}

    /**
     * Notifications are acknowledged but not processed.
     *
     * @param payload
     */
    private void processNotification(byte[] payload) {
    }

	private int vibrationFeedback() {
		// Not supported
		return 0;
	}

	@Override
	boolean isSsiPlusSupported() {
		return false;
	}

	/**
	 * Byte 0 is the report ID and the rest is the payload, so a 32-byte read gives a 31-byte
	 * payload.
	 */
	private static class SnapiData {
		static byte getReportID(byte[] data) {
			return data[0];
		}

		static byte[] getPayload(byte[] data) {
			return Arrays.copyOfRange(data, 1, data.length);
		}
	}

	/**
	 * Encoding values compared with header byte 8 in processImageData and getFileName.
	 */
	private static class BulkIdcImageMetadata {
		private static class IDCImageEncoding {
			// IDC Image Formats
			static final int BMP = 0x33;
			static final int JPG = 0x31;
			static final int TIFF = 0x34;
			static final int IMP = 0xB5;
		}
	}

	/**
	 * The only video encoding processVideoHeader accepts.
	 */
	private static class BulkVideoMetadata {
		// Video Format
		private static class IDCVideoEncoding {
			static final byte MP4_INTERLACE = 0x31;
		}
	}

	/**
	 * Management payload layout after the report ID: byte 0 is 0x10 on a continuation, byte 1 the
	 * fragment length, then the fragment itself.
	 */
	private static class SnapiMgmtData {
		static boolean isContinuation(byte[] data) {
			return data[0] == 0x10;
		}

		static byte getDataLength(byte[] data) {
			return data[1];
		}

		static byte[] getMgmtData(byte[] data) {
			return Arrays.copyOfRange(data, 2, 2 + data[1]);
		}
	}

	/**
	 * Decode payload layout after the report ID: packet count, zero-based packet number, fragment
	 * length, code type, one further byte, then the fragment from byte 5.
	 */
	private static class SnapiDecodeData {
		static byte getNumOfPackets(byte[] data) {
			return data[0];
		}

		static byte getPacketNumber(byte[] data) {
			return data[1];
		}

		static byte getLength(byte[] data) {
			return data[2];
		}

		static short getCodeType(byte[] data) {
			return (short) (data[3] & 0xFF);
		}

		static byte[] getDecodeData(byte[] data) {
			return Arrays.copyOfRange(data, 5, 5 + getLength(data));
		}
	}

	/**
	 * Assembles bytes 0 to 3 as a little-endian 32-bit length; bytes 00 04 00 00 give 1024.
	 */
	private static class SnapiImageDecodeData {
		static int getPacketDataTotalLenth(byte[] data) {
			return ((data[3] & 0xFF) << 24) | ((data[2] & 0xFF) << 16)
					| ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
		}
	}

	/**
	 * Large decode payload layout with little-endian 16-bit fields: count at bytes 0 and 1, packet
	 * number at 2 and 3, fragment length at 4, code type at 5 and 6, fragment from 7. Bytes 03 00
	 * give a count of 3.
	 */
	private static class SnapiLargeDecodeData {
		static int getNumOfPackets(byte[] data) {
			return (((data[1] & 0xFF) << 8) | (data[0] & 0xFF));
		}

		static int getPacketNumber(byte[] data) {
			return (((data[3] & 0xFF) << 8) | (data[2] & 0xFF));
		}

		static byte getLength(byte[] data) {
			return data[4];
		}

		static int getCodeType(byte[] data) {
			return (((data[6] & 0xFF) << 8) | (data[5] & 0xFF));
		}

		static byte[] getDecodeData(byte[] data) {
			return Arrays.copyOfRange(data, 7, 7 + getLength(data));
		}
	}

    /* ISO format Classes */

	private class ISO15434formatEnvelope {
		/**
		 * Cursor over a whole document capture buffer; getNext advances index and, on success,
		 * leaves the file type, data offset and data length of the envelope it found.
		 */
		private String fileType;
		private int index = 0;
		private byte[] data;
		private int dataIndex;
		private int dataLength;

		public ISO15434formatEnvelope(byte[] packet, int startIndex) {
			data = packet;
			index = startIndex;
		}

		public String getFileType() {
			return fileType;
		}

		public int getDataLength() {
			return dataLength;
		}

		public int getDataIndex() {
			return dataIndex;
		}

		/**
		 * Skips envelopes 01 and 03 to 08 by jumping past their next record separator, stops at
		 * envelope 09, and fails on any other two-digit number. For 09 it expects a group
		 * separator, the file type up to the next one, a further field that is skipped, the data
		 * length in decimal digits, the data and a record separator, then leaves index after that
		 * separator. Returns false on any mismatch, with the error logged.
		 */
		public Boolean getNext() {
			Boolean foundEnv09 = false;
			int rs;
			// Reaching end of transmission before a 09 envelope yields false, which ends the
			// caller's walk.
			while (data[index] != ISO_EOT) {
				try {
					rs = 0;

					// parse the envelope value -----
					String str = new String(
							Arrays.copyOfRange(data, index, index + 2),
							"UTF-8");
					// The two bytes must be ASCII digits; "09" parses to 9, while anything
					// non-numeric throws and makes getNext return false.
					int envVal = Integer.parseInt(str);
					switch (envVal) {
					case 1:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
						/* unsupported envelopes */
						rs = indexOf(Arrays.copyOfRange(data, index, data.length),
								ISO_RS, index);
						// indexOf adds index back, so rs is a position in data, not in the slice.
						if (rs < 0) {
							throw new Exception(
									"no Rs found while skipping unsupported envelope "
											+ envVal);
						}
						// skip unsupported ISO envelope
						index = rs + 1;
						break;
					case 9:
						foundEnv09 = true;
						break;

					default:
						throw new Exception("unexpected envelope: " + envVal);
					}

					if (foundEnv09)
						break;
				} catch (Exception e) {
					DebugConfig
							.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
									"error skipping envelope: " + e.getMessage());
					return false;
				}
			}

			if (!foundEnv09)
				return false;

			index += 2;// ----- skip the envelope value

			try {
				if (data[index] != ISO_GS)
					throw new Exception("expecting Gs after indicator, got "
							+ data[index]);
				index++;

				// Slices stop before the final byte, so the trailing end-of-transmission byte is
				// never searched; sep comes back as an index into data.
				byte[] tmpData = Arrays.copyOfRange(data, index, data.length - 1);
				int sep = indexOf(tmpData, ISO_GS, index);
				// With no separator found, sep is -1 and copyOfRange throws, which the catch below
				// turns into false.
				fileType = new String(Arrays.copyOfRange(data, index, sep),
						"UTF-8");

				tmpData = Arrays.copyOfRange(data, sep + 1, data.length - 1);
				// Skips the field between the file type and the length: index lands one byte past
				// the separator that ends it.
				index = 1 + indexOf(tmpData, ISO_GS, sep + 1);

				tmpData = Arrays.copyOfRange(data, index, data.length - 1);
				sep = indexOf(tmpData, ISO_GS, index);
				// After the skipped field, the digits 1 and 2 followed by a group separator set
				// dataLength to 12 and dataIndex just past that separator, and the record
				// separator is then expected at dataIndex + 12.
				dataLength = Integer.parseInt(new String(Arrays.copyOfRange(
						data, index, sep), "UTF-8"));
				dataIndex = sep + 1;

				if (data[dataIndex + dataLength] != ISO_RS)
					throw new Exception("missing Rs after data, got "
							+ data[dataIndex + dataLength]);
				index = dataIndex + dataLength + 1;

			} catch (Exception e) {
				DebugConfig
						.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"error parsing 09 envelope: " + e.getMessage());
				return false;
			}
			return true;
		}
	}

}
