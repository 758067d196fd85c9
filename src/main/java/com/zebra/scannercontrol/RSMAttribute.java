/*
 * Holds one attribute as an ID, a one-letter type code, an untyped value and a properties byte,
 * each with a getter and setter. The three-argument constructor leaves the properties byte at 0.
 * The value's Java class depends on the type letter as getParamRsmSet converts it, for example
 * Short for 'I' and a list of Byte for 'A'.
 */
package com.zebra.scannercontrol;

class RSMAttribute{
	
	static public final int ATTRIBUTE_TYPE_CHAR = 'C';
	static public final int ATTRIBUTE_TYPE_WORD = 'W';
	static public final int ATTRIBUTE_TYPE_DWORD = 'D';
	static public final int ATTRIBUTE_TYPE_BYTE = 'B';
	static public final int ATTRIBUTE_TYPE_SWORD = 'I';
	static public final int ATTRIBUTE_TYPE_BIT_FLAGS = 'F';
	static public final int ATTRIBUTE_TYPE_SDWORD = 'L';
	static public final int ATTRIBUTE_TYPE_ARRAY = 'A';
	static public final int ATTRIBUTE_TYPE_ACTION = 'X';
	static public final int ATTRIBUTE_TYPE_DWORD_ARRAY = 'P';
	static public final int ATTRIBUTE_TYPE_STRING = 'S';
	
	private int attributeID;
	private char attributeType;
	private byte attributeProperties;
	private Object attributeValue;
	
	public RSMAttribute(int attributeID, char attributeType, Object attributeValue, byte attributeProperties) {
		this.attributeID = attributeID;
		this.attributeType = attributeType;
		this.attributeValue = attributeValue;
		this.attributeProperties = attributeProperties;
	}
	
	public RSMAttribute(int attributeID, char attributeType, Object attributeValue) {
		this.attributeID = attributeID;
		this.attributeType = attributeType;
		this.attributeValue = attributeValue;
	}

	public int getAttributeID() {
		return attributeID;
	}

	public void setAttributeID(int attributeID) {
		this.attributeID = attributeID;
	}

	public char getAttributeType() {
		return attributeType;
	}

	/**
	 * Returns the type letter itself for every known type except 'P', which gives "AD"; any other
	 * letter, such as 'T', gives "UNKNOWN".
	 */
	public String getAttributeTypeString(){
		String stringRep = "UNKNOWN";
		switch (attributeType) {

			case 'L':
				stringRep = "L";
				break;

			case 'F':
				stringRep = "F";
				break;

			case 'A':
				stringRep = "A";
				break;

			case 'C':
				stringRep = "C";
				break;
			case 'B':
				stringRep = "B";
				break;
			case 'S':
				stringRep = "S";
				break;

			case 'X':
				stringRep = "X";
				break;

			case 'W':
				stringRep = "W";
				break;

			case 'D':
				stringRep = "D";
				break;

			case 'I':
				stringRep = "I";
				break;

			case 'P':
				stringRep = "AD";
				break;

		}

		return stringRep;
	}
	
	public void setAttributeType(char attributeType) {
		this.attributeType = attributeType;
	}

	public Object getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(Object attributeValue) {
		this.attributeValue = attributeValue;
	}

	public byte getAttributeProperties() {
		return attributeProperties;
	}

	public void setAttributeProperties(byte attributeProperties) {
		this.attributeProperties = attributeProperties;
	}
	
}//end RSMAttribute
