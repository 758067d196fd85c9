/*
 * Turns the bytes gathered for a barcode event into the data that is delivered with it. In
 * RAW_ADF_DATA_ON mode it returns the raw bytes; otherwise, when decode data is available, it
 * returns the output of SSIDecodeDataPlus.getASCIIDataFromRawData, and if not, the raw bytes.
 */
package com.zebra.scannercontrol;

import java.io.ByteArrayOutputStream;

/**
 * Extracts the decode data to be delivered with a barcode event.
 */
public class DecodeDataProcessor {
	static public byte [] getDecodeDataForBarcodeEvent(ByteArrayOutputStream outputStream, boolean isDecodeDataAvailable, INTERNAL_OPERATION_MODE internalOperationMode)
	{
		byte [] decodeData =null;
		// A null stream gives null; every other path returns a new array from toByteArray, so the
		// caller's stream is not shared.
		if(outputStream!=null)
		{
			switch(internalOperationMode)
			{
			case RAW_ADF_DATA_ON:
				decodeData =outputStream.toByteArray();
				break;
			default:
				decodeData = isDecodeDataAvailable? BluetoothScanner.SSIDecodeDataPlus.getASCIIDataFromRawData(outputStream).toByteArray():outputStream.toByteArray();
			}
		}
		return decodeData;
	}
}
