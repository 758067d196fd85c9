/*
 * Compile-time int constants shared by the package: transaction states, timeouts, queue sizes,
 * protocol opcodes, control codes, packet-series flags, image types, management and attribute-type
 * codes, NAK reasons, event numbers and scanner liveness values. It holds no state and no methods;
 * each field is a static final int initialized with a constant expression, so other classes get
 * the values inlined when they compile. The attribute-type values are character codes that match
 * the type letters getParamRsmSet switches on and that RSMAttribute stores.
 */
package com.zebra.scannercontrol;

/**
 **********************************************************************************************************************************************
 * This file is not required to be exposed to clients, but can be used to determine the underlying SSI protocol behavior. 
 **********************************************************************************************************************************************
 */
//******************************************************************************
//CONTENTS:
//	This file contains definitions used by the SDK
//
//******************************************************************************

class ProtocolDefs {
	static public final int MAX_BUFFERS = 2;  //number of packets to buffer       
	public static final int MAX_RETRIES = 0;
    /**
     * The states run from idle at 0x0 to 0x0b as twelve distinct values, so a new state needs a
     * value outside this run.
     */
    public static final int IdleState = 0x0;
    public static final int Unsolicited_Barcode_Pending = 0x01;
    public static final int Unsolicited_Image_Pending = 0x02;
    public static final int Unsolicited_Video_Pending = 0x03;
    public static final int HOST_ABORTXFER_Pending = 0x04;
    public static final int HOST_CMD_Pending = 0x05;
    public static final int HOST_REQforBATCHDATA_Pending = 0x06;
    public static final int HOST_REQforPARAMDATA_Pending = 0x07;
    public static final int HOST_REQforCapDATA_Pending = 0x08;
    public static final int HOST_REQforRevDATA_Pending = 0x09;
    public static final int HOST_REQforMgmtCmd_Pending = 0x0a;
	public static final int Unsolicited_MultiPacket_Pending = 0x0b; 
    public static final int ABORTTIMEOUT = 2000;
    public static final int NEXTPACKETTIMEOUT = 2000;
   
    public static final int PINGERDEADTIMEOUT = 3000;
    public static final int PINGERTIMEOUT     = 3000;
    public static final int RESPONSETIMEOUT   = 5000;
    public static final int COMMANDTIMEOUT    = 5000;

    public static final int IMAGECAPTURESTARTTIMEOUT = 30000;
    public static final int MOT_PACKET_START_TIMEOUT = 500;
    
	public static final int MAX_DECODER_PKTTYPES = 12;	
    
    /**
     * 26 equals the highest event number below, SST_MULTIPACKET_PKT_EVENT; the event constants
     * fill 0 to 26 without gaps, which makes 27 distinct values.
     */
    public static final int MAX_MONITORED_EVENTS = 26;
    public static final int OUTPUTPACKETQSIZE    = 2;
    public static final int VIDEOIMAGEQSIZE      = 4;
	public static final int PACKET_Q_SIZE        = 3;       
	public static final int VIDEOIMAGESIZE       = 4000;
	public static final int BULK_IMAGE_HEADER_SIZE = 32;
	
	/**
	 * Several byte values appear under two names: 0xf7 as LAST_OPCODE and IMAGER_MODE, 0xb1 as
	 * IMAGE_DATA and SST_MP_PAYLOAD_IMAGE, 0xf3 as DECODE_DATA and SST_MP_PAYLOAD_DECODE.
	 */
	static public final int REQUEST_REVISION = 0xa3;
	static public final int REPLY_REVISION   = 0xa4;
    static public final int CMD_ACK = 0xD0;  
    static public final int CMD_NAK = 0xD1;  
    static public final int FLUSH_QUEUE = 0xD2;  
    static public final int CAPABILITIES_REQUEST = 0xD3;  
    static public final int CAPABILITIES_REPLY = 0xD4; 
    
    static public final int LAST_OPCODE = 0xf7;  	    
    static public final int BATCH_REQUEST = 0xd5;  
    static public final int BATCH_DATA = 0xd6;  
       	    
  
    static public final int PARAM_REQUEST = 0xc7;  
    static public final int PARAM_SEND = 0xc6;  
    static public final int PARAM_DEFAULTS = 0xc8; 
    static public final int AIM_ON = 0xc5;  
    static public final int AIM_OFF = 0xc4;  
    static public final int VIBRATION_FEEDBACK = 0xca;  
    
    static public final int LED_ON = 0xe7;  
    static public final int LED_OFF = 0xe8;  
    static public final int SCAN_ENABLE = 0xe9;  
    static public final int SCAN_DISABLE = 0xea;  
    static public final int SLEEP = 0xeb;  
    static public final int START_SESSION = 0xe4;  
    static public final int STOP_SESSION = 0xe5;  
    
	static public final int BEEP = 0xe6;  	   
    static public final int DECODE_DATA = 0xf3;    

    public static final int IMAGE_DATA = 0xb1;    
    public static final int VIDEO_DATA = 0xb4;  
    static public final int EVENT                  = 0xf6;  	    
    public static final int ENTER_FLASH = 0xEE;  
    
    static public final int PULL_TRIGGER = 1;
    
    static public final int RELEASE_TRIGGER = 0;

	/**
	 * With AIM_CONTROL (2) and BEEP_CONTROL (4) further down, the control codes take the distinct
	 * values 2, 4 and 5 through 11.
	 */
	static public final int LED_CONTROL = 5;
	static public final int SCAN_CONTROL = 6;
	static public final int SLEEP_CONTROL = 7;
	static public final  int  PARAM_CONTROL  = 11;
	public static final int MACRO_PDF_CONTROL = 8;
   	static public final  int  TRIGGER_CONTROL  = 10;
   	static public final  int  DEFAULTS_CONTROL  = 9;

    //TRIGGER_CONTROL event subscriptions

	// action reference portion of msg sub info
	static public final  int  PERMANENT_CHANGE  = 0x08;

   // SCAN_CONTROL

   // code reference portion of message sub info
	static public final int BARCODE_READER_OPERATION       = 0x00;
	static public final int SNAPSHOT_OPERATION       = 0x01;
	static public final int VIDEO_OPERATION       = 0x02;

   // action reference portion of msg sub info
	static public final int CAPTURE_DECODE_DATA       = 0x00;
	static public final int CAPTURE_IMAGE_SINGLE_SHOT       = 0x01;
	static public final int CAPTURE_VIDEO = 0x02;
   /**
    * CAPTURE_MODE and CAPTURE_LAST_GOOD_DECODE share 0x03, so a comparison cannot tell them apart
    * and one switch cannot list both as cases.
    */
   static public final int CAPTURE_MODE       = 0x03;
   static public final int CAPTURE_LAST_GOOD_DECODE       = 0x03;
   static public final int CAPTURE_LAST_GOOD_ATTEMPT       = 0x04;
   static public final int CAPTURE_IMAGE_MULTI_SHOT	  = 0x05;
	static public final int IMAGER_MODE	  = 0xf7;


    //AIM_CONTROL

   // code reference portion of message sub info
	static public final int AIM_CONTROL  = 0x02;

   // action reference portion of msg sub info (one byte value; bit0 is used)
   // bit0: 0= aim off, 1 = aim on

	//BEEP_CONTROL subscription
	static public final int BEEP_CONTROL = 0x04;

	/**
	 * The qualified name makes this forward reference legal, and because INTERMEDIATE_PACKET is a
	 * constant the values are 2 and 3, not 0; the series flags are thus 2 first, 1 intermediate, 0
	 * last and 3 first-and-last.
	 */
	static public final int FIRST_IN_SERIES = 2*ProtocolDefs.INTERMEDIATE_PACKET;
	static public final int FIRST_AND_LAST = 3*ProtocolDefs.INTERMEDIATE_PACKET;
	static public final int LAST_IN_SERIES = 0;
	static public final int INTERMEDIATE_PACKET = 1;
    static public final int SSI_PARAM_ALL      = 0xFE;
    static public final int CUSTOM_DEFAULTS    = 18;           

   // Image Data defs
    static public final int INVALID_IMAGE_TYPE = 0;
    /**
     * JPEG, BMP and TIFF types are digit characters, so JPEG_IMAGE_TYPE is 49 (0x31) and not 1,
     * while IDC_IMAGE_TYPE is a plain byte value.
     */
    static public final int JPEG_IMAGE_TYPE = '1';
    static public final int IDC_IMAGE_TYPE = 0xb5;
	static public final int BMP_IMAGE_TYPE = '3';
	static public final int TIFF_IMAGE_TYPE = '4';
    
    static public final int IMAGE_TYPE_INDEX = 8;    
     
	static public final int FLUSH_MACRO_PDF = 16;
	static public final int ABORT_MACRO_PDF = 17;	

	/**
	 * These two take 0 and 1 in the same numbering as the other *_EVENT constants.
	 */
	static public final int PKT_TIMEOUT_EVENT = 0;
	static public final int RESPONSE_TIMEOUT_EVENT = 1;
	static public final int PREAMBLE_BYTES = 10;
	
	//ENTER RSM mode extra params
	
	static public final int SSI_MGMT_COMMAND = 0x80;
	static public final int OUT_MGMT_ENCAP_CMD = 0x0d;
	
	/**
	 * The attribute operations are numbered 1 to 6.
	 */
	static public final int SST_ATTRIBUTE_GETALL = 1;
	static public final int SST_ATTRIBUTE_GET = 2;
	static public final int SST_ATTRIBUTE_GET_NEXT = 3;
	static public final int SST_ATTRIBUTE_GET_OFFSET = 4;
	static public final int SST_ATTRIBUTE_SET = 5;
	static public final int SST_ATTRIBUTE_STORE = 6;

	static public final int SST_MGMT_COMMAND_EVENT = 24;
	static public final int SST_MGMTDATA_PKT_EVENT = 25;
	static public final int SST_MULTIPACKET_PKT_EVENT = 26;
	
	static public final int SST_MGMT_ERROR = 'P';
	
	static public final int SST_RMS_GET_PACKETSIZE = 0x20;
	static public final int SST_MP_PAYLOAD_IMAGE = 0xb1;
	static public final int SST_MP_PAYLOAD_DECODE = 0xf3;
	
	static public final int SSI_MULTIPACKET = 0x73;
	static public final int SSI_MP_ACK = 0x74;

	static public final int  SESSION_LOCK_REQ  = 0x70;
	static public final int  SESSION_LOCK_BEQ  = 0x71;
	static public final int  SESSION_LOCK_END  = 0x72;

	/**
	 * ACK and NAK events use the event numbering (21 to 23, and 7 for USR_NAK_CANCEL_EVENT), while
	 * the NAK_* values below are a separate set of reason codes, so NAK_CANCEL (10) is not an
	 * event number.
	 */
	public static final int ACK_EVENT         = 21;
	public static final int NAK_RESEND_EVENT  = 22;
	public static final int NAK_DENIED_OR_BADCONTEXT_EVENT = 23;
	public static final int USR_NAK_CANCEL_EVENT= 0x07;

	public static final int NAK_DENIED      = 0x06;
	public static final int NAK_BADCONTEXT  = 0x02;
	public static final int NAK_RESEND      = 0x01;
	public static final int NAK_CANCEL = 0x0A;
	/**
	 * The negative value lies outside 0 to 255, so it cannot equal any single-byte code here.
	 */
	public static final int COMMAND_NOTHANDLED = -36;

    public static final int MAX_SSI_PACKET        = 0xFD; 
	public static final int SSI_PAYLOAD_MAX_LEN   = 251;    
    public static final int SSI_HEADER_LEN        = 4;
    public static final int SSI_CHECKSUM_LEN      = 2;  	
    public static final int SSI_LENGTH_LEN        = 2;
    public static final int SSI_DECODE_DATA_HEADER_LEN    = 3;
    public static final int SSI_DECODE_DATA_TYPE_LEN    = 1;
    /**
     * 4 + 251 + 2 gives 257; SSI_LENGTH_LEN is not part of this sum.
     */
    public static final int SSI_MAX_PACKET_LENGTH = SSI_HEADER_LEN + SSI_PAYLOAD_MAX_LEN + SSI_CHECKSUM_LEN;  
    	    
    public static final int SSI_SOURCE_DECODER      = 0x00;   
    public static final int SSI_SOURCE_HOST         = 0x04;
    public static final int SSI_HOST_INIT           = 0x90;
    public static final int SSI_SCANNER_INIT        = 0x91;
    public static final int SSI_PARAM_BARCODE	    = 0x93;
    public static final int SSI_HOST_RESULT	    = 0x96;
    public static final int SST_SSI_HOST_RESULT_DATA_SENT_OK = 0x01;
    public static final int SSI_256_PREFIX	        = 0xF0;

    // SSI Mgmt Packet Types
    public  static final int  SSI_BT_BULK_PAUSE  = 0x79;

	/**
	 * Char literals widen to int, so 'C' is 67; 'T' here has no RSMAttribute counterpart, and
	 * RSMAttribute's 'P' has none here.
	 */
	public static final int SST_ATTRIBUTE_TYPE_CHAR = 'C';
	public static final int SST_ATTRIBUTE_TYPE_WORD = 'W';
	public static final int SST_ATTRIBUTE_TYPE_DWORD = 'D';
	public static final int SST_ATTRIBUTE_TYPE_BYTE = 'B';
	public static final int SST_ATTRIBUTE_TYPE_SWORD = 'I';
	public static final int SST_ATTRIBUTE_TYPE_BIT_FLAGS = 'F';
	public static final int SST_ATTRIBUTE_TYPE_SDWORD = 'L';
	public static final int SST_ATTRIBUTE_TYPE_ARRAY  = 'A';
	public static final int SST_ATTRIBUTE_TYPE_ACTION  = 'X';
	public static final int USER_DIGITIZER_TABLE    = 'T';
	public static final int SST_ATTRIBUTE_TYPE_STRING  = 'S';
	
	/**
	 * Status 0 is success and 1 to 3 are the failure codes.
	 */
	public static final int SST_RSM_STATUS_SUCESS = 0;
	public static final int SST_RSM_STATUS_RMS_GET_PACKETSIZE_NOT_RECEIVED = 3;
	public static final int SST_RSM_STATUS_TUNNEL_ERROR = 2;
	public static final int SST_RSM_STATUS_UNKNOWN_CMD= 1;
    
    /**
     * NEXT and LAST packet events pair up as image 8 and 9, video 10 and 11, and barcode 12 and
     * 13, with 14 to 20 following for the other replies.
     */
    public static final int LAST_IMG_PKT_EVENT         = 9;    
    public static final int LAST_BARCODE_PKT_EVENT     = 13;    
    public static final int LAST_VIDEO_PKT_EVENT       = 11;  

    public static final int NEXT_IMG_PKT_EVENT     = 8;    
    public static final int NEXT_BARCODE_PKT_EVENT = 12;  
    public static final int NEXT_VIDEO_PKT_EVENT   = 10;  
    public static final int SCANNEREVENT_PKT_EVENT = 14;
    public static final int  NXT_BATCHDATA_PKT_EVENT  = 15;
    public static final int  LAST_BATCHDATA_PKT_EVENT  = 16;
    public static final int  NXT_PARAMDATA_PKT_EVENT  = 17;
    public static final int  LAST_PARAMDATA_PKT_EVENT  = 18;
    public static final int  REVDATA_PKT_EVENT     = 19; 
    public static final int  CAPABILITIESDATA_PKT_EVENT              = 20;  
     
    /**
     * User request events fill 2 to 6.
     */
    public static final int USER_CMD_EVENT            = 2;
    public static final int USER_BATCHDATAREQ_EVENT   = 3;
    public static final int USER_PARAMDATAREQ_EVENT   = 4;     
    public static final int USER_REVDATAREQ_EVENT     = 5;   
    public static final int USER_CAPDATAREQ_EVENT     = 6;  
    
	/**
	 * Liveness values are 0, 1 and 2.
	 */
	public static final int SCANNER_ALIVE       = 0x00;
	public static final int SCANNER_DEAD        = 0x01; 
	public static final int SCANNER_QUERY       = 0x02;
}//end class
