package com.zebra.scannercontrol;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A scanner the SDK talks to, whatever the transport. The subclasses move the bytes; this class
 * holds the state, raises the events, and builds and reads the management (RSM) payloads.
 */
abstract class Scanner extends DCSScannerInfo {

	/**
	 * Attribute numbers read by updateAssetInfo.
	 */
	static final int ATTRIBUTE_MODEL_NUMBER = 533;
	static final int ATTRIBUTE_SERIAL_NUMBER = 534;
	/**
	 * Event code of an unsolicited RMD_EVENT telling that an auxiliary scanner joined.
	 */
	static final int RSM_EVENT_AUX_SCANNER_APPEARED = 0x11;

	private static String TAG;
	static SDKHandler sdkHandler;

	Context context;
	IDcsSdkApiDelegate delegate;
	private int notificationEventsMask;
	private boolean ready;
	private String tunnelAddress;
	private String serialNumber;
	private INTERNAL_OPERATION_MODE operationMode = INTERNAL_OPERATION_MODE.NORMAL;
	private boolean firmwareUpdateInProgress;
	HashMap<Integer, Scanner> auxiliaryScanners;

	boolean fasterFirmwareSupported = false;
	boolean fasterFirmwareThreadStarted = false;
	int canSendToHost = 0;
	int hostCapacity = 0;
	int bytesSentOverBulk = 0;

	private final LinkedBlockingQueue<RSMEvent> rsmEventQueue = new LinkedBlockingQueue<RSMEvent>();
	private Thread rsmEventThread;

	Scanner(Context context) {
		TAG = getClass().getSimpleName();
		this.context = context;
	}

	/**
	 * Takes over the other scanner's identity, state and listeners, not its transport.
	 */
	Scanner(Scanner scanner) {
		this(scanner.context);
		setScannerID(scanner.getScannerID());
		setConnectionType(scanner.getConnectionType());
		setAutoCommunicationSessionReestablishment(scanner.isAutoCommunicationSessionReestablishment());
		setActive(scanner.isActive());
		setScannerName(scanner.getScannerName());
		setScannerModel(scanner.getScannerModel());
		setScannerHWSerialNumber(scanner.getScannerHWSerialNumber());
		delegate = scanner.delegate;
		notificationEventsMask = scanner.notificationEventsMask;
		ready = scanner.ready;
		tunnelAddress = scanner.tunnelAddress;
		serialNumber = scanner.serialNumber;
		operationMode = scanner.operationMode;
		auxiliaryScanners = scanner.auxiliaryScanners;
	}

	abstract DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(CommandPacket cmdPayload, ResponsePacket resPayload, boolean isSSCommand);

	abstract DCSSDKDefs.DCSSDK_RESULT processFasterFirmwareInterfaceCommand(byte[] mgmtCommand, boolean sendOutputBundleData);

	abstract void cleanUp();

	abstract boolean isSsiPlusSupported();

	void setSdkHandler(SDKHandler handler) {
		sdkHandler = handler;
	}

	void setDelegate(IDcsSdkApiDelegate delegate) {
		this.delegate = delegate;
	}

	void setNotificationEventsMask(int notificationEventsMask) {
		this.notificationEventsMask = notificationEventsMask;
	}

	void setReady(boolean ready) {
		this.ready = ready;
	}

	String getTunnelAddress() {
		return tunnelAddress;
	}

	void setTunnelAddress(String tunnelAddress) {
		this.tunnelAddress = tunnelAddress;
	}

	String getSerialNumber() {
		return serialNumber;
	}

	boolean isFirmwareUpdateInProgress() {
		return firmwareUpdateInProgress;
	}

	INTERNAL_OPERATION_MODE getOperationMode() {
		return operationMode;
	}

	/**
	 * True when this scanner or one of its auxiliary scanners, which share its link, is active.
	 */
	boolean isAtleastOneActive() {
		if (isActive()) {
			return true;
		}
		if (auxiliaryScanners != null) {
			for (Scanner auxScanner : auxiliaryScanners.values()) {
				if (auxScanner != null && auxScanner.isAtleastOneActive()) {
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * Events: each goes to the delegate only when its bit is in the notification mask.
	 */

	private boolean isSubscribed(DCSSDKDefs.DCSSDK_EVENT event) {
		return delegate != null && (notificationEventsMask & event.value) == event.value;
	}

	void scannerAppeared() {
		if (isSubscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE)) {
			delegate.dcssdkEventScannerAppeared(this);
		}
	}

	void scannerDisAppeared() {
		if (isSubscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE)) {
			delegate.dcssdkEventScannerDisappeared(getScannerID());
		}
	}

	void communicationSessionEstablished() {
		if (isSubscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT)) {
			delegate.dcssdkEventCommunicationSessionEstablished(this);
		}
	}

	void communicationSessionTerminated() {
		if (isSubscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION)) {
			delegate.dcssdkEventCommunicationSessionTerminated(getScannerID());
		}
	}

	void barcodeEvent(byte[] barcodeData, int barcodeType) {
		if (isSubscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE)) {
			delegate.dcssdkEventBarcode(barcodeData, barcodeType, getScannerID());
		}
	}

	void imageEvent(byte[] imageData) {
		if (isSubscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_IMAGE)) {
			delegate.dcssdkEventImage(imageData, getScannerID());
		}
	}

	void videoEvent(byte[] videoFrame) {
		if (isSubscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_VIDEO)) {
			delegate.dcssdkEventVideo(videoFrame, getScannerID());
		}
	}

	void binaryDataEvent(byte[] binaryData) {
		if (isSubscribed(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BINARY_DATA)) {
			delegate.dcssdkEventBinaryData(binaryData, getScannerID());
		}
	}

	/**
	 * Queues an unsolicited RSM message for the event thread, which is started on first use.
	 */
	synchronized void rsmEvent(byte[] eventData) {
		rsmEventQueue.offer(new RSMEvent(eventData, this));
		if (rsmEventThread == null) {
			rsmEventThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (!Thread.currentThread().isInterrupted()) {
							RSMEvent event = rsmEventQueue.take();
							try {
								processRSMEvent(event);
							} catch (RuntimeException e) {
								DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "RSM event not processed " + e);
							}
						}
					} catch (InterruptedException e) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "RSM event thread stopped");
					}
				}
			}, "RSMEvent");
			rsmEventThread.setDaemon(true);
			rsmEventThread.start();
		}
	}

	synchronized void stopRSMEventThread() {
		if (rsmEventThread != null) {
			rsmEventThread.interrupt();
			rsmEventThread = null;
		}
		rsmEventQueue.clear();
	}

	/**
	 * An RMD_EVENT carries its event code in byte 4. Firmware update codes (DCSSDK_FU_EVENT_TYPE)
	 * are followed by the record count (2 bytes), software component (2), current record (2),
	 * size (2) and status (1).
	 */
	private void processRSMEvent(RSMEvent event) {
		byte[] data = event.getEventData();
		if (RSMResponse.getOpcode(data) != CommandPacket.RMD_EVENT || data.length < 5) {
			return;
		}
		int code = data[4] & 0xFF;
		if (code == RSM_EVENT_AUX_SCANNER_APPEARED) {
			refreshAuxScanners();
			return;
		}
		for (DCSSDKDefs.DCSSDK_FU_EVENT_TYPE type : DCSSDKDefs.DCSSDK_FU_EVENT_TYPE.values()) {
			if (type.value == code) {
				if (type == DCSSDKDefs.DCSSDK_FU_EVENT_TYPE.SCANNER_UF_SESS_START) {
					firmwareUpdateInProgress = true;
				} else if (type == DCSSDKDefs.DCSSDK_FU_EVENT_TYPE.SCANNER_UF_SESS_END) {
					firmwareUpdateInProgress = false;
				}
				DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
				for (DCSSDKDefs.DCSSDK_RESULT result : DCSSDKDefs.DCSSDK_RESULT.values()) {
					if (result.value == RSMResponse.getInt(data, 13, 1)) {
						status = result;
					}
				}
				if (delegate != null) {
					delegate.dcssdkEventFirmwareUpdate(new FirmwareUpdateEvent(type, RSMResponse.getInt(data, 5, 2),
							RSMResponse.getInt(data, 7, 2), RSMResponse.getInt(data, 9, 2), RSMResponse.getInt(data, 11, 2),
							status, event.getOriginatedScanner()));
				}
			}
		}
	}

	/**
	 * Enumerates the auxiliary scanners of a USB scanner again and reports each new one, with an
	 * ID of its own.
	 */
	private void refreshAuxScanners() {
		if (!(this instanceof USBScanner)) {
			return;
		}
		HashMap<Integer, Scanner> known = auxiliaryScanners != null ? auxiliaryScanners : new HashMap<Integer, Scanner>();
		enumerateAuxScanners((USBScanner) this);
		if (auxiliaryScanners == null) {
			return;
		}
		for (Integer hop : auxiliaryScanners.keySet()) {
			Scanner auxScanner = auxiliaryScanners.get(hop);
			if (known.containsKey(hop)) {
				auxiliaryScanners.put(hop, known.get(hop));
				continue;
			}
			if (sdkHandler != null) {
				auxScanner.setScannerID(sdkHandler.assignNextScannerID((USBScanner) auxScanner));
			}
			auxScanner.setNotificationEventsMask(notificationEventsMask);
			auxScanner.setScannerHWSerialNumber(getScannerHWSerialNumber() + "-" + hop);
			if (delegate != null) {
				delegate.dcssdkEventAuxScannerAppeared(this, auxScanner);
			}
		}
	}

	/*
	 * Commands
	 */

	/**
	 * Runs an SDK command: builds the CommandPacket and its management payload from inXML, has
	 * the transport run it, and writes the attributes of a GET or GETALL reply into outXML.
	 */
	DCSSDKDefs.DCSSDK_RESULT executeCommand(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opcode, String inXML, StringBuilder outXML, boolean waitForResponse, boolean isSSCommand) {
		// Commands go only to a scanner in session and set up; the link of another one may be shared.
		if (!isActive() || !ready) {
			return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_ACTIVE;
		}
		if (firmwareUpdateInProgress && opcode != DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_ABORT_UPDATE_FIRMWARE) {
			return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FIRMWARE_UPDATE_IN_PROGRESS;
		}
		// Raw ADF records come only from a scanner that speaks SSI+.
		if (opcode == DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_BARCODE_MODE && outXML.toString().contains("STC_MODE_ON") && !isSsiPlusSupported()) {
			return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_OPCODE_NOT_SUPPORTED;
		}
		short code = getCommandPacketOpcode(opcode);
		if (code == CommandPacket.FLASH_RECORD) {
			// The firmware file format is not known here, so its records cannot be sent.
			return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_OPCODE_NOT_SUPPORTED;
		}
		CommandPacket cmd;
		try {
			cmd = new CommandPacket(code, inXML);
			buildManagementPayload(cmd);
		} catch (RuntimeException e) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "executeCommand invalid parameters " + e);
			return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
		}
		cmd.setWaitForResponse(waitForResponse);
		cmd.setResponseWaitingTimeout(ProtocolDefs.RESPONSETIMEOUT);
		ResponsePacket response = new ResponsePacket(code);
		DCSSDKDefs.DCSSDK_RESULT result = runCommand(cmd, response, isSSCommand);
		if (result == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
			if (code == CommandPacket.ATTRIBUTE_GET || code == CommandPacket.ATTRIBUTE_GETALL) {
				outXML.append(getAttributesXML(RSMResponse.getAttributes(response.getResponseBuffer())));
			} else if (opcode == DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_DEVICE_BARCODE_MODE) {
				operationMode = outXML.toString().contains("STC_MODE_ON") ? INTERNAL_OPERATION_MODE.RAW_ADF_DATA_ON : INTERNAL_OPERATION_MODE.NORMAL;
			}
		}
		return result;
	}

	/**
	 * Attribute and firmware codes differ between the SDK and CommandPacket; the others are equal.
	 */
	static short getCommandPacketOpcode(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opcode) {
		switch (opcode) {
		case DCSSDK_RSM_ATTR_GETALL:
			return CommandPacket.ATTRIBUTE_GETALL;
		case DCSSDK_RSM_ATTR_GET:
			return CommandPacket.ATTRIBUTE_GET;
		case DCSSDK_RSM_ATTR_SET:
			return CommandPacket.ATTRIBUTE_SET;
		case DCSSDK_RSM_ATTR_STORE:
			return CommandPacket.ATTRIBUTE_STORE;
		case DCSSDK_UPDATE_FIRMWARE:
			return CommandPacket.FLASH_RECORD;
		case DCSSDK_START_NEW_FIRMWARE:
			return CommandPacket.FLASH_START;
		default:
			return (short) opcode.value;
		}
	}

	/**
	 * A scanner behind another one (tunnel address longer than "1") is reached through a tunnel
	 * set up before the command and broken down after it.
	 */
	DCSSDKDefs.DCSSDK_RESULT runCommand(CommandPacket cmd, ResponsePacket response, boolean isSSCommand) {
		boolean tunnel = tunnelAddress != null && tunnelAddress.length() > 1;
		if (tunnel && sendTunnelCommand(CommandPacket.TUNNEL_SETUP) != DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
			return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
		}
		DCSSDKDefs.DCSSDK_RESULT result = processInterfaceCommand(cmd, response, isSSCommand);
		if (tunnel) {
			sendTunnelCommand(CommandPacket.TUNNEL_BREAKDOWN);
		}
		return result;
	}

	/**
	 * TUNNEL_SETUP carries the hops of the tunnel address after the root, one byte each.
	 */
	private DCSSDKDefs.DCSSDK_RESULT sendTunnelCommand(short opcode) {
		CommandPacket cmd = new CommandPacket(opcode, (ArrayList) null);
		if (opcode == CommandPacket.TUNNEL_SETUP) {
			for (int i = 1; i < tunnelAddress.length(); i++) {
				cmd.addToMgmtPayload((byte) (tunnelAddress.charAt(i) - '0'));
			}
		}
		addManagementHeader(cmd, opcode);
		return processInterfaceCommand(cmd, new ResponsePacket(opcode), true);
	}

	/**
	 * Fills the management payload of the opcodes that have one: a GET lists the attribute
	 * numbers, a SET or STORE the attributes with their values, the others carry the header only.
	 */
	static void buildManagementPayload(CommandPacket cmd) {
		short opcode = cmd.getOpcode();
		switch (opcode) {
		case CommandPacket.ATTRIBUTE_GET:
			for (Object id : cmd.getParams()) {
				addShort(cmd, (Integer) id);
			}
			break;
		case CommandPacket.ATTRIBUTE_SET:
		case CommandPacket.ATTRIBUTE_STORE:
			for (Object attribute : cmd.getParams()) {
				addAttribute(cmd, (RSMAttribute) attribute);
			}
			break;
		case CommandPacket.ATTRIBUTE_GETALL:
		case CommandPacket.RMD_GET_PACKETSIZE:
		case CommandPacket.FLASH_START:
			break;
		default:
			return;
		}
		addManagementHeader(cmd, opcode);
	}

	/**
	 * Puts the header in front of the payload: the 2-byte big-endian length of the whole payload,
	 * the opcode and a zero byte.
	 */
	private static void addManagementHeader(CommandPacket cmd, short opcode) {
		int length = cmd.getMgmtPayloadSize() + 4;
		cmd.addToMgmtPayload(0, (byte) 0x00);
		cmd.addToMgmtPayload(0, (byte) opcode);
		cmd.addToMgmtPayload(0, (byte) length);
		cmd.addToMgmtPayload(0, (byte) (length >> 8));
	}

	private static void addShort(CommandPacket cmd, int value) {
		cmd.addToMgmtPayload((byte) (value >> 8));
		cmd.addToMgmtPayload((byte) value);
	}

	/**
	 * An attribute is its 2-byte number, its type letter and its value: 1 byte for B, C and F,
	 * 2 for W and I, 4 for D and L, the value byte and a zero for an action X, and a 2-byte
	 * length and the bytes for S and A. Numbers are big-endian.
	 */
	private static void addAttribute(CommandPacket cmd, RSMAttribute attribute) {
		Object value = attribute.getAttributeValue();
		char type = attribute.getAttributeType();
		addShort(cmd, attribute.getAttributeID());
		cmd.addToMgmtPayload((byte) type);
		switch (type) {
		case 'F':
			cmd.addToMgmtPayload((byte) (Boolean.TRUE.equals(value) ? 1 : 0));
			break;
		case 'C':
			cmd.addToMgmtPayload((byte) ((Character) value).charValue());
			break;
		case 'B':
			cmd.addToMgmtPayload(((Number) value).byteValue());
			break;
		case 'X':
			cmd.addToMgmtPayload((byte) Integer.parseInt(value.toString().trim()));
			cmd.addToMgmtPayload((byte) 0x00);
			break;
		case 'W':
		case 'I':
			addShort(cmd, ((Number) value).intValue());
			break;
		case 'D':
		case 'L':
			int number = ((Number) value).intValue();
			addShort(cmd, number >> 16);
			addShort(cmd, number);
			break;
		case 'S':
		case 'A':
			byte[] bytes;
			if (value instanceof String) {
				bytes = ((String) value).getBytes(StandardCharsets.ISO_8859_1);
			} else {
				ArrayList<?> list = (ArrayList<?>) value;
				bytes = new byte[list.size()];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = (Byte) list.get(i);
				}
			}
			addShort(cmd, bytes.length);
			cmd.addToMgmtPayload(bytes);
			break;
		default:
			throw new IllegalArgumentException("Unsupported attribute type " + type);
		}
	}

	/**
	 * The outXML of a GET: the attributes with the tags ParamHelper reads.
	 */
	String getAttributesXML(ArrayList<RSMAttribute> attributes) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><outArgs><scannerID>");
		xml.append(getScannerID()).append("</scannerID><arg-xml><attrib_list>");
		for (RSMAttribute attribute : attributes) {
			Object value = attribute.getAttributeValue();
			String text;
			if (value instanceof ArrayList) {
				StringBuilder array = new StringBuilder();
				for (Object b : (ArrayList<?>) value) {
					array.append(array.length() > 0 ? " " : "").append(String.format("0x%02X", (Byte) b));
				}
				text = array.toString();
			} else {
				text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			}
			xml.append("<attribute><id>").append(attribute.getAttributeID()).append("</id><datatype>")
					.append(attribute.getAttributeTypeString()).append("</datatype><value>").append(text)
					.append("</value></attribute>");
		}
		return xml.append("</attrib_list></arg-xml></outArgs>").toString();
	}

	/**
	 * Sends the packet's attributes as an ATTRIBUTE_STORE, so they survive a power cycle.
	 */
	DCSSDKDefs.DCSSDK_RESULT setStoreAttributes(CommandPacket cmdPacket) {
		CommandPacket store = new CommandPacket(CommandPacket.ATTRIBUTE_STORE, cmdPacket.getParams());
		buildManagementPayload(store);
		return runCommand(store, new ResponsePacket(CommandPacket.ATTRIBUTE_STORE), true);
	}

	/**
	 * Asks the scanner for its packet size; true when it answers with an RMD_GET_PACKETSIZE reply.
	 */
	boolean getPacketSize() {
		CommandPacket cmd = new CommandPacket(CommandPacket.RMD_GET_PACKETSIZE, (ArrayList) null);
		buildManagementPayload(cmd);
		ResponsePacket response = new ResponsePacket(CommandPacket.RMD_GET_PACKETSIZE);
		return runCommand(cmd, response, true) == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS
				&& RSMResponse.getOpcode(response.getResponseBuffer()) == CommandPacket.RMD_GET_PACKETSIZE;
	}

	/**
	 * Reads the model and serial number attributes.
	 */
	void updateAssetInfo() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.add(ATTRIBUTE_MODEL_NUMBER);
		ids.add(ATTRIBUTE_SERIAL_NUMBER);
		CommandPacket cmd = new CommandPacket(CommandPacket.ATTRIBUTE_GET, ids);
		buildManagementPayload(cmd);
		ResponsePacket response = new ResponsePacket(CommandPacket.ATTRIBUTE_GET);
		if (runCommand(cmd, response, true) != DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
			return;
		}
		for (RSMAttribute attribute : RSMResponse.getAttributes(response.getResponseBuffer())) {
			if (attribute.getAttributeID() == ATTRIBUTE_MODEL_NUMBER) {
				setScannerModel(attribute.getAttributeValue().toString().trim());
			} else if (attribute.getAttributeID() == ATTRIBUTE_SERIAL_NUMBER) {
				serialNumber = attribute.getAttributeValue().toString().trim();
			}
		}
	}

	/**
	 * Makes sure the scanner decodes, so that its barcodes reach the host.
	 */
	void setupScannerForEvents() {
		runCommand(new CommandPacket(CommandPacket.SCAN_ENABLE, (ArrayList) null), new ResponsePacket(CommandPacket.SCAN_ENABLE), true);
	}

	/**
	 * Asks the scanner which scanners sit one hop behind it (TUNNEL_REPORT_NEXT_HOP: one byte
	 * per hop) and makes each an auxiliary scanner on the same USB link, with the hop appended
	 * to the tunnel address, then looks behind each of them in turn.
	 */
	void enumerateAuxScanners(USBScanner scanner) {
		CommandPacket cmd = new CommandPacket(CommandPacket.TUNNEL_REPORT_NEXT_HOP, (ArrayList) null);
		addManagementHeader(cmd, CommandPacket.TUNNEL_REPORT_NEXT_HOP);
		ResponsePacket response = new ResponsePacket(CommandPacket.TUNNEL_REPORT_NEXT_HOP);
		if (scanner.runCommand(cmd, response, true) != DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
			return;
		}
		byte[] reply = response.getResponseBuffer();
		if (RSMResponse.getOpcode(reply) != CommandPacket.TUNNEL_REPORT_NEXT_HOP) {
			return;
		}
		HashMap<Integer, Scanner> found = new HashMap<Integer, Scanner>();
		for (int i = 4; i < reply.length; i++) {
			int hop = reply[i] & 0xFF;
			USBScanner auxScanner = new USBScanner(scanner.context, scanner);
			auxScanner.setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI);
			auxScanner.setInternalName(scanner.getInternalName() + "-" + hop);
			auxScanner.setTunnelAddress(scanner.getTunnelAddress() + hop);
			auxScanner.setDelegate(scanner.delegate);
			auxScanner.updateAssetInfo();
			auxScanner.setScannerName(auxScanner.getScannerModel() != null ? auxScanner.getScannerModel() : scanner.getScannerName() + "-" + hop);
			enumerateAuxScanners(auxScanner);
			auxScanner.setReady(true);
			found.put(hop, auxScanner);
		}
		scanner.auxiliaryScanners = found.isEmpty() ? null : found;
	}

	/**
	 * Looks for topology changes. Only a scanner whose link is in use answers.
	 */
	void refresh() {
		if (isAtleastOneActive()) {
			refreshAuxScanners();
		}
	}

	/**
	 * Reads management (RSM) payloads. Requests and replies share one layout: a 2-byte big-endian
	 * length of the whole payload, the opcode, a zero byte, then the body; in ATTRIBUTE replies
	 * the body is a run of attributes laid out as addAttribute writes them.
	 */
	static class RSMResponse {

		static int getOpcode(byte[] payload) {
			return payload != null && payload.length > 2 ? payload[2] & 0xFF : -1;
		}

		/**
		 * The unsigned big-endian number of the given size at the offset; 0 past the end.
		 */
		static int getInt(byte[] data, int offset, int size) {
			int value = 0;
			for (int i = offset; i < offset + size; i++) {
				value = (value << 8) | (i < data.length ? data[i] & 0xFF : 0);
			}
			return value;
		}

		/**
		 * Decodes the attributes of a reply into the value types ParamHelper gives them. Stops at
		 * an unknown type letter or a truncated attribute.
		 */
		static ArrayList<RSMAttribute> getAttributes(byte[] payload) {
			ArrayList<RSMAttribute> attributes = new ArrayList<RSMAttribute>();
			int end = Math.min(payload.length, getInt(payload, 0, 2));
			int i = 4;
			while (i + 3 <= end) {
				int id = getInt(payload, i, 2);
				char type = (char) (payload[i + 2] & 0xFF);
				i += 3;
				Object value;
				int size;
				switch (type) {
				case 'F':
					size = 1;
					value = payload[i] != 0;
					break;
				case 'C':
					size = 1;
					value = (char) (payload[i] & 0xFF);
					break;
				case 'B':
					size = 1;
					value = (short) (payload[i] & 0xFF);
					break;
				case 'X':
					size = 2;
					value = (short) (payload[i] & 0xFF);
					break;
				case 'I':
					size = 2;
					value = (short) getInt(payload, i, 2);
					break;
				case 'W':
					size = 2;
					value = getInt(payload, i, 2);
					break;
				case 'L':
					size = 4;
					value = getInt(payload, i, 4);
					break;
				case 'D':
					size = 4;
					value = getInt(payload, i, 4) & 0xFFFFFFFFL;
					break;
				case 'S':
				case 'A':
					size = 2 + getInt(payload, i, 2);
					if (i + size > end) {
						return attributes;
					}
					if (type == 'S') {
						value = new String(payload, i + 2, size - 2, StandardCharsets.ISO_8859_1);
					} else {
						ArrayList<Byte> bytes = new ArrayList<Byte>();
						for (int j = i + 2; j < i + size; j++) {
							bytes.add(payload[j]);
						}
						value = bytes;
					}
					break;
				default:
					return attributes;
				}
				if (i + size > end) {
					return attributes;
				}
				attributes.add(new RSMAttribute(id, type, value));
				i += size;
			}
			return attributes;
		}
	}
}
