/*
 * Parses scanner XML strings with an Android pull parser into attribute lists, scanner IDs and a
 * firmware path. Every method walks the events once, keeps the latest TEXT event in a local and
 * acts only on END_TAG events, so an element's value is read when its closing tag arrives. Any
 * exception, such as a bad number, is caught and printed and stops the walk, so callers get
 * whatever was collected up to that point plus the default return value. Attribute values are
 * converted according to the type letters also defined in RSMAttribute.
 */
package com.zebra.scannercontrol;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

class ParamHelper {

	/**
	 * Clears attribList, then adds one RSMAttribute per closing attribute tag from the id,
	 * datatype and value seen before it; an attribute whose value never converted, for example
	 * because of an unknown type letter, is left out since val stays null.
	 */
	static void getParamRsmSet(String inXML, ArrayList<RSMAttribute> attribList) {

		ArrayList<RSMAttribute> attribTypeList = new ArrayList<RSMAttribute>();
		attribList.clear();


		inXML = inXML.trim();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(inXML));

			String text = null;
			int evtType;
			evtType = parser.getEventType();
			int tempID = 0;
			char typ = 0;
			Object val = null;
			while (evtType != XmlPullParser.END_DOCUMENT) {

				// text holds the last TEXT event since the last start tag, so each end tag reads
				// its own content, or "" for an empty element.
				String tagname = parser.getName();

				switch (evtType) {

					case XmlPullParser.START_TAG:
						text = "";
						if(tagname.equals("id")){
							tempID = 0;
						}else if(tagname.equals("datatype")){
							typ = '\0';
						}else if(tagname.equals("value")){
							val = null;
						}
						break;
					case XmlPullParser.TEXT:
						text = parser.getText();
						break;
					case XmlPullParser.END_TAG:
						if (tagname.equals("id")) {
							// An empty id element leaves text as "", so parseInt throws and
							// parsing ends with only the earlier attributes in attribList.
							tempID = Integer.parseInt(text);
						}else if(tagname.equals("datatype")){
							// Only the first character of the datatype counts; an empty datatype
							// throws here.
							typ = text.trim().charAt(0);
						}else if (tagname.equals("value")){
							switch(typ){

								case 'I':{
									// 'I', 'B' and 'X' all become Short, so "300" parses but
									// "40000" throws.
									val = Short.valueOf(text.trim()).shortValue();
									break;
								}

								case 'L':{
									val = Integer.valueOf(text.trim()).intValue();
									break;
								}

								case 'F':{

									// "1" and "0" map to true and false; any other text goes to
									// Boolean.valueOf, which gives true only for "true" in any
									// case.
									if(text.trim().equals("1"))
										val = true;
									else if(text.trim().equals("0"))
										val = false;
									else
										val = Boolean.valueOf(text.trim()).booleanValue();

									break;
								}

								case 'A':{
									// Example: "0x1F 0xA0" splits into two tokens and yields the
									// bytes 0x1F and -96.
									String[] strarray = text.trim().split("\\s+");

									ArrayList<Byte> bytes = new ArrayList<Byte>();
									val = bytes;

									for(int i = 0; i< strarray.length; i++) {
										// Drops a two-character prefix such as "0x"; a token
										// shorter than two characters throws.
										strarray[i] = strarray[i].substring(2);
										// byteValue keeps the low 8 bits, so "FF" becomes -1.
										bytes.add((Integer.valueOf(strarray[i],16).byteValue()));
									}
									break;
								}

								case 'C':{
									val = text.trim().charAt(0);
									break;
								}

								case 'B':{
									val = Short.valueOf(text.trim()).shortValue();
									break;
								}

								case 'S':{
									// String values keep the untrimmed text, unlike every other
									// type.
									val = text;
									break;
								}

								case 'X':{
									val = Short.valueOf(text.trim()).shortValue();
									break;
								}

								case 'W':{
									val = Integer.valueOf(text.trim()).intValue();
									break;
								}

								case 'D':{
									val = Long.valueOf(text.trim()).longValue();
									break;
								}

							}

						}else if(tagname.equals("attribute")){

							if(val != null){

								attribList.add(new RSMAttribute(tempID, typ, val));
							}
						}


				}
				evtType = parser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Returns the number in the last scannerID element, or -1 when inXML is null, no scannerID
	 * element exists or parsing fails; text is never reset, so an empty scannerID reads the
	 * previous TEXT event.
	 */
	static int getScannerIDFromXML(String inXML) {

		int scannerID = -1;
		if(inXML != null) {
			try {
				XmlPullParser parser = Xml.newPullParser();

				parser.setInput(new StringReader(inXML));

				String text = null;
				int evtType;
				evtType = parser.getEventType();
				while (evtType != XmlPullParser.END_DOCUMENT) {

					String tagname = parser.getName();

					switch (evtType) {

						case XmlPullParser.START_TAG:
							break;
						case XmlPullParser.TEXT:
							text = parser.getText();
							break;
						case XmlPullParser.END_TAG:
							if (tagname.equals("scannerID") & text != null) {
								scannerID = Integer.parseInt(text.trim());

							}
							break;
					}
					evtType = parser.next();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}//end try
		}
		return scannerID;

	}//end getScannerIDFromXML()

	/**
	 * Appends each ID from the comma-separated attrib_list to attribList without clearing it and
	 * returns the scannerID, or -1 without one. It returns 0 when no attrib_list exists or when an
	 * ID is already in the list; e.g. list [5] with "7,5" appends 7, then returns 0.
	 */
	static public int getParamRsmGet(String inXML, ArrayList<Integer> attribList) {

		int scannerID = -1;

		List<String> strList = null;
		boolean dup = false;

		inXML = inXML.trim();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(inXML));

			String text = null;
			int evtType;
			evtType = parser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {

				String tagname = parser.getName();

				switch (evtType) {

					case XmlPullParser.START_TAG:
						break;
					case XmlPullParser.TEXT:
						text = parser.getText();
						break;
					case XmlPullParser.END_TAG:
						if (tagname.equals("attrib_list")) {

							if (text != null) {
								strList = Arrays.asList(text.split(","));

							} else {
								// An empty list skips the loop below and the scannerID is
								// returned.
								strList = Arrays.asList(new String[]{});
							}

						} else if (tagname.equals("scannerID")) {
							// parseInt(null) throws NumberFormatException, which ends parsing and
							// leaves scannerID at -1 unless it was already set.
							scannerID = Integer.parseInt((text != null ? text.trim() : null));
						}
						break;
				}
				evtType = parser.next();
			}
			if (strList == null) {
				return 0;
			} else if (strList.size() > 0) {

				for (String s : strList) {

					int tempID = Integer.parseInt(s.trim());

					// dup ends true only when the loop breaks on a match; a true value never
					// reaches the next ID because a duplicate returns at once.
					for (Integer val : attribList) {

						if (tempID == val) {
							dup = true;
							break;
						} else {
							dup = false;
						}
					}//end for

					if (!dup) {
						attribList.add(tempID);

					} else
						return 0;
				}//end for
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return scannerID;

	}//end getParamRsmGet

	/**
	 * Clears attribList and adds one action attribute with the fixed ID 6000 per arg-int element,
	 * holding the trimmed text as a String rather than a number; returns the scannerID or -1.
	 */
	static public int getParamSetActionRSM(String inXML, ArrayList<RSMAttribute> attribList) {
		int scannerID = -1;
		inXML = inXML.trim();
		attribList.clear();

		try {
			XmlPullParser parser = Xml.newPullParser();

			parser.setInput(new StringReader(inXML));

			String text = null;
			int evtType;
			evtType = parser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {

				String tagname = parser.getName();

				switch (evtType) {

					case XmlPullParser.START_TAG:
						break;
					case XmlPullParser.TEXT:
						text = parser.getText();
						break;
					case XmlPullParser.END_TAG:
						if (tagname.equals("arg-int")) {

							attribList.add(new RSMAttribute(6000,(char) RSMAttribute.ATTRIBUTE_TYPE_ACTION,(text != null ? text.trim() : null)));

						} else if (tagname.equals("scannerID")) {
							scannerID = Integer.parseInt((text != null ? text.trim() : null));
						}
						break;
				}
				evtType = parser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return scannerID;

	}//end getParamSetActionRSM

	/**
	 * Returns the trimmed text of the last arg-string element, "" when none is found, or null when
	 * that element's text was never set.
	 */
	static public String getFimwarePath(String inXML) {

		String firmwareFilePath = "";
		try {
			XmlPullParser parser = Xml.newPullParser();

			parser.setInput(new StringReader(inXML));

			String text = null;
			int evtType;
			evtType = parser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {

				String tagname = parser.getName();

				switch (evtType) {

					case XmlPullParser.START_TAG:
						break;
					case XmlPullParser.TEXT:
						text = parser.getText();
						break;
					case XmlPullParser.END_TAG:
						if (tagname.equals("arg-string")) {

							firmwareFilePath = (text != null ? text.trim() : null);

						}
						break;
				}
				evtType = parser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return firmwareFilePath;

	}//end getFimwarePath

}//end class
