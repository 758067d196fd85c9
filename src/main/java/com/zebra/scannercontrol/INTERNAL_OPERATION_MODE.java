package com.zebra.scannercontrol;

/**
 * How decode data is handed to the barcode event: as decoded text, or as the raw ADF records.
 */
public enum INTERNAL_OPERATION_MODE {
	NORMAL,
	RAW_ADF_DATA_ON
}
