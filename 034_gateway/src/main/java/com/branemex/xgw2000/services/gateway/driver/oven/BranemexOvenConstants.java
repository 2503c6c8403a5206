package com.branemex.xgw2000.services.gateway.driver.oven;

/**
 * Interface containing the constants that are used in controller and model classes.
 */
public interface BranemexOvenConstants {

	/* Constants used to format the several different commands and to interpret the
	 answers received from the appliances.
	 */
	
	/* Requests constants */
	
	/** Requests the core temperature. */
	byte[] REQ_CORE_TEMP_DATA = { 0, 0x15 };
	
	/** Requests the value for the timer. */
	byte[] REQ_TIMER_DATA = { 0, 0x10 };
	
	/** Requests the remaining time. */
	byte[] REQ_REM_TIME_MW = { 0, 0x20 };
	
	/** Requests the time of an automatic program. */
	byte[] REQ_TIME_AUTO_PRG = { 0, 0x31 };
	
	/** Microwave power request. */
	byte[] REQ_MICROWAVE_POWER = { 0, 0x21 };
	
	/** Request the remaining time of a step. */
	byte [] REQ_STEP_REM_TIME = { 0, 0x20 };
	
	/** Request the humidity. */
	byte [] REQ_HUMIDITY = { 0, 0x40 };
	
	/** Request water level. */
	byte [] REQ_WATER_LEVEL = { 0, 0x41 };
	
	/** Request PMenu parameters. */
	byte [] REQ_PMENU_PARAMETERS = { 1, 0x21, 0x0c, 0x28, 3, 2, 0, 0 };
	
	
	/* Constants for 'optional payload' */
	
	/** Number of bytes of the optional data. */
	int CPARAM_LENGTH = 12;
	
	/** High order byte of the function Id. */
	int CPARAM_FUNC_ID_HI = 1;
	
	/** Low order byte of the function Id. */
	int CPARAM_FUNC_ID_LO = 2;
	
	/** High order byte of the text id. */
	int CPARAM_TEXT_ID_HI = 3;
	
	/** Low order byte of the text id. */
	int CPARAM_TEXT_ID_LO = 4;
	
	/** Program slot. */
	int CPARAM_PRG_SLOT = 5;
	
	/** Step number. */
	int CPARAM_STEP_NUM = 6;
	
	/** High order byte of the automatic program Id. */
	int CPARAM_AUTO_ID_HI = 7;
	
	/** Low order byte of the automatic program id. */
	int CPARAM_AUTO_ID_LO = 8;
	
	/** High order byte of the automatic program value. */
	int CPARAM_AUTO_VAR_ID_HI = 9;
	
	/** Low order byte of the automatic program value. */
	int CPARAM_AUTO_VAR_ID_LO = 10;
	
	/** Function to run. */
	int CPARAM_FUNC = 11;

	
	/* Constants for Core Temperatures measurements */
	
	/** MessageId indicating temperature values. */
	int CORE_TEMP_MID = 0x15;
	
	/** Number of bytes of Message Data. */
	int CORE_TEMP_LENGTH = 6;
	
	/** Index of set core temperature high order byte. */
	int CORE_TEMP_SET_HI = 2;
	
	/** Index of set core temperature lowe order byte. */
	int CORE_TEMP_SET_LO = 3;
	
	/** Index of actual core temperature high order byte. */
	int CORE_TEMP_ACTUAL_HI = 4;
	
	/** Index of actual core temperature low order byte. */
	int CORE_TEMP_ACTUAL_LO = 5;
	
	
	/* Constants for Fail information */
	
	/** Number of bytes of Message Data. */
	int FAIL_LENGTH = 1;
	
	/** Bit set when having fail. */
	int FAIL_XIC_BIT =  1 << 7;
	
	
	/* Constants for Information */
	
	/** Number of bytes of Message Data. */
	int INF_LENGTH = 2;
	
	/** Bit set when the door is open. */
	int INF_DOOR_OPEN_BIT = 1;
	
	/** Bit set when the door is locked. */
	int INF_DOOR_LOCKED_BIT = 1 << 1;
	
	/** Bit set when alarm is on. */
	int INF_BUZZER_BIT = 1 << 2;
	
	/** Bit set when the spit is on. */
	int INF_TEMP_SPIT_BIT = 1 << 3;
	
	/** Bit set when child safety application is active. */
	int INF_CHILD_SAFETY_BIT = 1 << 4;
	
	/** Bit set when roast pulse is enabled. */
	int INF_ROAST_PULSE_BIT = 1 << 5;
	
	/** Bit set when operating panel is locked. */
	int INF_LOCKED_BIT = 1 << 7;
	
	/* Constants for a second block information */
	
	/** Bit set when there is some fail. */
	int INF_XIC_BIT = 1;
	
	/** Bit set when remaining time is free. */
	int INF_REM_TIME_FREE_BIT = 1 << 1;
	
	/** Bit set when a spit is plugged. */
	int INF_COOKING_SPIT_PLUGGED_BIT = 1 << 3;
	
	/** Value indicating that decalcifying is necessary. */
	int INF_DECALCIFYING_NECESSARY_BIT = 50;
	
	/** Value indicating that the water tank is empty. */
	int INF_WATER_TANK_EMPTY = 4;
	
	/** Value indicating that the water tank is plugged. */
	int INF_WATER_TANK_PLUGGED = 8;
	
	/*	Constants for duration information */
	
	/** MessageId indicating remaining time information. */
	int REMAINING_TIME_MID = 0x20;
	
	/*	Constants for timer information */
	
	/** MessageId indicating timer information */
	int TIMER_MID = 0x10;
	
	/** Number of bytes of Message Data. */
	int TIMER_LENGTH = 5;
	
	/** Index describing the seconds of the timer. */
	int TIMER_SECONDS = 2;
	
	/** Index describing the minutes of the timer. */
	int TIMER_MINUTES = 3;
	
	/** Index describing the hours of the timer. */
	int TIMER_HOURS = 4;
	
	
	/* Constants for duration of steam and cooking time of an automatic program */
	
	/**  Information byte for steam and cooking time of an automatic program - can be read during a running
	 program, while applicance is is in pause and if the start time was entered */
	int TIME_AUTOMATIC_PROGRAM_MID = 0x31;
	
	/** Number of bytes of Message Data. */
	int TIME_AUTOMATIC_PROGRAM_LENGTH = 6;
	
	/** Index describing the minutes of steam. */
	int TIME_AUTOMATIC_PROGRAM_MINUTES = 3;
	
	/** Index describing the hours of the steam. */
	int TIME_AUTOMATIC_PROGRAM_HOURS = 4;
	
	
	/* Constants for microwave power setting */
	
	/** Information byte for microwave power setting - can be read during a manual program and while appliance is in pause. */
	int MICROWAVE_POWER_MID = 0x21;
	
	/** Number of bytes of Message Data. */
	int MICROWAVE_POWER_LENGTH = 3;
	
	/** Index of the microwave power byte. */
	int MICROWAVE_POWER = 2;
	
	
	/* Constants for settings */
	
	/** Number of setting blocks. */
	int NUMBER_SETTING_BLOCKS = 4;
	
	/** Block 0 lenght */
	int SETTINGS_0_LENGTH = 35;
	
	/** Block 1 length */
	int SETTINGS_1_LENGTH = 17;
	
	/** Block 2,3 length */
	int SETTINGS_2_3_LENGTH = 36;
	
	/** Index of first bitfield in Settings 0. */
	int SETTINGS_0_IDX_1 = 3;
	
	/** First field in Settings 0. */
	int SETTINGS_0_FSENSOR = 1;
	
	/** Second field in Settings 0. */
	int SETTINGS_0_PYROLYSE = 1 << 1;
	
	/** Third feild in Settings 0. */
	int SETTINGS_0_LIGHT = 1 << 2;
	
	/** Fourth field in Settings 0. */
	int SETTINGS_0_USER_EVENT = 1 << 3;
	
	/** Fifth field in Settings 0. */
	int SETTINGS_0_TEMP_UNIT = 1 << 4;
	
	/** Sixth field in Settings 0. */
	int SETTINGS_0_WEIGHT_UNIT = 1 << 5;
	
	/** Seventh field in Settings 0. */
	int SETTINGS_0_KEEP_WARM = 1 << 6;
	
	/** Eighth field in Settings 0. */
	int SETTINGS_0_PRG_START = 1 << 7;
	
	/** Index of second bitfield in Settings 0. */
	int SETTINGS_0_IDX_2 = 4;
	
	/** First field in the second bitfield of Settings 0. */
	int SETTINGS_0_CATALYSE = 3;
	
	/** Second field in the second bitfield of Settings 0. */
	int SETTINGS_0_FIRST_DONE = 1 << 2;
	
	/** Third field in the second bitfield of Settings 0. */
	int SETTINGS_0_FAIRS_MODE = 1 << 3;
	
	/** Fourth field in the second bitfield of Settings 0. */
	int SETTINGS_0_PYROLYSE_REQ = 1 << 4;
	
	/** Fifth field in the second bitfield of Settings 0. */
	int SETTINGS_0_HEATING_PHASE = 1 << 5;
	
	/** Index of third bitfield in Settings 0. */
	int SETTINGS_0_IDX_12 = 14;
	
	/** First field in the third bitfield of Settings 0. */
	int SETTINGS_0_TIME_FMT = 3;
	
	/** Second field in the third bitfield of Settings 0. */
	int SETTINGS_0_DISPLAY_MODUS = 1 << 2;
	
	/** Third field in the third bitfield of Settings 0. */
	int SETTINGS_0_TIME_SYNCH = 1 << 3;
	
	/** Index of fourth bitfield in Settings 0. */
	int SETTINGS_0_IDX_13 = 15;
	
	/** First field in the fourth bitfield of Settings 0. */
	int SETTINGS_0_SYS_LOCK_ACTIVATE = 1;
	
	/** Bits of the Sys_Lock_State field in the fourth bitfield of Settings 0. */
	int SETTINGS_0_SYS_LOCK_STATE = 3 << 1;
	
	/** Number of bit to shift right the Sys_Lock_State field. */
	int SETTINGS_0_SYS_LOCK_STATE_SHR = 1;
	
	/** Function lock field in the fourth bitfield of Settings 0. */
	int SETTINGS_0_FUNC_LOCK = 1 << 3;
	
	/** Index of language in Settings 0. */
	int SETTINGS_0_LANGUAGE = 2;
	
	/** Index of cooling fan activation in Settings 0. */
	int SETTINGS_0_COOLING_FAN = 5;
	
	/** Index of minder melody number in Settings 0. */
	int SETTINGS_0_MINDER_MELODY_NUM = 7;
	
	/** Index of duration melody number in Settings 0. */
	int SETTINGS_0_DURATION_MELODY_NUM = 8;
	
	/** Index of melody volume in Settings 0. */
	int SETTINGS_0_MELODY_VOLUME = 9;
	
	/** Index of melody duration in Settings 0. */
	int SETTINGS_0_MELODY_DURATION = 10;
	
	/** Index of melody intervals in Settings 0. */
	int SETTINGS_0_MELODY_INTERVAL = 11;
	
	/** Index of contrast in Settings 0. */
	int SETTINGS_0_CONTRAST = 12;
	
	/** Index of brightness in Settings 0. */
	int SETTINGS_0_BRIGHTNESS = 13;
	
	/** Index of current solo duration in settings 0. */
	int SETTINGS_0_SOLO_DURATION = 16;
	
	/** Index of current solo microwave duration in Settings 0. */
	int SETTINGS_0_SOLO_DURATION_MW = 20;
	
	/** Index of current solo temperature in Settings 0. */
	int SETTINGS_0_SOLO_TEMPERATURE = 24;
	
	/** Index of last used solo function in Settings 0. */
	int SETTINGS_0_SOLO_FUNC_NUM = 26;
	
	/** Index of last used solo core temperature in Settings 0. */
	int SETTINGS_0_SOLO_CORE_TEMP = 27;
	
	/** Index of last used solo microwave power in Settings 0. */
	int SETTINGS_0_SOLO_MW_POWER = 28;
	
	/** Index of type of program selected in solo in Settings 0. */
	int SETTINGS_0_SOLO_PRG_TYPE = 29;
	
	/** Index of quick settings microwave duration. */
	int SETTINGS_0_SOLO_QUICK_MW_DUR = 30;
	
	/** Index of quick settings microwave power. */
	int SETTINGS_0_SOLO_QUICK_MW_POWER = 34;
	
	/** Index of program name in Settings 1 and following. */
	int SETTINGS_1_PRG_NAME = 2;
	
	/** Length of setting name for the programs. */
	int SETTINGS_PRG_NAME_LENGTH = 15;
	
	
	
	/* constants for data that can be modified by the user in settings */
	
	/** 1st index of digit id pointing to text in settings */
	static final int SETTINGS_MENU_TEXT_ID1 = 2;
	
	/** 2nd index of digit id pointing to text in settings */
	static final int SETTINGS_MENU_TEXT_ID2 = 19;
	
	/** 1st index pointing to name of user program 1-6 */
	static final int SETTINGS_MENU_PRG_NAME1 = 4;
	
	/** 2nd index pointing to name of user program 1-6 */
	static final int SETTINGS_MENU_PRG_NAME2 = 21;
	
	/** number of user program slots */
	int NUMBER_PROGRAM_SLOTS = 30;
	
	/** number of blocks with program data */
	int NUMBER_PROGRAM_BLOCKS = 3;
	
	
	/* Constants for program data */
	
	/** MessageId indicating program data. */
	int PROGRAMS_MID = 0x0121;
	
	/** Number of bytes of Message Data. */
	int PROGRAMS_LENGTH = 42;
	
	
	/* own program structure index */
		
	/** Index of user program name. */
	int OWN_PRG_NAME = 2;
	
	/** Index of automatic program id. */
	int OWN_PRG_AUTO_ID = 17;
	
	/** Index of automatic program value. */
	int OWN_PRG_AUTO_VALUE = 19;
	
	/** Index of number of steps of a program. */
	int OWN_PRG_NUM_STEPS = 21;
	
	/** Index of grease filter saturation flag. */
	int OWN_PRG_GREASE = 22;
	
	/** Index of shelf optimization flag. */
	int OWN_PRG_SHELF = 23;
	
	/** Index of number of times the program has been used. */
	int OWN_PRG_STORED = 24;

	
	/* step 1 user program memory structure index */
	
	/** Index of function for step 1. */
	int OWN_PRG_STEP_1_FUNC = 2;
	
	/** Index for step 1 set temperature. */
	int OWN_PRG_STEP_1_SET_TEMP = 3;
	
	/** Index for step 1 core temperature. */
	int OWN_PRG_STEP_1_CORE_TEMP = 5;
	
	/** Index for step 1 time. */
	int OWN_PRG_STEP_1_TIME = 7;
	
	/** Index for step 1 microwave time. */
	int OWN_PRG_STEP_1_MW_TIME = 11;
	
	/** Index for step 1 microwave power. */
	int OWN_PRG_STEP_1_MW_POWER = 15;
	
	/* step 2 user program memory structure index */
	
	/** Index for step 2 function. */
	int OWN_PRG_STEP_2_FUNC = 22;
	
	/** Index for step 2 set temperature. */
	int OWN_PRG_STEP_2_SET_TEMP = 23;
	
	/** Index for step 2 core temperature. */
	int OWN_PRG_STEP_2_CORE_TEMP = 25;
	
	/** Index for step 2 time. */
	int OWN_PRG_STEP_2_TIME = 27;
	
	/** Index for step 2 microwave time. */
	int OWN_PRG_STEP_2_MW_TIME = 31;
	
	/** Index for step 2 microwave power. */
	int OWN_PRG_STEP_2_MW_POWER = 35;
	
	
	/* Constants for remaining time per step */
	
	/** MessageId indicating remaining step time. */
	int REM_STEP_TIME_MID = 0x20;
	
	/** Number of bytes of Message Data. */
	int REM_STEP_TIME_LENGTH = 5;
	
	/** Index for minutes in remaining time per step. */
	int REM_STEP_MINUTES = 3;
	
	/** Index for hours in remaining time per step. */
	int REM_STEP_HOURS = 4;
	
	
	/* Constants for humidity */

	/** MessageId for humidity. */
	int HUMIDITY_MID = 0x40;
	
	/** Number of bytes of Message Data. */
	int HUMIDITY_LENGTH = 4;
	
	/** Index of target humidity. */
	int HUMIDITY_TARGET = 2;
	
	/** Index of actual humidity. */
	int HUMIDITY_ACTUAL = 3;
	
	
	/* Constants for water level */

	/** MessageId for water level. */
	int WATER_LEVEL_MID = 0x41;
	
	/** Number of bytes of Message Data. */
	int WATER_LEVEL_LENGTH = 3;
	
	/** Index of actual water level. */
	int WATER_LEVEL = 2;
	
	/** MessageId for program menu parameters. */
	int RD_MENU_PARAMETERS_MID = 0x121;
	
	/** Number of bytes of message data. */
	int RD_MENU_PARAMETERS_LENGTH = 50;
	
	/** MessageId for automatic program diciture and options. */
	int RD_AUTO_PROGRAM_OPTIONS_MID = 0x32;
	
}
