/*
 * Turns the byte-list value of the first attribute into a weight, a unit mode and a status: byte 0
 * is the status, byte 1 the mode and bytes 2 to 5 a big-endian count of thousandths.
 */
package com.zebra.scannercontrol;

import java.util.ArrayList;

public class ReadWeight {

	private double weight;
	private String weightMode;
	private int status;

	@SuppressWarnings("unchecked")
	public ReadWeight(ArrayList<RSMAttribute> attribList){

		ArrayList<Byte> weightData = ((ArrayList<Byte>)(attribList.get(0).getAttributeValue()));

		// Byte 2 is not masked, so it sign-extends; e.g. bytes 00 00 30 39 give 12345 and a weight
		// of 12.345, while a high bit set in byte 2 gives a negative result.
		int result = (weightData.get(2) << 24)|(weightData.get(3) & 0xff) << 16| (weightData.get(4) & 0xff) << 8 | (weightData.get(5) & 0xff);

		weight = (double)result/1000;

		if((char)(weightData.get(1) & 0xff) == 1)
			weightMode = "English";
		else
			weightMode = "Metric";

		status = (weightData.get(0) & 0xff);

	}//end constructor ReadWeight

	public double getWeight() {
		return weight;
	}

	public String getWeightMode() {
		return weightMode;
	}

	public int getStatus() {
		return status;
	}
	
}
