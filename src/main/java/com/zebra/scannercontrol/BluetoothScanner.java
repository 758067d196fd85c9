/*
 * Turns a scanner's byte stream into barcode, image and management results, and sends it SSI
 * frames that end in a 16-bit checksum. Reads enter at readDataFromScanner, which checks each
 * frame and hands it to processData; that dispatcher fills the static decode, image and management
 * buffers or wakes a blocked sender. Command helpers write through writeData and then wait on
 * WAIT_OBJECT_CMD_ACK_NACK or WAIT_OBJECT_SSI_MGMT_RSP. They read the outcome from the static
 * iCommandStatus, which the receive side sets before notify, so replies can only arrive during a
 * wait if reads run on another thread. Bulk bundles draw on credit reported by SSI_BT_BULK_PAUSE
 * frames, and setOutStream must precede any command.
 */
package com.zebra.scannercontrol;

import static com.zebra.scannercontrol.DebugConfig.DEBUG_TYPE.TYPE_DEBUG;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

class BluetoothScanner extends Scanner
{
	/**
	 * Tags used by getASCIIDataFromRawData. A pause record is this byte plus one duration byte,
	 * with no length field. An ADF_ASCII record carries a two-byte length followed by its text.
	 */
	private static final byte ADF_PAUSE = (byte) 0xc0;
	private static final byte ADF_ASCII = (byte) 0x01;
	
	/**
	 * Static, like mBulkOutStream, so every BluetoothScanner instance writes to whichever stream
	 * setOutStream set last. writeData needs it set before the first command.
	 */
	private static OutputStream mOutStream;
    private boolean ssiPlusSupport;	
	private int connectionDirection;
	/**
	 * Current step of the receive state machine: 0 length, 1 type, 2 source, 3 status, 4 data, 5
	 * and 6 checksum high and low, 7 stop. It is reset to 0 at the start of every
	 * readDataFromScanner call, so a frame split across two calls is not joined.
	 */
	private int packetState;
	private static OutputStream mBulkOutStream;
    /**
     * Monitors shared by all instances. Senders wait on the first for an ACK or NAK and on the
     * second for a management response, each for a bounded time. processAck, processNack and
     * processMgmtData notify one waiter after setting iCommandStatus.
     */
    private static final Object WAIT_OBJECT_CMD_ACK_NACK = new Object();
    private static final Object WAIT_OBJECT_SSI_MGMT_RSP = new Object();
	/**
	 * Result slot passed from the receive side to a waiting sender. Senders preset it to
	 * SSI_STATUS_TIMEOUT, so an unanswered wait returns -1. It is static and shared by both
	 * monitors, so a command overlapping on another thread would read the other command's result.
	 */
	private static int iCommandStatus;
	/**
	 * Upper bounds in milliseconds for Object.wait: 8000 for an ACK or NAK, and 5000 for a
	 * management response unless the mgmtCommand overload with a timeout is used. A wait that ends
	 * by timeout looks the same as one ended by notify, so the outcome is judged only by
	 * iCommandStatus.
	 */
	private final int STATUS_WAITING_TIMEOUT = 8000;
	private final int RESPONSE_WAITING_TIMEOUT = 5000;
	/**
	 * Return codes of the send helpers. writeData returns only the first two. Callers of
	 * writeDataToBulkOutputStrem treat any value above zero as success.
	 */
	static final int SSI_STATUS_FAILED = 0x00;
	static final int SSI_STATUS_SUCCESS = 0x01;
	static final int SSI_STATUS_TIMEOUT = -1;
	/**
	 * Symbology byte taken from data[6] of the first multipacket decode frame and reported with
	 * the assembled barcode.
	 */
	private int barcodeType = 0;
	private char imageType = IMAGE_TYPE_JPEG;
	static final int BYTE_MAX = 255;
	static final int SSI_PACKET_SIZE = 240;
	static final int IMAGE_MODE = 1;
	static final int DECODE_MODE = 0;
	static final int VIDEO_MODE = 2;
	/**
	 * Number of commands processFasterFirmwareInterfaceCommand appends before the next call forces
	 * a send; the eleventh call in a row appends and flushes.
	 */
	static final int OUTPUT_DATA_BUNDLE_SIZE = 10;
	/**
	 * Bundle state. bundleOfDataPacketPointer counts the appended commands, nextPacketSize is the
	 * byte offset where the next command goes, and commandBundle holds the commands. All three are
	 * reset together after every send.
	 */
	private int bundleOfDataPacketPointer = 0;
	private  byte[] commandBundle;
	private int nextPacketSize = 0;
	/**
	 * Last credit report from an SSI_BT_BULK_PAUSE frame: the bytes the scanner had received and
	 * the bytes it could still accept. getBulkInfo combines them with the host's sent count.
	 */
	private int totalReceived = 0;
	private int available =0 ;
	/**
	 * Set by the receive side when a bulk pause frame arrives, and polled every 10 ms by both
	 * write paths. Only writeDataToBulkOutputStrem clears it.
	 */
	static boolean bulkMsgReceived;
	static final char IMAGE_TYPE_JPEG = '1';
	static final char IMAGE_TYPE_BMP = '3';
	static final char IMAGE_TYPE_TIFF = '4';
	/**
	 * Bytes of image header at the start of the first image multipacket payload. They count toward
	 * the announced total length but are not copied into imageData.
	 */
	static final int IMAGE_PREAMBLE_SIZE = 10;
	private static String TAG;
	/**
	 * Static reassembly buffers shared by all instances. Each constructor assigns new streams
	 * here, so after a second construction every instance uses the newest buffers.
	 */
	private static ByteArrayOutputStream decodeData;
	private static ByteArrayOutputStream rawDecodeData;
	private static ByteArrayOutputStream mgmtData;
	private static ByteArrayOutputStream imageData;
	private static int decodeDataLength;
	/**
	 * Raw bytes of the last completed single-frame barcode. They are kept so that a resent final
	 * frame carrying the same bytes can be ignored.
	 */
	private static byte[] previousDecodeData;

	/**
	 * Multipacket session state. lastPacketNumber is -1 when no session is open and otherwise
	 * holds the last accepted number. The two lengths compare the bytes counted so far with the
	 * total announced in packet 0.
	 */
	private int lastPacketNumber;
	private int multiPacketDataCurrentLen;
	private int multiPacketDataTotalLen;
	private int multiPacketPayloadType;
	
	public boolean isSsiPlusSupport() {
		return ssiPlusSupport;
	}
	
	int getConnectionDirection() {
		return connectionDirection;
	}
	
	void setConnectionDirection(int connectionDirection) {
	    DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "setConnectionDirection to " + connectionDirection);
		this.connectionDirection = connectionDirection;
	}

	/**
	 * Sets the static TAG and allocates the static buffers. It then starts with no open
	 * multipacket session and an empty command bundle.
	 */
	public BluetoothScanner(Context context) {
		super(context);
		
		TAG = this.getClass().getSimpleName();
		initDecodeDataBuffers();
		mgmtData = new ByteArrayOutputStream();
		imageData = new ByteArrayOutputStream();
		
		lastPacketNumber = -1;
		multiPacketDataCurrentLen = 0;
		multiPacketDataTotalLen = 0;
		multiPacketPayloadType = 0;
		commandBundle = new byte[2640];
	}

	/**
	 * Parses one read from the link; the read must start on a frame boundary because parsing
	 * restarts at the length byte on each call. A read whose second byte is a session-lock or
	 * param-barcode opcode is handled whole as a delta command, with no frame checks. Otherwise
	 * frames are checked byte by byte, and each frame with a matching checksum is dispatched, so
	 * one read may yield several frames.
	 */
	protected void readDataFromScanner(byte[] data, int dataLen) {
		
		
		if(dataLen>=2)
		{
			char command = (char)(data[1] & 0xFF);
			if(isDeltaCommand(command))
			{
				processDeltaCommand(data, dataLen);
				return;
			}
		}
		Packet packet = null;
		
		packetState = 0;

		for (int i = 0; i < dataLen; i++) {
			char receivedByte = (char) (data[i] & 0xff);
			switch (packetState) {
			// Read Length and initialize checksum value
			case 0: // ProtocolDefs.PKT_LEN:
				packet = new Packet();
				packet.setLength(receivedByte);
				// Valid frame lengths run from 4, the header alone, to 255. The receive checksum
				// starts at 0x10000 and subtracts each byte. For a frame 04 10 00 00 that gives
				// 0x10000 - 0x14 = 0xFFEC, which must match the trailing bytes FF EC.
				if(packet.getLength()>=4 && packet.getLength()<=BYTE_MAX)
				{
					packet.setComputedChecksum(0x10000);
					packet.setComputedChecksum(packet.getComputedChecksum() - receivedByte);
					packetState = 1; // ProtocolDefs.PKT_TYPE;
				}
				else
				{
					// A length below 4 may still begin an embedded delta command. Its length + 2
					// bytes are copied and processed, and i is advanced so that the loop's i++
					// lands just past them. With length 2 at i = 10, bytes 10 to 13 are handled
					// and parsing resumes at 14.
					if(packet.getLength()>=2 && dataLen > (i+1))
					{
						char command = (char) (data[i+1] & 0xFF);
						if(isDeltaCommand(command))
						{
							byte[] deltaCommand = Arrays.copyOfRange(data, i, i+packet.getLength()+2);
							processDeltaCommand(deltaCommand, deltaCommand.length);
							i = i + packet.getLength()+1;
							packetState = 0;
							break;
						}
					}
					// Anything else ends parsing. Stepping i back makes the same byte run through
					// state 7, which pushes i to dataLen.
					packetState = 7;
					i--;
				}
				
				break;
			// Read Command ID and add to checksum value
			case 1: // ProtocolDefs.PKT_TYPE:
				packet.setType(receivedByte);
				packet.setComputedChecksum(packet.getComputedChecksum() - receivedByte);
				packetState = 2;
				break;
			// Read SRC and add to checksum
			case 2: // ProtocolDefs.PKT_SRC:
				packet.setSource(receivedByte);
				packetState = 3; // ProtocolDefs.PKT_STATUS;
				packet.setComputedChecksum(packet.getComputedChecksum() - receivedByte);
				break;	
			// Read STATUS and add to checksum
			case 3: // ProtocolDefs.PKT_STATUS:
				packet.setStatus(receivedByte);
				packet.setComputedChecksum(packet.getComputedChecksum() - receivedByte);

				// A four-byte frame has no data, so the checksum comes next. bytesReceived counts
				// the four header bytes already read and also serves as the data index offset.
				if (packet.getLength()==4) {
					packetState = 5; // ProtocolDefs.PKT_CHK_HNIB;
				} else {
					packetState = 4; // ProtocolDefs.PKT_DATA
				}
				packet.setBytesReceived(4);
				break;
			// Read DATA and add to checksum
			case 4: // case ProtocolDefs.PKT_DATA:
				// Data byte n of the frame lands at getData()[n], since bytesReceived still
				// includes the four header bytes. State 5 starts when bytesReceived reaches the
				// declared length, which excludes the two checksum bytes.
				packet.getData()[packet.getBytesReceived()-4] = receivedByte;				
				
				packet.setBytesReceived(packet.getBytesReceived() + 1);
				
				packet.setComputedChecksum(packet.getComputedChecksum() - receivedByte);
				if (packet.getBytesReceived() == packet.getLength())
					packetState = 5; // ProtocolDefs.PKT_CHK_HNIB;
				break;
			// Read HI byte of checksum
			case 5: // ProtocolDefs.PKT_CHK_HNIB:
				// Ends the data with a zero char right after the last data byte, then takes the
				// checksum's high byte.
				packet.getData()[packet.getBytesReceived()-4] = '\0';
				packet.setChecksum(receivedByte << 8);
				packetState = 6; // ProtocolDefs.PKT_CHK_LNIB;
				break;
			// Read LO byte of checksum then process incoming packet
			case 6: // ProtocolDefs.PKT_CHK_LNIB:
				packet.setChecksum(packet.getChecksum() | receivedByte);
				// A frame whose checksum does not match is skipped, and no NAK is sent.
				if (packet.getChecksum() == packet.getComputedChecksum()) {
					processData(packet);
				}

				// More bytes after this frame mean another frame follows in the same read, so
				// parsing restarts at its length byte.
				if(dataLen > i + 1)
				{
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "RECEIVED DATA CONTAINS MORE THAN ONE SSI PACKET");
					packetState = 0;
				}
				break;
			case 7: // invalid length: stop parsing
				i=dataLen;
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Opcodes treated as delta commands. They are answered from the opcode alone, without a
	 * checksum or payload check.
	 */
	private boolean isDeltaCommand(char command)
	{
		return (command == ProtocolDefs.SESSION_LOCK_REQ	||  
		        command == ProtocolDefs.SESSION_LOCK_END	||
		        command == ProtocolDefs.SSI_PARAM_BARCODE);
	}
	
	/**
	 * Dispatches a delta command by its second byte. The Packet passed on is new and empty, and
	 * none of the three handlers reads it.
	 */
	private void processDeltaCommand(byte[] data, int dataLen)
	{
		Packet packet = new Packet();
		char command = (char)(data[1] & 0xFF);
		switch (command) {
		case ProtocolDefs.SESSION_LOCK_END:
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processDeltaCommand SESSION_LOCK_END");
			processLockEnd(packet);
			break;
		case ProtocolDefs.SESSION_LOCK_REQ:
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processDeltaCommand SESSION_LOCK_REQ");
			processSessionReq(packet);
			break;		
		case ProtocolDefs.SSI_PARAM_BARCODE:
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processDeltaCommand SSI_PARAM_BARCODE");
			processParamBarcode(packet);
			break;
		}
		return;
	}
	
	/**
	 * Answered with the BEEP-opcode frame built in ackParamBarcode.
	 */
	private void processParamBarcode(Packet packet) {
		ackParamBarcode();
	}

	/**
	 * Routes a frame whose checksum matched, by its opcode. ACK, NAK and SSI_SCANNER_INIT wake a
	 * sender blocked on WAIT_OBJECT_CMD_ACK_NACK, and management responses wake one on
	 * WAIT_OBJECT_SSI_MGMT_RSP. Decode and multipacket frames feed the reassembly buffers, and any
	 * other opcode is only logged.
	 */
	private void processData(Packet packet) {
		switch (packet.getType()) {
		case ProtocolDefs.SSI_BT_BULK_PAUSE:
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processData SSI_BT_BULK_PAUSE");
			// Bulk pause payload: bytes 0-3 are the scanner's received total and bytes 4-7 its
			// free space, both big-endian. The flag is set after both values are stored, so a
			// polling writer reads fresh credit.
			totalReceived = calculateTotalReceivedDataOverBTBulk(packet);
			available = calculateAvailableDataOverBTBulk(packet);
			bulkMsgReceived = true; 
			break;
		case ProtocolDefs.SSI_SCANNER_INIT:
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processData SSI_SCANNER_INIT");
			// The init reply counts as the ACK that sendHostInit waits for. The queue size is read
			// only after the waiter is notified.
			processAck();
			checkFasterFirmwareUpdateSupport(packet); 
			break;
		case ProtocolDefs.SSI_MGMT_COMMAND:
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processData SSI_MGMT_COMMAND");
			processMgmtData(packet);
			break;			
		case ProtocolDefs.SSI_MULTIPACKET:
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processData SSI_MULTIPACKET");
			processMultipacketData(packet);
			break;
		case ProtocolDefs.CMD_ACK:
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processData CMD_ACK");
			processAck();
			break;
		case ProtocolDefs.CMD_NAK:
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processData CMD_NAK");
			processNack();
			break;
		case ProtocolDefs.IMAGER_MODE:
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processData IMAGER_MODE");
			processImagerMode(packet);
			break;
		case ProtocolDefs.DECODE_DATA:
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processData DECODE_DATA");
			processDecodeData(packet);
			break;
		default:
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "Error: processData default case reached.");
			break;
		}
	}

    /**
     * Both helpers turn the whole char payload into bytes and take four of them: bytes 0-3 here
     * and bytes 4-7 in the next helper.
     */
    private int calculateTotalReceivedDataOverBTBulk(Packet packet) {
         byte [] data = new byte[4];
         System.arraycopy(convertToBytes(packet.getData()), 0, data, 0, 4);
        return convertToInt(data);
	}
	
	private int calculateAvailableDataOverBTBulk(Packet packet) {
        byte [] data = new byte[4];
        System.arraycopy(convertToBytes(packet.getData()), 4, data, 0, 4);
        return convertToInt(data);
	}

	/**
	 * Narrows each char to its low byte. Frame data chars are already in the range 0-255, so no
	 * value changes.
	 */
	private byte [] convertToBytes (char [] data ) {
		byte [] arr = new byte [data.length];
		for ( int i = 0 ; i < data.length ; i++) {
			arr[i] = (byte) (data[i] & 0xFF);
		}
		return arr;
	}

	 /**
	  * Big-endian: bytes 00 00 01 F4 give 500. A first byte of 0x80 or more yields a negative int.
	  */
	 private int convertToInt(byte[] b) {
			int i = 0;
			i |= b[0] & 0xFF;
			i<<=8;
			i |= b[1] & 0xFF;
			i<<=8;
			i |= b[2] & 0xFF;
			i<<=8;
			i |= b[3] & 0xFF;
			return i;
		}

	/**
	 * Credit left for bulk writes: the free space the scanner last reported, minus the bytes sent
	 * since that report. With totalReceived 1000, available 2000 and totalSent 1500, 500 bytes are
	 * in flight and 1500 may still be sent.
	 */
	public int getBulkInfo(int totalSent) {
    	return available - ( totalSent - totalReceived);
	}

	/**
	 * Reads the queue size from char 36 of the init payload when the data array is long enough.
	 * The %04x format and the base-16 parse return the same number, so 0x0A becomes "000a" and
	 * then 10. Any nonzero size sets fasterFirmwareSupported, which switches writeData into flow
	 * control. fasterFirmwareThreadStarted is cleared in every case.
	 */
	private void checkFasterFirmwareUpdateSupport(Packet packet) {
		int fileQueueSize = 0;
		if(packet.getData().length > 36)
		{
			String queFileSizeStr = String.format("%04x", Integer.valueOf(Array.getChar(packet.getData(), 36)));
			fileQueueSize = Integer.parseInt(queFileSizeStr, 16);
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "Faster Firmware Update queue size: " + fileQueueSize);
		}
		
		if(fileQueueSize != 0)
		{
			fasterFirmwareSupported = true;
		}
		else
		{
			fasterFirmwareSupported = false;
		}
		fasterFirmwareThreadStarted = false;
	}

	/**
	 * Every imager-mode frame is acknowledged whatever its mode byte, since the switch has only a
	 * default branch.
	 */
	private void processImagerMode(Packet packet) {
		switch (packet.getData()[0]) {
			
			default:
				cmdAck();
				break;
		}
		
	}
	
	private void processLockEnd(Packet packet) {
		cmdAck();
	}
	
	/**
	 * Replies to a session-lock request with a frame of length 3 that has no status byte. It holds
	 * the length, the fixed opcode byte and a zero source, then the two checksum bytes, five bytes
	 * in all.
	 */
	private void processSessionReq(Packet packet) {
        char[] ssi = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

        ssi[0] = 0x00;
        ssi[1] = 0x71;
        ssi[2] = 0x00;

        ssi[0] = (char)0x03;
	int checksum = 0;
		// All outgoing builders share this checksum. They sum the bytes from the length byte
		// through the last data byte, negate the sum, and send the low 16 bits high byte first.
		// For 03 71 00 the sum is 0x74, so the checksum bytes are FF 8C.
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		checksum =  -checksum ;
        ssi[3] =(char)((checksum >> 8)&0xFF);
        ssi[4] =(char)(checksum & 0xFF);
        
        
        try {
            writeData(new String(ssi, 0, 5).getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
		
	}

	/**
	 * Reassembles a payload spread over numbered frames. Packet 0 opens a session and announces
	 * the payload type and total size. Each later packet must carry the next number, or it is
	 * NAKed and dropped while the session stays open. Each accepted packet is ACKed with cmdMPAck;
	 * once the counted bytes reach the total, a host result is sent, the barcode or image event
	 * fires and the session closes. Payload types other than decode and image are numbered but
	 * neither stored nor acknowledged.
	 */
	private void processMultipacketData(Packet packet) {
		int length;
		int currentPacketNumber = packet.getData()[0];
		
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processMultipacketData: Packet Number =  " + currentPacketNumber + " last packet number = " +lastPacketNumber);
			
		// The packet number is a single byte, so past 255 it wraps to 0 and would look like a new
		// session. Once lastPacketNumber reaches 255, the received number is ignored and replaced
		// by the expected one, so a wrapped 0 that follows 255 is taken as 256.
		if(lastPacketNumber >= BYTE_MAX)
		{
			currentPacketNumber = lastPacketNumber+1;
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processMultipacketData: WORKAROUND required. More than 255 packets. Making currentPacketNumber = " + currentPacketNumber);
		}
		
		if(currentPacketNumber == 0)
		{
			// A packet 0 that arrives while a session is open discards the partly built decode
			// data and starts over. imageData is not reset here.
			if(lastPacketNumber != -1)
			{
			    DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "New processMultipacketData session while previous is not terminated");
			    clearDecodeDataBuffers();
			}
			
			lastPacketNumber = 0;
			multiPacketPayloadType = packet.getData()[1];
			multiPacketDataTotalLen = 0;
			multiPacketDataCurrentLen = 0;
			// Bytes 2-5 give the announced total length, big-endian; for 00 00 04 00 the total is
			// 1024.
			multiPacketDataTotalLen = (packet.getData()[2] << 24);
			multiPacketDataTotalLen |= (packet.getData()[3] << 16);
			multiPacketDataTotalLen |= (packet.getData()[4] << 8);
			multiPacketDataTotalLen |= packet.getData()[5];
			
			// Payload bytes in packet 0 are the frame length minus the 4-byte header, the packet
			// number, the payload type and the 4-byte total. SSI plus decode payloads reserve 3
			// more bytes for a raw header, which is added back below. A frame of length 100 gives
			// 90, or 87 for SSI plus decode.
			if((ProtocolDefs.SST_MP_PAYLOAD_DECODE == multiPacketPayloadType) && (true == isSsiPlusSupport()))
			{
				length = packet.getLength() - 4-1-1-4-3;
			}
			else
			{
				length = packet.getLength() - 4-1-1-4;	
			}
			
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processMultipacketData: First Packet Payload Type =  " + String.format("%02x", multiPacketPayloadType) + " Size =  " + multiPacketDataTotalLen);
		}
		else
		{
			// A gap or a repeated number is NAKed with code 0x01 and the session is not reset, so
			// only the expected number is accepted next.
			if(currentPacketNumber != (lastPacketNumber+1))
			{
				//Error in SSI MP packets
				cmdNak( (byte) 0x01);
				return;
			}
			
			// Later packets lose only the header and the packet number byte.
			length = packet.getLength() - 4-1;
			lastPacketNumber = currentPacketNumber;
		}
		
		if (ProtocolDefs.SST_MP_PAYLOAD_DECODE == multiPacketPayloadType) {

			try {
				
				if(currentPacketNumber == 0)
				{
					// Packet 0 of a decode payload carries the symbology at data[6], and that byte
					// is taken out of this packet's payload count. A count below zero means the
					// frame was too short, so the session is abandoned with a NAK.
					barcodeType = packet.getData()[6];
					length -= 1;// 1 byte for Barcode Type which is contained in the first packet of multipackets
				}
				
				if(length < 0)
				{
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processMultipacketData: invalid packet length " + packet.getLength());
					cmdNak( (byte) 0x01);
					clearDecodeDataBuffers();
					lastPacketNumber = -1;
					return;
				}
				
				// SSI plus keeps packet 0's 3 raw header bytes in rawDecodeData, copying from
				// data[7]. The count therefore grows by length + 3, and the 16-bit decode length
				// is read from data[8] and data[9]. Plain SSI copies only the payload.
				if((true == isSsiPlusSupport()))
				{
					rawDecodeData.write(SSIMultipacketDecodeDataPlus.getRawDecodeData(packet, length, currentPacketNumber));	
				}
				else
				{
					rawDecodeData.write(SSIMultipacketDecodeData.getDecodeData(packet, length, currentPacketNumber));					
				}
				
				if((true == isSsiPlusSupport()) && (currentPacketNumber == 0))
				{
					multiPacketDataCurrentLen += length + 3;
					decodeDataLength = getInt(packet.getData()[8], packet.getData()[9]);
				}
				else
				{
					multiPacketDataCurrentLen += length;					
				}
				
				// The ACK echoes lastPacketNumber, which is 0 for the opening packet and the
				// number just accepted for each later one.
				cmdMPAck(lastPacketNumber);

				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "Total Received = " + multiPacketDataCurrentLen + " Current Packet Data Length =  " + length + " Total Length = " + multiPacketDataTotalLen);

				// Completion is judged by byte count alone, so an announced total of 0 completes
				// on packet 0. The host result goes out before the barcode is built and the event
				// fires. The buffers are then cleared and lastPacketNumber returns to -1, so the
				// next packet 0 opens a clean session.
				if (multiPacketDataCurrentLen >= multiPacketDataTotalLen) {
					cmdHostResult((byte) SSI_STATUS_SUCCESS, false, false);
					
				    byte[] decodeData = DecodeDataProcessor.getDecodeDataForBarcodeEvent(rawDecodeData, isSsiPlusSupport(), getOperationMode());
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.GetLogHexString(decodeData) + " Type = " + barcodeType);
					barcodeEvent(decodeData, barcodeType);
					clearDecodeDataBuffers();
					
					lastPacketNumber = -1;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		else if(ProtocolDefs.SST_MP_PAYLOAD_IMAGE == multiPacketPayloadType)
		{
			try {
				
				// The announced image total includes the preamble, so the count grows before the
				// preamble is subtracted. A frame of length 100 adds 90 to the count but stores 80
				// bytes, starting at data[16].
				multiPacketDataCurrentLen += length;

				if(currentPacketNumber == 0)
				{
					length -= IMAGE_PREAMBLE_SIZE; //skip first 10 bytes that is image preamble
					// The image type char sits at data[14], inside the preamble that spans data[6]
					// to data[15].
					imageType = ImagePreamble.getImageType(packet);
				}
				
				// A packet 0 shorter than the preamble abandons the image session with a NAK and
				// empties imageData.
				if(length < 0)
				{
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processMultipacketData: invalid packet length " + packet.getLength());
					cmdNak( (byte) 0x01);
					imageData.reset();
					lastPacketNumber = -1;
					return;
				}
				
				imageData.write(SSIMultipacketImageDataPlus.getImageData(packet, length, currentPacketNumber));
				
				cmdMPAck(lastPacketNumber);

				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "Total Received = " + multiPacketDataCurrentLen + " Current Packet Data Length =  " + length + " Total Length = " + multiPacketDataTotalLen);

				// Once the count reaches the announced total, the whole image goes to imageEvent
				// as one array. imageData is then emptied for the next capture.
				if (multiPacketDataCurrentLen >= multiPacketDataTotalLen) {
					cmdHostResult((byte) SSI_STATUS_SUCCESS, false, false);
					imageEvent(imageData.toByteArray());
					imageData.reset();
					lastPacketNumber = -1;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}
	    
	/**
	 * Builds a capture file name from a fixed prefix, the current time and an extension chosen by
	 * image type. '1' gives _.jpg, '3' gives _.bmp, '4' gives _.tif, and any other type gets no
	 * extension. Locale.US keeps the date digits in ASCII whatever the device locale.
	 */
	private String getFileName(char type)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);		
		String name = "ASSDK_IMG_" + sdf.format(new Date());
		
		switch(type)
		{
			case IMAGE_TYPE_JPEG:
				name += "_.jpg";
				break;
			case IMAGE_TYPE_BMP:
				name += "_.bmp";
				break;
			case IMAGE_TYPE_TIFF:
				name += "_.tif";
				break;
		}
		
		return name;
	}
	
	/**
	 * Appends the management response to mgmtData, which mgmtCommand empties before each
	 * command; callers reset it after reading. The status is set inside the lock before notify, so a
	 * response that arrives before the caller starts waiting is still reported as success once the
	 * wait times out.
	 */
	private void processMgmtData(Packet packet) {
		synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
            try {
                // The response is everything after the 4-byte header. Each char is narrowed to a
                // byte and appended, so several frames that arrive before a reset add up.
                byte[] data = new byte[packet.getLength() - 4];
                char[] packetData = packet.getData();
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) packetData[i];
                }
                mgmtData.write(data);
                DebugConfig.logAsMessage(TYPE_DEBUG, "processMgmtData mgmtData.write ", DebugConfig.GetLogHexString(data));
            } catch (IOException e) {
                e.printStackTrace();
            }

			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processMgmtData notify WAIT_OBJECT_SSI_MGMT_RSP");
			
			iCommandStatus = SSI_STATUS_SUCCESS;
			
			WAIT_OBJECT_SSI_MGMT_RSP.notify();
		}
	}

	/**
	 * Handles single-frame decode data, which may come split across several frames. Status bit
	 * 0x02 marks a frame with more to follow, and the frame without it completes the barcode.
	 * Plain SSI ACKs every frame, while SSI plus instead sends a host result after the final
	 * frame.
	 */
	private void processDecodeData(Packet packet) {

		if ((packet.getStatus() & 0x02) > 0) {// intermediate packet
		
			try {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA decode data Continuation enqueue into buffer");

				// SSI plus returns null for frames of length 8 or less, so they add nothing. Plain
				// SSI drops data[0], the type byte, and copies the rest.
				if (true == isSsiPlusSupport()) {
					byte[] decodeData = SSIDecodeDataPlus.getRawDecodeData(packet);
					
					if(null != decodeData)
					{
						rawDecodeData.write(decodeData);						
					}
				} else {
					rawDecodeData.write(SSIDecodeData.getDecodeData(packet));
				}

			} catch (IOException e) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Exception occurred. " + e.getMessage());
				e.printStackTrace();
			}
		}
		else 
		{ // last packet
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Final packet received");

			try {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA decode data enqueue into buffer");
				
				if (true == isSsiPlusSupport()) {
					byte[] decodeData = SSIDecodeDataPlus.getRawDecodeData(packet);
					
					if(null != decodeData)
					{
						rawDecodeData.write(decodeData);
					}					
				} else {
					rawDecodeData.write(SSIDecodeData.getDecodeData(packet));
				}
			} catch (IOException e) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Exception occurred. " + e.getMessage());
				e.printStackTrace();
			}
			
			boolean retransmit = false;

			// Status bit 0x01 on the final frame marks a resend. The frame is ignored only when
			// its assembled bytes equal the last barcode, so a resend with different content still
			// raises an event.
			if ((packet.getStatus() & 0x01) > 0) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA retransmit");
				if (Arrays.equals(previousDecodeData, rawDecodeData.toByteArray())) {
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA retransmit and same as previous barcode. Ignore this.");
					retransmit = true;
				}
			}

			if (!retransmit) {
				
				byte[] decodeData = DecodeDataProcessor.getDecodeDataForBarcodeEvent(rawDecodeData, isSsiPlusSupport(), getOperationMode());
				// The symbology comes from data[0] of the final frame, whatever the earlier frames
				// carried.
				int dataType = SSIDecodeData.getDecodeDataType(packet);

				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.GetLogHexString(decodeData) + " Type = " + dataType);

				barcodeEvent(decodeData, dataType);
			}

			// The raw bytes are kept before clearing, even for an ignored resend, so a second
			// identical resend is also caught.
			previousDecodeData = rawDecodeData.toByteArray();
			clearDecodeDataBuffers();
			
			if(true == isSsiPlusSupport())
			{
				cmdHostResult((byte) SSI_STATUS_SUCCESS, false, false);
			}
		}
		
		if (false == isSsiPlusSupport())
		{
			cmdAck();
		}
        
	}
	
	/**
	 * Empties both decode buffers in place and zeroes the SSI plus decode length. The streams stay
	 * the same static objects.
	 */
	private void clearDecodeDataBuffers()
	{
		decodeData.reset();
		rawDecodeData.reset();
		decodeDataLength = 0;
	}

	/**
	 * The status is set before notify inside the lock. A sender that is already waiting wakes with
	 * FAILED, and one that starts waiting later still reads FAILED when its timeout ends. notify
	 * wakes only one waiter.
	 */
	private void processNack() {
		synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_FAILED.");
			iCommandStatus = SSI_STATUS_FAILED;
			WAIT_OBJECT_CMD_ACK_NACK.notify();
		}
	}

	/**
	 * Same as processNack, but with SUCCESS. It is also reached from the SSI_SCANNER_INIT reply.
	 */
	private void processAck() {
		synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_SUCCESS.");
			iCommandStatus = SSI_STATUS_SUCCESS;
			WAIT_OBJECT_CMD_ACK_NACK.notify();
		}
	}

	/**
	 * Sends a framed command on the main output stream. When fasterFirmwareSupported is set, it
	 * first loops until canSendToHost equals hostCapacity, polling every 10 ms for a bulk pause
	 * frame and recomputing the credit. The flag is not cleared here, so after the first report
	 * each pass recomputes without sleeping. Returns SSI_STATUS_SUCCESS after the write, or
	 * SSI_STATUS_FAILED on an I/O error or an interrupt.
	 */
	protected int writeData(byte[] buffer) {

		try {
			Log.i(TAG, buffer.length + " SSI bytes sent: " + DebugConfig.GetLogHexString(buffer));
			if (fasterFirmwareSupported) {
				while (canSendToHost != hostCapacity) { // busy waiting
					while (bulkMsgReceived == false) {
						Thread.sleep(10);
						if (bulkMsgReceived == true)
							break;
					}
					canSendToHost = getBulkInfo(bytesSentOverBulk);
				}
			}

			mOutStream.write(buffer);			
			return SSI_STATUS_SUCCESS;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return SSI_STATUS_FAILED;
	}

	/**
	 * Writes a bundle to the bulk stream only when it is strictly smaller than the remaining
	 * credit, then charges the credit and adds to bytesSentOverBulk. Otherwise it waits for the
	 * next bulk pause frame, recomputes the credit and clears the flag, so a further shortfall
	 * waits for a newer report. With credit 1000, a 400-byte bundle is sent and 600 remains, while
	 * a 1000-byte bundle waits.
	 */
	protected int writeDataToBulkOutputStrem(byte[] buffer) {

		try {
			Log.i(TAG, buffer.length + " SSI bytes sent: " + DebugConfig.GetLogHexString(buffer));
			boolean waitingForResponse = true;
			while (waitingForResponse) {
				if (buffer.length < canSendToHost) {
					mBulkOutStream.write(buffer);
					canSendToHost = canSendToHost - buffer.length;
					bytesSentOverBulk = bytesSentOverBulk + buffer.length;
					waitingForResponse = false;
				} else {
					while (bulkMsgReceived == false) {
						Thread.sleep(10);
						if (bulkMsgReceived == true)
							break;
					}
					canSendToHost = getBulkInfo(bytesSentOverBulk);
					bulkMsgReceived = false;
				}
			}
			return SSI_STATUS_SUCCESS;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return SSI_STATUS_FAILED;
	}

	private void initDecodeDataBuffers() {
		decodeData = new ByteArrayOutputStream();
		rawDecodeData = new ByteArrayOutputStream();
	}

	/**
	 * Fills in identity and connection type on the base class and starts a fresh command bundle.
	 * It returns this, so creation and setup can be chained.
	 */
	public BluetoothScanner initAsBTDevice(String serialNumber, String scannerName, String shortName, SDKHandler sdkHandler) {
		super.setScannerName(scannerName);
		super.setScannerHWSerialNumber(serialNumber);
		super.setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL);
		super.setTunnelAddress("1");
		super.setSdkHandler(sdkHandler);
		commandBundle = new byte[2640];
		return this;
	}

	/**
	 * Maps an interface opcode to a send helper and reports success only when the helper returns
	 * SSI_STATUS_SUCCESS; unknown opcodes report failure. Management opcodes copy mgmtData into
	 * resPayload and then reset it, so the buffer is empty for the next command.
	 */
	@Override
	DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(CommandPacket cmdPayload, ResponsePacket resPayload, boolean isSSCommand) {
	
		DCSSDKDefs.DCSSDK_RESULT executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;

		switch (cmdPayload.getOpcode()) {
		case CommandPacket.PULL_TRIGGER:
			if (SSI_STATUS_SUCCESS == pullTrigger()) {
				executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case CommandPacket.RELEASE_TRIGGER:
			if (SSI_STATUS_SUCCESS == releaseTrigger()) {
				executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case CommandPacket.DEVICE_CAPTURE_IMAGE:
			if (SSI_STATUS_SUCCESS == captureImage()) {
				executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case CommandPacket.VIBRATION_FEEDBACK:
			if (SSI_STATUS_SUCCESS == vibrationFeedback()) {
				executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case CommandPacket.SET_ACTION: // beeper / LED / action
			// The action code is the first parameter's value, parsed as a decimal string. When
			// isSSCommand is set, 42 to 48 drive LEDs and 0 to 26 are beeper codes, both sent as
			// native frames; 44 matches no LED case and reports failure. Every other value, and
			// any value when isSSCommand is false, goes to setAction as a management command.
			int actionValue = Integer.parseInt((String) ((RSMAttribute) cmdPayload.getParams().get(0)).getAttributeValue());
			if (actionValue >= 42 && 48 >= actionValue && isSSCommand) {
				switch (actionValue) {
				case 42:
					if (SSI_STATUS_SUCCESS == ledOff((char) 0x01)) {
						executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					}
					break;
				case 43:
					if (SSI_STATUS_SUCCESS == ledOn((char) 0x01)) {
						executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					}
					break;
				case 45:
					if (SSI_STATUS_SUCCESS == ledOn((char) 0x04)) {
						executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					}
					break;
				case 46:
					if (SSI_STATUS_SUCCESS == ledOff((char) 0x04)) {
						executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					}
					break;
				case 47:
					if (SSI_STATUS_SUCCESS == ledOn((char) 0x02)) {
						executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					}
					break;
				case 48:
					if (SSI_STATUS_SUCCESS == ledOff((char) 0x02)) {
						executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					}
					break;
				}
				break;
			} else if (actionValue >= 0 && 26 >= actionValue && isSSCommand) {
				if (SSI_STATUS_SUCCESS == soundBeeper((char) actionValue)) {
					executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;
			}

			// setAction waits for a management response, which is discarded here rather than
			// returned.
			if (SSI_STATUS_SUCCESS == setAction((byte) actionValue)) {
				executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				mgmtData.reset();
			}
			break;
		case CommandPacket.SCAN_ENABLE:
			if (SSI_STATUS_SUCCESS == scanEnable()) {
				executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case CommandPacket.SCAN_DISABLE:
			if (SSI_STATUS_SUCCESS == scanDisable()) {
				executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case CommandPacket.AIM_ON:
			if (SSI_STATUS_SUCCESS == aimOn()) {
				executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case CommandPacket.AIM_OFF:
			if (SSI_STATUS_SUCCESS == aimOff()) {
				executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case CommandPacket.DEVICE_CAPTURE_BARCODE:
			if (SSI_STATUS_SUCCESS == captureBarcode()) {
				executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		case CommandPacket.ATTRIBUTE_GET:
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET payload " + DebugConfig.GetLogHexString(cmdPayload.getManagementPayload()));

			// Attribute and flash requests all wait for a management response with the default
			// 5000 ms timeout. resPayload receives exactly the bytes that processMgmtData
			// collected.
			if (SSI_STATUS_SUCCESS == mgmtCommand(cmdPayload.getManagementPayload(), true, false)) {
				executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				resPayload.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				resPayload.setOpcode(CommandPacket.ATTRIBUTE_GET);
			}
			break;
		case CommandPacket.ATTRIBUTE_GETALL:
			if (SSI_STATUS_SUCCESS == mgmtCommand(cmdPayload.getManagementPayload(), true, false)) {
				executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				resPayload.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				resPayload.setOpcode(CommandPacket.ATTRIBUTE_GETALL);
			}
			break;
		case CommandPacket.ATTRIBUTE_GET_OFFSET:
			if (SSI_STATUS_SUCCESS == mgmtCommand(cmdPayload.getManagementPayload(), true, false)) {
				executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				resPayload.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				resPayload.setOpcode(CommandPacket.ATTRIBUTE_GET_OFFSET);
			}
			break;
		case CommandPacket.ATTRIBUTE_SET:
		case CommandPacket.ATTRIBUTE_STORE:
			if (SSI_STATUS_SUCCESS == mgmtCommand(cmdPayload.getManagementPayload(), true, false)) {
				executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				resPayload.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				resPayload.setOpcode(cmdPayload.getOpcode());
			}
			break;
		case CommandPacket.RMD_GET_PACKETSIZE:
			if (SSI_STATUS_SUCCESS == mgmtCommand(cmdPayload.getManagementPayload(), true, false)) {
				executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				resPayload.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				resPayload.setOpcode(CommandPacket.RMD_GET_PACKETSIZE);
			}
			break;
		case CommandPacket.FLASH_RECORD:
		    DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD payload " + DebugConfig.GetLogHexString(cmdPayload.getManagementPayload()));

			// Only FLASH_RECORD lets the caller choose whether to wait and for how long. Without a
			// wait, success means only that the frame was written, and the response added may be
			// empty.
			if (SSI_STATUS_SUCCESS == mgmtCommand(cmdPayload.getManagementPayload(), cmdPayload.isWaitForResponse(), false, cmdPayload.getResponseWaitingTimeout())) {
				executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				resPayload.addResponse(mgmtData.toByteArray());
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD response " + DebugConfig.GetLogHexString(resPayload.getResponseBuffer()));
				mgmtData.reset();
				resPayload.setOpcode(CommandPacket.FLASH_RECORD);
			}
			break;
		case CommandPacket.FLASH_START:
			if (SSI_STATUS_SUCCESS == mgmtCommand(cmdPayload.getManagementPayload(), true, false)) {
				executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				resPayload.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				resPayload.setOpcode(CommandPacket.FLASH_START);
			}
			break;
		default:
			break;
		}

		return executeCommandResult;
	}

	/**
	 * Collects management frames into commandBundle and writes them over the bulk stream as one
	 * block. Calls 1 to 10 append, and a call with sendOutputBundleData set flushes what has been
	 * gathered. The eleventh call without a flush appends and flushes anyway. The 2640-byte buffer
	 * equals eleven times SSI_PACKET_SIZE. Any exception, such as a copy past the buffer's end,
	 * leaves the result as failure.
	 */
	@Override
	DCSSDKDefs.DCSSDK_RESULT processFasterFirmwareInterfaceCommand(byte[] mgmtCommand, boolean sendOutputBundleData)
	{
		DCSSDKDefs.DCSSDK_RESULT executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
		try {
			if ( bundleOfDataPacketPointer < OUTPUT_DATA_BUNDLE_SIZE) { // simply add byte array into commandBundle at the end and return success.
				nextPacketSize += mgmtCommand.length;
				// nextPacketSize is advanced first, so the copy target is its old value. After
				// commands of 20 and 30 bytes, the second lands at offset 20 and nextPacketSize is
				// 50.
				System.arraycopy(mgmtCommand, 0, commandBundle, nextPacketSize-mgmtCommand.length, mgmtCommand.length);
				executeCommandResult = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				bundleOfDataPacketPointer++;
				if ( sendOutputBundleData) { // slice the command bundle up to nextPacketSize and send
					byte[] sliceByte = new byte[nextPacketSize]; 
					System.arraycopy(commandBundle, 0, sliceByte, 0, sliceByte.length);	
					// writeDataToBulkOutputStrem returns 1 on success and 0 on failure, so > 0
					// maps straight to the SDK result. The bundle is reset even when the write
					// fails.
					executeCommandResult = ((writeDataToBulkOutputStrem(sliceByte)>0)?DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS:DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE);
					commandBundle = new byte[2640];
					nextPacketSize = 0;
					bundleOfDataPacketPointer = 0;
				}
			} else { // bundle full: append, send, then clear commandBundle and reset bundleOfDataPacketPointer and nextPacketSize
					byte[] outBuffer = new byte[nextPacketSize+mgmtCommand.length];
					System.arraycopy(mgmtCommand, 0, commandBundle, nextPacketSize, mgmtCommand.length);
					System.arraycopy(commandBundle, 0, outBuffer, 0, outBuffer.length);
					executeCommandResult = ((writeDataToBulkOutputStrem(outBuffer)>0)?DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS:DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE);
					commandBundle = new byte[2640];
					nextPacketSize = 0;
					bundleOfDataPacketPointer = 0;
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return executeCommandResult;
	}

	@Override
	public void cleanUp() {
	}

	@Override
	boolean isSsiPlusSupported() {
		return isSsiPlusSupport();
	}
	
	/**
	 * Sends a fixed 9-byte management payload whose eighth byte carries the action code. It waits
	 * for the management response and returns that status.
	 */
	private int setAction(byte beeperAction) {
		byte cmd[] = { (byte) 0x00, (byte) 0x09, (byte) 0x05, (byte) 0x00, (byte) 0x17,
				(byte) 0x70, (byte) 0x58, beeperAction, (byte) 0x00};
		return mgmtCommand(cmd, true, false);
	}

	/**
	 ****************************************************************************************
	 *                                       vibrationFeedback
	 * @brief Vibration Feedback pulses the pager motor .
	 *
	 * @param[in] none
	 *
	 * @return command status
	 *
	 ****************************************************************************************
	 */
	private int vibrationFeedback() {

		// A frame of length 5 with a zero status and one zero data byte, seven bytes with the
		// checksum. Success means only that the write went through; no ACK is awaited.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char ssi[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		ssi[0] = 0x00;
		ssi[1] = ProtocolDefs.VIBRATION_FEEDBACK;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x00;
		ssi[4] = 0x00;
		
		ssi[0] = (char) 0x05;
		
		int checksum = 0;
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		
		checksum =  -checksum ;
		
        ssi[5] =(char)((checksum >> 8)&0xFF);
        ssi[6] =(char)(checksum & 0xFF);
   
		try {
			if (SSI_STATUS_SUCCESS == writeData(new String(ssi, 0, 7).getBytes("ISO-8859-1"))) {
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}
	
	/**
	 ****************************************************************************************
	 *                                       cmdHostResult
	 * @brief Sends the host result to the scanner.
	 *
	 * @param[in] sourceID - result code
	 * @param[in] imageCapture - image capture flag
	 * @param[in] videoCapture - video capture flag
	 *
	 * @return command status
	 *
	 ****************************************************************************************
	 */
	private int cmdHostResult(byte sourceID, boolean imageCapture, boolean videoCapture) {
		// Length 6: the header, the result code, and a flag byte with 0x02 for image capture and
		// 0x04 for video; eight bytes with the checksum. iCommandStatus is not preset here, so a
		// failed write returns whatever status the previous command left.
		char ssi[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		ssi[0] = 0x06;
		ssi[1] = ProtocolDefs.SSI_HOST_RESULT;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x00;
		ssi[4] = (char) sourceID;
		ssi[5] = 0x00;
		if (imageCapture)
			ssi[5] |= 0x02;
		if (videoCapture)
			ssi[5] |= 0x04;

		int checksum = 0;
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		
		checksum =  -checksum ;
		
        ssi[6] =(char)((checksum >> 8)&0xFF);
        ssi[7] =(char)(checksum & 0xFF);
   			   
		try {
			if (SSI_STATUS_SUCCESS == writeData(new String(ssi, 0, 8).getBytes("ISO-8859-1"))) {
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 ****************************************************************************************
	 *                                       cmdAck
	 * @brief Generic Acknowledgement
	 *
	 * @param[in] none
	 *
	 * @return none
	 *
	 ****************************************************************************************
	 */
	private void cmdAck() { // ACK packet
		// Header-only frame of length 4 with a zero status, six bytes in all. The write result is
		// not checked.
		char ssi[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		ssi[0] = 0x00;
		ssi[1] = ProtocolDefs.CMD_ACK;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x00;

		ssi[0] = 0x04;
		
		int checksum = 0;
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		
		checksum =  -checksum ;
		
        ssi[4] =(char)((checksum >> 8)&0xFF);
        ssi[5] =(char)(checksum & 0xFF);
   			   
		try {
			writeData(new String(ssi, 0, 6).getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 ****************************************************************************************
	 *                                       cmdMPAck
	 * @brief Generic Acknowledgement for Multi Packet
	 *
	 * @param[in] packetNumber - number of the acknowledged packet
	 *
	 * @return command status
	 *
	 ****************************************************************************************
	 */
	public int cmdMPAck(int packetNumber) { // ACK packet
		// Length-4 frame whose status byte carries the packet number and whose source byte is
		// 0x00. Numbers above 255 are sent modulo 256 to fit the byte: 256 goes out as 0 and 300
		// as 44. Like cmdHostResult, it does not preset iCommandStatus.
		char ssi[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		ssi[0] = (char)0x04;
		ssi[1] = ProtocolDefs.SSI_MP_ACK;
		ssi[2] = 0x00;
		if(packetNumber > BYTE_MAX)
		{
			packetNumber = packetNumber % 256;// WORKAROUND for more than 255 packets
		}
		ssi[3] = (char) packetNumber;

		int checksum = 0;
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		
		checksum =  -checksum ;
		
        ssi[4] =(char)((checksum >> 8)&0xFF);
        ssi[5] =(char)(checksum & 0xFF);
        
		try {
			if (SSI_STATUS_SUCCESS == writeData(new String(ssi, 0, 6).getBytes("ISO-8859-1"))) {
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 ****************************************************************************************
	 *                                       cmdNak
	 * @brief Generic NAK
	 *
	 * @param[in] nakCode - reason code to NAK
	 *
	 * @return command status
	 *
	 ****************************************************************************************
	 */
	private int cmdNak(byte nakCode) { // NAK packet
		// Length 5, with the reason code as the data byte. The status reflects only whether the
		// write succeeded.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char ssi[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		ssi[0] = 0x00;
		ssi[1] = ProtocolDefs.CMD_NAK;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x00;
		ssi[4] = (char) nakCode;

		ssi[0] = 0x05;
		
		int checksum = 0;
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		
		checksum =  -checksum ;
		
        ssi[5] =(char)((checksum >> 8)&0xFF);
        ssi[6] =(char)(checksum & 0xFF);   
			   
		try {
			if (SSI_STATUS_SUCCESS == writeData(new String(ssi, 0, 7).getBytes("ISO-8859-1"))) {
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 ****************************************************************************************
	 *                                       mgmtCommand
	 * @brief sends the SSI Management Command
	 *
	 * @param[in] mgmtCommand - SSI Command
	 *
	 * @return command status
	 *
	 ****************************************************************************************
	 */
	private int mgmtCommand(byte[] mgmtCommand, boolean resultsRequired, boolean ackRequired) {
		// Wraps a management payload in a frame, writes it, and may block. The length byte is
		// payload + 4, cast to byte, so it cannot represent payloads over 251 bytes; a 9-byte
		// payload gives length 13 and a 15-byte frame. With ackRequired it first waits up to 8000
		// ms for an ACK or NAK. With resultsRequired it then waits up to 5000 ms and returns
		// SUCCESS only if processMgmtData ran, and TIMEOUT otherwise. Without resultsRequired it
		// returns SUCCESS once written, replacing any status from the ACK wait.
		iCommandStatus = SSI_STATUS_TIMEOUT;
		mgmtData.reset(); // drop a late response to an earlier command

		int packetLen = 4 + mgmtCommand.length;

		byte[] ssi = new byte[packetLen+2];

		ssi[0] = (byte) packetLen;
		ssi[1] = (byte) ProtocolDefs.SSI_MGMT_COMMAND;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x00;

		System.arraycopy(mgmtCommand, 0, ssi, 4, mgmtCommand.length);
				
		int checksum = 0;
		for ( int i = 0 ; i < ssi.length-2 ; i++) {
    		checksum += (ssi[i] & 0xFF); // convert signed number to unsigned.
		}
		
		checksum =  -checksum ;
		
        ssi[ssi.length-2] =(byte)((checksum >> 8)&0xFF);
        ssi[ssi.length-1] =(byte)(checksum & 0xFF);
        
		try {
			if (SSI_STATUS_SUCCESS == writeData(ssi)) {
				if ( ackRequired ) {
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Status.");

					synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
						try {
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
							WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if ( resultsRequired ) {
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Results.");

					synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
						try {
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_SSI_MGMT_RSP notify");
							WAIT_OBJECT_SSI_MGMT_RSP.wait(RESPONSE_WAITING_TIMEOUT);
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					iCommandStatus = SSI_STATUS_SUCCESS;
				}
			}
	
        } catch (Exception e) {
            e.printStackTrace();
        }
	
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand returning " + iCommandStatus);
		return iCommandStatus;
	}

	/**
	 ****************************************************************************************
	 *                                       mgmtCommand
	 * @brief sends the SSI Management Command
	 *
	 * @param[in] mgmtCommand - SSI Command
	 * @param[in] timeout - time to wait for the response
	 *
	 * @return command status
	 *
	 ****************************************************************************************
	 */
	private int mgmtCommand(byte[] mgmtCommand, boolean resultsRequired, boolean ackRequired, int timeout) {
		// Same as the other overload, except that the management response wait uses the caller's
		// timeout in milliseconds. The ACK wait stays at STATUS_WAITING_TIMEOUT. A timeout of 0
		// makes Object.wait block until notified.
		iCommandStatus = SSI_STATUS_TIMEOUT;
		mgmtData.reset(); // drop a late response to an earlier command

		int packetLen = 4 + mgmtCommand.length;

		byte[] ssi = new byte[packetLen+2];

		ssi[0] = (byte) packetLen;
		ssi[1] = (byte) ProtocolDefs.SSI_MGMT_COMMAND;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x00;

		System.arraycopy(mgmtCommand, 0, ssi, 4, mgmtCommand.length);
				
		int checksum = 0;
		for ( int i = 0 ; i < ssi.length-2 ; i++) {
    		checksum += (ssi[i] & 0xFF); // convert signed number to unsigned.
		}
		
		checksum =  -checksum ;
		
        ssi[ssi.length-2] =(byte)((checksum >> 8)&0xFF);
        ssi[ssi.length-1] =(byte)(checksum & 0xFF);
        
		try {
			if (SSI_STATUS_SUCCESS == writeData(ssi)) {
				if ( ackRequired ) {
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Status.");
					synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
						try {
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
							WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if ( resultsRequired ) {
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Results.");
					synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
						try {
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand wait "+timeout+" or until WAIT_OBJECT_SSI_MGMT_RSP notify");
							WAIT_OBJECT_SSI_MGMT_RSP.wait(timeout);
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					iCommandStatus = SSI_STATUS_SUCCESS;
				}
			}
	
        } catch (Exception e) {
            e.printStackTrace();
        }
	
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand returning " + iCommandStatus);
		return iCommandStatus;
	}
	
	/**
	 ****************************************************************************************
	 *                                       ledOn
	 * @brief Command indicating the scanner to enable the LEDs.
	 *
	 * @param[in] ledCodes - Led Codes
	 *
	 * @return success
	 *
	 ****************************************************************************************
	 */
	private int ledOn(char ledCodes) {
		// The LED code is the single data byte of a length-5 frame. Success is reported as soon as
		// the write completes, without waiting for an ACK.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char ssi[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		ssi[0] = 0x00;
		ssi[1] = ProtocolDefs.LED_ON;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x00;
		ssi[4] = ledCodes;

		ssi[0] = 0x05;
		
		int checksum = 0;
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		
		checksum =  -checksum ;
		
        ssi[5] =(char)((checksum >> 8)&0xFF);
        ssi[6] =(char)(checksum & 0xFF);
   			   
		try {
			if (SSI_STATUS_SUCCESS == writeData(new String(ssi, 0, 7).getBytes("ISO-8859-1"))) {
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 ****************************************************************************************
	 *                                       ledOff
	 * @brief Command indicating the scanner to disable the LEDs.
	 *
	 * @param[in] ledCodes - Led Codes
	 *
	 * @return success
	 *
	 ****************************************************************************************
	 */
	private int ledOff(char ledCodes) {
		// Identical to ledOn except for the opcode.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char ssi[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		ssi[0] = 0x00;
		ssi[1] = ProtocolDefs.LED_OFF;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x00;
		ssi[4] = ledCodes;

		ssi[0] = 0x05;
		
		int checksum = 0;
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		
		checksum =  -checksum ;
		
        ssi[5] =(char)((checksum >> 8)&0xFF);
        ssi[6] =(char)(checksum & 0xFF);
   			   
		try {
			if (SSI_STATUS_SUCCESS == writeData(new String(ssi, 0, 7).getBytes("ISO-8859-1"))) {
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 ****************************************************************************************
	 *                                       ackParamBarcode
	 * @brief ACK Command used to acknowledge the param barcode response.

	 *
	 * @return success
	 *
	 ****************************************************************************************
	 */
	private int ackParamBarcode() {
		// Acknowledges a parameter barcode with a BEEP-opcode frame whose data byte is 0x01.
		// Success means only that the frame was written.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char ssi[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		ssi[0] = 0x00;
		ssi[1] = ProtocolDefs.BEEP;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x00;
		ssi[4] = 0x01;

		ssi[0] = 0x05;
		
		int checksum = 0;
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		
		checksum =  -checksum ;
		
        ssi[5] =(char)((checksum >> 8)&0xFF);
        ssi[6] =(char)(checksum & 0xFF);
		 
		try {
			if (SSI_STATUS_SUCCESS == writeData(new String(ssi, 0, 7).getBytes("ISO-8859-1"))) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ackParamBarcode command write successful");
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 ****************************************************************************************
	 *                                       soundBeeper
	 * @brief Command indicating the scanner to sound single or multiple beeps.
	 *
	 * @param[in] beepCodes - Beep Codes
	 *
	 * @return success
	 *
	 ****************************************************************************************
	 */
	private int soundBeeper(char beepCodes) {
		// The beep code travels as the single data byte, so processInterfaceCommand passes values
		// 0 to 26 through unchanged. Despite the log text, no ACK is awaited; success means the
		// write completed.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char ssi[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		ssi[0] = 0x00;
		ssi[1] = ProtocolDefs.BEEP;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x00;
		ssi[4] = beepCodes;

		ssi[0] = 0x05;
		
		int checksum = 0;
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		
		checksum =  -checksum ;
		
        ssi[5] =(char)((checksum >> 8)&0xFF);
        ssi[6] =(char)(checksum & 0xFF);
        		 
		try {
			if (SSI_STATUS_SUCCESS == writeData(new String(ssi, 0, 7).getBytes("ISO-8859-1"))) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "soundBeeper command write successful. Wait for Status.");
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 ****************************************************************************************
	 *                                       scanEnable
	 * @brief Command indicating the scanner to enable scanning.

	 *
	 * @return success
	 *
	 ****************************************************************************************
	 */
	private int scanEnable() {
		// Length-4 frame whose status byte is 0x08 instead of zero. After a successful write it
		// blocks for up to 8000 ms. The result is SUCCESS or FAILED from processAck or
		// processNack, or TIMEOUT if neither ran. Because the status is set before notify, an ACK
		// that arrives before the wait starts is still reported once the wait times out.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char ssi[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		ssi[0] = 0x00;
		ssi[1] = ProtocolDefs.SCAN_ENABLE;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x08;

		ssi[0] = 0x04;
		
		int checksum = 0;
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		
		checksum =  -checksum ;
		
        ssi[4] =(char)((checksum >> 8)&0xFF);
        ssi[5] =(char)(checksum & 0xFF);
   			   
		try {
			if (SSI_STATUS_SUCCESS == writeData(new String(ssi, 0, 6).getBytes("ISO-8859-1"))) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "scanEnable command write successful. Wait for Status.");

				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "scanEnable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "scanEnable Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 ****************************************************************************************
	 *                                       scanDisable
	 * @brief Command indicating the scanner to disable scanning.

	 *
	 * @return success
	 *
	 ****************************************************************************************
	 */
	private int scanDisable() {
		// Same exchange as scanEnable with the disable opcode, including the 0x08 status byte.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char ssi[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		ssi[0] = 0x00;
		ssi[1] = ProtocolDefs.SCAN_DISABLE;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x08;

		ssi[0] = 0x04;
		
		int checksum = 0;
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		
		checksum =  -checksum ;
		
        ssi[4] =(char)((checksum >> 8)&0xFF);
        ssi[5] =(char)(checksum & 0xFF);
		
		try {
			if (SSI_STATUS_SUCCESS == writeData(new String(ssi, 0, 6).getBytes("ISO-8859-1"))) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "scanDisable command write successful. Wait for Status.");

				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "scanDisable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "scanDisable Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 ****************************************************************************************
	 *                                       aimOff
	 * @brief Command indicating the scanner to turn off the targeting pattern.

	 *
	 * @return success
	 *
	 ****************************************************************************************
	 */
	private int aimOff() {
		// Header-only frame with a zero status. It waits for an ACK or NAK the same way scanEnable
		// does.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char ssi[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		ssi[0] = 0x00;
		ssi[1] = ProtocolDefs.AIM_OFF;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x00;

		ssi[0] = 0x04;
				
		int checksum = 0;
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		
		checksum =  -checksum ;
		
        ssi[4] =(char)((checksum >> 8)&0xFF);
        ssi[5] =(char)(checksum & 0xFF);
   			   
		try {
			if (SSI_STATUS_SUCCESS == writeData(new String(ssi, 0, 6).getBytes("ISO-8859-1"))) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "aimOff command write successful. Wait for Status.");

				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "aimOff wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "aimOff Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 ****************************************************************************************
	 *                                       aimOn
	 * @brief Command indicating the scanner to turn on the targeting pattern.
	 *
	 * @return success
	 *
	 ****************************************************************************************
	 */
	private int aimOn() {
		// Mirror of aimOff with the AIM_ON opcode and the same ACK wait.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char ssi[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		ssi[0] = 0x00;
		ssi[1] = ProtocolDefs.AIM_ON;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x00;

		ssi[0] = 0x04;
		
		int checksum = 0;
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		
		checksum =  -checksum ;
		
        ssi[4] =(char)((checksum >> 8)&0xFF);
        ssi[5] =(char)(checksum & 0xFF);
 		
		try {
			if (SSI_STATUS_SUCCESS == writeData(new String(ssi, 0, 6).getBytes("ISO-8859-1"))) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "aimOn command write successful. Wait for Status.");

				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "aimOn wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "aimOn Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 ****************************************************************************************
	 *                                       captureImage
	 * @brief Command indicating the scanner to perform Image Capture.
	 *
	 * @return success
	 *
	 ****************************************************************************************
	 */
	private int captureImage() {
		// Sends IMAGER_MODE with data byte 0x01 and returns after the write without waiting.
		// IMAGER_MODE frames coming back from the scanner are answered by processImagerMode.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char ssi[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		ssi[0] = 0x00;
		ssi[1] = ProtocolDefs.IMAGER_MODE;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x00;
		ssi[4] = 0x01;

		ssi[0] = 0x05;
		
		int checksum = 0;
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		
		checksum =  -checksum ;
		
        ssi[5] =(char)((checksum >> 8)&0xFF);
        ssi[6] =(char)(checksum & 0xFF);
   			   
		try {
			if (SSI_STATUS_SUCCESS == writeData(new String(ssi, 0, 7).getBytes("ISO-8859-1"))) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "captureImage command write successful");
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 ****************************************************************************************
	 *                                       captureBarcode
	 * @brief Command indicating the scanner to perform Barcode Capture.

	 *
	 * @return success
	 *
	 ****************************************************************************************
	 */
	private int captureBarcode() {
		// Sends IMAGER_MODE with data byte 0x00, unlike captureImage, and waits up to 8000 ms for
		// an ACK or NAK. Its log lines reuse the captureImage wording.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char ssi[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		ssi[0] = 0x00;
		ssi[1] = ProtocolDefs.IMAGER_MODE;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x00;
		ssi[4] = 0x00;

		ssi[0] = 0x05;
		
		int checksum = 0;
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		
		checksum =  -checksum ;
		
       	ssi[5] =(char)((checksum >> 8)&0xFF);
        ssi[6] =(char)(checksum & 0xFF);
  
		try {
			if (SSI_STATUS_SUCCESS == writeData(new String(ssi, 0, 7).getBytes("ISO-8859-1"))) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "captureImage command write successful. Wait for Status.");

				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "captureImage wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "captureImage Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 ****************************************************************************************
	 *                                       pullTrigger
	 * @brief Command indicating the scanner to Enables Decode Processing, Motion Detect
	 *        and Light.
	 *
	 * @return success
	 *
	 ****************************************************************************************
	 */
	private int pullTrigger() {
		// Header-only START_SESSION frame. It waits for an ACK or NAK like the other blocking
		// senders and returns -1 if none arrives within 8000 ms.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char ssi[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		ssi[0] = 0x00;
		ssi[1] = ProtocolDefs.START_SESSION;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x00;
		
		ssi[0] = 0x04;
		
		int checksum = 0;
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		
		checksum =  -checksum ;
		
      	ssi[4] =(char)((checksum >> 8)&0xFF);
        ssi[5] =(char)(checksum & 0xFF);
   			   
		try {
			if (SSI_STATUS_SUCCESS == writeData(new String(ssi, 0, 6).getBytes("ISO-8859-1"))) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "pullTrigger command write successful. Wait for Status.");

				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "pullTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "pullTrigger Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 ****************************************************************************************
	 *                                       releaseTrigger
	 * @brief Command indicating the scanner to Disable Decode Processing, Motion Detect
	 *        and Light.
	 *
	 * @return success
	 *
	 ****************************************************************************************
	 */
	private int releaseTrigger() {
		// Mirror of pullTrigger with STOP_SESSION.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char ssi[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		ssi[0] = 0x00;
		ssi[1] = ProtocolDefs.STOP_SESSION;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x00;
		ssi[0] = 0x04;
		
		int checksum = 0;
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		
		checksum =  -checksum ;
		
       	ssi[4] =(char)((checksum >> 8)&0xFF);
        ssi[5] =(char)(checksum & 0xFF);
  		
		try {
			if (SSI_STATUS_SUCCESS == writeData(new String(ssi, 0, 6).getBytes("ISO-8859-1"))) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "releaseTrigger command write successful. Wait for Status.");

				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "releaseTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "releaseTrigger Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 * Must be set before any send, since writeData and every command helper write to this stream.
	 * It is static, so setting it on one instance redirects all of them.
	 */
	public void setOutStream(OutputStream outStream) {
		mOutStream = outStream;
	}

	/**
	 * Target of writeDataToBulkOutputStrem; also static and shared by all instances.
	 */
	public void setBulkOutStream(OutputStream bulkOutStream) {
		mBulkOutStream = bulkOutStream;
	}

	/**
	 * Writes attribute 1698 through the base class's store path, reusing STATUS_WAITING_TIMEOUT as
	 * the value.
	 */
	public void setBTSupervisionTimeout() {
		ArrayList<RSMAttribute> attributeList = new ArrayList<RSMAttribute>();
		attributeList.add(new RSMAttribute(1698, 'W', Integer.valueOf(STATUS_WAITING_TIMEOUT), (byte) 0));
		super.setStoreAttributes(new CommandPacket(CommandPacket.ATTRIBUTE_SET, attributeList));
	}

	/**
	 * Length-12 frame with eight fixed data bytes, fourteen bytes with the checksum. The scanner's
	 * SSI_SCANNER_INIT reply ends the wait with SUCCESS, just like an ACK, and that same reply
	 * decides fasterFirmwareSupported.
	 */
	public int sendHostInit() {
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char ssi[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		ssi[0] = 0x00;
		ssi[1] = ProtocolDefs.SSI_HOST_INIT;
		ssi[2] = ProtocolDefs.SSI_SOURCE_HOST;
		ssi[3] = 0x00;
		ssi[4] = 0x00;
		ssi[5] = 0x02;
 		ssi[6] = 0x00;
 		ssi[7] = 0x05;
 		ssi[8] = 0x00;
 		ssi[9] = 0x09;
 		ssi[10] = 0x02;
 		ssi[11] = 40;

		ssi[0] = 0x0C;
		
		int checksum = 0;
		for ( int i = 0 ; i < ssi[0] ; i++) {
    		checksum += ssi[i];
		}
		
		checksum =  -checksum ;
		
       	ssi[12] =(char)((checksum >> 8)&0xFF);
        ssi[13] =(char)(checksum & 0xFF);
  		
		try {
			if (SSI_STATUS_SUCCESS == writeData(new String(ssi, 0, 14).getBytes("ISO-8859-1"))) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "sendHostInit command write successful. Wait for Status.");

				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "sendHostInit wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "sendHostInit Waiting completed");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
	}

	/**
	 * Must be set before decode data arrives. It selects how single-frame and multipacket decode
	 * frames are parsed, and whether they are answered by an ACK or a host result.
	 */
	public void setSsiPlusSupport(boolean plus) {
		ssiPlusSupport = plus;
	}

	/**
	 * Unsigned big-endian 16-bit value: 0x01 and 0xF4 give 500. Masking stops a negative byte from
	 * spreading sign bits.
	 */
	private static int getInt(byte ucHi, byte ucLo) {
		return ((ucHi & 0xFF) << 8 | (ucLo & 0xFF));
	}
	
	/**
	 * Char version with no masks. Frame chars are already in the range 0-255, so data[8] = 0x01
	 * and data[9] = 0xF4 also give 500.
	 */
	private int getInt(char ucHi, char ucLo) {
		return ((ucHi << 8) | ucLo);
	}
	
	/**
	 * Plain SSI single-frame layout: data[0] holds the symbology and data[1] onward holds the
	 * barcode. A frame of length L gives L - 5 bytes, and lengths below 5 give an empty array.
	 */
	private static class SSIDecodeData
	{
		public static byte[] getDecodeData(Packet packet)
		{
			if(packet.getLength() < 5)
			{
				return new byte[0];
			}
			
			byte[] decodeData = new byte[packet.getLength()-4-1];
			
			char[] packetData = packet.getData();			
			for(int i=0; i<decodeData.length; i++)
			{
				decodeData[i] = (byte) packetData[i+1];
			}
			
			return decodeData;
		}
		
		public static int getDecodeDataType(Packet packet)
		{
			return packet.getData()[0];
		}
	}
	
	/**
	 * Copies len payload bytes from a multipacket frame. Packet 0 starts at data[7], after the
	 * packet number, payload type, 4-byte total and symbology; later packets start at data[1].
	 */
	private static class SSIMultipacketDecodeData
	{
		public static byte[] getDecodeData(Packet packet, int len, int packetNum)
		{
			int offset;
			
			if(packetNum == 0)
			{
				offset = 7;
			}
			else
			{
				offset = 1;
			}
			
			byte[] decodeData = new byte[len];
			
			char[] packetData = packet.getData();			
			for(int i=0; i<decodeData.length; i++)
			{
				decodeData[i] = (byte) packetData[i+offset];
			}
			
			return decodeData;
			
		}
	}

	/**
	 * Reads the image type char at data[14] of packet 0, the ninth byte of the preamble that
	 * starts at data[6].
	 */
	private static class ImagePreamble
	{
		public static char getImageType(Packet packet)
		{
			return packet.getData()[14];
		}
	}
	
	/**
	 * Copies len image bytes, starting past the preamble in packet 0 and past the packet number in
	 * later packets.
	 */
	private static class SSIMultipacketImageDataPlus
	{
		public static byte[] getImageData(Packet packet, int len, int packetNum)
		{
			int offset;
			
			if(packetNum == 0)
			{
				offset = 16; // packet number + payload type + 4 byte total size + 10 byte image preamble
			}
			else
			{
				offset = 1;
			}
			
			byte[] imageData = new byte[len];
			
			char[] packetData = packet.getData();			
			for(int i=0; i<imageData.length; i++)
			{
				imageData[i] = (byte) packetData[i+offset];
			}
			
			return imageData;
			
		}
	}
	
	/**
	 * SSI plus multipacket decode copies. getRawDecodeData keeps the 3 bytes at data[7] to data[9]
	 * in packet 0 by copying len + 3 bytes, while getDecodeData starts at data[10] and copies only
	 * len.
	 */
	private static class SSIMultipacketDecodeDataPlus
	{
		public static byte[] getRawDecodeData(Packet packet, int len, int packetNum) //used to set the raw data 
		{
			int offset;
			
			if(packetNum == 0)
			{
				offset = 7; // packet number + payload type + 4 byte total size + barcode type
				len = len+3;
			}
			else
			{
				offset = 1;
			}
			
			byte[] decodeData = new byte[len];
			
			char[] packetData = packet.getData();			
			for(int i=0; i<decodeData.length; i++)
			{
				decodeData[i] = (byte) packetData[i+offset];
			}
			
			return decodeData;
			
		}
		
		public static byte[] getDecodeData(Packet packet, int len, int packetNum) //used to set the decode data only
		{
			int offset;
			
			if(packetNum == 0)
			{
				offset = 10;
			}
			else
			{
				offset = 1;
			}
			
			byte[] decodeData = new byte[len];
			
			char[] packetData = packet.getData();			
			for(int i=0; i<decodeData.length; i++)
			{
				decodeData[i] = (byte) packetData[i+offset];
			}
			
			return decodeData;
			
		}
	}
	
	/**
	 * SSI plus single-frame decode. Frames of length 9 or more give L - 5 bytes starting at
	 * data[1]; shorter ones give null, which callers skip.
	 */
	public static class SSIDecodeDataPlus
	{
		public static byte[] getRawDecodeData(Packet packet)
		{
			byte[] decodeData = null;
			
			if(packet.getLength() > 8)
			{
				decodeData = new byte[packet.getLength()-4-1];
				
				char[] packetData = packet.getData();			
				for(int i=0; i<decodeData.length; i++)
				{
					decodeData[i] = (byte) packetData[i+1];
				}
			}
			
			return decodeData;
		}
		
		/**
		 * Extracts text from SSI plus raw data, which is a run of tagged records. A pause record
		 * is two bytes with no length field. Every other record is a tag, then a big-endian 16-bit
		 * length, then that many bytes, and only ADF_ASCII record bodies are copied out; for 01 00
		 * 03 41 42 43 the result holds 41 42 43. If a length field is cut off, the index throws
		 * and the text gathered so far is returned. A body shorter than its length is padded with
		 * zeros by Arrays.copyOfRange.
		 */
		public static ByteArrayOutputStream getASCIIDataFromRawData(ByteArrayOutputStream rawData)
		{
			ByteArrayOutputStream decodeStream = new ByteArrayOutputStream();
			
			try
			{
				
				int recordLength;
				byte[] data = rawData.toByteArray();
				
				int i=0;			
				while(i<data.length)
				{
					// A switch on a signed byte works because the case constants are bytes too;
					// ADF_PAUSE is (byte) 0xc0, that is -64.
					switch(data[i]) //single byte data
					{
					case ADF_PAUSE:
						
						i++; // skip first byte i.e. tag
	                    i++; // skip second byte which is pause duration
	                    break;
						
						default:
							// Unknown tags are skipped by their declared length, so a wrong length
							// shifts every later record.
							recordLength = getInt(data[i+1], data[i+2]);
							i++;//skip tag
	                         i +=2;//skip length field
	                         i +=recordLength;
	                        break;
						
						case ADF_ASCII:
	                        recordLength = getInt(data[i+1], data[i+2]);
	                        i++;//skip tag i.e. 1 byte
	                        i +=2;//skip length field i.e. 2 bytes
	                        decodeStream.write(Arrays.copyOfRange(data, i, i+recordLength));
	                        i +=recordLength;
	                        break;
						
					}
					
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return decodeStream;
		}
	}

}
