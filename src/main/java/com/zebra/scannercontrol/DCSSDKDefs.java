/*
 * Collects the SDK's public enums: events, image types, command opcodes, results, operating modes,
 * connection types, Bluetooth protocols, Bluetooth configuration choices and firmware update event
 * kinds. Each constant is paired with the int code it stands for, and that code is read through
 * the public value field.
 */
package com.zebra.scannercontrol;

public class DCSSDKDefs {

	public enum DCSSDK_EVENT {
		/**
		 * Each event code is a distinct bit from 1 to 128, so any set of events fits in one int
		 * mask without overlap, e.g. barcode plus image is 1 | 2 = 3.
		 */
		DCSSDK_EVENT_BARCODE (1),
		DCSSDK_EVENT_IMAGE (2),
		DCSSDK_EVENT_VIDEO (4),
		DCSSDK_EVENT_BINARY_DATA (8),
		DCSSDK_EVENT_SCANNER_APPEARANCE (16),
		DCSSDK_EVENT_SCANNER_DISAPPEARANCE (32),
		DCSSDK_EVENT_SESSION_ESTABLISHMENT (64),
		DCSSDK_EVENT_SESSION_TERMINATION (128);

		public int value;

		DCSSDK_EVENT(int value) {
			this.value = value;
		}

	}

    public enum DCSSDK_IMAGE_TYPE {
        INVALID_IMAGE (0),
        JPEG_IMAGE     (1),
        BMP_IMAGE       (2),
        TIFF_IMAGE      (3);

        public int value;

        DCSSDK_IMAGE_TYPE(int value) {
            this.value = value;
        }

    }

	/**
	 * ordinal() follows the declaration order, not the codes: UPDATE_FIRMWARE (5016) is declared
	 * before START_NEW_FIRMWARE (5014), so any lookup by code has to compare value.
	 */
	public enum DCSSDK_COMMAND_OPCODE {
		DCSSDK_DEVICE_PULL_TRIGGER (2011),
		DCSSDK_DEVICE_RELEASE_TRIGGER (2012),
		DCSSDK_DEVICE_SCAN_DISABLE (2013),
		DCSSDK_DEVICE_SCAN_ENABLE (2014),
		DCSSDK_RSM_ATTR_GETALL (5000),
		DCSSDK_RSM_ATTR_GET (5001),
		DCSSDK_RSM_ATTR_SET (5004),
		DCSSDK_RSM_ATTR_STORE (5005),
		DCSSDK_UPDATE_FIRMWARE (5016),
		DCSSDK_START_NEW_FIRMWARE (5014),	
		DCSSDK_ABORT_UPDATE_FIRMWARE (2001),	
		DCSSDK_SET_ACTION (6000), 
		DCSSDK_DEVICE_AIM_OFF (2002),
		DCSSDK_DEVICE_AIM_ON(2003),
		DCSSDK_DEVICE_VIDEO_MODE (4000),
		DCSSDK_DEVICE_IMAGE_MODE (3000),
		DCSSDK_DEVICE_BARCODE_MODE (3500),
		DCSSDK_DEVICE_VIBRATION_FEEDBACK(2020),
		DCSSDK_ENABLE_SCALE(7020),
		DCSSDK_DISABLE_SCALE(7021),
		DCSSDK_READ_WEIGHT(7000),
		DCSSDK_ZERO_SCALE(7002),
		DCSSDK_RESET_SCALE(7015);
		public int value;

		DCSSDK_COMMAND_OPCODE(int value) {
			this.value = value;
		}
	}

	/**
	 * Codes run from 0 to 9 and then jump to 16 for SCALE_NOT_PRESENT, so a code cannot be mapped
	 * to a constant by indexing values().
	 */
	public enum DCSSDK_RESULT {
		DCSSDK_RESULT_SUCCESS (0),
		DCSSDK_RESULT_FAILURE (1),
		DCSSDK_RESULT_SCANNER_NOT_AVAILABLE (2),
		DCSSDK_RESULT_SCANNER_NOT_ACTIVE (3),
		DCSSDK_RESULT_INVALID_PARAMS (4),
		DCSSDK_RESULT_RESPONSE_TIMEOUT (5),
		DCSSDK_RESULT_OPCODE_NOT_SUPPORTED (6),
		DCSSDK_RESULT_SCANNER_ALREADY_ACTIVE (7),
		DCSSDK_RESULT_FIRMWARE_UPDATE_IN_PROGRESS (8),
		DCSSDK_RESULT_FIRMWARE_UPDATE_ABORTED (9),
		DCSSDK_RESULT_SCALE_NOT_PRESENT (16);
		public int value;

		DCSSDK_RESULT(int value) {
			this.value = value;
		}
	}

	/**
	 * Mode and connection type use the same four codes, 0, 1, 2 and 4, pairing constant by
	 * constant, so matching entries of the two enums share a value.
	 */
	public enum DCSSDK_MODE {
		DCSSDK_OPMODE_DISABLED (0),
		DCSSDK_OPMODE_BT_NORMAL(1),
		DCSSDK_OPMODE_SNAPI (2),
		DCSSDK_OPMODE_BT_LE (4);
		public int value;

		DCSSDK_MODE(int value) {
			this.value = value;
		}
	};

	public enum DCSSDK_CONN_TYPES {
		DCSSDK_CONNTYPE_INVALID (0),
		DCSSDK_CONNTYPE_BT_NORMAL (1),
		DCSSDK_CONNTYPE_USB_SNAPI (2),
		DCSSDK_CONNTYPE_BT_LE (4);
		public int value;

		DCSSDK_CONN_TYPES(int value) {
			this.value = value;
		}
	};

	/**
	 * The codes are neither in declaration order nor contiguous, e.g. 22, 13, 23 and later 1, so a
	 * lookup by code has to compare value rather than use ordinal.
	 */
	public enum DCSSDK_BT_PROTOCOL {
		SSI_BT_CRADLE_HOST (22),
		SSI_BT_SSI_SLAVE (13),
		SSI_BT_LE (23),
		SSI_BT_MFI (19),
		CRD_BT (12),
		CRD_BT_LE (21),
		HID_BT (17),
		HID_BT_LE (20),
		SPP_BT_MASTER (14),
		SPP_BT_SLAVE (15),
		LEGACY_B(1);
		public int value;

		DCSSDK_BT_PROTOCOL(int value) {
			this.value = value;
		}
	};

	public enum DCSSDK_BT_SCANNER_CONFIG{
		KEEP_CURRENT (0),
		SET_FACTORY_DEFAULTS (1),
		RESTORE_FACTORY_DEFAULTS(2);
		public int value;

		DCSSDK_BT_SCANNER_CONFIG(int value) {
			this.value = value;
		}
	};
    
    /**
     * The codes are consecutive, from 0xB to 0x10, which is 11 to 16.
     */
    public enum DCSSDK_FU_EVENT_TYPE
    {
		SCANNER_UF_SESS_START (0xB),//session established	
        SCANNER_UF_DL_START (0xC), //start downloading	
        SCANNER_UF_DL_PROGRESS (0xD), //record downloaded	
        SCANNER_UF_DL_END (0xE), //All records downloaded_Rebooting	
        SCANNER_UF_SESS_END (0xF), //session terminated	
        SCANNER_UF_STATUS (0x10); //status FLASH_STATUS record is sent by scanner(any state)	
        public int value;

        DCSSDK_FU_EVENT_TYPE(int value) {
            this.value = value;
        }
    }

}
