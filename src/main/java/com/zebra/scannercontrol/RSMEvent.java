/*
 * Pairs the raw bytes of one event with the Scanner it came from; both are stored as passed and
 * never changed.
 */
package com.zebra.scannercontrol;

class RSMEvent {
	
	byte[] eventData;
	Scanner originatedScanner;

	public byte[] getEventData() {
		return eventData;
	}

	
	public Scanner getOriginatedScanner() {
		return originatedScanner;
	}

	
	public RSMEvent(byte[] eventData,Scanner originatedScanner) {
		super();
		this.eventData = eventData;
		this.originatedScanner = originatedScanner;
	}

	
	
	
}
