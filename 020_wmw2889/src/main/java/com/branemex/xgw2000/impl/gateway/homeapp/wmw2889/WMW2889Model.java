/*
 * Decodes the binary payloads of a washing machine's messages into named state variables that are
 * kept in the inherited stateVarValues table. Each protected handler receives one payload, checks
 * its length and sometimes a leading marker byte, then reads fixed byte offsets and bit masks and
 * stores the results through GWUtils.updateByteSV/updateIntSV or updateSV. getModelInitValues
 * seeds every key with a zero or false default when no device is attached. Settings layouts vary
 * by the inherited softwareVersion, and the washing-parameter layout varies by device type string.
 * Read-setting responses are matched to a pending favourite request through expectedShortKeyBlock,
 * which is shared with another thread under this object's monitor.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.wmw2889;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceModel;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;

import java.util.Hashtable;

import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSMessage;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

/**
 * Adds washing-machine decoding to BranemexDeviceModel. Decoded values are written only under the
 * SVAR_ keys below plus the literal "currentPhase", so renaming a key or moving an offset means
 * changing both the constant and the handler that reads it.
 */
public class WMW2889Model extends BranemexDeviceModel implements WMW2889Constants {
	
	// Stores if a read setting request for Short Key program data has been issued, and if so, which favourite it is
	protected byte expectedShortKeyBlock = 0;
	
	
	/********************** State variable names *****************************/
	public static final String SVAR_CURRENT_PHASE_INDEX 			= "currentPhaseIndex";
	/**
	 * These strings are the keys of the state variable table. getModelInitValues seeds the live
	 * program values, and handleWashingParameters refreshes them from a message whose first byte
	 * is 0x80.
	 */
	public static final String SVAR_PROGRAM_ID						= "programId";
	public static final String SVAR_TEMPERATURE						= "temperature";
	public static final String SVAR_SPINNING_SPEED					= "spinningSpeed";
	public static final String SVAR_SOAK_TIME						= "soakTime";
	public static final String SVAR_EXTRA_SOAK						= "extraSoak";
	public static final String SVAR_EXTRA_PRE_WASH					= "extraPreWash";
	public static final String SVAR_EXTRA_SHORT						= "extraShort";
	public static final String SVAR_EXTRA_WATER_PLUS				= "extraWaterPlus";
	public static final String SVAR_EXTRA_WITHOUT_SPIN				= "extraWithoutSpin";
	public static final String SVAR_EXTRA_RINSE_HOLD				= "extraRinseHold";
	public static final String SVAR_EXTRA_INTENSIVE					= "extraIntensive";
	
	/**
	 * The failure flags are each one bit of a single byte, decoded by handleFailureData.
	 */
	public static final String SVAR_FAIL_WATERPROOF_SYSTEM			= "failWaterproofSystem";
	public static final String SVAR_FAIL_TECHNICAL					= "failTechnical";
	public static final String SVAR_FAIL_WATER_INTAKE				= "failWaterIntake";
	public static final String SVAR_FAIL_WATER_DRAIN				= "failWaterDrain";
	public static final String SVAR_FAIL_DRUM_LIGHTING				= "failDrumLighting";
	
	/**
	 * The information flags come from one byte in handleInformationData, using bits 0x01, 0x02 and
	 * 0x04.
	 */
	public static final String SVAR_INF_DOOR_OPEN					= "infDoorOpen";
	public static final String SVAR_INF_DOOR_LOCKED					= "infDoorLocked";
	public static final String SVAR_INF_CHILD_SAFETY				= "infChildSafety";
	
	/**
	 * The indication flags come from one byte in handleIndicationData. Bit 0x04 of that byte has
	 * no key.
	 */
	public static final String SVAR_IND_CHECK_DETERGENT_QUANTITY	= "indCheckDetergentQuantity";
	public static final String SVAR_IND_DRUM_OVERLOAD				= "indDrumOverload";
	public static final String SVAR_IND_WARM_WATER_INLET			= "indWarmWaterInlet";
	public static final String SVAR_IND_CHANGE_DRUM_LIGHT			= "indChangeDrumLight";
	
	/**
	 * Both sensor values are filled only from an unspecified-data message with mid 0x50.
	 */
	public static final String SVAR_SENSOR_LOAD						= "sensorLoad";
	public static final String SVAR_SENSOR_DETERGENT 				= "sensorDetergent";
	
	/**
	 * Each favourite slot uses a "favouriteN." prefix on the same field names as the live values.
	 * The short-key flag is stored as "extraShortKey", while the live flag is "extraShort". The
	 * soak-time constants are spelled FAFOURITE and must be referenced by that spelling.
	 */
	public static final String SVAR_FAVOURITE_1_PROGRAM 			= "favourite1.programId";
	public static final String SVAR_FAVOURITE_1_TEMPERATURE 		= "favourite1.temperature";
	public static final String SVAR_FAVOURITE_1_SPINNING_SPEED 		= "favourite1.spinningSpeed";
	public static final String SVAR_FAFOURITE_1_SOAK_TIME 			= "favourite1.soakTime";
	public static final String SVAR_FAVOURITE_1_EXTRA_SOAK 			= "favourite1.extraSoak";
	public static final String SVAR_FAVOURITE_1_EXTRA_PRE_WASH 		= "favourite1.extraPreWash";
	public static final String SVAR_FAVOURITE_1_EXTRA_WATER_PLUS 	= "favourite1.extraWaterPlus";
	public static final String SVAR_FAVOURITE_1_EXTRA_WITHOUT_SPIN 	= "favourite1.extraWithoutSpin";
	public static final String SVAR_FAVOURITE_1_EXTRA_SHORT			= "favourite1.extraShortKey";
	public static final String SVAR_FAVOURITE_1_EXTRA_RINSE_HOLD	= "favourite1.extraRinseHold";
	
	public static final String SVAR_FAVOURITE_2_PROGRAM 			= "favourite2.programId";
	public static final String SVAR_FAVOURITE_2_TEMPERATURE 		= "favourite2.temperature";
	public static final String SVAR_FAVOURITE_2_SPINNING_SPEED 		= "favourite2.spinningSpeed";
	public static final String SVAR_FAFOURITE_2_SOAK_TIME 			= "favourite2.soakTime";
	public static final String SVAR_FAVOURITE_2_EXTRA_SOAK 			= "favourite2.extraSoak";
	public static final String SVAR_FAVOURITE_2_EXTRA_PRE_WASH 		= "favourite2.extraPreWash";
	public static final String SVAR_FAVOURITE_2_EXTRA_WATER_PLUS 	= "favourite2.extraWaterPlus";
	public static final String SVAR_FAVOURITE_2_EXTRA_WITHOUT_SPIN	= "favourite2.extraWithoutSpin";
	public static final String SVAR_FAVOURITE_2_EXTRA_SHORT			= "favourite2.extraShortKey";
	public static final String SVAR_FAVOURITE_2_EXTRA_RINSE_HOLD	= "favourite2.extraRinseHold";
	
	public static final String SVAR_FAVOURITE_3_PROGRAM 			= "favourite3.programId";
	public static final String SVAR_FAVOURITE_3_TEMPERATURE 		= "favourite3.temperature";
	public static final String SVAR_FAVOURITE_3_SPINNING_SPEED 		= "favourite3.spinningSpeed";
	public static final String SVAR_FAFOURITE_3_SOAK_TIME 			= "favourite3.soakTime";
	public static final String SVAR_FAVOURITE_3_EXTRA_SOAK 			= "favourite3.extraSoak";
	public static final String SVAR_FAVOURITE_3_EXTRA_PRE_WASH 		= "favourite3.extraPreWash";
	public static final String SVAR_FAVOURITE_3_EXTRA_WATER_PLUS 	= "favourite3.extraWaterPlus";
	public static final String SVAR_FAVOURITE_3_EXTRA_WITHOUT_SPIN	= "favourite3.extraWithoutSpin";
	public static final String SVAR_FAVOURITE_3_EXTRA_SHORT			= "favourite3.extraShortKey";
	public static final String SVAR_FAVOURITE_3_EXTRA_RINSE_HOLD	= "favourite3.extraRinseHold";
	
	public static final String SVAR_FAVOURITE_4_PROGRAM 			= "favourite4.programId";
	public static final String SVAR_FAVOURITE_4_TEMPERATURE 		= "favourite4.temperature";
	public static final String SVAR_FAVOURITE_4_SPINNING_SPEED 		= "favourite4.spinningSpeed";
	public static final String SVAR_FAFOURITE_4_SOAK_TIME 			= "favourite4.soakTime";
	public static final String SVAR_FAVOURITE_4_EXTRA_SOAK 			= "favourite4.extraSoak";
	public static final String SVAR_FAVOURITE_4_EXTRA_PRE_WASH 		= "favourite4.extraPreWash";
	public static final String SVAR_FAVOURITE_4_EXTRA_WATER_PLUS 	= "favourite4.extraWaterPlus";
	public static final String SVAR_FAVOURITE_4_EXTRA_WITHOUT_SPIN	= "favourite4.extraWithoutSpin";
	public static final String SVAR_FAVOURITE_4_EXTRA_SHORT			= "favourite4.extraShortKey";
	public static final String SVAR_FAVOURITE_4_EXTRA_RINSE_HOLD	= "favourite4.extraRinseHold";
	
	// Settings block # 0
	public static final String SVAR_SETTING_WATER_PLUS				= "settingWaterPlus";
	/**
	 * The block 0 fields are read at different offsets depending on softwareVersion. From water
	 * intake onward, the 1063/1141 layout sits one byte lower than the other layout.
	 */
	public static final String SVAR_SETTING_GENTLE_ACTION			= "settingGentleAction";
	public static final String SVAR_SETTING_SUDS_COOLING	 		= "settingSudsCooling";
	public static final String SVAR_SETTING_WATER_INTAKE			= "settingWaterIntake";
	public static final String SVAR_SETTING_MAX_RINSE_LEVEL			= "settingMaxRinseLevel";
	public static final String SVAR_SETTING_COUNTRY_VERSION 		= "settingCountryVersion";
	public static final String SVAR_SETTING_MAX_SPIN_SPEED 			= "settingMaxSpinSpeed";
	public static final String SVAR_SETTING_AUTO_LOAD_CONTROL		= "settingAutoLoadControl";
	public static final String SVAR_SETTING_MACHINE_TYPE			= "settingMachineType";
	public static final String SVAR_SETTING_SUDS_CONTROL_UNIT		= "settingSudsControlUnit";
	public static final String SVAR_SETTING_HEATER_RATING			= "settingHeaterRating";
	public static final String SVAR_SETTING_LOW_WATER_PRESSURE		= "settingLowWaterPressure";
	public static final String SVAR_SETTING_ALLERGY					= "settingAllergy";
	public static final String SVAR_SETTING_SENSOR_CONTROLLED_RINSE = "settingSensorControlledRinse";
	public static final String SVAR_SETTING_VOLUME_FLOW_COUNTER		= "settingVolumeFlowCounter";
	public static final String SVAR_SETTING_DEFAULTS				= "settingDefaults";
	
	
	// Settings block # 1 (shock absorber) and block # 0 (acoustic receipt)
	public static final String SVAR_SETTING_SHOCK_ABSORBER			= "settingShockAbsorber";
	/**
	 * Shock absorber is read from block 1 only on versions other than 1064/1150. Acoustic receipt
	 * is read from block 0 only on 1063/1141.
	 */
	public static final String SVAR_SETTING_ACOUSTIC_RECEIPT		= "settingAcousticReceipt";
	
	// Settings block # 1 (v1064 and v1150)
	public static final String SVAR_SETTING_UNBALANCE_MEASUREMENT_METHOD = "settingUnbalanceMeasurementMethod";
	/**
	 * These three are filled from block 1 only when softwareVersion is 1064 or 1150.
	 */
	public static final String SVAR_SETTING_WATER_SWITCH			= "settingWaterSwitch";
	public static final String SVAR_SETTING_DEVICE_TYPE				= "settingDeviceType";
	
	// Settings block # 3
	public static final String SVAR_SETTING_MEMORY					= "settingMemory";
	/**
	 * On 1064/1150 these come from block 3. On 1063/1141, buzzer, language, contrast, standby and
	 * temperature unit come from block 0 instead, and on other versions lock comes from block 1.
	 * The same key can therefore have a different source byte depending on the firmware.
	 */
	public static final String SVAR_SETTING_BUZZER					= "settingBuzzer";
	public static final String SVAR_SETTING_LANGUAGE				= "settingLanguage";
	public static final String SVAR_SETTING_DISPLAY_CONTRAST		= "settingDisplayContrast";
	public static final String SVAR_SETTING_STANDBY					= "settingStandby";
	public static final String SVAR_SETTING_TEMPERATURE_UNIT		= "settingTemperatureUnit";
	public static final String SVAR_SETTING_LOCK					= "settingLock";
	public static final String SVAR_SETTING_TIME					= "settingTime";
	public static final String SVAR_SETTING_KEYPAD_TONES			= "settingKeypadTones";
	public static final String SVAR_SETTING_ABS_START_TIME			= "settingAbsStartTime";
	public static final String SVAR_SETTING_ABS_END_TIME			= "settingAbsEndTime";
	
	
	/**
	 * Passes all arguments unchanged to BranemexDeviceModel; this class adds no construction work
	 * of its own.
	 */
	public WMW2889Model(EHSDeviceDriver driver, EHSDevice device, String type, String id) {
		super(driver, device, type, id);
	}
	
	
	/**
	 * Starts from the superclass's table and extends it. With no device attached, every key this
	 * class decodes is seeded with a typed zero or FALSE, using the same type each handler later
	 * writes: Byte for single bytes, Integer for two-byte or computed values, Boolean for bit
	 * flags. Otherwise the table is passed to reinitProperties. The same table object that was
	 * passed in and filled is returned.
	 */
	protected Hashtable /* <String(state var name), Object(state var value)> */ getModelInitValues(Hashtable /* <String(state var name), Object(state var value)> */ updateData) {
		updateData = super.getModelInitValues(updateData);
		
		if (ehsDevice == null) {
			// "currentPhase" is a literal rather than a constant, and handleCurrentPhase writes
			// the same literal, so the two spellings must match.
			updateData.put("currentPhase", BYTE_ZERO);
			updateData.put(SVAR_CURRENT_PHASE_INDEX, BYTE_ZERO);
			// Program ID and spinning speed are Integers because they are built from two bytes or
			// multiplied by 10, so they can exceed a byte's range.
			updateData.put(SVAR_PROGRAM_ID, INTEGER_ZERO);
			updateData.put(SVAR_TEMPERATURE, BYTE_ZERO);
			updateData.put(SVAR_SPINNING_SPEED, INTEGER_ZERO);
			updateData.put(SVAR_SOAK_TIME, INTEGER_ZERO);
			
			// All extra-option flags start as FALSE. This includes both the intensive and the
			// short flag, although handleWashingParameters only ever updates one of the two for a
			// given device type.
			updateData.put(SVAR_EXTRA_SOAK, Boolean.FALSE);
			updateData.put(SVAR_EXTRA_PRE_WASH, Boolean.FALSE);
			updateData.put(SVAR_EXTRA_WATER_PLUS, Boolean.FALSE);
			updateData.put(SVAR_EXTRA_WITHOUT_SPIN, Boolean.FALSE);
			updateData.put(SVAR_EXTRA_RINSE_HOLD, Boolean.FALSE);
			updateData.put(SVAR_EXTRA_INTENSIVE, Boolean.FALSE);
			updateData.put(SVAR_EXTRA_SHORT, Boolean.FALSE);
			
			updateData.put(SVAR_FAIL_WATERPROOF_SYSTEM, Boolean.FALSE);
			updateData.put(SVAR_FAIL_TECHNICAL, Boolean.FALSE);
			updateData.put(SVAR_FAIL_WATER_INTAKE, Boolean.FALSE);
			updateData.put(SVAR_FAIL_WATER_DRAIN, Boolean.FALSE);
			updateData.put(SVAR_FAIL_DRUM_LIGHTING, Boolean.FALSE);
			
			updateData.put(SVAR_INF_DOOR_OPEN, Boolean.FALSE);
			updateData.put(SVAR_INF_DOOR_LOCKED, Boolean.FALSE);
			updateData.put(SVAR_INF_CHILD_SAFETY, Boolean.FALSE);

			updateData.put(SVAR_IND_CHECK_DETERGENT_QUANTITY, Boolean.FALSE);
			updateData.put(SVAR_IND_DRUM_OVERLOAD, Boolean.FALSE);
			updateData.put(SVAR_IND_WARM_WATER_INLET, Boolean.FALSE);
			updateData.put(SVAR_IND_CHANGE_DRUM_LIGHT, Boolean.FALSE);
			
			// The sensor defaults are Byte zero, matching the raw bytes that handleUnspecifiedData
			// stores for mid 0x50.
			updateData.put(SVAR_SENSOR_LOAD, BYTE_ZERO);
			updateData.put(SVAR_SENSOR_DETERGENT, BYTE_ZERO);
			
			updateData.put(SVAR_SETTING_WATER_PLUS, BYTE_ZERO);
			updateData.put(SVAR_SETTING_GENTLE_ACTION, BYTE_ZERO);
			updateData.put(SVAR_SETTING_SUDS_COOLING, BYTE_ZERO);
			updateData.put(SVAR_SETTING_WATER_INTAKE, BYTE_ZERO);
			updateData.put(SVAR_SETTING_MAX_RINSE_LEVEL, BYTE_ZERO);
			updateData.put(SVAR_SETTING_COUNTRY_VERSION, BYTE_ZERO);
			updateData.put(SVAR_SETTING_MAX_SPIN_SPEED, BYTE_ZERO);
			updateData.put(SVAR_SETTING_AUTO_LOAD_CONTROL, BYTE_ZERO);
			updateData.put(SVAR_SETTING_MACHINE_TYPE, BYTE_ZERO);
			updateData.put(SVAR_SETTING_SUDS_CONTROL_UNIT, BYTE_ZERO);
			updateData.put(SVAR_SETTING_HEATER_RATING, BYTE_ZERO);
			updateData.put(SVAR_SETTING_LOW_WATER_PRESSURE, BYTE_ZERO);
			updateData.put(SVAR_SETTING_ALLERGY, BYTE_ZERO);
			updateData.put(SVAR_SETTING_SENSOR_CONTROLLED_RINSE, BYTE_ZERO);
			updateData.put(SVAR_SETTING_VOLUME_FLOW_COUNTER, BYTE_ZERO);
			updateData.put(SVAR_SETTING_DEFAULTS, BYTE_ZERO);
			
			// Settings block # 1 (v1064 and v1150)
			updateData.put(SVAR_SETTING_UNBALANCE_MEASUREMENT_METHOD, BYTE_ZERO);
			updateData.put(SVAR_SETTING_WATER_SWITCH, BYTE_ZERO);
			updateData.put(SVAR_SETTING_DEVICE_TYPE, BYTE_ZERO);
			
			// Settings block # 3 (v1064, v1150)
			updateData.put(SVAR_SETTING_MEMORY, BYTE_ZERO);
			updateData.put(SVAR_SETTING_BUZZER, BYTE_ZERO);
			updateData.put(SVAR_SETTING_LANGUAGE, BYTE_ZERO);
			updateData.put(SVAR_SETTING_DISPLAY_CONTRAST, BYTE_ZERO);
			updateData.put(SVAR_SETTING_STANDBY, BYTE_ZERO);
			updateData.put(SVAR_SETTING_TEMPERATURE_UNIT, BYTE_ZERO);
			updateData.put(SVAR_SETTING_LOCK, BYTE_ZERO);
			updateData.put(SVAR_SETTING_TIME, BYTE_ZERO);
			updateData.put(SVAR_SETTING_KEYPAD_TONES, BYTE_ZERO);
			// The absolute start and end times are Integers because block 3 stores them as
			// hours*60+minutes, for example 23 and 59 giving 1439.
			updateData.put(SVAR_SETTING_ABS_START_TIME, INTEGER_ZERO);
			updateData.put(SVAR_SETTING_ABS_END_TIME, INTEGER_ZERO);
			
			
			// The favourite slots mirror the live program types. The soak time is an Integer
			// minute count, built the same way as the live value.
			updateData.put(SVAR_FAVOURITE_1_PROGRAM, INTEGER_ZERO);
			updateData.put(SVAR_FAVOURITE_1_TEMPERATURE, BYTE_ZERO);
			updateData.put(SVAR_FAVOURITE_1_SPINNING_SPEED, INTEGER_ZERO);
			updateData.put(SVAR_FAFOURITE_1_SOAK_TIME, INTEGER_ZERO);
			
			updateData.put(SVAR_FAVOURITE_1_EXTRA_SOAK, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_1_EXTRA_PRE_WASH, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_1_EXTRA_WATER_PLUS, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_1_EXTRA_WITHOUT_SPIN, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_1_EXTRA_SHORT, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_1_EXTRA_RINSE_HOLD, Boolean.FALSE);
			
			updateData.put(SVAR_FAVOURITE_2_PROGRAM, INTEGER_ZERO);
			updateData.put(SVAR_FAVOURITE_2_TEMPERATURE, BYTE_ZERO);
			updateData.put(SVAR_FAVOURITE_2_SPINNING_SPEED, INTEGER_ZERO);
			updateData.put(SVAR_FAFOURITE_2_SOAK_TIME, INTEGER_ZERO);
			
			updateData.put(SVAR_FAVOURITE_2_EXTRA_SOAK, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_2_EXTRA_PRE_WASH, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_2_EXTRA_WATER_PLUS, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_2_EXTRA_WITHOUT_SPIN, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_2_EXTRA_SHORT, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_2_EXTRA_RINSE_HOLD, Boolean.FALSE);
			
			updateData.put(SVAR_FAVOURITE_3_PROGRAM, INTEGER_ZERO);
			updateData.put(SVAR_FAVOURITE_3_TEMPERATURE, BYTE_ZERO);
			updateData.put(SVAR_FAVOURITE_3_SPINNING_SPEED, INTEGER_ZERO);
			updateData.put(SVAR_FAFOURITE_3_SOAK_TIME, INTEGER_ZERO);
			
			updateData.put(SVAR_FAVOURITE_3_EXTRA_SOAK, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_3_EXTRA_PRE_WASH, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_3_EXTRA_WATER_PLUS, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_3_EXTRA_WITHOUT_SPIN, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_3_EXTRA_SHORT, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_3_EXTRA_RINSE_HOLD, Boolean.FALSE);
			
			updateData.put(SVAR_FAVOURITE_4_PROGRAM, INTEGER_ZERO);
			updateData.put(SVAR_FAVOURITE_4_TEMPERATURE, BYTE_ZERO);
			updateData.put(SVAR_FAVOURITE_4_SPINNING_SPEED, INTEGER_ZERO);
			updateData.put(SVAR_FAFOURITE_4_SOAK_TIME, INTEGER_ZERO);
			
			updateData.put(SVAR_FAVOURITE_4_EXTRA_SOAK, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_4_EXTRA_PRE_WASH, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_4_EXTRA_WATER_PLUS, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_4_EXTRA_WITHOUT_SPIN, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_4_EXTRA_SHORT, Boolean.FALSE);
			updateData.put(SVAR_FAVOURITE_4_EXTRA_RINSE_HOLD, Boolean.FALSE);
			
			// WMW2889 does not provide temperature information data
			updateData.remove("currentTemp");
			updateData.remove("targetTemp");
			updateData.remove("displayedTemp");
		} else {
			// With a device present, no defaults are seeded here. The table is handed to
			// reinitProperties instead.
			reinitProperties(updateData);
		}

		return updateData;
	}

	/**
	 * Returns a fixed 0x04. handleSettingsData accepts block IDs 0x00 to 0x04 without logging and
	 * logs anything else.
	 */
	protected int getSettingBlockNumber() {
		return 0x04;
	}
	
	/**
	 * The payload must be at least 3 bytes. Byte 0 selects the encoding, byte 1 holds the phase,
	 * and byte 2 holds the phase index.
	 */
	protected void handleCurrentPhase(EHSMessage msg) {
		byte[] data = msg.getData();
		GWUtils.assertMinimumLength(data, 3);
		
		// The byte is masked with 0xff to compare it as unsigned. Any marker other than 0x01
		// leaves both phase values unchanged.
		if ((data[0] & 0xff) != 0x01) {
			return; // unknown encoding, try to limp along with what we already know
		}
		
		// Both bytes are stored raw as Byte values, so a phase above 127 is held as a negative
		// byte.
		GWUtils.updateByteSV(this, stateVarValues, "currentPhase", data[1]);
		GWUtils.updateByteSV(this, stateVarValues, SVAR_CURRENT_PHASE_INDEX, data[2]);
	}
	
	
	/**
	 * Decodes the live program from a payload of at least 9 bytes whose first byte is 0x80. Bytes
	 * 1-2 hold the program, 3 the temperature, 4 the speed/10, 5 the option bits, and 7-8 the soak
	 * time; byte 6 is not read.
	 */
	protected void handleWashingParameters(EHSMessage msg) {
		byte[] data = msg.getData();
		// The device type string decides how bit 0x40 of the option byte is interpreted further
		// down.
		boolean has2889Params = (getType().equals("WM_W2889"));
		GWUtils.assertMinimumLength(data, 0x09);
		
		if ((data[0] & 0xff) != 0x80) {
			return; // mismatching washing parameter code
		}
		
		// The program ID is big-endian: 0x01 followed by 0x2C gives 256+44 = 300. Masking each
		// byte keeps values above 127 from sign-extending.
		GWUtils.updateIntSV(this, stateVarValues, SVAR_PROGRAM_ID, (data[1] & 0xff) << 8 | data[2] & 0xff);
		GWUtils.updateByteSV(this, stateVarValues, SVAR_TEMPERATURE, data[3]);
		
		// The speed is sent in steps of ten, so a raw byte of 0x78 (120) is stored as 1200. The
		// largest result is 255*10 = 2550.
		GWUtils.updateIntSV(this, stateVarValues, SVAR_SPINNING_SPEED, (data[4] & 0xff) * 10);
		
		// Option byte bits: 0x01 soak, 0x02 pre-wash, 0x08 water plus, 0x10 without spin, 0x20
		// rinse hold. Bits 0x04 and 0x80 are not read.
		updateSV(SVAR_EXTRA_SOAK, ((data[5] & 0x01) != 0) ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_EXTRA_PRE_WASH, ((data[5] & 0x02) != 0) ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_EXTRA_WATER_PLUS, ((data[5] & 0x08) != 0) ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_EXTRA_WITHOUT_SPIN, ((data[5] & 0x10) != 0) ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_EXTRA_RINSE_HOLD, ((data[5] & 0x20) != 0) ? Boolean.TRUE : Boolean.FALSE);
		
		// For type "WM_W2889", a set bit 0x40 means intensive. For any other type, the same bit is
		// inverted into the short flag, so 0x40 cleared gives short = TRUE. Only the flag for the
		// matching type is updated here.
		if (has2889Params) {
			updateSV(SVAR_EXTRA_INTENSIVE, ((data[5] & 0x40) != 0) ? Boolean.TRUE : Boolean.FALSE);
		} else {
			updateSV(SVAR_EXTRA_SHORT, ((data[5] & 0x40) == 0) ? Boolean.TRUE : Boolean.FALSE);
		}
		
		// Soak time is hours*60+minutes, for example bytes 2 and 30 give 150.
		GWUtils.updateIntSV(this, stateVarValues, SVAR_SOAK_TIME, (data[7] & 0xff) * 60 + (data[8] & 0xff));
	}
	
	
	/**
	 * Routes device messages by their mid. 0x50 carries sensor bytes, 0x0121 is a read-setting
	 * response, and every other mid goes to the superclass. Because the two checks are separate
	 * ifs, a 0x50 message updates the sensors and is also passed on to super.
	 */
	protected void handleUnspecifiedData(int mid, byte[] data) {
		if (mid == 0x50) {
			GWUtils.assertMinimumLength(data, 0x04);
			// Bytes 0 and 1 of the sensor payload are not read. Bytes 2 and 3 are stored raw as
			// the load and detergent values.
			GWUtils.updateByteSV(this, stateVarValues, SVAR_SENSOR_LOAD, data[2]);
			GWUtils.updateByteSV(this, stateVarValues, SVAR_SENSOR_DETERGENT, data[3]);
		}
		
		if (mid == 0x0121) {
			/* Response to read setting request; used either for
			 * (1) startup configuration, or
			 * (2) Short Key programs reply to an explicitly requested settings read block
			 **/
			int blockToRead = -1;
			// Reading and clearing expectedShortKeyBlock under this object's lock makes each
			// response consume at most one pending request. notify() wakes one thread waiting on
			// this monitor once the response has been picked up. The field is reset to 0 so that a
			// second response without a new request is treated as unexpected.
			synchronized(this) {
				blockToRead = expectedShortKeyBlock;
				expectedShortKeyBlock = 0; // await new read command
				notify(); // notify that block reading has started
			}

			// A value of 0 means no request is pending. The response is then only logged at level
			// 4 when a logger exists, and nothing is decoded.
			if (blockToRead == 0) {
				if (AbstractDeviceDriver.log != null) {
					AbstractDeviceDriver.log.logError(driver.getDriverID(), 4, "Ignoring unexpected read setting response; use controller readSetting(block) action.", null);
				}
			} else {
				// -1 is treated as block 0. handleShortKeyProgramData has no case for 0, so on
				// this path it performs only its length check.
				if (blockToRead == -1) { // case (1): startup configuration without an explicit read settings request
					blockToRead = 0;
				}

				handleShortKeyProgramData(blockToRead, data);
			}
		} else {
			super.handleUnspecifiedData(mid, data);
		}
	}
	
	
	/**
	 * Decodes one favourite (IDs 1 to 4) from a read-setting payload of at least 11 bytes; any
	 * other ID passes the length check and changes nothing. The layout is the washing-parameter
	 * layout shifted by two bytes: program at 2-3, temperature at 4, speed/10 at 5, option bits at
	 * 7, and soak hours and minutes at 9-10. Bytes 0, 1, 6 and 8 are not read.
	 */
	protected void handleShortKeyProgramData(int shortKeyProgramID, byte[] data) {
		GWUtils.assertMinimumLength(data, 0x0b);
		
		switch (shortKeyProgramID) {
		case 1:
			// The program is big-endian, as in handleWashingParameters: bytes 0x00 and 0x64 give
			// 100.
			GWUtils.updateIntSV(this, stateVarValues, SVAR_FAVOURITE_1_PROGRAM, (data[2] & 0xff) << 8 | data[3] & 0xff);
			GWUtils.updateByteSV(this, stateVarValues, SVAR_FAVOURITE_1_TEMPERATURE, data[4]);
			GWUtils.updateIntSV(this, stateVarValues, SVAR_FAVOURITE_1_SPINNING_SPEED, (data[5] & 0xff) * 10);
			
			updateSV(SVAR_FAVOURITE_1_EXTRA_SOAK, ((data[7] & 0x01) != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_1_EXTRA_PRE_WASH, ((data[7] & 0x02) != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_1_EXTRA_WATER_PLUS, ((data[7] & 0x08) != 0) ? Boolean.TRUE : Boolean.FALSE);
			// Unlike the live parameters, favourites always use the inverted short-key reading of
			// bit 0x40, regardless of device type. There is no intensive flag per favourite.
			updateSV(SVAR_FAVOURITE_1_EXTRA_SHORT, ((data[7] & 0x40) == 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_1_EXTRA_WITHOUT_SPIN, ((data[7] & 0x10) != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_1_EXTRA_RINSE_HOLD, ((data[7] & 0x20) != 0) ? Boolean.TRUE : Boolean.FALSE);
			
			// Soak time is hours*60+minutes: bytes 1 and 15 give 75.
			GWUtils.updateIntSV(this, stateVarValues, SVAR_FAFOURITE_1_SOAK_TIME, (data[9] & 0xff) * 60 + (data[10] & 0xff));
			break;
		case 2:
			GWUtils.updateIntSV(this, stateVarValues, SVAR_FAVOURITE_2_PROGRAM, (data[2] & 0xff) << 8 | data[3] & 0xff);
			GWUtils.updateByteSV(this, stateVarValues, SVAR_FAVOURITE_2_TEMPERATURE, data[4]);
			GWUtils.updateIntSV(this, stateVarValues, SVAR_FAVOURITE_2_SPINNING_SPEED, (data[5] & 0xff) * 10);
			
			updateSV(SVAR_FAVOURITE_2_EXTRA_SOAK, ((data[7] & 0x01) != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_2_EXTRA_PRE_WASH, ((data[7] & 0x02) != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_2_EXTRA_WATER_PLUS, ((data[7] & 0x08) != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_2_EXTRA_SHORT, ((data[7] & 0x40) == 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_2_EXTRA_WITHOUT_SPIN, ((data[7] & 0x10) != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_2_EXTRA_RINSE_HOLD, ((data[7] & 0x20) != 0) ? Boolean.TRUE : Boolean.FALSE);
			
			GWUtils.updateIntSV(this, stateVarValues, SVAR_FAFOURITE_2_SOAK_TIME, (data[9] & 0xff) * 60 + (data[10] & 0xff));
			break;
		case 3:
			GWUtils.updateIntSV(this, stateVarValues, SVAR_FAVOURITE_3_PROGRAM, (data[2] & 0xff) << 8 | data[3] & 0xff);
			GWUtils.updateByteSV(this, stateVarValues, SVAR_FAVOURITE_3_TEMPERATURE, data[4]);
			GWUtils.updateIntSV(this, stateVarValues, SVAR_FAVOURITE_3_SPINNING_SPEED, (data[5] & 0xff) * 10);
			
			updateSV(SVAR_FAVOURITE_3_EXTRA_SOAK, ((data[7] & 0x01) != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_3_EXTRA_PRE_WASH, ((data[7] & 0x02) != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_3_EXTRA_WATER_PLUS, ((data[7] & 0x08) != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_3_EXTRA_SHORT, ((data[7] & 0x40) == 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_3_EXTRA_WITHOUT_SPIN, ((data[7] & 0x10) != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_3_EXTRA_RINSE_HOLD, ((data[7] & 0x20) != 0) ? Boolean.TRUE : Boolean.FALSE);
			
			GWUtils.updateIntSV(this, stateVarValues, SVAR_FAFOURITE_3_SOAK_TIME, (data[9] & 0xff) * 60 + (data[10] & 0xff));
			break;
		case 4:
			GWUtils.updateIntSV(this, stateVarValues, SVAR_FAVOURITE_4_PROGRAM, (data[2] & 0xff) << 8 | data[3] & 0xff);
			GWUtils.updateByteSV(this, stateVarValues, SVAR_FAVOURITE_4_TEMPERATURE, data[4]);
			GWUtils.updateIntSV(this, stateVarValues, SVAR_FAVOURITE_4_SPINNING_SPEED, (data[5] & 0xff) * 10);
			
			updateSV(SVAR_FAVOURITE_4_EXTRA_SOAK, ((data[7] & 0x01) != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_4_EXTRA_PRE_WASH, ((data[7] & 0x02) != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_4_EXTRA_WATER_PLUS, ((data[7] & 0x08) != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_4_EXTRA_SHORT, ((data[7] & 0x40) == 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_4_EXTRA_WITHOUT_SPIN, ((data[7] & 0x10) != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_FAVOURITE_4_EXTRA_RINSE_HOLD, ((data[7] & 0x20) != 0) ? Boolean.TRUE : Boolean.FALSE);
			
			GWUtils.updateIntSV(this, stateVarValues, SVAR_FAFOURITE_4_SOAK_TIME, (data[9] & 0xff) * 60 + (data[10] & 0xff));
			break;
		// IDs other than 1 to 4, including 0 from the startup path, leave every favourite
		// unchanged.
		default:
			break;
		}
	}
	
	
	/**
	 * Decodes one settings block. The byte positions read depend on the block ID and on the
	 * inherited softwareVersion. Blocks 0x02 and 0x04 are accepted and ignored without a log
	 * entry. Only IDs outside 0x00 to 0x04 are logged.
	 */
	protected void handleSettingsData(int settingsBlockID, byte[] data) {
		switch (settingsBlockID) {
		case 0x00:
			// The 0x1b (27) minimum covers the highest index read in either layout, 26. Versions
			// 1064 and 1150 fall into the first layout.
			GWUtils.assertMinimumLength(data, 0x1b);
			// In the first layout, bytes 5 to 10, 22, 23 and 25 are not read.
			if (softwareVersion != 1063 && softwareVersion != 1141) {
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_WATER_PLUS, data[2]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_GENTLE_ACTION, data[3]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_SUDS_COOLING, data[4]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_WATER_INTAKE, data[11]);
				
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_MAX_RINSE_LEVEL, data[12]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_COUNTRY_VERSION, data[13]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_MAX_SPIN_SPEED, data[14]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_AUTO_LOAD_CONTROL, data[15]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_MACHINE_TYPE, data[16]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_SUDS_CONTROL_UNIT, data[17]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_HEATER_RATING, data[18]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_LOW_WATER_PRESSURE, data[19]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_ALLERGY, data[20]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_SENSOR_CONTROLLED_RINSE, data[21]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_VOLUME_FLOW_COUNTER, data[24]);
				
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_DEFAULTS, data[26]);
			} else { // 1063 and 1141
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_WATER_PLUS, data[2]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_GENTLE_ACTION, data[3]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_SUDS_COOLING, data[4]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_WATER_INTAKE, data[10]);
				
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_MAX_RINSE_LEVEL, data[11]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_COUNTRY_VERSION, data[12]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_MAX_SPIN_SPEED, data[13]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_AUTO_LOAD_CONTROL, data[14]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_MACHINE_TYPE, data[15]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_SUDS_CONTROL_UNIT, data[16]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_HEATER_RATING, data[17]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_LOW_WATER_PRESSURE, data[18]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_ALLERGY, data[19]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_SENSOR_CONTROLLED_RINSE, data[20]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_VOLUME_FLOW_COUNTER, data[23]);
				
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_LANGUAGE, data[7]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_STANDBY, data[9]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_BUZZER, data[6]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_TEMPERATURE_UNIT, data[22]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_DISPLAY_CONTRAST, data[8]);
				
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_ACOUSTIC_RECEIPT, data[24]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_DEFAULTS, data[25]);
			}
			break;
		case 0x01:
			// The two block-1 layouts need different minimum lengths: 0x18 (24) covers index 23
			// for 1064/1150, and 0x20 (32) covers index 31 for all other versions.
			if (softwareVersion == 1064 || softwareVersion == 1150) {
				GWUtils.assertMinimumLength(data, 0x18);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_UNBALANCE_MEASUREMENT_METHOD, data[12]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_WATER_SWITCH, data[18]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_DEVICE_TYPE, data[23]);
			} else {
				GWUtils.assertMinimumLength(data, 0x20);
				// On versions other than 1064/1150, the lock setting comes from this block. Those
				// two versions read it from block 3 byte 10 instead.
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_LOCK, data[27]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_SHOCK_ABSORBER, data[31]);
			}
			break;
		case 0x02:
			break;
		case 0x03:
			// only versions 1064 and 1150 have settings in block 0x03
			if (softwareVersion == 1064 || softwareVersion == 1150) {
				GWUtils.assertMinimumLength(data, 0x11);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_MEMORY, data[4]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_BUZZER, data[5]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_LANGUAGE, data[6]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_DISPLAY_CONTRAST, data[7]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_STANDBY, data[8]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_TEMPERATURE_UNIT, data[9]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_LOCK, data[10]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_TIME, data[11]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_KEYPAD_TONES, data[12]);
				// Both times are hours*60+minutes, for example 22 and 30 give 1350. The Integer
				// result ranges from 0 to 255*60+255 = 15555.
				GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_ABS_START_TIME, (data[13] & 0xff) * 60 + (data[14] & 0xff));
				GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_ABS_END_TIME, (data[15] & 0xff) * 60 + (data[16] & 0xff));
			}
			break;
		case 0x04:
			break;
		default:
			if (AbstractDeviceDriver.log != null) {
				AbstractDeviceDriver.log.logError(driver.getDriverID(), 4, "Ignoring unexpected read setting response; use controller readSetting(block) action.", null);
			}
			break;
		}
	}

	/**
	 * Reads one flags byte at the caller's offset. The length check with offset+1 ensures that the
	 * byte exists. Bits 0x01, 0x02 and 0x04 set the door-open, door-locked and child-safety flags;
	 * the higher bits are ignored.
	 */
	protected void handleInformationData(byte[] data, int offset) {
		GWUtils.assertMinimumLength(data, offset + 1);
		updateSV(SVAR_INF_DOOR_OPEN, ((data[offset] & 0x01) != 0) ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_INF_DOOR_LOCKED, ((data[offset] & 0x02) != 0) ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_INF_CHILD_SAFETY, ((data[offset] & 0x04) != 0) ? Boolean.TRUE : Boolean.FALSE);
	}
	
	/**
	 * Five failure flags come from bits 0x01 to 0x10 of the byte at offset. Each call rewrites all
	 * five, so a cleared bit resets its flag to FALSE.
	 */
	protected void handleFailureData(byte[] data, int offset) {
		GWUtils.assertMinimumLength(data, offset + 1);
		updateSV(SVAR_FAIL_WATERPROOF_SYSTEM, ((data[offset] & 0x01) != 0) ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_FAIL_TECHNICAL, ((data[offset] & 0x02) != 0) ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_FAIL_WATER_INTAKE, ((data[offset] & 0x04) != 0) ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_FAIL_WATER_DRAIN, ((data[offset] & 0x08) != 0) ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_FAIL_DRUM_LIGHTING, ((data[offset] & 0x10) != 0) ? Boolean.TRUE : Boolean.FALSE);
	}
	
	/**
	 * Bits 0x01, 0x02, 0x08 and 0x10 of the byte at offset set the four indication flags. Bit 0x04
	 * and the bits above 0x10 are not read.
	 */
	protected void handleIndicationData(byte[] data, int offset) {
		GWUtils.assertMinimumLength(data, offset + 1);
		updateSV(SVAR_IND_CHECK_DETERGENT_QUANTITY, ((data[offset] & 0x01) != 0) ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_IND_DRUM_OVERLOAD, ((data[offset] & 0x02) != 0) ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_IND_WARM_WATER_INLET, ((data[offset] & 0x08) != 0) ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_IND_CHANGE_DRUM_LIGHT, ((data[offset] & 0x10) != 0) ? Boolean.TRUE : Boolean.FALSE);
	}


}
