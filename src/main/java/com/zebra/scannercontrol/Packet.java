/*
 * A mutable holder for one SSI packet: each header field has a plain getter and setter that stores
 * any int without range checks, while the data buffer is fixed when the packet is created.
 */
package com.zebra.scannercontrol;

/**
 * One SSI packet as the parsers fill it: header fields, data and the two checksums.
 */
class Packet {
	private int length;
	private int type;
	private int source;
	private int status;
	private int bytesReceived;
	private int checksum;
	private int computedChecksum;
	/**
	 * Allocated at the full SSI_MAX_PACKET_LENGTH for every packet and never replaced; getData
	 * hands out this same array, so callers write into it directly rather than through a setter.
	 */
	private char[] data = new char[ProtocolDefs.SSI_MAX_PACKET_LENGTH];

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSource() {
		return source;
	}

	public void setSource(int source) {
		this.source = source;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getBytesReceived() {
		return bytesReceived;
	}

	public void setBytesReceived(int bytesReceived) {
		this.bytesReceived = bytesReceived;
	}

	public int getChecksum() {
		return checksum;
	}

	public void setChecksum(int checksum) {
		this.checksum = checksum;
	}

	public int getComputedChecksum() {
		return computedChecksum;
	}

	public void setComputedChecksum(int computedChecksum) {
		this.computedChecksum = computedChecksum;
	}

	public char[] getData() {
		return data;
	}
}
