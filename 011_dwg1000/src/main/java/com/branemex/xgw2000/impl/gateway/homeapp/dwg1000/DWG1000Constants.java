/*
 * Defines the byte-level values used to talk to the dishwasher: fixed ten-byte command frames,
 * single-bit masks grouped as extras, failures, breakdown, maintenance, breakages and state flags,
 * and the lengths of three settings blocks with offsets into them. The controller implements this
 * interface and sends the lock frames through _cu_sendMessage. Mask values repeat across groups,
 * with several equal to 1 << 0, so a mask only has meaning within its own group.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.dwg1000;

/**
 * Constants for DWG1000 dishwasher.
 */
public interface DWG1000Constants 
{
	/**
	 *  work up/down lock command.
	 */
	public static final byte[] SET_CHILD_LOCK		= { 0x02, 0x06, 0x10, 0x06, 0x05, 0x01, 0x00, 0x00, 0x00, 0x00};
	/**
	 * Differs from SET_CHILD_LOCK only at index 5 (0x00 instead of 0x01), and the controller picks
	 * between the two by its boolean argument.
	 */
	public static final byte[] RESET_CHILD_LOCK		= { 0x02, 0x06, 0x10, 0x06, 0x05, 0x00, 0x00, 0x00, 0x00, 0x00};

	/**
	 *  work up/down unlock command.
	 */
	public static final byte[] UNLOCK = { 0x02, 0x06, 0x10, 0x06, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00};

	/**
	 *  available options (wishes).
	 */
	public static final byte LONG_DRYING_EXTRA	= 1 << 0;
	/**
	 * _cu_setWashingParameters does not use these masks. It writes 0x04 for long drying, 0x01 for
	 * prewash and 0x02 for soak, while here long drying is 0x01.
	 */
	public static final byte PREWASH_EXTRA		= 1 << 1;
	public static final byte SOAK_EXTRA			= 1 << 2;
	public static final byte TURBO_EXTRA		= 1 << 3;
	/**
	 * Equals 0xC0 (192), covering bits 6 and 7. It is an int because 192 does not fit in a byte
	 * without a cast.
	 */
	public static final int TAB_TYPE_EXTRA		= 3 << 6; // actually not a single bit.
	
	/**
	 *  failures (errors).
	 */
	public static final byte WATERPROOF = 1 << 0;
	public static final byte WATER_INLET_FAILURE = 1 << 1;
	public static final byte DRAIN_FAILURE = 1 << 2;
	public static final byte MIC_FAILURE = 1 << 3;
	public static final byte SALT_RESERVOIR_CAP_OPEN = 1 << 4;

	/**
	 *  breakdown.
	 */
	public static final byte B_FAILURE = 1 << 0;
	
	/**
	 *  maintenance.
	 */
	public static final byte RINSE_AID_LOW = 1 << 0;
	public static final byte INSUFFICIENT_SALT = 1 << 1;
	public static final byte CHECK_FILTERS= 1 << 4;
	/**
	 * 1 << 6 is 0x40, which still fits in a signed byte, so no cast is needed.
	 */
	public static final byte SALT_CAP_OPEN= 1 << 6;

	/**
	 *  breakages.
	 */
	public static final byte B_SPRAY_ARM_BLOCKED	 = 1 << 0;
	public static final byte M_SPRAY_ARM_BLOCKED	 = 1 << 1;
	public static final byte WATER_INLET_INDICATION	 = 1 << 3;
	public static final byte WARM_WATER_INDICATION	 = 1 << 4;
	/**
	 * 1 << 7 is 128, which is beyond the byte range, so the cast stores it as -128 (bit pattern
	 * 0x80).
	 */
	public static final byte MIC_INDICATION 		 = (byte)(1 << 7);

	/**
	 *  state bits, bit0.
	 */
	public static final byte DOOR_OPEN					= 1 << 0;
	/**
	 * Bits 3 and 4 of this state byte have no mask here.
	 */
	public static final byte REMOTE_CONTROL_ENABLE		= 1 << 1;
	public static final byte LOCAL_CONTROL_NOT_ACTIVE 	= 1 << 2;
	public static final byte CHILD_SAFETY_ACTIVE		= 1 << 5;

	/**
	 *  lengths of the setting blocks.
	 */
	public static final int LENGTH_SETTING_BLOCK_0 = 42;
	/**
	 * These are byte counts. An index into a block must stay below that block's length.
	 */
	public static final int LENGTH_SETTING_BLOCK_1 = 8;
	public static final int LENGTH_SETTING_BLOCK_2 = 4;
	
	/**
	 *  indexes for the settings blocks.
	 */
	public static final int INDEX_SAVE_EXTRAS       = 2;
	
	/**
	 * Indexes run consecutively from 3 to 16, following 2 above. Since 16 is beyond the 8- and
	 * 4-byte lengths, this run fits only the 42-byte block.
	 */
	public static final int INDEX_SYSTEM_LOCK       = 3;
	public static final int INDEX_CHILD_LOCK        = 4;
	public static final int INDEX_TEMPERATURE_UNIT  = 5;
	public static final int INDEX_KEYPAD_TONE       = 6; 
	public static final int INDEX_STANDBY           = 7; 
	public static final int INDEX_MEMORY            = 8; 
	public static final int INDEX_TIME_FORMAT       = 9;
	public static final int INDEX_LANGUAGE          = 10;
	public static final int INDEX_RINSE_AID         = 11;
	public static final int INDEX_CHECK_FILTERS     = 12;
	public static final int INDEX_BUZZER            = 13; 
	public static final int INDEX_BRIGHTNESS        = 14;
	public static final int INDEX_CONTRAST          = 15;
	public static final int INDEX_WATER_HARDNESS    = 16;
	
	/**
	 *  indexes for the settings blocks.
	 */
	public static final int INDEX_MENU_PROGRAMS     = 2;
	
	/**
	 *  indexes for the settings blocks.
	 */
	public static final int INDEX_COUNTRY_VARIANTE  = 2;
	
	/**
	 *  indexes for the settings blocks.
	 */
	public static final int INDEX_APPLIANCE_HIGH_LEVEL  = 3;
}
