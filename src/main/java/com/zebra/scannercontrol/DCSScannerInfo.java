package com.zebra.scannercontrol;

import java.util.HashMap;

/**
 * Represents a scanner info 
 */
public class DCSScannerInfo {

	/**
	 * Setters are package-private, so only code in this package fills these fields. Other callers
	 * can only read them.
	 */
	private int scannerID;
	
	private DCSSDKDefs.DCSSDK_CONN_TYPES connectionType;
	
	private boolean autoCommunicationSessionReestablishment;

	private boolean active;

	private String scannerName;

	private String scannerModel;

	private String scannerHWSerialNumber;
	
    /**
     * This map is never created in this class, so getAuxiliaryScanners returns null until package
     * code assigns one. The map itself is returned, so callers can change it.
     */
    HashMap<Integer,DCSScannerInfo> auxiliaryScanners;
    
    public HashMap<Integer, DCSScannerInfo> getAuxiliaryScanners() {
		return auxiliaryScanners;
	}
	
	/**
	 * The scanner ID
	 *  
	 */
	public int getScannerID() {
		return scannerID;
	}
	
	void setScannerID(int scannerID) {
		this.scannerID = scannerID;
	}
	
	/**
	 * The connection type
	 *  
	 */
	public DCSSDKDefs.DCSSDK_CONN_TYPES getConnectionType() {
		return connectionType;
	}
	
	void setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES connectionType) {
		this.connectionType = connectionType;
	}
	
	/**
	 * Check whether session with this scanner can be reestablished in case discconected
	 *  
	 */
	public boolean isAutoCommunicationSessionReestablishment() {
		return autoCommunicationSessionReestablishment;
	}
	
	void setAutoCommunicationSessionReestablishment(boolean autoCommunicationSessionReestablishment) {
		this.autoCommunicationSessionReestablishment = autoCommunicationSessionReestablishment;
	}
	/**
	 * Check whether schanner is active in scanner SDK(message exchange with scanner is possible)
	 *  
	 */
	public boolean isActive() {
		return active;
	}
	
	void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Returns the friendly name assigned to the scanner 
	 *  
	 */
	public String getScannerName() {
		return scannerName;
	}

	void setScannerName(String scannerName) {
		this.scannerName = scannerName;
	}

    /**
	 * Returns the friendly scanner model name 
	 *  
	 */
	public String getScannerModel() {
		return scannerModel;
	}

	void setScannerModel(String scannerModel) {
		this.scannerModel = scannerModel;
	}

    /**
	 * Returns the scanner hardware serial number 
	 *  
	 */
	public String getScannerHWSerialNumber() {
		return scannerHWSerialNumber;
	}

	void setScannerHWSerialNumber(String serialNumber) {
		this.scannerHWSerialNumber = serialNumber;
	}

}
