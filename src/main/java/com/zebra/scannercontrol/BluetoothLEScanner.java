/*
 * Drives one barcode scanner over a Bluetooth LE serial link using SSI-style packets: each has a
 * length byte, opcode, source and status, an optional payload and a two-byte negated-sum checksum.
 * Command builders frame their packets, and writeData adds a two-byte length prefix, tops up link
 * credits and sends the bytes in 20-byte GATT writes, each confirmed through the
 * signalCharacteristicWrite latch. Incoming bytes enter at readDataFromScanner, which parses and
 * checks packets and then routes them to ACK/NAK, decode, multi-packet and management handlers.
 * Senders block on two static lock objects until those handlers set the static iCommandStatus and
 * notify them. Delayed ACKs and host results go through LEScannerHandler's message queue.
 * setBTGatt and setOutCharacteristic must be called before any command is sent, because every
 * write uses them.
 */
package com.zebra.scannercontrol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_CONN_TYPES;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
import static com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
import static com.zebra.scannercontrol.DebugConfig.DEBUG_TYPE.TYPE_DEBUG;

/**
 * Scanner subclass for an LE-connected device. The GATT handles and the multi-packet sequence
 * state belong to each instance, but the data buffers, the command status and both lock objects
 * are static, so every instance in the process shares them.
 */
class BluetoothLEScanner extends Scanner{

	/**
	 * Only stored here and returned by getConnectionDirection; setting it also writes a debug log
	 * line.
	 */
	private int connectionDirection;
	/**
	 * GATT connection that every writeCharacteristic call goes through; it must be set with
	 * setBTGatt before the first write.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Characteristic that writeData sends SSI bytes to, in 20-byte chunks.
	 */
	private BluetoothGattCharacteristic mOutCharacteristic;
	/**
	 * Separate characteristic that receives only the two-byte credit count from
	 * sendConnectionCredits.
	 */
	private BluetoothGattCharacteristic mOutCharacteristicCredit;
	/**
	 * Selects the "Plus" decode layouts: different length arithmetic for multi-packet decode data
	 * and a different per-packet extractor in processDecodeData.
	 */
	private boolean ssiPlusSupport;
    /**
     * Milliseconds a sender waits for an ACK or NAK on WAIT_OBJECT_CMD_ACK_NACK;
     * setBTSupervisionTimeout also writes this value to the scanner as an attribute.
     */
    private final int STATUS_WAITING_TIMEOUT = 8000;
    /**
     * Milliseconds the three-argument mgmtCommand waits for a management response before returning
     * with whatever status is set.
     */
    private final int RESPONSE_WAITING_TIMEOUT = 5000;
	/**
	 * Runs the delayed ACK, host-result and multi-packet ACK messages that the receive path
	 * schedules.
	 */
	private LEScannerHandler leScannerHandler;
	/**
	 * Values kept in iCommandStatus; senders preset it to the timeout value, so it stays there
	 * unless processAck, processNack, processMgmtData or a successful write changes it.
	 */
	private static final int SSI_STATUS_SUCCESS=1;
	private static final int SSI_STATUS_FAILED=0;
	private static final int  SSI_STATUS_TIMEOUT=-1;
	/**
	 * Message "what" codes read by LEScannerHandler.handleMessage; they choose between
	 * single-packet ACK-plus-result, multi-packet result, and per-packet multi-packet ACK.
	 */
	private static final int BARCODE_PROCESSED = 1;
	private static final int MULTI_PACKET_BARCODE_PROCESSED = 2;
	private static final int MULTI_PACKET_ACK = 3;
	/**
	 * Block tags found in SSI Plus raw decode data: a pause block is two bytes with no length
	 * field, and an ASCII block is tag, two-byte length, then data.
	 */
	private static final byte ADF_PAUSE = (byte)0xC0;
	private static final byte ADF_ASCII  = (byte)0x01;

	/**
	 * Replaced by a fresh one-count latch on every writeCharacteristic call; the write is treated
	 * as complete only once this latch is counted down within the wait.
	 */
	CountDownLatch signalCharacteristicWrite;

	/**
	 * Lock and wait/notify channel between senders waiting for an ACK or NAK and
	 * processAck/processNack on the receive path. It is static, so it is shared by all instances.
	 */
	private static final Object WAIT_OBJECT_CMD_ACK_NACK = new Object();
	/**
	 * Lock and wait/notify channel between mgmtCommand and processMgmtData; notify wakes only a
	 * thread that is already waiting, so a response that arrives earlier is not remembered.
	 */
	private static final Object WAIT_OBJECT_SSI_MGMT_RSP = new Object();
	/**
	 * Largest single-byte value; used both as the upper bound of a valid packet length and as the
	 * point where multi-packet numbers wrap.
	 */
	private static final int BYTE_MAX = 255;
	/**
	 * Result of the most recent command, written by senders and receive handlers alike. It is
	 * static and unsynchronized outside the lock blocks, so overlapping commands overwrite each
	 * other's status.
	 */
	private static int iCommandStatus;
	
	private static String TAG = ""; 
	/**
	 * Static buffers shared by every instance. rawDecodeData accumulates barcode bytes across
	 * continuation or multi-packet frames until the last frame arrives, and the constructor
	 * replaces both buffers.
	 */
	private static ByteArrayOutputStream decodeData;
	private static ByteArrayOutputStream rawDecodeData;
	/**
	 * Accumulates management response payloads from processMgmtData until processInterfaceCommand
	 * copies them out and resets them.
	 */
	private static ByteArrayOutputStream mgmtData;
	/**
	 * Barcode type taken from the first multi-packet frame and reported when the last frame
	 * completes the barcode.
	 */
	private int barcodeType = 0;	
	/**
	 * Raw bytes of the last completed single-packet barcode; a retransmitted barcode identical to
	 * it produces no second barcodeEvent.
	 */
	private static byte[] previousDecodeData;

	/**
	 * Sequence number of the last accepted multi-packet frame, or -1 when no multi-packet barcode
	 * is in progress.
	 */
	private int lastPacketNumber;
	/**
	 * multiPacketDataCurrentLen counts payload bytes received so far, and the barcode is delivered
	 * once it reaches multiPacketDataTotalLen, the length announced in frame 0.
	 */
	private int multiPacketDataCurrentLen;
	private int multiPacketDataTotalLen;
	/**
	 * Payload type from frame 0; only decode payloads are stored and acknowledged.
	 */
	private int multiPacketPayloadType;

	private boolean isSsiPlusSupport() {
		return ssiPlusSupport;
	}

	int getConnectionDirection() {
		return connectionDirection;
	}
	void setConnectionDirection(int connectionDirection) {
		DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"setConnectionDirection to "+connectionDirection);
		this.connectionDirection = connectionDirection;
	}
	/**
	 * Sets up the buffers, an idle multi-packet state (-1) and the handler. Because the buffers
	 * and TAG are static, constructing a second scanner resets them for every existing instance
	 * too.
	 */
	BluetoothLEScanner( Context _context, BluetoothDevice _hwDevice){
		super(_context);
		TAG = this.getClass().getSimpleName();
		initDecodeDataBuffers(); 
		mgmtData = new ByteArrayOutputStream();
		lastPacketNumber = -1;
		multiPacketDataCurrentLen = 0;
		multiPacketDataTotalLen = 0;
		multiPacketPayloadType = 0;
		hwDevice = _hwDevice;
		// Built with the no-argument Handler constructor, so its messages run on the Looper of the
		// thread that constructs this scanner.
		leScannerHandler = new LEScannerHandler(BluetoothLEScanner.this);
		// Initial latch so that the field is never null; writeCharacteristic replaces it before
		// each write.
		signalCharacteristicWrite = new CountDownLatch(1);
	}    


	private void  initDecodeDataBuffers() {
		decodeData = new ByteArrayOutputStream();
		rawDecodeData = new ByteArrayOutputStream();
	}
	
	/**
	 * These three opcodes are answered straight from the raw buffer, without length or checksum
	 * parsing.
	 */
	private boolean isDeltaCommand(char command) {
		return (command == ProtocolDefs.SESSION_LOCK_REQ) || (command == ProtocolDefs.SESSION_LOCK_END) || (command == ProtocolDefs.SSI_PARAM_BARCODE);
	}	

	/**
	 * Entry point for bytes received from the scanner. It strips a two-byte prefix (writeData adds
	 * a two-byte length on the way out), then either handles a delta command or runs a
	 * byte-by-byte state machine that can extract several packets from one buffer.
	 */
	protected void readDataFromScanner(byte[] _buffer, int _length) {
		
		// Assumes _length is at least 2; a shorter buffer gives a negative array size.
		byte[] ssiBytes = new byte[_length-2];
		System.arraycopy( _buffer, 2, ssiBytes, 0, _length-2);
		
		DebugConfig.logAsMessage(TYPE_DEBUG,"readDataFromScanner processing buffer ",DebugConfig.GetLogHexString(ssiBytes));

		_length -= 2;

		/* This function will split deltas from SSI packets */
		if ((_length >= 2) && isDeltaCommand((char)(ssiBytes[1]&0x000000FF))) {
			// Delta commands are recognized by the opcode at index 1 once at least two bytes
			// remain, and skip framing and checksum validation entirely.
			processDeltaCommand(ssiBytes, _length);
		}
		else {
		
			Packet packet = null;
	
			// States: 0 length, 1 type, 2 source, 3 status, 4 payload, 5 checksum MSB, 6 checksum
			// LSB, 7 abort. The packet's length byte counts the header and payload but not the two
			// checksum bytes.
			int currentState = 0;
				
			for (int i = 0; i < _length; i++) {
				char data = (char)(ssiBytes[i]&0x000000FF);
				switch (currentState) {
				case 0:
					packet = new Packet();
					packet.setLength(data);
					
					// A length below the 4-byte header aborts parsing. Since a byte cannot exceed
					// 255, the upper test never fires; i-- makes state 7 consume the same byte and
					// stop the loop.
					if (packet.getLength() < 4 || packet.getLength() > BYTE_MAX) {
						currentState = 7;
						i--;
					} else {
						// The computed checksum starts at 65536 and each header and payload byte
						// is subtracted. For bytes 0x04,0x20,0x00,0x00 the result is 65536-36 =
						// 65500 = 0xFFDC, and only FF DC as the trailing pair will match.
						packet.setComputedChecksum(65536);
						packet.setComputedChecksum(packet.getComputedChecksum() - data);
						currentState = 1;
					}
					break;
				case 1:
					packet.setType(data);
					packet.setComputedChecksum(packet.getComputedChecksum() - data);
					currentState = 2;
					break;
				case 2:
					packet.setSource(data);
					currentState = 3;
					packet.setComputedChecksum(packet.getComputedChecksum() - data);
					break;
				case 3:
					packet.setStatus(data);
					packet.setComputedChecksum(packet.getComputedChecksum() - data);
					// A length of exactly 4 means no payload, so parsing jumps straight to the
					// checksum; bytesReceived starts at 4 so that it can be compared directly with
					// the length byte.
					currentState = (packet.getLength() == 4)? 5 : 4;
					packet.setBytesReceived(4);
					break;
				case 4:
					packet.getData()[(packet.getBytesReceived() - 4)] = data;
					packet.setBytesReceived(packet.getBytesReceived()+1);
					packet.setComputedChecksum(packet.getComputedChecksum() - data);
					if (packet.getBytesReceived() == packet.getLength()) {
						currentState = 5;
					}
					break;
				case 5:
					// NUL-terminates the payload in the packet's char array; the checksum bytes
					// themselves are never added to the computed sum.
					packet.getData()[(packet.getBytesReceived() - 4)] = '\000';
					packet.setChecksum(data << 8);
					currentState = 6;
					break;
				case 6:
					packet.setChecksum(packet.getChecksum() | data);
					
					// A checksum mismatch drops the packet silently: nothing is dispatched and no
					// NAK is sent.
					if (packet.getChecksum() == packet.getComputedChecksum()) {
						processData(packet);
					} 
					
					// Leftover bytes after a checksum restart the state machine at state 0, so
					// back-to-back packets in one notification are each processed.
					if(_length > (i+1)){
						DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"RECEIVED DATA CONTAINS MORE THAN ONE SSI PACKET");
						currentState = 0;
					}
					
					break;
				// Setting _length to 0 ends the for loop on its next test, which discards the rest
				// of the buffer.
				case 7:
					_length = 0;
					break;
				}
			}	
		}
	}
	
	/**
	 * A new empty Packet is passed to each handler; none of the handlers read it, and each replies
	 * with a fixed frame.
	 */
	private void processDeltaCommand(byte[] _buffer, int _length) {

		Packet packet = new Packet();

		char command = (char) (_buffer[1] & 0xff);
		switch (command) {
		case ProtocolDefs.SESSION_LOCK_REQ:
			
			DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"processDeltaCommand SESSION_LOCK_REQ");
			processSessionReq(packet);
			break;

		case ProtocolDefs.SESSION_LOCK_END:
			
			DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"processDeltaCommand SESSION_LOCK_END");

			processLockEnd(packet);

			break;
		// A parameter-barcode delta is answered with the beep frame from ackParamBarcode and then
		// reaches the default branch's break.
		case ProtocolDefs.SSI_PARAM_BARCODE:
			DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"processDeltaCommand SSI_PARAM_BARCODE");
			processParamBarcode(packet);

		default:
			break;
		}
	}
	
	private void processParamBarcode(Packet packet)
	{
		ackParamBarcode();
	}

	/**
	 * Dispatches a checksum-valid packet by its type byte; unknown types are ignored.
	 * SSI_SCANNER_INIT counts as an ACK, which releases sendHostInit's wait.
	 */
	private  void processData(Packet packet){

		switch(packet.getType()) {
		case ProtocolDefs.CMD_ACK:
			processAck();	
			break;
		case ProtocolDefs.CMD_NAK:
			processNack();
			break;

		case ProtocolDefs.DECODE_DATA:
			processDecodeData(packet);
			break;

		case ProtocolDefs.SSI_MGMT_COMMAND:
			processMgmtData(packet);
			break;

		case ProtocolDefs.SSI_SCANNER_INIT:
			processAck();
			break;
		case ProtocolDefs.SSI_MULTIPACKET:
			processMultiPacketData(packet);
			break;
		}
		
	}
	
	private void processLockEnd(Packet packet)
	{
		// ACK to host
		cmdAck();
	}	
	
	/**
	 * Replies with a fixed three-byte packet. Checksum example: 0x03+0x71+0x00 = 0x74 = 116, and
	 * -116 as 16 bits is 0xFF8C, so the frame ends FF 8C.
	 */
	private void processSessionReq(Packet packet)
	{
		char SSICmd[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		SSICmd[1] = (char) 0x71;
		SSICmd[2] = (char) 0x00;
		SSICmd[0] = 0x03;

		/* Compute block checksum */
		int checksum = 0;
		for (int i = 0; i < SSICmd[0]; i++)
			checksum += SSICmd[i];
		checksum = -checksum;
		SSICmd[3] = (char) ((checksum >> 8) & 0xff);	//MSB
		SSICmd[4] = (char) (checksum & 0xff);			//LSB

		try {
			writeData(String.valueOf(SSICmd, 0, 5).getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reassembles a barcode sent as numbered frames. Frame 0 carries the payload type, a 4-byte
	 * big-endian total length and the barcode type; each later frame must carry the next number.
	 * Each stored decode frame gets a delayed multi-packet ACK, and the whole barcode is delivered
	 * once the received count reaches the announced total.
	 */
	private void processMultiPacketData(Packet packet) {
		
		// The number is read from a char holding one byte, so it is 0..255.
		int currentPacketNumber = packet.getData()[0];
		DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"processMultiPacketData: Packet Number =  "+currentPacketNumber+" last packet number = "+lastPacketNumber);

		// The packet number is a single byte, so after 255 packets the expected
		// packet number is derived from the last received one
		if (lastPacketNumber >= BYTE_MAX) {
			// Once 255 frames have been accepted, the received number wraps but is no longer read:
			// the expected value last+1 is used instead, so from then on the sequence check always
			// passes.
			currentPacketNumber = lastPacketNumber + 1;
			DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"processMultiPacketData: WORKAROUND required. More than 255 packets. Making currentPacketNumber = "+currentPacketNumber);
		}
		
		int currentPacketDataLen = 0;
		// Frame 0 starts a new barcode. If an earlier one is still open, its partial data is
		// discarded instead of being merged.
		if(currentPacketNumber == 0)
		{
			if (lastPacketNumber != -1) {
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"New processMultiPacketData session while previous is not terminated");
				clearDecodeDataBuffers();                           
			}
			lastPacketNumber = 0;
			multiPacketPayloadType = packet.getData()[1];
			multiPacketDataTotalLen = 0;	
			multiPacketDataCurrentLen = 0;

			// Big-endian assembly of the announced total: bytes 00 00 01 2C give 0x12C = 300
			// bytes.
			multiPacketDataTotalLen |=  ((packet.getData()[2]) << 24);
			multiPacketDataTotalLen |= (packet.getData()[3] << 16);
			multiPacketDataTotalLen |= (packet.getData()[4] << 8);
			multiPacketDataTotalLen |= (packet.getData()[5] );

			// Frame 0 payload after the 4-byte header, packet number, payload type and 4-byte size
			// is length-10; in Plus mode 3 more are held back here and added back by
			// getRawDecodeData and by the running count below.
			if (( ProtocolDefs.SST_MP_PAYLOAD_DECODE == multiPacketPayloadType )&& isSsiPlusSupport()) {
				currentPacketDataLen = packet.getLength() - 4 - 1/*packet number*/- 1/*payload type*/ -4/*payload size*/ - 3;
			}
			else {
				currentPacketDataLen = packet.getLength() - 4 - 1/*packet number*/- 1/*payload type*/ -4/*payload size*/;
			}

			DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"processMultiPacketData: First Packet Payload Type =  "+String.format("%02x", multiPacketPayloadType)+" Size =  "+multiPacketDataTotalLen);
		}
		else
		{	
			// only the packet following the last received one is accepted, otherwise NAK is sent
			if(currentPacketNumber != lastPacketNumber + 1) {
				// An out-of-order or unexpected frame (for example number 3 when 1 was last, or
				// any nonzero number while idle at -1) is NAKed and dropped without changing the
				// sequence state.
				cmdNak((byte)1);
				return;             // packet ignored
			}
			
			// Continuation frames carry only the packet number before their data, so data bytes
			// are length-5, read from data[1].
			currentPacketDataLen = packet.getLength() - 4 - 1 /*packet number*/;
			lastPacketNumber = currentPacketNumber;
		}

		// Other payload types only advance the sequence state; their bytes are neither stored nor
		// ACKed.
		if ( ProtocolDefs.SST_MP_PAYLOAD_DECODE == multiPacketPayloadType )
		{
			try {
				if(currentPacketNumber == 0)
				{
					// The barcode type byte follows the header. Example with length 60: 60-10 =
					// 50, minus 1 = 49 bytes copied from data[7] to data[55]; Plus gives 60-13-1 =
					// 46, and the +3 in getRawDecodeData brings it back to 49.
					barcodeType = packet.getData()[6];
					currentPacketDataLen -= 1/*including barcode type*/;
				}

				if (this.isSsiPlusSupport()) {
					// Both branches append to the shared rawDecodeData, so the bytes for one
					// barcode build up there across frames.
					rawDecodeData.write(SSIMultipacketDecodeDataPlus.getRawDecodeData(packet, currentPacketDataLen, currentPacketNumber));
				}
				else {
					rawDecodeData.write(SSIMultipacketDecodeData.getDecodeData(packet, currentPacketDataLen, currentPacketNumber));

				}

				//actually in first packet there are 2 bytes status/barcode type (NOT a payload length/multi packet header)
				//but those 2 bytes will be replaced by 6 bytes: packet/barcode + payload header
				// - so, as total count of data - just 3 more bytes

				if (this.isSsiPlusSupport() && (0 == currentPacketNumber))
					multiPacketDataCurrentLen += currentPacketDataLen + 3;
				else
					multiPacketDataCurrentLen += currentPacketDataLen;

				// Send multi-packet ACK after 100ms
				Message ackMsg = leScannerHandler.obtainMessage(MULTI_PACKET_ACK,new Intent());
				// The ACK carries the accepted number, which can exceed 255; cmdMPAck reduces it
				// to one byte when it runs 100 ms later on the handler's thread.
				ackMsg.arg1 = lastPacketNumber;
				leScannerHandler.sendMessageDelayed(ackMsg, 100);

				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"Total Received = " + multiPacketDataCurrentLen +" Current Packet Data Length =  "+currentPacketDataLen+" Total Length = "+multiPacketDataTotalLen);

				// Completion uses >= so that a final frame which overshoots the announced total
				// still delivers the barcode.
				if (multiPacketDataCurrentLen >= multiPacketDataTotalLen) {

					// Converts the accumulated raw bytes into event data according to the Plus
					// flag and the inherited operation mode before barcodeEvent is raised.
					byte buffer[] = DecodeDataProcessor.getDecodeDataForBarcodeEvent(rawDecodeData,isSsiPlusSupport(), getOperationMode());
					DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.GetLogHexString(buffer)
							+ " Type = " + barcodeType);

					barcodeEvent(buffer, barcodeType);

					// Send host result after 4000ms
					leScannerHandler.sendMessageDelayed(leScannerHandler.obtainMessage(MULTI_PACKET_BARCODE_PROCESSED,new Intent()), 4000);
					// Clear buffer
					clearDecodeDataBuffers();
					// multiPacketDataCurrentLen is left as is here; the next frame 0 resets it
					// together with the total.
					lastPacketNumber = -1; // next packet starts a new barcode
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stores a management response and wakes the thread blocked in mgmtCommand. Responses are
	 * appended, so two replies received before a reset end up concatenated in mgmtData.
	 */
	private   void processMgmtData(Packet packet){
		synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {

			// Payload length is the packet length minus the 4-byte header; each char is narrowed
			// to its low byte.
			byte[] responseData = new byte[packet.getLength() - 4];
			char[] data = packet.getData();

			for (int i = 0; i < responseData.length; i++) {
				responseData[i] = (byte) data[i];

			}
			try {
				mgmtData.write(responseData);

				DebugConfig.logAsMessage(TYPE_DEBUG,"processMgmtData mgmtData.write ",DebugConfig.GetLogHexString(responseData));
			} catch (IOException e) {
				e.printStackTrace();
			}

			DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"processMgmtData notify WAIT_OBJECT_SSI_MGMT_RSP");
			// The status is set inside the lock before notify, so a waiter that wakes reads
			// SUCCESS; if no thread is waiting yet, the status and data remain for the caller to
			// find.
			iCommandStatus = SSI_STATUS_SUCCESS;
			WAIT_OBJECT_SSI_MGMT_RSP.notify();
		}
	}
	/**
	 * Handles single-frame barcodes and barcodes split by the continuation bit. Frames are
	 * appended to rawDecodeData until one arrives without that bit; then the barcode is delivered
	 * unless it is an identical retransmit. Every frame, continuation or not, schedules an ACK
	 * plus host result 500 ms later.
	 */
	private   void processDecodeData(Packet packet){

		boolean isRetransmit =false;
		// Status bit 1 (0x02) marks more frames to follow; in that case nothing is delivered yet.
		if( (packet.getStatus() & 0x02)  > 0) { // Continuation bit
			try {
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"ProtocolDefs.DECODE_DATA decode data Continuation enqueue into buffer");
				if (this.isSsiPlusSupport()) {
					// In Plus mode a frame of length 8 or less yields null and adds nothing.
					byte buffer[] = SSIDecodeDataPlus.getRawDecodeData(packet);
					if (buffer != null)
						rawDecodeData.write(buffer);
				}
				else {
					rawDecodeData.write(SSIDecodeData.getDecodeData(packet));
				}
			} catch (IOException e) {
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"ProtocolDefs.DECODE_DATA Exception occurred. " + e.getMessage());
				e.printStackTrace();
			}
		} else { // last packet or single packet
			DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"ProtocolDefs.DECODE_DATA Final packet received");
			try {
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"ProtocolDefs.DECODE_DATA decode data enqueue into buffer");
				if (this.isSsiPlusSupport()) {
					byte buffer[] = SSIDecodeDataPlus.getRawDecodeData(packet);
					if (buffer != null)
						rawDecodeData.write(buffer);
				}
				else {
					rawDecodeData.write(SSIDecodeData.getDecodeData(packet));
				}
			} catch (IOException e) {
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"ProtocolDefs.DECODE_DATA Exception occurred. " + e.getMessage());

				e.printStackTrace();
			}
			int decodeDataType =0;
			// Status bit 0 marks a retransmission. It is suppressed only when the accumulated
			// bytes equal the previous barcode exactly; a retransmit with different bytes is still
			// delivered.
			if( (packet.getStatus() & 0x01) > 0) {   // bit0 = 1 = retransmit
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"ProtocolDefs.DECODE_DATA retransmit");
				// Arrays.equals is null-safe, so on the first barcode (previousDecodeData null)
				// the comparison is simply false.
				if(Arrays.equals(previousDecodeData, rawDecodeData.toByteArray())) { // compare old data and current data
					DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"ProtocolDefs.DECODE_DATA retransmit and same as previous barcode. Ignore this.");
					isRetransmit =true;
				}
			}

			if( false == isRetransmit) {
				byte buffer[] = DecodeDataProcessor.getDecodeDataForBarcodeEvent(rawDecodeData, isSsiPlusSupport(), getOperationMode());
				decodeDataType = SSIDecodeData.getDecodeDataType(packet);
				

				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.GetLogHexString(buffer)
						+ " Type = " + decodeDataType);

				barcodeEvent(buffer, decodeDataType );
			}
			// The copy is saved before clearing, so the next retransmit check compares against
			// this barcode, including when it was itself a suppressed retransmit.
			previousDecodeData = rawDecodeData.toByteArray(); // Keep data
			clearDecodeDataBuffers();
		}
		// Send ACK after 500ms
		leScannerHandler.sendMessageDelayed(leScannerHandler.obtainMessage(BARCODE_PROCESSED, new Intent()), 500);
	}
	
	/**
	 * Static nested class holding an explicit scanner reference. Its cases call blocking methods
	 * (Sleep and cmdHostResult's up to 8 s wait), which stall every other message queued on the
	 * same Looper.
	 */
	private static class LEScannerHandler extends Handler {
		BluetoothLEScanner bluetoothLEScanner;
		LEScannerHandler(BluetoothLEScanner _bluetoothLEScanner) {
			bluetoothLEScanner = _bluetoothLEScanner;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BARCODE_PROCESSED:
				// Send ACK, then host result. Repeat up to 3 times if it does not succeed.
				bluetoothLEScanner.cmdAck();
				bluetoothLEScanner.Sleep(500);
				int errorCount = 0;
				// The pre-increment limits retries: a failing first call makes errorCount 1, then
				// 2, then 3, and the fourth failure makes it 4 and stops, so there are 4
				// host-result attempts with 1 s sleeps between them.
				while (bluetoothLEScanner.cmdHostResult((byte) 0x01, false, false) != SSI_STATUS_SUCCESS && ++errorCount <= 3) {
					bluetoothLEScanner.Sleep(1000);
				}
				break;
			case MULTI_PACKET_BARCODE_PROCESSED:
				int retryCount = 0;
				// Same retry pattern as above, giving up to 4 attempts, but with 2 s gaps and no
				// preceding ACK.
				while (bluetoothLEScanner.cmdHostResult((byte) 0x01, false, false) != SSI_STATUS_SUCCESS && ++retryCount <= 3) {
					bluetoothLEScanner.Sleep(2000);
				}
				break;
			case MULTI_PACKET_ACK:
				 // arg1 holds the packet number captured when the ACK was scheduled, not the
				 // current lastPacketNumber.
				 bluetoothLEScanner.cmdMPAck(msg.arg1);
				break;  
			}
		}
	}    
	
	/**
	 * Completes a wait on WAIT_OBJECT_CMD_ACK_NACK with FAILED; the waiter returns 0 to its
	 * caller.
	 */
	private   void processNack(){
		synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
			DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_FAILED.");
			iCommandStatus = SSI_STATUS_FAILED; // Failed
			WAIT_OBJECT_CMD_ACK_NACK.notify();
		}
	}
	/**
	 * Completes a wait on WAIT_OBJECT_CMD_ACK_NACK with SUCCESS. Plain ACKs and scanner-init
	 * packets both arrive here.
	 */
	private   void processAck(){
		synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
			DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_SUCCESS.");
			iCommandStatus = SSI_STATUS_SUCCESS;
			WAIT_OBJECT_CMD_ACK_NACK.notify();
		}
	}
	/**
	 * Empties both static buffers, which ends any barcode being reassembled for every instance.
	 */
	private void clearDecodeDataBuffers() {
		decodeData.reset();
		rawDecodeData.reset();
	}
	/**
	 * Sends a credit count as two little-endian bytes on the credit characteristic; for example,
	 * 35 becomes 0x23 0x00.
	 */
	boolean sendConnectionCredits(int credits)
	{
		char strByteBuff[] = new char[2];		

		strByteBuff[0] = (char) ((credits) & 0x00FF);                    		// LSB            
		strByteBuff[1] = (char)(credits  >> 8);                                 // MSB       
		boolean retval = false;

		/* Send the command to the device */        
		try {
			DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"sendConnectionCredits: writeCharacteristic Data = "+DebugConfig.GetLogHexString(String.valueOf(strByteBuff, 0, 2).getBytes("ISO-8859-1")));
			retval = writeCharacteristic(mOutCharacteristicCredit,String.valueOf(strByteBuff, 0, 2).getBytes("ISO-8859-1"));
			if(retval)	
			{	
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"sendConnectionCredits:successful ");				
				// After a confirmed write the shared local credit counter is set to the initial
				// amount, on the basis that the sent count brings it back to that total.
				BluetoothLEManager.localCredits = BluetoothLEManager.LE_SERIAL_CLIENT_INITIAL_CREDITS;
			}  
			else
			{
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"sendConnectionCredits:failed ");
			}	
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return retval;
	}
	/**
	 * Sends one framed SSI packet. It returns 1 once every chunk is written and confirmed, and 0
	 * as soon as any chunk fails, in which case the remaining chunks are not sent.
	 */
	private int writeData(byte[] _data)
	{
		//if local credits are below current threshold (30) then 
		//Send connection credits to make total credits to 60
		if(BluetoothLEManager.localCredits <= BluetoothLEManager.LE_SERIAL_CLIENT_CREDIT_THRESHOLD)
		{
			DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"writeData need some credits. Current credits =  "+BluetoothLEManager.localCredits);
			// Requests exactly the shortfall below the initial amount; a failed credit write is
			// ignored and the data is sent anyway.
			sendConnectionCredits(BluetoothLEManager.LE_SERIAL_CLIENT_INITIAL_CREDITS - BluetoothLEManager.localCredits);
		}


		// Prepends the total length including these two bytes, low byte first: a 7-byte packet
		// becomes 9 bytes starting 0x09 0x00.
		byte[] dataOut = new byte[_data.length + 2];
		dataOut[1] = (byte)(((_data.length + 2) >> 8) & 0xff);
		dataOut[0] = (byte)((_data.length + 2) & 0xff);

		System.arraycopy(_data, 0, dataOut, 2, _data.length);

		// Splits only above 20 bytes; exactly 20 goes in one write. Example: 32 bytes gives 32/20
		// = 1 plus one for the remainder, so chunk 0 is 0..20 and the last chunk is 20..32.
		if(dataOut.length > 20){

			DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"writeData length is "+dataOut.length);

			int numberOfPacketsRequired = dataOut.length / 20;
			if(dataOut.length % 20 != 0)
			{
				++numberOfPacketsRequired;
			}

			DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"writeData num of packets required is "+numberOfPacketsRequired);

			// Indicates the initial start position of actual command
			final int BASE_POST = 0;
			final int MAX_PACKET_SIZE = 20;
			int startPosition = BASE_POST;
			int packetCounter = 0;
			while( packetCounter < numberOfPacketsRequired){

				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"writeData packet # "+(packetCounter+1)+" started");

				byte[] b = null;
				if(packetCounter == 0)
				{
					DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"writeData Sending First Packet");
					b = Arrays.copyOfRange(dataOut, startPosition,startPosition+MAX_PACKET_SIZE);
					startPosition += MAX_PACKET_SIZE;
				}
				else if((packetCounter + 1) == numberOfPacketsRequired)
				{
					DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"writeData Sending Last Packet");
					b = Arrays.copyOfRange(dataOut, startPosition,dataOut.length);
					startPosition = dataOut.length;
				}
				else
				{
					DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"writeData Sending Intermediate Packet");
					b = Arrays.copyOfRange(dataOut, startPosition,startPosition+MAX_PACKET_SIZE);
					startPosition += MAX_PACKET_SIZE;
				}

				Log.i(TAG, "writeData: Set characteristics UUID = " + mOutCharacteristic.getUuid() + " Buffer = " + DebugConfig.GetLogHexString(b));

				if(!writeCharacteristic(mOutCharacteristic, b))
				{
					// Stopping mid-packet leaves the scanner with a partial frame; the caller only
					// sees 0.
					return 0;
				}

				// Ends the loop once the whole buffer is sent; it fires after the last chunk, just
				// before the counter would reach the chunk count.
				if(startPosition >= dataOut.length)
				{
					DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"writeData startPosition is "+startPosition+" breaking loop");
					break;
				}
				packetCounter++;
			} 
		}
		else
		{
			Log.i(TAG, "writeData: Set characteristics UUID = " +
					mOutCharacteristic.getUuid() + " Buffer = " + DebugConfig.GetLogHexString(dataOut));
			if(!writeCharacteristic(mOutCharacteristic, dataOut))
			{
				return 0;
			}
				}
				return 1;

			}

	/**
	 * Writes one chunk and waits for completion. It retries writeCharacteristic submission, then
	 * waits up to 5 seconds for signalCharacteristicWrite to be counted down. Any exception,
	 * including a null GATT or characteristic, gives false.
	 */
	boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {


		try{

			Log.i(TAG, "writeCharacteristic: started.");
			// A fresh latch per write, so a count-down consumed by an earlier write cannot satisfy
			// this one early.
			signalCharacteristicWrite = new CountDownLatch(1);
			int currentRetryAttemptCount = 0;
			int MAX_RETRY_ATTEMPT_COUNT = 3;

			boolean writeOperationSuccessful = false;

			characteristic.setValue(data);

			// The post-increment test passes for counts 0, 1, 2 and 3, so submission is tried at
			// most 4 times with no delay between tries.
			while(currentRetryAttemptCount++ <= MAX_RETRY_ATTEMPT_COUNT)
			{
				writeOperationSuccessful = mBluetoothGatt.writeCharacteristic(characteristic);

				if(writeOperationSuccessful)
				{
					break;
				}
			}

			if(writeOperationSuccessful)
			{
				Log.i(TAG, "writeCharacteristic: Write success. waiting.");

				// Submission alone is not success; only a count-down within 5 s returns true.
				if (signalCharacteristicWrite.await(5, TimeUnit.SECONDS)) {
					Log.i(TAG, "writeCharacteristic: waiting completed. Write successful. ");
				} else {//It's Timeout!
					Log.i(TAG, "writeCharacteristic: Timeout occurred");
					return false;
				}
			}
			else
			{
				Log.i(TAG, "writeCharacteristic: Write Failed.");
				return false;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}  
		return true;
	}
	public void setOutCharacteristic(BluetoothGattCharacteristic mOutCharacteristic) {
		this.mOutCharacteristic = mOutCharacteristic;
	}
	public void setOutCharacteristicCredit(BluetoothGattCharacteristic mOutCharacteristicCredit) {
		this.mOutCharacteristicCredit = mOutCharacteristicCredit;
	}
	/**
	 * These three setters must be called before any command is sent; writeData and
	 * writeCharacteristic dereference the values without checks.
	 */
	public void setBTGatt(BluetoothGatt mBluetoothGatt) {
		this.mBluetoothGatt = mBluetoothGatt;
	}

	BluetoothDevice hwDevice;
	
	/**
	 * Configures the inherited identity for an LE connection and returns this scanner so the call
	 * can be chained after construction.
	 */
	public BluetoothLEScanner initAsBTDevice(String serialNumber,String scannerName, String shortName, SDKHandler _sdkHandler)  {
		super.setScannerName(scannerName);
		super.setScannerHWSerialNumber(serialNumber);
		setConnectionType(DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE);
		setTunnelAddress("1");
		setSdkHandler(_sdkHandler);
		return BluetoothLEScanner.this;
		
	}

	/**
	 * Maps a command packet to an SSI action and reports SUCCESS only when that action's status is
	 * SUCCESS. Management opcodes copy mgmtData into the response and reset it; direct commands
	 * return only a status; unlisted opcodes return FAILURE.
	 */
	@Override
	DCSSDK_RESULT processInterfaceCommand(CommandPacket _commandPacket, ResponsePacket responsePacket, boolean isDirect) {
		DCSSDK_RESULT retval = DCSSDK_RESULT_FAILURE;
		int result;
		byte[] payload;
		
		switch(_commandPacket.getOpcode()){
			// Management pattern used by every attribute, packet-size and flash case: send the
			// payload, wait up to RESPONSE_WAITING_TIMEOUT, then move the accumulated response
			// bytes into responsePacket.
			case CommandPacket.ATTRIBUTE_GETALL:
				result = mgmtCommand(_commandPacket.getManagementPayload(), true,false);
				if (result == SSI_STATUS_SUCCESS) {
					retval = DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode(CommandPacket.ATTRIBUTE_GETALL);
				}
				break;
			case CommandPacket.ATTRIBUTE_GET:
				payload =_commandPacket.getManagementPayload();
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"processInterfaceCommand ATTRIBUTE_GET payload "+DebugConfig.GetLogHexString(payload));
				result = mgmtCommand(_commandPacket.getManagementPayload(), true,false);
				if (result == SSI_STATUS_SUCCESS) {
					retval = DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode(CommandPacket.ATTRIBUTE_GET);
				} 
				break;
			case CommandPacket.ATTRIBUTE_GET_OFFSET:
				result = mgmtCommand(_commandPacket.getManagementPayload(), true,false);
				if (result == SSI_STATUS_SUCCESS) {
					retval = DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode(CommandPacket.ATTRIBUTE_GET_OFFSET);
				}
				break;
			case CommandPacket.ATTRIBUTE_SET:
			case CommandPacket.ATTRIBUTE_STORE:
				result = mgmtCommand(_commandPacket.getManagementPayload(), true,false);
				if (result == SSI_STATUS_SUCCESS) {
					retval = DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode(_commandPacket.getOpcode());
				}			
				break;
			case CommandPacket.RMD_GET_PACKETSIZE:
				result = mgmtCommand(_commandPacket.getManagementPayload(), true,false);
				if (result == SSI_STATUS_SUCCESS) {
					retval = DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode(CommandPacket.RMD_GET_PACKETSIZE);
				}			
				break;
			case CommandPacket.FLASH_RECORD:
				payload =_commandPacket.getManagementPayload();
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"processInterfaceCommand FLASH_RECORD payload "+DebugConfig.GetLogHexString(payload));
				// The only case that honours the command's own wait flag and timeout, through the
				// four-argument mgmtCommand, which also skips the wait when a response is already
				// buffered.
				result = mgmtCommand(_commandPacket.getManagementPayload(), _commandPacket.isWaitForResponse(),false,_commandPacket.getResponseWaitingTimeout());
				if (result == SSI_STATUS_SUCCESS) {
					retval = DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"processInterfaceCommand FLASH_RECORD response "+DebugConfig.GetLogHexString(responsePacket.getResponseBuffer()));
					mgmtData.reset();
					responsePacket.setOpcode(CommandPacket.FLASH_RECORD);
				}			
				break;
			case CommandPacket.FLASH_START:
				result = mgmtCommand(_commandPacket.getManagementPayload(), true,false);
				if (result == SSI_STATUS_SUCCESS) {
					retval = DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode(CommandPacket.FLASH_START);
				}			
				break;

			// Direct SSI commands from here on. AIM, TRIGGER and SCAN wait for an ACK/NAK;
			// vibration, LED and beeper count a completed write as success.
			case CommandPacket.AIM_OFF:
				result = aimOff();
				if (result == SSI_STATUS_SUCCESS) {
					retval = DCSSDK_RESULT_SUCCESS;
				}
				break;

			case CommandPacket.AIM_ON:
				result = aimOn();
				if (result == SSI_STATUS_SUCCESS) {
					retval = DCSSDK_RESULT_SUCCESS;
				}
				break;

			case CommandPacket.PULL_TRIGGER:
				result = pullTrigger();
				if (result == SSI_STATUS_SUCCESS) {
					retval = DCSSDK_RESULT_SUCCESS;
				}
				break;

			case CommandPacket.RELEASE_TRIGGER:
				result = releaseTrigger();
				if (result == SSI_STATUS_SUCCESS) {
					retval = DCSSDK_RESULT_SUCCESS;
				}
				break;

			case CommandPacket.SCAN_DISABLE:
				result = scanDisable();
				if (result == SSI_STATUS_SUCCESS) {
					retval = DCSSDK_RESULT_SUCCESS;
				}
				break;

			case CommandPacket.SCAN_ENABLE:
				result = scanEnable();
				if (result == SSI_STATUS_SUCCESS) {
					retval = DCSSDK_RESULT_SUCCESS;
				}
				break;

			case CommandPacket.VIBRATION_FEEDBACK:
				result = vibrationFeedback();
				if (result == SSI_STATUS_SUCCESS) {
					retval = DCSSDK_RESULT_SUCCESS;
				}
				break;

			case CommandPacket.SET_ACTION: // execute action
				// The first parameter's value must be a decimal integer string; anything else
				// throws NumberFormatException out of this method.
				int actionValue =Integer.parseInt((String) ((RSMAttribute)_commandPacket.getParams().get(0)).getAttributeValue());
				// With isDirect, values 42–48 turn LED masks 0x01, 0x04 or 0x02 on or off. Value
				// 44 lies in the range but has no case, so it returns FAILURE without sending
				// anything.
				if(actionValue >= 42 && actionValue <= 48 && isDirect){
					switch(actionValue){				
						case 42:
							result = ledOff((char) 0x01);
							if (result == SSI_STATUS_SUCCESS) {
								retval = DCSSDK_RESULT_SUCCESS;
							}
							break;

						case 43:
							result = ledOn((char) 0x01);
							if (result == SSI_STATUS_SUCCESS) {
								retval = DCSSDK_RESULT_SUCCESS;
							}
							break;

						case 45:
							result = ledOn((char) 0x04);
							if (result == SSI_STATUS_SUCCESS) {
								retval = DCSSDK_RESULT_SUCCESS;
							}
							break;

						case 46:
							result = ledOff((char) 0x04);
							if (result == SSI_STATUS_SUCCESS) {
								retval = DCSSDK_RESULT_SUCCESS;
							}
							break;
						case 47:
							result = ledOn((char) 0x02);
							if (result == SSI_STATUS_SUCCESS) {
								retval = DCSSDK_RESULT_SUCCESS;
							}
							break;

						case 48:
							result = ledOff((char) 0x02);
							if (result == SSI_STATUS_SUCCESS) {
								retval = DCSSDK_RESULT_SUCCESS;
							}
							break;
						}
				}
				else if(actionValue >= 0 && actionValue <= 26 && isDirect){
					// Direct values 0–26 are sent as the beeper parameter.
					result = soundBeeper((char)actionValue);
					if (result == SSI_STATUS_SUCCESS) {
						retval = DCSSDK_RESULT_SUCCESS;						
					}
				}
				else{
					// Every other value, and any value when isDirect is false, goes out as a
					// management set-action command whose response bytes are discarded on success.
					result = setAction((byte)actionValue);
					if (result == SSI_STATUS_SUCCESS) {
						retval = DCSSDK_RESULT_SUCCESS;
						mgmtData.reset();
					}
	
				}
				break;
		}
		return retval;
	}
	/**
	 * Fast firmware update is refused on this transport: it always returns FAILURE without sending
	 * anything.
	 */
	@Override
	DCSSDK_RESULT processFasterFirmwareInterfaceCommand(byte[] dataForSending, boolean needUpdateCommand) {
		Log.e(TAG, "Try to perform faster firmware update with BLE connection. This is not supported yet");
		return DCSSDK_RESULT_FAILURE;
	}

	/**
	 * Lets the base class read the Plus flag set through setSsiPlusSupport.
	 */
	@Override
	boolean  isSsiPlusSupported(){
		return isSsiPlusSupport();
	}

	/**
	 * Wraps the action byte in a fixed management payload and waits up to RESPONSE_WAITING_TIMEOUT
	 * for a response. The 9-byte payload becomes a 13-byte frame plus a 2-byte checksum.
	 */
	private   int setAction(byte _action){
		byte[] setActionPayload = {(byte)0x00,0x09,
				(byte)0x05,
				(byte)0x00,(byte)0x17, //action attribute
				(byte)0x70,
				(byte)0x58,//type=char
				_action, //data _action_value
				(byte)0x00};
		return mgmtCommand(setActionPayload ,true,false);
	}
	/**
	 * Fire-and-forget: success only means the 7-byte frame was written, since no ACK is awaited.
	 */
	private   int vibrationFeedback() {
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSICmd[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		SSICmd[1] = (char) ProtocolDefs.VIBRATION_FEEDBACK;
		SSICmd[2] = (char) ProtocolDefs.SSI_SOURCE_HOST;
		SSICmd[3] = (char) 0x00;
		SSICmd[4] = (char) 0x00;
		SSICmd[0] = (char) 0x05;

		// Compute block checksum
		int checksum = 0;
		for (int i = 0; i < SSICmd[0]; i++){
			checksum += SSICmd[i];
		}

		checksum = -checksum;
		SSICmd[5] = (char) ((checksum >> 8) & 0xff);//MSB
		SSICmd[6] = (char) (checksum & 0xff);		//LSB
		try {
			if(writeData(String.valueOf(SSICmd, 0, 7).getBytes("ISO-8859-1")) > 0)
			{
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 * Sends the host-result packet and blocks up to STATUS_WAITING_TIMEOUT for the scanner's ACK
	 * or NAK. It returns TIMEOUT when neither arrives or the write fails, which drives the
	 * handler's retry loops.
	 */
	private   int cmdHostResult(byte nBeepType, boolean nRedLed, boolean nGreenLed)
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char SSICmd[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		SSICmd[1] = (char) ProtocolDefs.SSI_HOST_RESULT;
		SSICmd[2] = (char) ProtocolDefs.SSI_SOURCE_HOST;
		SSICmd[3] = (char) 0x00;
		SSICmd[4] = (char) nBeepType;
		SSICmd[5] = (char) 0;
		// LED flags share one byte: 0x02 for red, 0x04 for green, and 0x06 when both are set.
		if( nRedLed == true ) // Red LED is ON
			SSICmd[5] |= 0x02;

		if( nGreenLed == true ) // Green LED is ON
			SSICmd[5] |= 0x04;

		SSICmd[0] = (char) 0x06;

		/* Compute block checksum */
		int checksum = 0;
		for (int i = 0; i < SSICmd[0]; i++)
			checksum += SSICmd[i];
		checksum = -checksum;
		SSICmd[6] = (char) ((checksum >> 8) & 0xff);	//MSB
		SSICmd[7] = (char) (checksum & 0xff);			//LSB

		try {
			// The ACK can arrive between the write and wait(); notify then finds no waiter and
			// this call waits the full 8 s, but still returns the SUCCESS set by processAck.
			if(writeData(String.valueOf(SSICmd, 0, 8).getBytes("ISO-8859-1")) > 0)
			{
				synchronized (WAIT_OBJECT_CMD_ACK_NACK)
				{
					try {
						DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"cmdHostResult wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"cmdHostResult Waiting completed");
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
	 * ACK command
	 */
	private   void cmdAck() {
		// Four-byte ACK with checksum, sent without waiting and without touching iCommandStatus;
		// write failures are ignored.
		char SSICmd[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		SSICmd[1] = (char) ProtocolDefs.CMD_ACK;
		SSICmd[2] = (char) ProtocolDefs.SSI_SOURCE_HOST;
		SSICmd[3] = (char) 0x00;
		SSICmd[0] = (char) 0x04;
		/* Compute block checksum */
		int checksum = 0;
		for (int i = 0; i < SSICmd[0]; i++)
			checksum += SSICmd[i];
		checksum = -checksum;
		SSICmd[4] = (char) ((checksum >> 8) & 0xff);	//MSB
		SSICmd[5] = (char) (checksum & 0xff);			//LSB

		try {
			writeData(String.valueOf(SSICmd, 0, 6).getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acknowledges one multi-packet frame by number without waiting for a reply; iCommandStatus is
	 * set only when the write succeeds.
	 */
	private   int cmdMPAck(int packetNumber) {
		char SSICmd[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		SSICmd[1] = (char) ProtocolDefs.SSI_MP_ACK;
		SSICmd[2] = (char) 0x00;
		//Max value of packet number is 255. More than 255 packets can be received for large data (e.g. barcode, images etc)
		if(packetNumber > BYTE_MAX){
			// Keeps the number within one byte: 256 becomes 0 and 300 becomes 44, matching the
			// wrapped number the scanner sent.
			packetNumber = packetNumber%256;
		}
		SSICmd[3] = (char) packetNumber;
		SSICmd[0] = (char) 0x04;

		/* Compute block checksum */
		int checksum = 0;
		for (int i = 0; i < SSICmd[0]; i++)
			checksum += SSICmd[i];
		checksum = -checksum;
		SSICmd[4] = (char) ((checksum >> 8) & 0xff);	//MSB
		SSICmd[5] = (char) (checksum & 0xff);			//LSB

		try {
			if(writeData(String.valueOf(SSICmd, 0, 6).getBytes("ISO-8859-1")) > 0)
			{
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
	}

	/**
	 * Sends a NAK with the given status byte; processMultiPacketData uses status 1 for an
	 * out-of-sequence frame. No reply is awaited.
	 */
	private   int cmdNak(byte nStatus)
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char SSICmd[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		SSICmd[1] = (char) ProtocolDefs.CMD_NAK;
		SSICmd[2] = (char) ProtocolDefs.SSI_SOURCE_HOST;
		SSICmd[3] = (char) 0x00;
		SSICmd[4] = (char) nStatus;

		SSICmd[0] = (char) 0x05;

		/* Compute block checksum */
		int checksum = 0;
		for (int i = 0; i < SSICmd[0]; i++)
			checksum += SSICmd[i];
		checksum = -checksum;
		SSICmd[5] = (char) ((checksum >> 8) & 0xff);//MSB
		SSICmd[6] = (char) (checksum & 0xff);		//LSB

		try {
			if(writeData(String.valueOf(SSICmd, 0, 7).getBytes("ISO-8859-1")) > 0)
			{
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 * Frames a management payload, sends it, and optionally blocks for an ACK/NAK, a management
	 * response, or both. mgmtData is cleared first so that only bytes received after this send
	 * reach the caller.
	 */
	private   int  mgmtCommand(byte[] mgmtCmd,
			boolean waitForResults,
			boolean forceWaitForResults) {

		iCommandStatus = SSI_STATUS_TIMEOUT;
		mgmtData.reset(); // drop a late response to an earlier command

		// Four header bytes plus the payload: a 9-byte payload gives length 13, a 15-byte frame,
		// and 17 bytes on the wire after writeData's prefix, sent as one write.
		int commandLength = mgmtCmd.length + 4;
		byte SSICmd[] = new byte[commandLength + 2];    // 2 for the check sum added at the end


		SSICmd[0] = (byte)commandLength;//mgmtCmd length (without checksum)
		SSICmd[1] = (byte) ProtocolDefs.SSI_MGMT_COMMAND;        //management command
		SSICmd[2] = (byte) ProtocolDefs.SSI_SOURCE_HOST;
		SSICmd[3] = (byte) 0x00;

		System.arraycopy(mgmtCmd, 0, SSICmd, 4, mgmtCmd.length);
		/* Compute block checksum */
		int checksum = 0;
		// Masking to 0..255 makes signed Java bytes sum the same way as the char arrays used by
		// the other builders.
		for (int i = 0; i < commandLength; i++){
			checksum += SSICmd[i] & 0xFF;
		}

		checksum = -checksum;
		SSICmd[commandLength] 		= (byte) ((checksum >> 8) & 0xff);	//MSB
		SSICmd[commandLength + 1] 	= (byte) (checksum & 0xff);			//LSB

		try {
 			if(writeData(SSICmd) > 0)
			{
				// Both waits can run in sequence; the ACK wait comes first, and a response
				// notified before the second wait begins is missed until the timeout.
				if(forceWaitForResults)
				{
					DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"mgmtCommand command write successful. Wait for Status.");
					synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
						try {
							DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
							WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
							DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"mgmtCommand Waiting completed");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// After a response wait the result is SUCCESS only if processMgmtData ran (before
				// or during the wait); otherwise it stays TIMEOUT.
				if(waitForResults)
				{
					DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"mgmtCommand command write successful. Wait for Results.");
					synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
						try {
							DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"mgmtCommand wait until WAIT_OBJECT_SSI_MGMT_RSP notify");
							WAIT_OBJECT_SSI_MGMT_RSP.wait(RESPONSE_WAITING_TIMEOUT);
							DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"mgmtCommand Waiting completed");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				else
				{
					// Without a response wait, a successful write alone counts as success.
					iCommandStatus = SSI_STATUS_SUCCESS;
				}	  
			}
		} catch (Exception e) {
 			e.printStackTrace();
		}     

		DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"mgmtCommand returning "+iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * Same framing and waits, but with a caller-supplied response timeout and an early exit when
	 * the response is already buffered.
	 */
	private int mgmtCommand(byte[] mgmtCmd,
			boolean waitForResults,
			boolean forceWaitForResults,
					int iResponseTimeout) {

		iCommandStatus = SSI_STATUS_TIMEOUT;
		mgmtData.reset(); // drop a late response to an earlier command

		int commandLength = mgmtCmd.length + 4;
		byte SSICmd[] = new byte[commandLength + 2];    // 2 for the check sum added at the end


		SSICmd[0] = (byte)commandLength;//mgmtCmd length (without checksum)
		SSICmd[1] = (byte) ProtocolDefs.SSI_MGMT_COMMAND;        //management command
		SSICmd[2] = (byte) ProtocolDefs.SSI_SOURCE_HOST;
		SSICmd[3] = (byte) 0x00;

		System.arraycopy(mgmtCmd, 0, SSICmd, 4, mgmtCmd.length);
		/* Compute block checksum */
		int checksum = 0;
		for (int i = 0; i < commandLength; i++){
			checksum += SSICmd[i] & 0xFF;
		}

		checksum = -checksum;
		SSICmd[commandLength] 		= (byte) ((checksum >> 8) & 0xff);	//MSB
		SSICmd[commandLength + 1] 	= (byte) (checksum & 0xff);			//LSB

		try {
			if(writeData(SSICmd) > 0)
			{
				if(forceWaitForResults)
				{
					DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"mgmtCommand command write successful. Wait for Status.");
					synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
						try {
							DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
							WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
							DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"mgmtCommand Waiting completed");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if(waitForResults)
				{
					DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"mgmtCommand command write successful. Wait for Results.");
					synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
						try {
							DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"mgmtCommand wait "+iResponseTimeout +" or until WAIT_OBJECT_SSI_MGMT_RSP notify");
							// Checked under the response lock: a response that arrived while the
							// frame was being written is used at once instead of waiting out a
							// notify that has already happened.
							if( mgmtData. size() > 0 ){
								iCommandStatus = SSI_STATUS_SUCCESS;
								DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"mgmtCommand no need to wait. We already got data.");
							}
							else  {
								WAIT_OBJECT_SSI_MGMT_RSP.wait(iResponseTimeout);
								DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"mgmtCommand Waiting completed");
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				else
				{
					iCommandStatus = SSI_STATUS_SUCCESS;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"mgmtCommand returning "+iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * This function is used to turn on the color indicated
	 */
	private   int ledOn( char colors) {

		// Sends LED_ON with a colour mask parameter; success means the write completed, not that
		// the scanner accepted it.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSICmd[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		SSICmd[1] = (char) ProtocolDefs.LED_ON;						//opcode
		SSICmd[2] = (char) ProtocolDefs.SSI_SOURCE_HOST;						//source
		SSICmd[3] = (char) 0x00;						//status
		SSICmd[4] = colors;                        // param
		SSICmd[0] = (char) 0x05;

		/* Compute block checksum */
		int checksum = 0;
		for (int i = 0; i < SSICmd[0]; i++)
			checksum += SSICmd[i];
		checksum = -checksum;
		SSICmd[5] = (char) ((checksum >> 8) & 0xff);//MSB
		SSICmd[6] = (char) (checksum & 0xff);		//LSB
 
		try {
			if(writeData(String.valueOf(SSICmd, 0, 7).getBytes("ISO-8859-1")) > 0)
			{
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 * This function is used to turn off the color indicated
	 *
	 */
	private   int ledOff( char colors) {
		// Mirror of ledOn with LED_OFF; the same mask values select the LED.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSICmd[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		SSICmd[1] = (char) ProtocolDefs.LED_OFF;						//opcode
		SSICmd[2] = (char) ProtocolDefs.SSI_SOURCE_HOST;						//source
		SSICmd[3] = (char) 0x00;						//status
		SSICmd[4] = colors;                        // param
		SSICmd[0] = (char) 0x05;

		/* Compute block checksum */
		int checksum = 0;
		for (int i = 0; i < SSICmd[0]; i++)
			checksum += SSICmd[i];
		checksum = -checksum;
		SSICmd[5] = (char) ((checksum >> 8) & 0xff);//MSB
		SSICmd[6] = (char) (checksum & 0xff);		//LSB

		try {
			if(writeData(String.valueOf(SSICmd, 0, 7).getBytes("ISO-8859-1")) > 0)
			{
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
	}    

	/**
	 * This function is used to acknowledge a parameter barcode
	 *
	 */
	private   int ackParamBarcode() {

		// Answers a parameter barcode with a BEEP frame whose parameter is 1; no reply is awaited.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSICmd[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		SSICmd[1] = (char) ProtocolDefs.BEEP;						//opcode
		SSICmd[2] = (char) ProtocolDefs.SSI_SOURCE_HOST;						//source
		SSICmd[3] = (char) 0x00;						//status
		SSICmd[4] = (char) 0x01;                        // param
		SSICmd[0] = (char) 0x05;

		/* Compute block checksum */
		int checksum = 0;
		for (int i = 0; i < SSICmd[0]; i++)
			checksum += SSICmd[i];
		checksum = -checksum;
		SSICmd[5] = (char) ((checksum >> 8) & 0xff);//MSB
		SSICmd[6] = (char) (checksum & 0xff);		//LSB

		try {
			if(writeData(String.valueOf(SSICmd, 0, 7).getBytes("ISO-8859-1")) > 0)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"ackParamBarcode command write successful");
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
	}    

	/**
	 * This function is used to trigger beep
	 */
	private   int soundBeeper( char beep) {
		// BEEP frame with the caller's parameter. processInterfaceCommand passes only 0–26; this
		// method does not check the range.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSICmd[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		SSICmd[1] = (char) ProtocolDefs.BEEP;						//opcode
		SSICmd[2] = (char) ProtocolDefs.SSI_SOURCE_HOST;						//source
		SSICmd[3] = (char) 0x00;						//status
		SSICmd[4] = beep;                        // param
		SSICmd[0] = (char) 0x05;

		/* Compute block checksum */
		int checksum = 0;
		for (int i = 0; i < SSICmd[0]; i++)
			checksum += SSICmd[i];
		checksum = -checksum;
		SSICmd[5] = (char) ((checksum >> 8) & 0xff);//MSB
		SSICmd[6] = (char) (checksum & 0xff);		//LSB

		try {
			if(writeData(String.valueOf(SSICmd, 0, 7).getBytes("ISO-8859-1")) > 0)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"soundBeeper command write successful. Wait for Status.");
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
	}

	/**
	 * This function is used to Enable the laser to start scanning
	 * @return command status
	 */
	private   int scanEnable() {

		// Scan enable uses status byte 0x08 rather than 0 and blocks for an ACK/NAK up to
		// STATUS_WAITING_TIMEOUT.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSICmd[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		SSICmd[1] = (char) ProtocolDefs.SCAN_ENABLE;
		SSICmd[2] = (char) ProtocolDefs.SSI_SOURCE_HOST;						//source
		SSICmd[3] = (char) 0x08;						//status
		SSICmd[0] = (char) 0x04;

		/* Compute block checksum */
		int checksum = 0;
		for (int i = 0; i < SSICmd[0]; i++)
			checksum += SSICmd[i];
		checksum = -checksum;
		SSICmd[4] = (char) ((checksum >> 8) & 0xff);//MSB
		SSICmd[5] = (char) (checksum & 0xff);		//LSB

		try {
			if(writeData(String.valueOf(SSICmd, 0, 6).getBytes("ISO-8859-1")) > 0)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"scanEnable command write successful. Wait for Status.");
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"scanEnable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"scanEnable Waiting completed");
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
	 * This function is used to Disable the laser
	 * @return command status
	 */
	private   int scanDisable() {

		// Same frame shape and wait as scanEnable, with the SCAN_DISABLE opcode.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSICmd[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		SSICmd[1] = (char) ProtocolDefs.SCAN_DISABLE;
		SSICmd[2] = (char) ProtocolDefs.SSI_SOURCE_HOST;						//source
		SSICmd[3] = (char) 0x08;						//status
		SSICmd[0] = (char) 0x04;

		/* Compute block checksum */
		int checksum = 0;
		for (int i = 0; i < SSICmd[0]; i++)
			checksum += SSICmd[i];
		checksum = -checksum;
		SSICmd[4] = (char) ((checksum >> 8) & 0xff);	//MSB
		SSICmd[5] = (char) (checksum & 0xff);			//LSB

		try {
			if(writeData(String.valueOf(SSICmd, 0, 6).getBytes("ISO-8859-1")) > 0)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"scanDisable command write successful. Wait for Status.");
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"scanDisable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"scanDisable Waiting completed");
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
	 * This function is used to turn off the aim
	 * @return command status
	 */
	private   int aimOff() {
		// Four-byte command with no payload, blocking for an ACK/NAK; the result is TIMEOUT if
		// none arrives within 8 s.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSICmd[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		SSICmd[1] = (char) ProtocolDefs.AIM_OFF;
		SSICmd[2] = (char) ProtocolDefs.SSI_SOURCE_HOST;						//source
		SSICmd[3] = (char) 0x00;						//status
		SSICmd[0] = (char) 0x04;
		/* Compute block checksum */
		int checksum = 0;
		for (int i = 0; i < SSICmd[0]; i++)
			checksum += SSICmd[i];
		checksum = -checksum;
		SSICmd[4] = (char) ((checksum >> 8) & 0xff);	//MSB
		SSICmd[5] = (char) (checksum & 0xff);			//LSB

		try {
			if(writeData(String.valueOf(SSICmd, 0, 6).getBytes("ISO-8859-1")) > 0)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"aimOff command write successful. Wait for Status.");
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"aimOff wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"aimOff Waiting completed");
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
	 * This function is used to turn on the aim
	 * @return command status
	 */
	private   int aimOn() {
		// Counterpart of aimOff with the AIM_ON opcode and the same wait.
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSICmd[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		SSICmd[1] = (char) ProtocolDefs.AIM_ON;
		SSICmd[2] = (char) ProtocolDefs.SSI_SOURCE_HOST;						//source
		SSICmd[3] = (char) 0x00;						//status
		SSICmd[0] = (char) 0x04;

		/* Compute block checksum */
		int checksum = 0;
		for (int i = 0; i < SSICmd[0]; i++)
			checksum += SSICmd[i];
		checksum = -checksum;
		SSICmd[4] = (char) ((checksum >> 8) & 0xff);	//MSB
		SSICmd[5] = (char) (checksum & 0xff);			//LSB

		try {
			if(writeData(String.valueOf(SSICmd, 0, 6).getBytes("ISO-8859-1")) > 0)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"aimOn command write successful. Wait for Status.");
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"aimOn wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"aimOn Waiting completed");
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
	 * This function is used to start decode
	 * @return command status
	 */
	private   int pullTrigger() {

		// Sends START_SESSION and blocks for an ACK/NAK; the barcode itself arrives later through
		// processDecodeData or processMultiPacketData.
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char SSICmd[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		SSICmd[1] = (char) ProtocolDefs.START_SESSION;						//PULL_TRIGGER
		SSICmd[2] = (char) ProtocolDefs.SSI_SOURCE_HOST;						//source
		SSICmd[3] = (char) 0x00;						//status
		SSICmd[0] = (char) 0x04;

		/* Compute block checksum */
		int checksum = 0;
		for (int i = 0; i < SSICmd[0]; i++)
			checksum += SSICmd[i];
		checksum = -checksum;
		SSICmd[4] = (char) ((checksum >> 8) & 0xff);	//MSB
		SSICmd[5] = (char) (checksum & 0xff);			//LSB

		try {
			if(writeData(String.valueOf(SSICmd, 0, 6).getBytes("ISO-8859-1")) > 0)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"pullTrigger command write successful. Wait for Status.");
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"pullTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"pullTrigger Waiting completed");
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
	 * This function is used to release decode
	 * @return command status
	 */
	private   int releaseTrigger() {
		// Sends STOP_SESSION with the same ACK/NAK wait as pullTrigger.
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char SSICmd[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		SSICmd[1] = (char) ProtocolDefs.STOP_SESSION;						//RELEASE_TRIGGER
		SSICmd[2] = (char) ProtocolDefs.SSI_SOURCE_HOST;						//source
		SSICmd[3] = (char) 0x00;						//status
		SSICmd[0] = (char) 0x04;

		/* Compute block checksum */
		int checksum = 0;
		for (int i = 0; i < SSICmd[0]; i++)
			checksum += SSICmd[i];
		checksum = -checksum;
		SSICmd[4] = (char) ((checksum >> 8) & 0xff);	//MSB
		SSICmd[5] = (char) (checksum & 0xff);			//LSB

		try {
			if(writeData(String.valueOf(SSICmd, 0, 6).getBytes("ISO-8859-1")) > 0)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"releaseTrigger command write successful. Wait for Status.");
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"releaseTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"releaseTrigger Waiting completed");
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
	 * Writes the value of STATUS_WAITING_TIMEOUT as a single attribute through the inherited
	 * setStoreAttributes, which reaches processInterfaceCommand's ATTRIBUTE_SET case.
	 */
	public void setBTSupervisionTimeout() {		
		ArrayList<RSMAttribute> attributeList = new ArrayList<RSMAttribute>();
		attributeList.add(new RSMAttribute(1698, 'W', Integer.valueOf(STATUS_WAITING_TIMEOUT), (byte)0));
		setStoreAttributes(new CommandPacket(CommandPacket.ATTRIBUTE_SET, attributeList));
	}

	/**
	 * Sends the 8-byte host-init packet (10 with checksum, 12 on the wire) and waits for the
	 * scanner; an SSI_SCANNER_INIT reply counts as an ACK in processData.
	 */
	public int sendHostInit() {
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSICmd[] = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

		SSICmd[1] = (char) ProtocolDefs.SSI_HOST_INIT;
		SSICmd[2] = (char) ProtocolDefs.SSI_SOURCE_HOST;
		SSICmd[3] = (char) 0x00;
		SSICmd[4] = (char) 0x00;
		SSICmd[5] = (char) 0x02;
		SSICmd[6] = (char) 0x00;
		SSICmd[7] = (char) 0x05;
		SSICmd[0] = (char) 0x08;


		/* Compute block checksum */
		int checksum = 0;
		for (int i = 0; i < SSICmd[0]; i++)
			checksum += SSICmd[i];
		checksum = -checksum;
		SSICmd[8] = (char) ((checksum >> 8) & 0xff);	//MSB
		SSICmd[9] = (char) (checksum & 0xff);			//LSB

		try {
			if(writeData(String.valueOf(SSICmd, 0, 10).getBytes("ISO-8859-1")) > 0)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"sendHostInit command write successful. Wait for Status.");
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"sendHostInit wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(TYPE_DEBUG,TAG,"sendHostInit Waiting completed");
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

	@Override
	public void cleanUp() {

	}


	/**
	 * The interruption is printed and swallowed, so the calling handler carries on as if the full
	 * delay had passed.
	 */
	private void Sleep(int _msDelay){
		try {
			Thread.sleep(_msDelay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Must be set before barcodes arrive; changing it mid-barcode mixes the two length layouts
	 * within the same buffer.
	 */
	public void setSsiPlusSupport(boolean ssiPlusSupport) {
		this.ssiPlusSupport = ssiPlusSupport;

	}
	
	/**
	 * Big-endian unsigned 16-bit value from two bytes: 0x01, 0x2C gives 300. The masks prevent
	 * sign extension of bytes at 0x80 or above.
	 */
	private static int getInt (byte b1, byte b2){
		return ((b1  & 0xFF) << 8) | (b2 & 0xFF);
	}
	/**
	 * Char variant without masking; the chars hold values 0..255, so the result matches the byte
	 * version.
	 */
	private int getInt (char b1, char b2){
		return ((b1   << 8) | ( b2 ));
	}

	/**
	 * Extractors for SSI Plus multi-packet frames; frame 0 data starts deeper than on later
	 * frames, which always start at data[1].
	 */
	private static class SSIMultipacketDecodeDataPlus {

		/**
		 * Copies dataLength bytes starting at data[10] for frame 0 or data[1] otherwise, with no
		 * length adjustment.
		 */
		public static byte[] getDecodeData( Packet packet, int dataLength, int pktNmbr) {

			byte[] buffer = new byte[dataLength];

			// packet[10] is the start of the barcode data
			char[] packetData = packet.getData();
			for (int i = 0; i < dataLength; i++) {
				if (pktNmbr == 0)
					buffer[i] = (byte) (packetData[i+10]) ; //10 for plus version
				else
					buffer[i] = (byte) (packetData[i+1]);
			}

			return buffer;
		}

		/**
		 * Raw extractor used for Plus reassembly; reads from data[7] on frame 0, where the three
		 * bytes held back by the caller are restored.
		 */
		static byte[] getRawDecodeData( Packet packet, int dataLength, int pktNmbr) {

			// Adds back the 3 bytes that processMultiPacketData subtracted for Plus frame 0, so
			// the copy reaches data[length-5].
			if (pktNmbr == 0) dataLength += 3; //plus offset
			byte[] buffer = new byte[dataLength];

			// first packet data starts at packet[7], following packets at packet[1]
			char[] packetData = packet.getData();
			for (int i = 0; i < dataLength; i++) {
				if (pktNmbr == 0)
					buffer[i] = (byte) (packetData[i+7]) ; //7 for plus version
				else
					buffer[i] = (byte) (packetData[i+1]);
			}

			return buffer;
		}
	}
	/**
	 * Non-Plus multi-packet extractor: dataLength bytes from data[7] on frame 0, after the header
	 * and barcode type, or from data[1] on later frames.
	 */
	private static class SSIMultipacketDecodeData {

		static byte[] getDecodeData( Packet packet, int dataLength, int pktNmbr) {

			byte[] buffer = new byte[dataLength];

			// first packet data starts at packet[7], following packets at packet[1]
			char[] packetData = packet.getData();
			for (int i = 0; i < dataLength; i++) {
				if (pktNmbr == 0)
					buffer[i] = (byte) (packetData[i+7]) ;
			else
					buffer[i] = (byte) (packetData[i+1]);
			}

			return buffer;
		}

	}

	/**
	 * Parses and extracts SSI Plus decode data; the two static walkers split raw data into
	 * tag/length/value blocks.
	 */
	public static class SSIDecodeDataPlus {

		/**
		 * Walks the blocks and keeps only the data of ASCII blocks. Example: 01 00 03 41 42 43
		 * yields 41 42 43 and advances the offset to 6. Pause blocks skip 2 bytes; other blocks
		 * are skipped by their length.
		 */
		public static ByteArrayOutputStream getASCIIDataFromRawData( ByteArrayOutputStream rawData) {

			ByteArrayOutputStream ascii = new ByteArrayOutputStream();

			byte[] rawDataBytes = rawData.toByteArray();
			int offset = 0;
			while (offset < rawDataBytes.length) {
				int tag = rawDataBytes[offset];

				if (tag == ADF_ASCII){
					int dataLen = 0;
					try {
						// ++offset runs first, so the length is read from tag+1 and tag+2;
						// copyOfRange pads with zeros if the length runs past the end.
						dataLen = BluetoothLEScanner.getInt( rawDataBytes[++offset], rawDataBytes[offset+1]);
						offset += 2;
						ascii.write(Arrays.copyOfRange(rawDataBytes, offset, offset+dataLen));
						offset += dataLen;
					} catch (IOException e) {
						e.printStackTrace();
						//just a place for a breakpoint
					}
				}
				else
					if (tag == ADF_PAUSE)
						offset += 2;
					else {
						// Non-ASCII, non-pause blocks are stepped over by their 16-bit length
						// without being copied.
						int dataLen = BluetoothLEScanner.getInt( rawDataBytes[++offset], rawDataBytes[offset+1]);
						offset += 2;
						offset += dataLen;
					}
			}


			return ascii;
		}

		/**
		 * Like the ASCII walker, but copies the data of every block except pauses, whatever its
		 * tag.
		 */
		public static ByteArrayOutputStream getADFDataFromRawData( ByteArrayOutputStream rawData) {

			ByteArrayOutputStream ascii = new ByteArrayOutputStream();

			byte[] rawDataBytes = rawData.toByteArray();
			int offset = 0;
			while (offset < rawDataBytes.length) {
				int tag = rawDataBytes[offset];

				if (tag == ADF_PAUSE)   //pause is not an ascii block
					offset += 2;
				else
				{
					int dataLen = BluetoothLEScanner.getInt( rawDataBytes[++offset], rawDataBytes[offset+1]);
					offset += 2;

					try {
						ascii.write(Arrays.copyOfRange(rawDataBytes, offset, offset+dataLen));
					} catch (IOException e) {
						e.printStackTrace();
						//just a place for a breakpoint
					}

					offset += dataLen;
				}


			}

			return ascii;
		}


		/**
		 * Single-frame Plus extractor: frames longer than 8 give length-5 bytes from data[1],
		 * skipping the barcode type byte; shorter frames give null.
		 */
		static byte[] getRawDecodeData( Packet packet) {

			byte[] buffer = null;
			if (packet.getLength() > 8) {
				buffer = new byte[packet.getLength() - 5];  // minus header (4) and barcode type (1)
				// packet[1] is the start of the barcode data
				char[] packetData = packet.getData();
				for (int i = 0; i < buffer.length; i++) {
					buffer[i] = (byte) (packetData[i+1]) ;
				}
			}

			return buffer;
		}

		/**
		 * The barcode type is the first payload byte.
		 */
		public static int getDecodeDataType( Packet packet) {

			return packet.getData()[0];
		}
	}
	/**
	 * Non-Plus single-frame extractor; it uses the same layout as the Plus one but has no minimum
	 * length.
	 */
	private static class SSIDecodeData {

		/**
		 * length-5 bytes from data[1]: a length of 4 gives -1 and throws
		 * NegativeArraySizeException, and a length of 5 gives an empty array.
		 */
		static byte[] getDecodeData( Packet packet) {

			byte[] buffer = new byte[packet.getLength() - 4 - 1];

			// packet[1] is the start of the barcode data
			char[] packetData = packet.getData();
			for (int i = 1; i <= buffer.length; i++) {
				buffer[i-1] = (byte) (packetData[i]) ;
			}

			return buffer;
		}

		 /**
		  * processDecodeData uses this type in both modes, reading the first payload byte.
		  */
		 static int getDecodeDataType( Packet packet) {

			return packet.getData()[0];
		}
	}


}
