/*
 * Describes one command for a scanner: an opcode, the XML it came from, a parameter list and a
 * byte payload that callers build up piece by piece. The XML constructor parses parameters with
 * ParamHelper according to the opcode, while the list constructor takes them ready-made. Both
 * constructors create the payload list only for the opcodes that use it. For attribute set and
 * store, two cursors record which attribute and which byte offset go next, so a long transfer can
 * be sent in steps. Timeout, wait flag, firmware path and delete flag are held here for the code
 * that sends the packet.
 */
package com.zebra.scannercontrol;

import java.util.ArrayList;
import java.util.Collections;

class CommandPacket {
	/**
	 * The device command codes here match those in DCSSDKDefs.DCSSDK_COMMAND_OPCODE, while the
	 * attribute and flash codes use a different range, e.g. ATTRIBUTE_GET is 2 here but
	 * DCSSDK_RSM_ATTR_GET is 5001.
	 */
	public static final short RMD_GET_PACKETSIZE=32;
	public static final short RMD_EVENT=48;
	public static final short ATTRIBUTE_GETALL=1;
	public static final short ATTRIBUTE_GET=2;
	public static final short ATTRIBUTE_GET_NEXT=3;
	public static final short ATTRIBUTE_GET_OFFSET=4;
	public static final short ATTRIBUTE_SET=5;
	public static final short ATTRIBUTE_STORE=6;
	public static final short PULL_TRIGGER = 2011;
	public static final short RELEASE_TRIGGER = 2012;
	public static final short SCAN_DISABLE = 2013;
	public static final short SCAN_ENABLE = 2014;
	public static final short ABORT_FIRMWARE_UPDATE = 2001;
	public static final short FLASH_RECORD = 100;
	public static final short FLASH_START = 101;
	public static final short VIBRATION_FEEDBACK = 2020;
	public static final short SET_ACTION = 6000;
	public static final short DEVICE_CAPTURE_IMAGE = 3000;
	public static final short DEVICE_CAPTURE_BARCODE = 3500;
	public static final short TUNNEL_REPORT_NEXT_HOP = 16;
	public static final short TUNNEL_REPORT_CONTEXT = 17;
	public static final short TUNNEL_SETUP = 18;
	public static final short TUNNEL_BREAKDOWN = 19;
	public static final short AIM_OFF = 2002;
	public static final short AIM_ON = 2003;
	public static final short DEVICE_CAPTURE_VIDEO = 4000;
	public static final short READ_WEIGHT = 7000;
	public static final short ZERO_SCALE = 7002;
	public static final short RESET_SCALE = 7015;
	public static final short SCALE_ENABLE = 7020;
	public static final short SCALE_DISABLE = 7021;    

	/**
	 * Static, so every constructor call rewrites the one shared value with the simple class name.
	 */
	private static String TAG;
	private short opcode;
	private ArrayList params;
	private String inXML;
    private int responseWaitingTimeout;
    private boolean waitForResponse;
    public int getResponseWaitingTimeout(){
        return responseWaitingTimeout;
    }
    public void setResponseWaitingTimeout(int timeoutVal){
        responseWaitingTimeout = timeoutVal;
    }
    public boolean isWaitForResponse(){
        return waitForResponse;
    }
    public void setWaitForResponse(boolean waitFor){
        waitForResponse = waitFor;
    }
    
    private String firmwarePath;
    
    public String getFirmwarePath(){
		return firmwarePath;
	}
    
    public void setFirmwarePath(String path){
    	firmwarePath = path;
    }
    
    private boolean bDeleteDat;
	public boolean isbDeleteDat() {
		return bDeleteDat;
	}

	public void setbDeleteDat(boolean bDeleteDat) {
		this.bDeleteDat = bDeleteDat;
	}
	/**
	 * Cursors for a stepwise attribute transfer: the index of the next attribute to send and the
	 * byte offset inside its data.
	 */
	private int lastSentAttributeIndex,lastAttributeDataOffSet;
	public int getLastSentAttributeIndex(){
        return lastSentAttributeIndex;
    }
	/**
	 * Returns the value before advancing, so a cursor at 0 returns 0 and is left at 1;
	 * decrementLastSentAttributeIndex steps it back by one.
	 */
	public int getAndIncrementLastSentAttributeIndex(){
        int tmp = lastSentAttributeIndex;
		lastSentAttributeIndex += 1;
        return tmp;
    }
    public void setLastSentAttributeIndex(int i){
        lastSentAttributeIndex = i;
    }
    public int getLastAttributeDataOffSet(){
        return lastAttributeDataOffSet;
    }
    
    public int getAndIncrementLastAttributeDataOffSet(){
        int tmp = lastAttributeDataOffSet;
		lastAttributeDataOffSet += 1;
        return tmp;
    }
    
    public void decrementLastSentAttributeIndex(){
        lastSentAttributeIndex -= 1;
    }
    public void setLastAttributeDataOffSet(int i){
        lastAttributeDataOffSet = i;
    }
	public CommandPacket(short opcode, String xml) {
		TAG = this.getClass().getSimpleName();
		setOpcode(opcode);
		setInXML(xml);

		// A local list, separate from the field, which changes only through setParams; opcodes
		// with no case below leave both params and the payload null.
		ArrayList params = null;
		
		switch (opcode) {
		case ATTRIBUTE_GETALL:
			managementPayload = new ArrayList<Byte>();
			break;

		case ATTRIBUTE_GET:
			managementPayload = new ArrayList<Byte>();
			params = new ArrayList();
			ParamHelper.getParamRsmGet(xml, params);
            // Sorted by natural order, so each parsed element must be Comparable, or
            // Collections.sort throws ClassCastException.
            Collections.sort(params);
			setParams(params);
			break;

		case ATTRIBUTE_GET_OFFSET:
			managementPayload = new ArrayList<Byte>();
			break;

		case ATTRIBUTE_SET:
		case ATTRIBUTE_STORE:
			managementPayload = new ArrayList<Byte>();
			params = new ArrayList<RSMAttribute>();
			ParamHelper.getParamRsmSet(xml, params);
			setParams(params);
			// A new set or store starts at the first attribute and at offset 0.
			setLastSentAttributeIndex(0);
			setLastAttributeDataOffSet(0);
			break;
			
		case RMD_GET_PACKETSIZE:
            managementPayload = new ArrayList<Byte>();
			break;

            case PULL_TRIGGER:
            case RELEASE_TRIGGER:
            case SCAN_DISABLE:
            case SCAN_ENABLE:
            case AIM_ON:
            case AIM_OFF:
            case VIBRATION_FEEDBACK:
            case DEVICE_CAPTURE_IMAGE:
            case DEVICE_CAPTURE_BARCODE:
            case SCALE_ENABLE:
            case SCALE_DISABLE:
            case ZERO_SCALE:
            case ABORT_FIRMWARE_UPDATE:
            {
                // These commands carry no parameters and get no payload list.
                setParams(null);
                break;
            }

		case FLASH_RECORD:
            {
                // The path is read from the XML once here and is later returned by
                // getFirmwarePath.
                firmwarePath = ParamHelper.getFimwarePath(xml);
                managementPayload = new ArrayList<Byte>();				
                break;
            }
		case FLASH_START:
            {
                managementPayload = new ArrayList<Byte>();
                break;
            }
		case SET_ACTION:
			{
				params = new ArrayList<RSMAttribute>();
				ParamHelper.getParamSetActionRSM(xml, params);
				setParams(params);
				break;
			}
		}
	}
	/**
	 * Takes a prebuilt list and leaves inXML null. For ATTRIBUTE_GET the caller's own list is
	 * sorted in place. SET_ACTION ignores the argument and gets a new empty list, and the tunnel
	 * opcodes, handled only here, get a payload list but no params.
	 */
	public CommandPacket(short opcode, ArrayList _params) {
		TAG = this.getClass().getSimpleName();
		
		setOpcode(opcode);
		switch (opcode) {
		case ATTRIBUTE_GETALL:
			managementPayload = new ArrayList<Byte>();
			break;

		case ATTRIBUTE_GET:
			managementPayload = new ArrayList<Byte>();
            //sort the params
            Collections.sort(_params);
			setParams(_params);
			break;

		case ATTRIBUTE_SET:
		case ATTRIBUTE_STORE:
			managementPayload = new ArrayList<Byte>();
            setParams(_params);
			break;

		case SET_ACTION:
            setParams(new ArrayList<RSMAttribute>());
			break;

		case RMD_GET_PACKETSIZE:
            managementPayload = new ArrayList<Byte>();
			break;

        case ATTRIBUTE_GET_OFFSET:
        {
            //setting the buffer
            managementPayload = new ArrayList<Byte>();
            break;

		}
        case TUNNEL_REPORT_NEXT_HOP:
        case TUNNEL_REPORT_CONTEXT:
        case TUNNEL_SETUP:
        case TUNNEL_BREAKDOWN:
        {
            managementPayload = new ArrayList<Byte>();
            break;
        }
        case PULL_TRIGGER:
        case RELEASE_TRIGGER:
        case SCAN_DISABLE:
        case SCAN_ENABLE:
        case AIM_ON:
        case AIM_OFF:
        case SCALE_ENABLE:
        case SCALE_DISABLE:
        case ZERO_SCALE:
        {
            setParams(null);
            break;
        }
		}
	}
	public short getOpcode() {
		return opcode;
	}
	public void setOpcode(short opcode) {
		this.opcode = opcode;
	}
	public ArrayList getParams() {
		return params;
	}
	public void setParams(ArrayList params) {
		this.params = params;
	}

	public String getInXML() {
		return inXML;
	}
	public void setInXML(String inXML) {
		this.inXML = inXML;
	}
	/**
	 * Created only by the constructor cases above, so the payload methods below need a packet
	 * whose opcode created it.
	 */
	private ArrayList<Byte> managementPayload;
	public byte[] getManagementPayload(){
		// Copies into a new array, unboxing each Byte, so later additions do not change an array
		// already returned.
		byte[] bytes = new byte[managementPayload.size()];
		for(int i = 0; i < managementPayload.size(); i++){
			bytes[i] = managementPayload.get(i);
		}
		return bytes;
	}
	
	public void addToMgmtPayload(byte b) {
		managementPayload.add(b);
	}
	
	public int getMgmtPayloadSize() {
		return managementPayload.size();	
	}
	
	public void clearManagementPayload() {
		managementPayload.clear();
	}
	
	/**
	 * Inserts before the byte at pos and shifts the rest right; pos 0 prepends, and a pos above
	 * the current size throws IndexOutOfBoundsException.
	 */
	public void addToMgmtPayload(int pos, byte b) {
		managementPayload.add(pos, b);
	}
	
	public void addToMgmtPayload(byte[] b) {
		for(byte a : b) {
			managementPayload.add(a);
		}
	}
	
}
