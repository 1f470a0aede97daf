/*
 * Holds the GATT identifiers the app looks for on a heart rate strap, first as strings and then
 * parsed into UUID objects once, when the class loads. The standard services and characteristics
 * follow the Bluetooth base UUID pattern with a 16-bit assigned number, while the OAD and CSP8
 * groups use their own 128-bit bases. Lookups should compare against the UUID fields, since UUID
 * equality ignores the letter case that differs between these strings.
 */
package com.talbetix.hr_monitor.ble;

import java.util.UUID;

public class AHRMGattAttributes
{
	/** Heart Rate service UUID */
	public static final String HR_SERVICE                = "0000180D-0000-1000-8000-00805f9b34fb";
	/** HR Measurement characteristic */
	public static final String HR_MEASUREMENT            = "00002a37-0000-1000-8000-00805f9b34fb";
	/** HR Location characteristic */
	public static final String HR_LOCATION               = "00002a38-0000-1000-8000-00805f9b34fb";
	/** HR Control Point characteristic */
	public static final String HR_CONTROL_POINT          = "00002a39-0000-1000-8000-00805f9b34fb";
	/** Client Characteristic Configuration descriptor */
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	/** Device Information Service */
	public static final String DEVICE_INFO_SERVICE       = "0000180a-0000-1000-8000-00805f9b34fb";
	/** Manufacture Name characteristic */
	public static final String MANUFACTURE_NAME          = "00002a29-0000-1000-8000-00805f9b34fb";
	/** Model Number characteristic */
	public static final String MODEL_NUMBER              = "00002a24-0000-1000-8000-00805f9b34fb";
	/** Serial Number characteristic*/
	public static final String SERIAL_NUMBER             = "00002a25-0000-1000-8000-00805f9b34fb";
	/** Firmware Version characteristic */
	public static final String FIRMWARE_REV              = "00002a26-0000-1000-8000-00805f9b34fb";
	/** Hardware Version characteristic */
	public static final String HARDWARE_REV              = "00002a27-0000-1000-8000-00805f9b34fb";
	/** Software Version characteristic */
	public static final String SOFTWARE_REV              = "00002a28-0000-1000-8000-00805f9b34fb";
	/** System ID characteristic */
	public static final String SYSTEM_ID                 = "00002a23-0000-1000-8000-00805f9b34fb";
	/** PnP ID characteristic */
	public static final String PNP_ID                    = "00002a50-0000-1000-8000-00805f9b34fb";
	/** RC Data List characteristic */
	public static final String RC_DATA_LIST              = "00002a2a-0000-1000-8000-00805f9b34fb";

	/** Battery Service */
	public static final String BATTERY_SERVICE           = "0000180f-0000-1000-8000-00805f9b34fb";
	/** Battery Level characteristic */
	public static final String BATTERY_LEVEL             = "00002a19-0000-1000-8000-00805f9b34fb";

	/** OAD Service */
	public static final String OAD_SERVICE               = "f000ffc0-0451-4000-b000-000000000000";
	/** OAD Identify characteristic */
	public static final String OAD_IDENTIFY              = "f000ffc1-0451-4000-b000-000000000000";
	/** OAD Block Transfer characteristic */
	public static final String OAD_BLOCK                 = "f000ffc2-0451-4000-b000-000000000000";

	/** CSP Service */
	public static final String CSP8_SERVICE              = "21a53000-4c86-11e2-bcfd-0800200c9a66";
	/** Time and Date Update characteristic */
	public static final String CSP8_TIME_DATE            = "21a53001-4c86-11e2-bcfd-0800200c9a66";
	/** Set-up CSP8 characteristic */
	public static final String CSP8_SET_UP               = "21a53002-4c86-11e2-bcfd-0800200c9a66";
	/** Mode characteristic */
	public static final String CSP8_MODE                 = "21a53003-4c86-11e2-bcfd-0800200c9a66";
	/** File Download characteristic */
	public static final String CSP8_FILE_DOWNLOAD        = "21a53005-4c86-11e2-bcfd-0800200c9a66";
	/** Sensor Data characteristic */
	public static final String CSP8_SENSOR_DATA          = "21a53006-4c86-11e2-bcfd-0800200c9a66";
	/** Recording State characteristic */
	public static final String CSP8_RECORDING_STATE      = "21a53010-4c86-11e2-bcfd-0800200c9a66";
	/** Data Recording Control characteristic */
	public static final String CSP8_DATA_RECORDING       = "21a53011-4c86-11e2-bcfd-0800200c9a66";
	/** Start Download characteristic */
	public static final String CSP8_START_DOWNLOAD       = "21a53012-4c86-11e2-bcfd-0800200c9a66";

	// UUIDs for GATT services, characteristics and descriptors
	public static final UUID UUID_DEVICE_INFO            = UUID.fromString(DEVICE_INFO_SERVICE);
	/**
	 * Each UUID field is parsed from its string during static initialization, so a malformed
	 * string here would surface as an ExceptionInInitializerError on first use of the class, not
	 * at the place where the lookup happens.
	 */
	public static final UUID UUID_MANUFACTURE_NAME       = UUID.fromString(MANUFACTURE_NAME);
	public static final UUID UUID_MODEL_NUMBER           = UUID.fromString(MODEL_NUMBER);
	public static final UUID UUID_SERIAL_NUMBER          = UUID.fromString(SERIAL_NUMBER);
	public static final UUID UUID_FIRMWARE_REV           = UUID.fromString(FIRMWARE_REV);
	public static final UUID UUID_HARDWARE_REV           = UUID.fromString(HARDWARE_REV);
	public static final UUID UUID_SOFTWARE_REV           = UUID.fromString(SOFTWARE_REV);
	public static final UUID UUID_BATTERY_SERVICE        = UUID.fromString(BATTERY_SERVICE);
	public static final UUID UUID_BATTERY_LEVEL          = UUID.fromString(BATTERY_LEVEL);
	/**
	 * HR_SERVICE is written in upper case hex while the other strings are lower case.
	 * UUID.toString yields lower case, so comparing that text with HR_SERVICE as Strings would not
	 * match, whereas comparing parsed UUID objects does.
	 */
	public static final UUID UUID_HR_SERVICE             = UUID.fromString(HR_SERVICE);
	public static final UUID UUID_HR_MEASUREMENT         = UUID.fromString(HR_MEASUREMENT);
	public static final UUID UUID_HR_LOCATION            = UUID.fromString(HR_LOCATION);
	public static final UUID UUID_HR_CONTROL_POINT       = UUID.fromString(HR_CONTROL_POINT);
	/**
	 * The OAD UUIDs do not follow the Bluetooth base pattern, so they cannot be built from a
	 * 16-bit number; only the full 128-bit string identifies them.
	 */
	public static final UUID UUID_OAD_SERVICE            = UUID.fromString(OAD_SERVICE);
	public static final UUID UUID_OAD_IDENTIFY           = UUID.fromString(OAD_IDENTIFY);
	public static final UUID UUID_OAD_BLOCK              = UUID.fromString(OAD_BLOCK);

	/**
	 * The CSP8 UUIDs share one base and differ only in the low digits of the first group, and
	 * their numbering skips values, so a new entry cannot be derived by counting on from the last
	 * one.
	 */
	public static final UUID UUID_CSP8_SERVICE           = UUID.fromString(CSP8_SERVICE);
	public static final UUID UUID_CSP8_TIME_DATE         = UUID.fromString(CSP8_TIME_DATE);
	public static final UUID UUID_CSP8_SET_UP            = UUID.fromString(CSP8_SET_UP);
	public static final UUID UUID_CSP8_MODE              = UUID.fromString(CSP8_MODE);
	public static final UUID UUID_CSP8_FILE_DOWNLOAD     = UUID.fromString(CSP8_FILE_DOWNLOAD);
	public static final UUID UUID_CSP8_SENSOR_DATA       = UUID.fromString(CSP8_SENSOR_DATA);
	public static final UUID UUID_CSP8_RECORDING_STATE   = UUID.fromString(CSP8_RECORDING_STATE);
	public static final UUID UUID_CSP8_DATA_RECORDING    = UUID.fromString(CSP8_DATA_RECORDING);
	/**
	 * No UUID field is declared for CLIENT_CHARACTERISTIC_CONFIG, SYSTEM_ID, PNP_ID or
	 * RC_DATA_LIST, so code that needs them as UUID objects must call UUID.fromString on the
	 * string constant itself.
	 */
	public static final UUID UUID_CSP8_START_DOWNLOAD    = UUID.fromString(CSP8_START_DOWNLOAD);
}
