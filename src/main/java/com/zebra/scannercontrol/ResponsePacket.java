/*
 * Gathers response bytes from repeated addResponse calls in arrival order and returns them as one
 * new array on each getResponseBuffer call; nothing clears the buffer, so bytes from every call
 * stay in it.
 */
package com.zebra.scannercontrol;

import java.util.ArrayList;

class ResponsePacket {
	
	private short opcode;
	private ArrayList<Byte> responseBuffer = new ArrayList<Byte>();
	
	public void setOpcode(short opcode) {
		this.opcode = opcode;
	}

	public ResponsePacket(short opcode){
	}
	
	public void addResponse(byte[] response){
		for(int i = 0; i<response.length;i++){
			responseBuffer.add(response[i]);
		}
	}
	
	public short getOpcode(){
		return opcode;
	}
	
	public byte[] getResponseBuffer(){
		byte[] responseBytes = new byte[responseBuffer.size()];
		for(int i=0; i<responseBuffer.size(); i++){
			responseBytes[i] = responseBuffer.get(i);
		}
		return responseBytes;
	}
}
