/*
 * Holds the numeric protocol constants that the controller and driver share by implementing this
 * interface. They cover the software version numbers that decide between the 2889 and 3889 models,
 * fixed command payloads, and byte positions inside washing-parameter, short-key, sensor and
 * settings blocks. They also cover the bitmasks for extras, failures, information and indications.
 * Settings block 0 has separate position sets for the 2889 and 3889 layouts, while blocks 1 and 3
 * have their own groups.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.wmw2889;

/**
 * Implemented by WMW2889Controller and WMW2889Driver so both can use these names without
 * qualification.
 */
public interface WMW2889Constants {
	
	/**
	 * The driver compares the reported version only against the two SOFTWARE_NOT_RC values, so any
	 * other number, including these three, leads to a 3889 model.
	 */
	public static final int SOFTWARE_RC_1_VERSION = 1063;

	public static final int SOFTWARE_RC_2_VERSION = 1141;

	public static final int SOFTWARE_RC_3_VERSION = 2235;
	
	/**
	 * Either this value or SOFTWARE_NOT_RC_2_VERSION makes the driver create a 2889 model.
	 */
	public static final int SOFTWARE_NOT_RC_1_VERSION = 1064;

	public static final int SOFTWARE_NOT_RC_2_VERSION = 1150;

	//---------------------------------------------------------------
	// Child lock
	//---------------------------------------------------------------
	
	public static final byte[] SET_CHILD_LOCK = {2, 6, 16, 6, 5, 1, 0, 0, 0, 0};
	/**
	 * SET and RESET differ only in the sixth byte, 1 versus 0, and the controller picks one of
	 * them from its boolean argument.
	 */
	public static final byte[] RESET_CHILD_LOCK = {2, 6, 16, 6, 5, 0, 0, 0, 0, 0};
	/**
	 * Same as the child-lock payloads except that the fifth byte is 6 instead of 5 and the sixth
	 * byte is zero.
	 */
	public static final byte[] UNLOCK = {2, 6, 16, 6, 6, 0, 0, 0, 0, 0};

	//---------------------------------------------------------------
	// Diagnosis
	//---------------------------------------------------------------

	public static final int NUMBER_DIAGNOSIS_BLOCKS = 3;
	
	//---------------------------------------------------------------
	// Sensor data request
	//---------------------------------------------------------------

	public static final byte[] REQ_SENSOR_DATA = {0, 80};

	//---------------------------------------------------------------
   // Washing parameters
   //---------------------------------------------------------------
  
   public static final int WPARAM_LENGTH = 9;
   
	/**
	 * These name positions 1 to 8 in a block of WPARAM_LENGTH bytes, and position 0 has no name.
	 * The program id is split high byte first, so id 0x0123 puts 0x01 at position 1 and 0x23 at
	 * position 2.
	 */
	public static final int WPARAM_PRG_ID_HI = 1;
	public static final int WPARAM_PRG_ID_LO = 2;
	public static final int WPARAM_TEMP = 3;
	public static final int WPARAM_SPIN_SPEED = 4;
	public static final int WPARAM_EXTRA_1 = 5;
	public static final int WPARAM_EXTRA_2 = 6;
	/**
	 * Soak time is split into hours and minutes by division and remainder by 60, as the controller
	 * does it: 90 minutes gives 1 and 30.
	 */
	public static final int WPARAM_SOAK_HOURS = 7;
	public static final int WPARAM_SOAK_MINS = 8;

	// Bitmasks for extras
	public static final int WPARAM_EXTRA_SOAK = 1;
	/**
	 * Each mask is a single bit and the masks are OR-ed together, so soak, prewash and water plus
	 * give 1 | 2 | 8 = 11. Bit 4 has no extra.
	 */
	public static final int WPARAM_EXTRA_PREWASH = 2;
	public static final int WPARAM_EXTRA_WATER_PLUS = 8;
	public static final int WPARAM_EXTRA_NO_SPIN = 16;
	public static final int WPARAM_EXTRA_RINSE_HOLD = 32;
	public static final int WPARAM_EXTRA_INTENSIVE = 64;
	/**
	 * Same bit as WPARAM_EXTRA_INTENSIVE; the controller sets it when its short_extra argument is
	 * false.
	 */
	public static final int WPARAM_EXTRA_SHORT = 64;

	//---------------------------------------------------------------
   // Error Messages
   //---------------------------------------------------------------

	public static final int FAIL_LENGTH = 1;

	/**
	 * Single bits in one byte (FAIL_LENGTH is 1), so several failures can be set at once. Bits 32
	 * and 64 are not named.
	 */
	public static final int FAIL_WATERPROOF_BIT = 	1;
	public static final int FAIL_TECHNICAL_BIT = 	2;
	public static final int FAIL_WATER_INTAKE_BIT = 4;
	public static final int FAIL_WATER_DRAIN_BIT = 	8;
	public static final int FAIL_DRUM_LIGHT_BIT =   16;
	public static final int FAIL_XIC_BIT =        128;

	//---------------------------------------------------------------
   // Information
   //---------------------------------------------------------------

	public static final int INF_LENGTH = 1;

	/**
	 * Bits in the one-byte information field; a value of 3 has both the door-open and door-locked
	 * bits set.
	 */
	public static final int INF_DOOR_OPEN_BIT = 	1;
	public static final int INF_DOOR_LOCKED_BIT =   2;
	public static final int INF_CHILD_SAFETY_BIT =  4;

	//---------------------------------------------------------------
   // Indications
   //---------------------------------------------------------------

	public static final int IND_LENGTH = 1;

	/**
	 * No indication uses bit 4. Bits 16 and 128 have the same values as the drum-light and XIC
	 * failure bits, but they live in a separate byte.
	 */
	public static final int IND_CHECK_DETERGENT_BIT = 1;
	public static final int IND_DRUM_OVERLOAD_BIT =   2;
	public static final int IND_WARM_WATER_INLET_BIT =  8;
	public static final int IND_DRUM_LIGHT_BIT =   16;
	public static final int IND_XIC_BIT =         128;

	//---------------------------------------------------------------
   // Sensor data
   //---------------------------------------------------------------

	public static final byte SENSOR_MID = 0x50;
	/**
	 * SENSOR_MID equals the second byte of REQ_SENSOR_DATA, since 80 is 0x50. Load and detergent
	 * sit at positions 2 and 3 of the four-byte sensor block.
	 */
	public static final int SENSOR_LENGTH = 4;
	
	public static final int SENSOR_LOAD = 2;
	public static final int SENSOR_DETERGENT = 3;
	
	//---------------------------------------------------------------
   // Programs as favourites (short key programs)
   //---------------------------------------------------------------

	public static final int SHORT_KEY_PROGRAM_MID = 0x121;
	/**
	 * The two bytes of SHORT_KEY_PROGRAM_MID, 0x01 and 0x21, are the first two bytes the
	 * controller sends when requesting a short key. Positions follow the washing-parameter order
	 * shifted up by one, with position 6 skipped between spin speed and the extras, in a block of
	 * 11 bytes.
	 */
	public static final int SHORT_KEY_PROGRAM_LENGTH = 11;

	public static final int SHORT_KEY_PRG_ID_HI = 2;
	public static final int SHORT_KEY_PRG_ID_LO = 3;
	public static final int SHORT_KEY_TEMP = 4;
	public static final int SHORT_KEY_SPIN_SPEED = 5;
	public static final int SHORT_KEY_EXTRA_1 = 7;
	public static final int SHORT_KEY_EXTRA_2 = 8;
	public static final int SHORT_KEY_SOAK_HOURS = 9;
	public static final int SHORT_KEY_SOAK_MINS = 10;

	//---------------------------------------------------------------
   // Settings
   //---------------------------------------------------------------

  	public static final int NUMBER_SETTING_BLOCKS = 4;
	/**
	 * Blocks are numbered 0 to 3. The controller requests block 0 again after every setting
	 * change, and blocks 1 and 2 after a reset to defaults. Both layouts of block 0 share this
	 * length of 27.
	 */
	public static final int SETTINGS_0_LENGTH = 27;

	// 2889
   public static final int SETTINGS_0_WATER_PLUS_2889 = 2;
   /**
    * The 2889 layout leaves positions 5 to 10, 22, 23 and 25 unnamed, while the 3889 layout below
    * names every position from 2 to 25.
    */
   public static final int SETTINGS_0_GENTLE_ACTION_2889 = 3;
   public static final int SETTINGS_0_SUDS_COOLING_2889 = 4;
   public static final int SETTINGS_0_WATER_INTAKE_2889 = 11;
   public static final int SETTINGS_0_MAX_RINSE_LEVEL_2889 = 12;
   public static final int SETTINGS_0_COUNTRY_VER_2889 = 13;
   public static final int SETTINGS_0_MAX_SPIN_SPEED_2889 = 14;
   public static final int SETTINGS_0_AUTO_LOAD_CTRL_2889 = 15;
   public static final int SETTINGS_0_MACHINE_TYPE_2889 = 16;
   public static final int SETTINGS_0_SUDS_CTRL_UNIT_2889 = 17;
   public static final int SETTINGS_0_HEATER_RATING_2889 = 18;
   public static final int SETTINGS_0_LOW_WATER_PRESSURE_2889 = 19;
   public static final int SETTINGS_0_ALLERGY_2889 = 20;
   public static final int SETTINGS_0_SENSOR_RINSE_2889 = 21;

   public static final int SETTINGS_0_VOLUME_FLOW_COUNTER_2889 = 24;
   public static final int SETTINGS_0_DEFAULTS_2889 = 26;

	// 3889
	public static final int SETTINGS_0_WATER_PLUS_3889 = 2;
	/**
	 * From position 10 on, each 3889 position is one lower than the matching 2889 one, for example
	 * water intake 10 against 11 and allergy 19 against 20.
	 */
	public static final int SETTINGS_0_GENTLE_ACTION_3889 = 3;
	public static final int SETTINGS_0_SUDS_COOLING_3889 = 4;
	public static final int SETTINGS_0_MEMORY_3889 = 5;
	public static final int SETTINGS_0_BUZZER_3889 = 6;
	public static final int SETTINGS_0_LANGUAGE_3889 = 7;
	public static final int SETTINGS_0_DISPLAY_CONTRAST_3889 = 8;
	public static final int SETTINGS_0_STANDBY_3889 = 9;
	public static final int SETTINGS_0_WATER_INTAKE_3889 = 10;
	public static final int SETTINGS_0_MAX_RINSE_LEVEL_3889 = 11;
	public static final int SETTINGS_0_COUNTRY_VER_3889 = 12;
	public static final int SETTINGS_0_MAX_SPIN_SPEED_3889 = 13;
	public static final int SETTINGS_0_AUTO_LOAD_CTRL_3889 = 14;
	public static final int SETTINGS_0_MACHINE_TYPE_3889 = 15;
	public static final int SETTINGS_0_SUDS_CTRL_UNIT_3889 = 16;
	public static final int SETTINGS_0_HEATER_RATING_3889 = 17;
	public static final int SETTINGS_0_LOW_WATER_PRESSURE_3889 = 18;
	public static final int SETTINGS_0_ALLERGY_3889 = 19;
	public static final int SETTINGS_0_SENSOR_RINSE_3889 = 20;
	public static final int SETTINGS_0_TIME_OF_DAY_3889 = 21;
	public static final int SETTINGS_0_TEMPERATURE_UNIT_3889 = 22;
	public static final int SETTINGS_0_VOLUME_FLOW_COUNTER_3889 = 23;
	public static final int SETTINGS_0_ACOUSTIC_RECEIPT_3889 = 24;
	public static final int SETTINGS_0_DEFAULTS_3889 = 25;
   
   
   /**
    * Block 1 has a different length per layout, 24 bytes for 2889 and 32 for 3889, and none of its
    * named positions are shared between the two.
    */
   public static final int SETTINGS_1_LENGTH_2889 = 24;
   public static final int SETTINGS_1_MEASUREMENT_2889 = 12;
   public static final int SETTINGS_1_WATER_SWITCH_2889 = 18;
   public static final int SETTINGS_1_DEVICE_TYPE_2889 = 23;

   public static final int SETTINGS_1_LENGTH_3889 = 32;
   public static final int SETTINGS_1_LOCK_3889 = 27;
   public static final int SETTINGS_1_SHOCK_ABSORBER_3889 = 31;

   /**
    * Block 3 is 17 bytes long with positions 4 to 16 named; each time window is stored as hours
    * followed by minutes.
    */
   public static final int SETTINGS_3_LENGTH = 17;
   public static final int SETTINGS_3_MEMORY = 4;
   public static final int SETTINGS_3_BUZZER = 5;
   public static final int SETTINGS_3_LANGUAGE = 6;
   public static final int SETTINGS_3_CONTRAST = 7;
   public static final int SETTINGS_3_STANDBY = 8;
   public static final int SETTINGS_3_TEMP = 9;
   public static final int SETTINGS_3_LOCK = 10;
   public static final int SETTINGS_3_TIME = 11;
   public static final int SETTINGS_3_KEY_TONES = 12;
   public static final int SETTINGS_3_ABS_START_HOURS = 13;
   public static final int SETTINGS_3_ABS_START_MINS = 14;
   public static final int SETTINGS_3_ABS_END_HOURS = 15;
   public static final int SETTINGS_3_ABS_END_MINS = 16;
	
}
