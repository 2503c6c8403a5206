package com.branemex.xgw2000.impl.gateway.homeapp.tdt4898;

/**
 * Each position is a byte index below its section's length: WPARAM_DRY_HOURS 6 is the last byte of
 * the 7-byte WPARAM block, and SETTINGS_0_HEATER 33 the last of 34. Bit values are masks within
 * one byte.
 */
public interface TDT4898Constants {

	/**
	 * SET_CHILD_LOCK and RESET_CHILD_LOCK differ only at index 5 (0x01 or 0x00). The controller
	 * picks one of them from its lock flag.
	 */
	byte[] SET_CHILD_LOCK = new byte[] { 0x02, 0x06, 0x10, 0x06, 0x05, 0x01, 0x0, 0x0, 0x0, 0x0 };
	
	byte[] RESET_CHILD_LOCK = new byte[] { 0x02, 0x06, 0x10, 0x06, 0x05, 0x0, 0x0, 0x0, 0x0, 0x0 };
	
	/**
	 * Ten bytes, like the child lock frames, but with 0x06 at index 4 where those have 0x05.
	 */
	byte[] UNLOCK = new byte[] { 0x02, 0x06, 0x10, 0x06, 0x06, 0x0, 0x0, 0x0, 0x0, 0x0 };

	// ===================================================================
	// #0: WPARAM //
	// ===================================================================

	/* WPARAM_LENGTH length */
	int WPARAM_LENGTH = 7;

	/* WPARAM_PRG_ID_HI position*/
	int WPARAM_PRG_ID_HI = 1;

	/* WPARAM_PRG_ID_LOW position*/
	int WPARAM_PRG_ID_LO = 2;

	/* WPARAM_DRY_STEP position */
	int WPARAM_DRY_STEP = 3;

	/* WPARAM_EXTRA position */
	int WPARAM_EXTRA = 4;

	/* WPARAM_DRY_MINS position */
	int WPARAM_DRY_MINS = 5;

	/* WPARAM_DRY_HOURS position */
	int WPARAM_DRY_HOURS = 6;

	/* WPARAM_EXTRA_SHORT bit */
	int WPARAM_EXTRA_SHORT = 1;

	/* WPARAM_EXTRA_LOW_TEMP bit */
	int WPARAM_EXTRA_LOW_TEMP = 2;

	/* WPARAM_EXTRA_SAVINGS bit */
	int WPARAM_EXTRA_SAVINGS = 4;

	// ===================================================================
	// #1: INFORMATIONS //
	// ===================================================================

	/* INF_LENGTH length */
	int INF_LENGTH = 2;

	/* INF_DOOR_OPEN bit */
	int INF_DOOR_OPEN_BIT = 0x1;

	/* INF_REMOTE_CONTROL bit */
	int INF_REMOTE_CONTROL_BIT = 0x2;

	/* INF_LOCAL_CONTROL bit */
	int INF_LOCAL_CONTROL_BIT = 0x4;

	// ===================================================================
	// #2: FAILS //
	// ===================================================================

	/*FAIL_LENGTH  length*/
	int FAIL_LENGTH = 1;

	/*FAIL_WATER_LEVEL_BIT bit*/
	int FAIL_WATER_LEVEL_BIT = 0x02;

	/*FAIL_TECHNICAL_BIT bit*/
	int FAIL_TECHNICAL_BIT = 0x04;

	/*FAIL_UNKNOWN_BIT  bit*/
	int FAIL_UNKNOWN_BIT = 0x08;

	/*FAIL_NO_LOAD_BIT bit*/
	int FAIL_NO_LOAD_BIT = 0x10;

	/*FAIL_XIC_BIT bit*/
	int FAIL_XIC_BIT = 0x80;

	// ===================================================================
	// #3: INDICATIONS //
	// ===================================================================

	/*IND_LENGTH  length*/
	int IND_LENGTH = 1;

	/*IND_CLEAN_SIEVE_BIT bit*/
	int IND_CLEAN_SIEVE_BIT = 0x01;

	/*IND_CLEAN1_BIT  bit*/
	int IND_CLEAN1_BIT = 0x02;

	/*IND_CLEAN2_BIT bit*/
	int IND_CLEAN2_BIT = 0x04;

	/*IND_XIC_BIT bit*/
	int IND_XIC_BIT = 0x80;

	// ===================================================================
	// #4: SETTINGS //
	// ===================================================================

	/* SETTINGS_LENGTH */
	int SETTINGS_0_LENGTH = 34;

	/* SETTINGS_DL_COTTON position */
	int SETTINGS_0_DL_COTTON=4;
	
	/* SETTINGS_DL_MIN_IRON position */
	int SETTINGS_0_DL_MIN_IRON=5;
	
	/* SETTINGS_EXT_COOLING position */
	int SETTINGS_0_EXT_COOL = 6;

	/* SETTINGS_AIRWAYS position */
	int SETTINGS_0_AIRWAYS = 7;

	/* SETTINGS_BUZZER position */
	int SETTINGS_0_BUZZER = 8;

	/* SETTINGS_LANGUAGE position */
	int SETTINGS_0_LANGUAGE = 9;

	/* SETTINGS_CONTRAST position */
	int SETTINGS_0_CONTRAST = 10;

	/* SETTINGS_STANDBY position */
	int SETTINGS_0_STANDBY = 11;

	/* SETTINGS_ANTICREASE position */
	int SETTINGS_0_ANTICREASE = 12;

	/* SETTINGS_CODE position */
	int SETTINGS_0_CODE = 13;

	/* SETTINGS_TIME position */
	int SETTINGS_0_TIME = 14;

	/* SETTINGS_BRIGHTNESS position */
	int SETTINGS_0_BRIGHTNESS = 15;

	/* SETTINGS_KEYPAD_TONE position */
	int SETTINGS_0_KEYPAD_TONE = 16;

	/* SETTINGS_BUZ_ON_OFF position */
	int SETTINGS_0_BUZ_ON_OFF = 17;

	/* SETTINGS_REMOTE_CTRL position */
	int SETTINGS_0_REMOTE_CTRL = 32;

	/* SETTINGS_HEATER position */
	int SETTINGS_0_HEATER = 33;

	// ===================================================================
	// #5: SHORTS //
	// ===================================================================

	/* SHORTS_MID */
	int SHORT_KEY_MID = 0x121;

	/* SHORTS_LENGTH length */
	int SHORT_KEY_LENGTH = 11;

	/* SHORT_KEY_PRG_ID_HI position */
	int SHORT_KEY_PRG_ID_HI = 2;

	/* SHORT_KEY_PRG_ID_LOW position */
	int SHORT_KEY_PRG_ID_LO = 3;

	/* SHORT_KEY_DRY_STEP position */
	int SHORT_KEY_DRY_STEP = 5;

	/* SHORT_KEY_EXTRA positions */
	int SHORT_KEY_EXTRA_1 = 7;
	/**
	 * The two extra bytes are adjacent. SHORT_KEY_EXTRA_SHORT belongs in the first and
	 * SHORT_KEY_EXTRA_LOW_TEMP in the second, matching how _cu_setShortKey fills them.
	 */
	int SHORT_KEY_EXTRA_2 = 8;

	/* SHORT_KEY_DRY_HOURS position */
	int SHORT_KEY_DRY_HOURS = 9;

	/* SHORT_KEY_DRY_MINS position */
	int SHORT_KEY_DRY_MINS = 10;

	/* SHORT_KEY_EXTRA_SHORT bit */
	int SHORT_KEY_EXTRA_SHORT = 0x01;

	/* SHORT_KEY_EXTRA_LOW_TEMP bit */
	int SHORT_KEY_EXTRA_LOW_TEMP = 0x02;

}
