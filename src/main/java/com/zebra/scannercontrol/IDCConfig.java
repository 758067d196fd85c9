package com.zebra.scannercontrol;

/**
 * IDC settings: whether IDC data is delivered as a binary data event.
 */
public class IDCConfig {
	private boolean sendIDCDataAsBinaryEventEnabledFlag;

	public boolean getSendIDCDataAsBinaryEventEnabledFlag() {
		return sendIDCDataAsBinaryEventEnabledFlag;
	}

	public void setSendIDCDataAsBinaryEventEnabledFlag(boolean enabled) {
		sendIDCDataAsBinaryEventEnabledFlag = enabled;
	}
}
