/*
 * Turns oven messages into named state variables, and reads an oven's own program in a background
 * thread. The handlers for cooking parameters, phase, segment, settings, information, failure and
 * start-time messages decode fixed byte offsets and publish the results through GWUtils update
 * helpers or updateSV. The type string sets the oven variant (steam prefix, BM suffix, OV_H4000
 * literal), and that variant decides which variables are seeded and decoded. When a cooking
 * parameters message names a program slot, requestOwnProgram starts a reader thread. That thread
 * sends one block request at a time and waits on programsSynch until segment 289 with 42 bytes
 * passes the data to the program and notifies it. Automatic program text ids come from a mapping
 * class loaded once by name.
 */
package com.branemex.xgw2000.services.gateway.driver.oven;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceDriver;
import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceModel;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;

import java.util.Hashtable;

import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSMessage;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

/**
 * All readings live in the inherited stateVarValues map under the SVAR_ names below, and the
 * variant tests on type decide which of those names this class seeds and decodes.
 */
public class BranemexOvenModel extends BranemexDeviceModel implements BranemexOvenConstants
{
	
	private static final String STEAM_OVEN_PREFIX = "ST";	// Type has this prefix if it is a Steam Oven
	private static final String BM_OVEN_SUFFIX = "BM";		// Type has this suffix if supports microwave
	private static final String OLD_OVEN_TYPE = "OV_H4000";	// Type contains this literal for old ovens
	
	/**
	 * The three tests look only at the type string, and more than one can match. A type beginning
	 * "ST" and ending "BM" passes both isSteamOven and isBmOven, and the branches that test
	 * isSteamOven first (initial values, settings block 0, the own program bitmask) then treat it
	 * as a steam oven. A null type throws NullPointerException here.
	 */
	public final boolean isSteamOven(){ return type.startsWith( STEAM_OVEN_PREFIX ); }
	public final boolean isBmOven() { return type.endsWith( BM_OVEN_SUFFIX ); }
	public final boolean isOldOven() { return type.indexOf( OLD_OVEN_TYPE ) != -1; }
	
	//	Oven specific stateVars
	public static final String SVAR_FUNCTION_ID					= "functionId";
	public static final String SVAR_INFO_TEXT_ID				= "infoTextId";
	public static final String SVAR_CURRENT_OWN_PROGRAM_SLOT	= "currentOwnProgramSlot";
	public static final String SVAR_STEP_NUMBER					= "stepNumber";
	public static final String SVAR_AUTOMATIC_ID				= "automaticId";
	public static final String SVAR_AUTOMATIC_TEXT_ID			= "automaticTextId";
	public static final String SVAR_AUTOMATIC_VARIANT_ID		= "automaticVariantId";
	public static final String SVAR_FUNCTION					= "function";
	public static final String SVAR_SET_CORE_TEMP				= "setCoreTemp";
	public static final String SVAR_ACTUAL_CORE_TEMP			= "actualCoreTemp";
	public static final String SVAR_FAILURE_NUMBER				= "failureNumber";
	public static final String SVAR_INF_DOOR_OPEN				= "infDoorOpen";
	public static final String SVAR_INF_DOOR_LOCKED				= "infDoorLocked";
	public static final String SVAR_INF_BUZZER					= "infBuzzer";
	public static final String SVAR_INF_TEMP_SPIT				= "infTempSpit";
	public static final String SVAR_INF_CHILD_SAFETY			= "infChildSafety";
	public static final String SVAR_INF_ROAST_PULSE				= "infRoastPulse";
	public static final String SVAR_INF_LOCKED					= "infLocked";
	public static final String SVAR_INF_REMAINING_TIME_FREE		= "infRemainingTimeFree";
	public static final String SVAR_INF_WATER_TANK_EMPTY		= "infWaterTankEmpty";
	public static final String SVAR_INF_WATER_TANK_PLUGGED		= "infWaterTankPlugged";
	public static final String SVAR_INF_COOKING_SPIN_PLUGGED_IN	= "infCookingSpinPluggedIn";
	public static final String SVAR_INF_DECALCIFYING_NECESSARY	= "infDecalcifyingNecessary";

	/**
	 * Timer and settings names: the settings come from setting blocks 0 to 3 in
	 * handleSettingsData, and the timer comes from segment 16.
	 */
	public static final String SVAR_TIMER						= "timer";
	public static final String SVAR_SETTING_LANGUAGE			= "settingLanguage";
	public static final String SVAR_SETTING_FSENSOR				= "settingFSensor";
	public static final String SVAR_SETTING_PYROLYSE			= "settingPyrolyse";
	public static final String SVAR_SETTING_LIGHT				= "settingLight";
	public static final String SVAR_SETTING_USER_EVENT			= "settingUserEvent";
	public static final String SVAR_SETTING_TEMP_UNIT			= "settingTempUnit";
	public static final String SVAR_SETTING_WEIGHT_UNIT			= "settingWeightUnit";
	public static final String SVAR_SETTING_KEEP_WARM			= "settingKeepWarm";
	public static final String SVAR_SETTING_PROGRAM_START		= "settingProgramStart";
	public static final String SVAR_SETTING_CATALYSE			= "settingCatalyse";
	public static final String SVAR_SETTING_FIRST_SETTING_DONE	= "settingFirstSettingDone";
	public static final String SVAR_SETTING_FAIRS_MODE			= "settingFairsMode";
	public static final String SVAR_SETTING_PYROLYSE_REQUEST	= "settingPyrolyseRequest";
	public static final String SVAR_SETTING_HEATING_PHASE		= "settingHeatingPhase";
	public static final String SVAR_SETTING_COOLING_FAN			= "settingCoolingFan";
	public static final String SVAR_SETTING_MIN_MINDER_MELODY_NUMBER = "settingMinMinderMelodyNumber";
	public static final String SVAR_SETTING_MIN_DURATION_MELODY_NUMBER = "settingMinDurationMelodyNumber";
	public static final String SVAR_SETTING_MELODY_VOLUME		= "settingMelodyVolume";
	public static final String SVAR_SETTING_MELODY_DURATION		= "settingMelodyDuration";
	public static final String SVAR_SETTING_MELODY_INTERVAL		= "settingMelodyInterval";
	public static final String SVAR_SETTING_DISPLAY_CONTRAST	= "settingDisplayContrast";
	public static final String SVAR_SETTING_DISPLAY_BRIGHTNESS	= "settingDisplayBrightness";
	public static final String SVAR_SETTING_TIME_FORMAT			= "settingTimeFormat";
	public static final String SVAR_SETTING_DISPLAY_MODUS		= "settingDisplayModus";
	public static final String SVAR_SETTING_TIME_SYNCHRONIZED	= "settingTimeSynchronized";
	public static final String SVAR_SETTING_SYSTEM_LOCK_ACTIVATE= "settingSystemLockActivate";
	public static final String SVAR_SETTING_SYSTEM_LOCK_STATE	= "settingSystemLockState";
	public static final String SVAR_SETTING_FUNCTION_LOCKED		= "settingFunctionLocked";
	public static final String SVAR_SETTING_SOLO_PROGRAM_DURATION				= "settingSoloProgramDuration";
	public static final String SVAR_SETTING_SOLO_PROGRAM_MW_DURATION			= "settingSoloProgramMwDuration";
	public static final String SVAR_SETTING_SOLO_PROGRAM_TEMPERATURE			= "settingSoloProgramTemperature";
	public static final String SVAR_SETTING_SOLO_PROGRAM_FUNCTION_NUMBER		= "settingSoloProgramFunctionNumber";
	public static final String SVAR_SETTING_SOLO_PROGRAM_CORE_TEMPERATURE		= "settingSoloProgramCoreTemperature";
	public static final String SVAR_SETTING_SOLO_PROGRAM_MW_POWER				= "settingSoloProgramMwPower";
	public static final String SVAR_SETTING_SOLO_PROGRAM_TYPE					= "settingSoloProgramType";
	public static final String SVAR_SETTING_SOLO_PROGRAM_QUICK_MW_DURATION		= "settingSoloProgramQuickMwDuration";
	public static final String SVAR_SETTING_SOLO_PROGRAM_QUICK_MW_POWER		= "settingSoloProgramQuickMwPower";
	public static final String SVAR_SETTING_SOLO_PROGRAM_OWN_NAME				= "settingSoloProgramOwnName";
	public static final String SVAR_SETTING_MAIN_MENU_FUNCTION_TEXT_IDS		= "settingMainMenuFunctionTextIds";
	public static final String SVAR_SETTING_MAIN_MENU_OWN_PROGRAM_NAMES			= "settingMainMenuOwnProgramNames";
	/**
	 * Segment 32 writes remainingTimeStepMicrowave and sets oldRemainingTimeStepMicrowave to a
	 * millisecond timestamp, but only for ovens that are neither steam nor old.
	 * handleCookingParameters resets that timestamp to zero. timeAutomaticProgram comes from
	 * segment 49 on the same ovens, and microwavePower comes from segment 33 on BM types only.
	 */
	public static final String SVAR_REMAINING_TIME_STEP_MW					= "remainingTimeStepMicrowave";
	public static final String SVAR_OLD_REMAINING_TIME_STEP_MW				= "oldRemainingTimeStepMicrowave";
	public static final String SVAR_TIME_AUTOMATIC_PROGRAM					= "timeAutomaticProgram";
	public static final String SVAR_MICROWAVE_POWER							= "microwavePower";

	/**
	 * stepRemainingTime comes from segment 32 on steam ovens, the two humidity values from segment
	 * 64 and waterLevel from segment 65. getModelInitValues seeds none of them.
	 */
	public static final String SVAR_STEP_REMAINING_TIME	= "stepRemainingTime";
	public static final String SVAR_WATER_LEVEL         = "waterLevel";
	public static final String SVAR_ACTUAL_HUMIDITY     = "actualHumidity";
	public static final String SVAR_TARGET_HUMIDITY     = "targetHumidity";

	/**
	 * Only rdMenuParameters fills the pM names, from a 50-byte segment 289 reply on steam ovens.
	 * The reply holds three groups of automatic id, text id, remaining time and shelf level, then
	 * step temperature, step, step number and total remaining time.
	 */
	public static final String SVAR_PM_AUTOMATIC_ID1     = "pMAutomaticId1";
	public static final String SVAR_PM_TEXT_ID1          = "pMTextId1";
	public static final String SVAR_PM_REMAINING_TIME1   = "pMRemainingTime1";
	public static final String SVAR_PM_SHELF_LEVEL1      = "pMShelfLevel1";
	public static final String SVAR_PM_AUTOMATIC_ID2     = "pMAutomaticId2";
	public static final String SVAR_PM_TEXT_ID2          = "pMTextId2";
	public static final String SVAR_PM_REMAINING_TIME2   = "pMRemainingTime2";
	public static final String SVAR_PM_SHELF_LEVEL2      = "pMShelfLevel2";
	public static final String SVAR_PM_AUTOMATIC_ID3     = "pMAutomaticId3";
	public static final String SVAR_PM_TEXT_ID3          = "pMTextId3";
	public static final String SVAR_PM_REMAINING_TIME3   = "pMRemainingTime3";
	public static final String SVAR_PM_SHELF_LEVEL3      = "pMShelfLevel3";
	public static final String SVAR_PM_ACTUAL_STEP_TEMP_INFO  = "pMActualStepTemp";
	public static final String SVAR_PM_ACTUAL_STEP_INFO       = "pMActualStep";
	public static final String SVAR_PM_STEP_NUMBER_INFO       = "pMStepNumber";
	public static final String SVAR_PM_REM_TIME_TOTAL_INFO    = "pMRemainingTimeTotal";

	/**
	 * Filled from bytes 2 to 4 of segment 50.
	 */
	public static final String SVAR_AUTO_PROGRAM_X_OPTION		= "xOptionAutomaticProgram";
	public static final String SVAR_AUTO_PROGRAM_Y_OPTION		= "yOptionAutomaticProgram";
	public static final String SVAR_AUTO_PROGRAM_Z_OPTION		= "zOptionAutomaticProgram";

	public BranemexOvenModel( EHSDeviceDriver driver, EHSDevice ehsDev, String type, String id )
	{
		super( driver, ehsDev, type, id );
	}

	public void release()
	{
		// The base release runs first. Then any existing reader releases its program and notifies
		// programsSynch, which wakes a thread waiting in readOwnProgramBlock before its 5 second
		// timeout.
		super.release();
	
		if ( programReader != null )
			programReader.stopReading();
	}
	
	protected Hashtable getModelInitValues(Hashtable modelInitValues) {
		// The base values are filled first, so every put below replaces a base entry with the same
		// key, such as currentPhase.
		modelInitValues = super.getModelInitValues( modelInitValues );
		// Defaults are seeded only while no EHS device is attached. With a device, the map goes
		// through reinitProperties instead and none of the oven keys below are added.
		if ( ehsDevice == null )
		{
			modelInitValues.put( "currentPhase", BYTE_ZERO );
			modelInitValues.put( SVAR_FUNCTION_ID, INTEGER_ZERO );
			modelInitValues.put( SVAR_INFO_TEXT_ID, INTEGER_ZERO );
			modelInitValues.put( SVAR_CURRENT_OWN_PROGRAM_SLOT, BYTE_ZERO);
			modelInitValues.put( SVAR_AUTOMATIC_ID, INTEGER_ZERO );
			// automaticTextId starts at -1, the same value getAutomaticTextId returns when a
			// loaded mapping fails. The other ids start at zero.
			modelInitValues.put( SVAR_AUTOMATIC_TEXT_ID, INTEGER_MINUS_ONE );
			modelInitValues.put( SVAR_AUTOMATIC_VARIANT_ID, INTEGER_ZERO );
			modelInitValues.put( SVAR_FUNCTION, BYTE_ZERO );
			modelInitValues.put( SVAR_TIMER, INTEGER_ZERO );
			modelInitValues.put( SVAR_FAILURE_NUMBER, INTEGER_ZERO );
			modelInitValues.put( SVAR_INF_DOOR_OPEN, Boolean.FALSE );
			modelInitValues.put( SVAR_INF_LOCKED, Boolean.FALSE );
			modelInitValues.put( SVAR_SETTING_LANGUAGE, BYTE_ZERO );
			modelInitValues.put( SVAR_SETTING_FSENSOR, Boolean.FALSE );
			modelInitValues.put( SVAR_SETTING_PYROLYSE, Boolean.FALSE );
			modelInitValues.put( SVAR_SETTING_LIGHT, Boolean.FALSE );
			modelInitValues.put( SVAR_SETTING_USER_EVENT, Boolean.FALSE );
			modelInitValues.put( SVAR_SETTING_TEMP_UNIT, Boolean.FALSE );
			modelInitValues.put( SVAR_SETTING_WEIGHT_UNIT, Boolean.FALSE );
			modelInitValues.put( SVAR_SETTING_KEEP_WARM, Boolean.FALSE );
			modelInitValues.put( SVAR_SETTING_PROGRAM_START, Boolean.FALSE );
			modelInitValues.put( SVAR_SETTING_CATALYSE, BYTE_ZERO );
			modelInitValues.put( SVAR_SETTING_FIRST_SETTING_DONE, Boolean.FALSE );
			modelInitValues.put( SVAR_SETTING_FAIRS_MODE, Boolean.FALSE );
			modelInitValues.put( SVAR_SETTING_PYROLYSE_REQUEST, Boolean.FALSE );
			modelInitValues.put( SVAR_SETTING_HEATING_PHASE, Boolean.FALSE );
			modelInitValues.put( SVAR_SETTING_COOLING_FAN, BYTE_ZERO );
			modelInitValues.put( SVAR_SETTING_MIN_MINDER_MELODY_NUMBER, BYTE_ZERO );
			modelInitValues.put( SVAR_SETTING_MIN_DURATION_MELODY_NUMBER, BYTE_ZERO );
			modelInitValues.put( SVAR_SETTING_MELODY_VOLUME, BYTE_ZERO );
			modelInitValues.put( SVAR_SETTING_MELODY_DURATION, BYTE_ZERO );
			modelInitValues.put( SVAR_SETTING_MELODY_INTERVAL, BYTE_ZERO );
			modelInitValues.put( SVAR_SETTING_DISPLAY_CONTRAST, BYTE_ZERO );
			modelInitValues.put( SVAR_SETTING_DISPLAY_BRIGHTNESS, BYTE_ZERO );
			modelInitValues.put( SVAR_SETTING_TIME_FORMAT, BYTE_ZERO );
			modelInitValues.put( SVAR_SETTING_DISPLAY_MODUS, Boolean.FALSE );
			modelInitValues.put( SVAR_SETTING_TIME_SYNCHRONIZED, Boolean.FALSE );
			modelInitValues.put( SVAR_SETTING_SYSTEM_LOCK_ACTIVATE, Boolean.FALSE );
			modelInitValues.put( SVAR_SETTING_SYSTEM_LOCK_STATE, BYTE_ZERO );
			modelInitValues.put( SVAR_SETTING_FUNCTION_LOCKED, Boolean.FALSE );
			modelInitValues.put( SVAR_SETTING_SOLO_PROGRAM_DURATION, INTEGER_ZERO );
			modelInitValues.put( SVAR_SETTING_SOLO_PROGRAM_TEMPERATURE, INTEGER_ZERO );
			modelInitValues.put( SVAR_SETTING_SOLO_PROGRAM_FUNCTION_NUMBER, BYTE_ZERO );
			modelInitValues.put( SVAR_SETTING_SOLO_PROGRAM_TYPE, BYTE_ZERO );
			modelInitValues.put( SVAR_SETTING_SOLO_PROGRAM_OWN_NAME, "" );
			// The main menu has four slots: setting block 2 fills indexes 0 and 1, and block 3
			// fills indexes 2 and 3.
			modelInitValues.put( SVAR_SETTING_MAIN_MENU_FUNCTION_TEXT_IDS, new int[4] );
			modelInitValues.put( SVAR_SETTING_MAIN_MENU_OWN_PROGRAM_NAMES, new String[4] );
			
			// Steam ovens get the remaining-time, water tank, spin and descaling flags. Every
			// other type gets the step number, door-lock, buzzer, spit, child safety, roast and
			// core temperature values, plus the variant entries below.
			if ( isSteamOven() )
			{
				modelInitValues.put( SVAR_INF_REMAINING_TIME_FREE, Boolean.FALSE );
				modelInitValues.put( SVAR_INF_WATER_TANK_EMPTY, Boolean.FALSE );
				modelInitValues.put( SVAR_INF_WATER_TANK_PLUGGED, Boolean.FALSE );
				modelInitValues.put( SVAR_INF_COOKING_SPIN_PLUGGED_IN, Boolean.FALSE);
				modelInitValues.put( SVAR_INF_DECALCIFYING_NECESSARY, Boolean.FALSE );
			}
			else
			{
				// init vals of non steam ovens
				modelInitValues.put( SVAR_STEP_NUMBER, BYTE_ZERO );
				modelInitValues.put( SVAR_INF_DOOR_LOCKED, Boolean.FALSE );
				modelInitValues.put( SVAR_INF_BUZZER, Boolean.FALSE );
				modelInitValues.put( SVAR_INF_TEMP_SPIT, Boolean.FALSE );
				modelInitValues.put( SVAR_INF_CHILD_SAFETY, Boolean.FALSE );
				modelInitValues.put( SVAR_INF_ROAST_PULSE, Boolean.FALSE );
				modelInitValues.put( SVAR_SET_CORE_TEMP, INTEGER_ZERO );
				modelInitValues.put( SVAR_ACTUAL_CORE_TEMP, INTEGER_ZERO );
				modelInitValues.put( SVAR_SETTING_SOLO_PROGRAM_CORE_TEMPERATURE, BYTE_ZERO );
				// The microwave step timing entries exist only for non-steam types that do not
				// contain OV_H4000, the same ovens for which segments 32 and 49 decode them.
				if ( !isOldOven() )
				{
					modelInitValues.put( SVAR_REMAINING_TIME_STEP_MW,     INTEGER_ZERO);
					modelInitValues.put( SVAR_OLD_REMAINING_TIME_STEP_MW, LONG_ZERO);
					modelInitValues.put( SVAR_TIME_AUTOMATIC_PROGRAM,     SHORT_ZERO);
				}
				// Microwave solo program and power entries are added only for BM types that are
				// not steam ovens.
				if ( isBmOven() )
				{
					modelInitValues.put( SVAR_SETTING_SOLO_PROGRAM_MW_DURATION, INTEGER_ZERO );
					modelInitValues.put( SVAR_SETTING_SOLO_PROGRAM_MW_POWER, BYTE_ZERO );
					modelInitValues.put( SVAR_SETTING_SOLO_PROGRAM_QUICK_MW_DURATION, INTEGER_ZERO );
					modelInitValues.put( SVAR_SETTING_SOLO_PROGRAM_QUICK_MW_POWER, BYTE_ZERO );
					modelInitValues.put( SVAR_MICROWAVE_POWER, BYTE_ZERO );
				}
			}
			
			// currentTemp is removed from whatever the base class supplied, so an oven model
			// starts without that variable.
			modelInitValues.remove( "currentTemp" );
		}
		else
		{
			reinitProperties( modelInitValues );
		}
		return modelInitValues;
	}
	
	/**
	 * Four setting blocks: handleSettingsData decodes blocks 0 to 3 and only logs any other block
	 * number.
	 */
	protected int getSettingBlockNumber()
	{
		return 4;
	}
	
	// Update all concerned variables
	public void handleCookingParameters( EHSMessage msg )
	{
		// Twelve bytes: status at 0, function id at 1-2, info text id at 3-4, own program slot at
		// 5, step number at 6, automatic id at 7-8, variant id at 9-10 and function at 11. Every
		// two-byte value is big-endian.
		int len = 6 * 2;
		
		byte[] data = msg.getData();
		GWUtils.assertMinimumLength( data, len);
		int pos = 0;
		int status = data[pos++] & 0xff;
		// Only status 0x80 carries parameters. Any other status changes no variable and leaves the
		// own program reader alone.
		if ( status == 0x80) // parameters valid
		{
			GWUtils.updateIntSV( this, stateVarValues, SVAR_FUNCTION_ID, ((data[pos++] & 0xff) << 8 | (data[pos++] & 0xff)) );
			
			// reset the microwave finish marker when the info text changes
			int newInfoTextId = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff);
			// Example: a stored infoTextId of 0x0105 and a new 0x0105 keep the marker. A new
			// 0x0106, a new 0, or a first message with nothing stored (read as -1) sets
			// oldRemainingTimeStepMicrowave to zero before the new id is published.
			final Integer oldInfoTextIdTmp = (Integer)queryStateVariable( SVAR_INFO_TEXT_ID );
			int oldInfoTextId = oldInfoTextIdTmp==null?-1:oldInfoTextIdTmp.intValue();
			if (newInfoTextId != oldInfoTextId || newInfoTextId < 1)
				updateSV( SVAR_OLD_REMAINING_TIME_STEP_MW, LONG_ZERO );
			GWUtils.updateIntSV( this, stateVarValues, SVAR_INFO_TEXT_ID, newInfoTextId );
			
			GWUtils.updateByteSV( this, stateVarValues, SVAR_CURRENT_OWN_PROGRAM_SLOT, data[pos++] );
			GWUtils.updateByteSV( this, stateVarValues, SVAR_STEP_NUMBER, data[pos++] );
			// getAutomaticTextId reads bytes 7-8 (or 1-2) itself and does not move pos, so the
			// variant id still comes from bytes 9-10.
			int automaticId = (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff);
			GWUtils.updateIntSV( this, stateVarValues, SVAR_AUTOMATIC_ID, automaticId );
			GWUtils.updateIntSV( this, stateVarValues, SVAR_AUTOMATIC_TEXT_ID, getAutomaticTextId( data ) );
			GWUtils.updateIntSV( this, stateVarValues, SVAR_AUTOMATIC_VARIANT_ID, (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) );
			GWUtils.updateByteSV( this, stateVarValues, SVAR_FUNCTION, data[pos++] );

			// Function id 0xFFFE on a steam oven whose extended identification gives software
			// version 1201 or 1263 triggers a menu parameter request. Its 50-byte reply arrives
			// later through segment 289 and is decoded by rdMenuParameters.
			int functionId = (data[1] & 0xff) << 8 | (data[2] & 0xff);
			if ((functionId == 0xFFFE) && isSteamOven())
			{
				int cachedSV = BranemexDeviceDriver.getSoftwareVersion( ehsDevice.getEHSDeviceProperties().getExtendedIdentification() );
				if ((cachedSV == (1201) || (cachedSV == (1263))))
				{
					readMenuParameters();
				}
			}
			// Prepare for reading the own program
			if ( data[5] == 0 )
			{
				// Byte 5 holds the own program slot plus one, so zero means no own program and any
				// existing reader releases its program.
				if ( programReader != null )
					programReader.stopReading();
			}
			else
			{
				if ( ehsDevice != null )
				{
					if ( programReader == null )
						programReader = new BranemexOvenOwnProgramReader();
					// Example: byte 5 = 3 requests slot 2. The reader is created once and reused,
					// and requestOwnProgram starts a new thread only when the slot differs from
					// the current program's. Nothing is requested while ehsDevice is null.
					programReader.requestOwnProgram( (byte)(data[5] - 1) );
				}
			}
		}
	}

	protected void handleCurrentPhase( EHSMessage msg )
	{
		byte[] data = msg.getData();
		
		// 2 bytes
		GWUtils.assertMinimumLength(data, 2);
		// Status 0x01 marks a valid phase, and other status values are ignored.
		int status = data[0] & 0xff;
		
		if ( status == 0x01 ) // phase valid
		{
			// shift phase 4/5 for old and steam ovens
			byte currentPhase = data[1];
			// Example: phase 5 on a steam or old oven is stored as 105, while other types store 5.
			// The updateByteSV call below runs for every valid phase, shifted or not.
			if ( (isOldOven() || isSteamOven()) && ( currentPhase == 4 || currentPhase == 5 ) )
				currentPhase += 100;
				GWUtils.updateByteSV( this, stateVarValues, "currentPhase", currentPhase );
		}
	}
	
	protected void handleUnspecifiedData(int segType, byte[] data)
	{
		// Each segment reads fixed offsets from byte 2 onward, mostly after
		// GWUtils.assertMinimumLength. The variant tests decide whether a segment is decoded or
		// dropped without a log entry.
		switch ( segType )
		{
			case 16:
				{
					GWUtils.assertMinimumLength( data, 5 );
					// Bytes 2, 3 and 4 are seconds, minutes and hours: 30, 2, 1 give 30 + 120 +
					// 3600 = 3750 seconds.
					int time = (data[2] & 0xff) + 60 * (data[3] & 0xff) + 3600 * (data[4] & 0xff);
					GWUtils.updateIntSV( this, stateVarValues, SVAR_TIMER, time );
				}
				break;

			// set and actual core temperature
			case 21:
				{
					// The software version is read from the device's extended identification
					// before the variant test, so ehsDevice must be set here even for non-steam
					// ovens.
					int version = BranemexDeviceDriver.getSoftwareVersion( ehsDevice.getEHSDeviceProperties().getExtendedIdentification() );

					// steam ovens report core temperatures only with software versions 1201 and 1263
					if ( isSteamOven() && ( !isSteamOven() || (version != 1201 && version != 1263)) )
						break;

					GWUtils.assertMinimumLength( data, 6 );
					// Both temperatures are big-endian 16-bit values: bytes 0x00 0xB4 give 180.
					GWUtils.updateIntSV( this, stateVarValues, SVAR_SET_CORE_TEMP, (data[2] & 0xff) << 8 | (data[3] & 0xff) );
					GWUtils.updateIntSV( this, stateVarValues, SVAR_ACTUAL_CORE_TEMP,  (data[4] & 0xff) << 8 | (data[5] & 0xff) );
				}
				break;

			case 32:
				if ( !isSteamOven() && !isOldOven() )
				{
					GWUtils.assertMinimumLength( data, 5 );
					// Uses the same seconds, minutes, hours layout as segment 16, so 0, 1, 0 give
					// 60.
					int val = (data[2] & 0xff) + 60 * (data[3] & 0xff) + 3600 * (data[4] & 0xff);
					// 	detect finish
					final Integer oldTimeIntegerTmp = (Integer)queryStateVariable( SVAR_REMAINING_TIME_STEP_MW );
					// When the previous stored value was exactly 59, the current time in
					// milliseconds goes into oldRemainingTimeStepMicrowave. A missing previous
					// value counts as 0 and sets nothing.
					int oldTime = oldTimeIntegerTmp==null?0:oldTimeIntegerTmp.intValue();
					if (oldTime == 59)
						updateSV( (SVAR_OLD_REMAINING_TIME_STEP_MW), ( new Long(System.currentTimeMillis())) );
					
					GWUtils.updateIntSV( this, stateVarValues, SVAR_REMAINING_TIME_STEP_MW, val );
					
					// remTimeOffset takes half of the first non-zero value after a zero and keeps
					// it until the time reaches zero again. For example, the values 600, 590, 0
					// set it to 300, keep 300, then reset it to 0.
					if ( val == 0 )
						remTimeOffset = 0;
					else if ( remTimeOffset == 0 )
						remTimeOffset = val / 2;
					
					// updateFinishTimeAbs(-1) runs after every microwave time update.
					updateFinishTimeAbs ( -1 );
					// This break keeps the steam branch below from running for these ovens. Old
					// ovens reach neither branch.
					break;
				}
				if ( isSteamOven() )
				{
					GWUtils.assertMinimumLength( data, 5 );
					// Steam ovens use only bytes 3 and 4 as minutes and hours, and byte 2 is not
					// added: 5 and 1 give 300 + 3600 = 3900 seconds.
					int val = ((data[3] & 0xff)*60 + (data[4] & 0xff)*3600); // seconds
					GWUtils.updateIntSV( this, getStateVariableValues(), SVAR_STEP_REMAINING_TIME, val );
				}
				break;				
				
			case 49:
				if ( !isSteamOven() && !isOldOven() )
				{
					GWUtils.assertMinimumLength( data, 6 );
					int time;
					int minutes = data[3] & 0xff;
					int hours   = data[4] & 0xff;
					// 0xFF in both bytes means no remaining time and is stored as -1.
					if ( minutes == 0xff && hours == 0xff )	// no remaining time
						time	= -1;
					else
					{
						// The low six bits are minutes, and the upper two bits only set bit 15.
						// Example: minutes byte 0x45 with hours 2 gives 5 + 120 = 125, ORed to
						// 0x807D, which the short cast stores as -32643.
						time	= (minutes & 0x3f) + 60 * hours;
						if ( (minutes & 0xc0) != 0 )
							time |= 0x8000;	// flag from the upper bits
					}
					updateSV( SVAR_TIME_AUTOMATIC_PROGRAM, new Short((short)time) );
				}
				break;				

			case 64:
				{
					GWUtils.assertMinimumLength( data, 4 );
					// Byte 3 is the actual humidity and byte 2 the target, both unsigned.
					int val = data[3] & 0xff;
					GWUtils.updateIntSV( this, stateVarValues, SVAR_ACTUAL_HUMIDITY, val );
					val = data[2] & 0xff;
					GWUtils.updateIntSV( this, stateVarValues, SVAR_TARGET_HUMIDITY, val );
				}
				break;
			case 50:
				// These three reads have no length check, so segment 50 needs at least 5 bytes or
				// an ArrayIndexOutOfBoundsException is thrown.
				GWUtils.updateByteSV( this, stateVarValues, SVAR_AUTO_PROGRAM_X_OPTION, data[2] );
				GWUtils.updateByteSV( this, stateVarValues, SVAR_AUTO_PROGRAM_Y_OPTION, data[3] );
				GWUtils.updateByteSV( this, stateVarValues, SVAR_AUTO_PROGRAM_Z_OPTION, data[4] );
				break;				

				case 65:
					GWUtils.assertMinimumLength( data, 3 );
					// The water level is an unsigned byte, 0 to 255.
					int waterLevel = data[2] & 0xff;
					GWUtils.updateIntSV( this, stateVarValues, SVAR_WATER_LEVEL, waterLevel );
					break;

				case 33:
					// new microwave power state
					if ( isBmOven() )
					{
						// Non-BM ovens drop this segment.
						GWUtils.assertMinimumLength( data, 3 );
						GWUtils.updateByteSV( this, stateVarValues, SVAR_MICROWAVE_POWER, data[2] );
					}
					break;
			
			// own program data and steam oven menu parameters
			case 289:
				// A 42-byte payload is handled as the own program block that readOwnProgramBlock
				// asked for. A 50-byte payload on a steam oven is handled as menu parameters, and
				// any other length is ignored.
				if ( data.length == 42 )
				{
					synchronized ( programsSynch )
					{
						// The value passed as slot is the low byte of expectedProgram, which
						// readOwnProgramBlock builds as cmd[6] << 8 | cmd[7], so it carries the
						// cmd[7] block counter.
						int slot = expectedProgram & 0xff;
						if ( expectedProgram != -1 && program != null )
						{
							program.handleProgramData( slot, data );
							// Setting expectedProgramDone ends the retry loop in
							// readOwnProgramBlock and lets readOwnProgram go on to the next block.
							expectedProgramDone = true;
						}
						else
						{
							if ( AbstractDeviceDriver.log != null )
								AbstractDeviceDriver.log.logError( driver.getDriverID(), 4, "Ignoring unexpected read program response!", null );
						}
						// In both branches expectedProgram is cleared and the waiting reader is
						// woken, so an unexpected reply also ends the current wait early. The
						// reader then checks expectedProgramDone to decide whether to retry.
						expectedProgram = -1;
						programsSynch.notify();
					}
				}
				else if ( isSteamOven() )
				{
					if ( data.length == 50)
					{
						rdMenuParameters(data);
					}
				}
				break;
		}
	}
	private void rdMenuParameters( byte[] data)
	{
		// From byte 2 come three groups, each a 2-byte automatic id, a 2-byte text id, a 4-byte
		// big-endian remaining time and one shelf byte. Then come a 2-byte step temperature, the
		// step, the step number and a 4-byte total remaining time. The last byte read is index 37,
		// inside the 50 bytes the caller requires.
		int pos=2; // skip the header bytes
		updateSV( SVAR_PM_AUTOMATIC_ID1, new Integer((data[pos++] & 0xff) << 8 | (data[pos++] & 0xff)) );
		updateSV( SVAR_PM_TEXT_ID1, new Integer((data[pos++] & 0xff) << 8 | (data[pos++] & 0xff)) );
		updateSV( SVAR_PM_REMAINING_TIME1, new Integer((data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8  | (data[pos++] & 0xff)) );
		// The shelf level and the two single step bytes are sign-extended, so a byte 0xFF is
		// stored as -1, not 255.
		updateSV( SVAR_PM_SHELF_LEVEL1, new Integer(data[pos++]) );
		// The spare byte follows only the first group; groups two and three are packed back to
		// back.
		pos++; // skip unused byte
		updateSV( SVAR_PM_AUTOMATIC_ID2, new Integer((data[pos++] & 0xff) << 8 | (data[pos++] & 0xff)) );
		updateSV( SVAR_PM_TEXT_ID2, new Integer((data[pos++] & 0xff) << 8 | (data[pos++] & 0xff)) );
		updateSV( SVAR_PM_REMAINING_TIME2, new Integer((data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8  | (data[pos++] & 0xff)) );
		updateSV( SVAR_PM_SHELF_LEVEL2, new Integer(data[pos++]) );
		updateSV( SVAR_PM_AUTOMATIC_ID3, new Integer((data[pos++] & 0xff) << 8 | (data[pos++] & 0xff)) );
		updateSV( SVAR_PM_TEXT_ID3, new Integer((data[pos++] & 0xff) << 8 | (data[pos++] & 0xff)) );
		updateSV( SVAR_PM_REMAINING_TIME3, new Integer((data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8  | (data[pos++] & 0xff)) );
		updateSV( SVAR_PM_SHELF_LEVEL3, new Integer(data[pos++]) );
		updateSV( SVAR_PM_ACTUAL_STEP_TEMP_INFO, new Integer((data[pos++] & 0xff) << 8 | (data[pos++] & 0xff)) );
		updateSV( SVAR_PM_ACTUAL_STEP_INFO, new Integer(data[pos++]) );
		updateSV( SVAR_PM_STEP_NUMBER_INFO, new Integer(data[pos++]) );
		updateSV( SVAR_PM_REM_TIME_TOTAL_INFO, new Integer((data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8  | (data[pos++] & 0xff)) );
	}

	protected void handleSettingsData(int block, byte[] data)
	{
		switch (block)
		{
			case 0:
			{
				// Byte offsets: 2 language, 3 and 4 bit flags, 5 cooling fan, 6 skipped, 7 to 13
				// melody and display bytes, 14 time format bits, 15 lock bits. The solo program
				// values follow at fixed offsets up to byte 34, which the 35-byte minimum covers.
				GWUtils.assertMinimumLength( data, 35 );
				int pos = 2;
				GWUtils.updateByteSV( this, stateVarValues, SVAR_SETTING_LANGUAGE, data[pos++] );
				// Each flag is one bit of byte 3, from bit 0 (0x01) to bit 7 (0x80). A byte 0x05
				// sets fSensor and light and clears the other six.
				updateSV( SVAR_SETTING_FSENSOR, (data[pos] & 0x01) != 0 ? Boolean.TRUE : Boolean.FALSE );
				updateSV( SVAR_SETTING_PYROLYSE, (data[pos] & 0x02) != 0 ? Boolean.TRUE : Boolean.FALSE );
				updateSV( SVAR_SETTING_LIGHT, (data[pos] & 0x04) != 0 ? Boolean.TRUE : Boolean.FALSE );
				updateSV( SVAR_SETTING_USER_EVENT, (data[pos] & 0x08) != 0 ? Boolean.TRUE : Boolean.FALSE );
				updateSV( SVAR_SETTING_TEMP_UNIT, (data[pos] & 0x10) != 0 ? Boolean.TRUE : Boolean.FALSE );
				updateSV( SVAR_SETTING_WEIGHT_UNIT, (data[pos] & 0x20) != 0 ? Boolean.TRUE : Boolean.FALSE );
				updateSV( SVAR_SETTING_KEEP_WARM, (data[pos] & 0x40) != 0 ? Boolean.TRUE : Boolean.FALSE );
				updateSV( SVAR_SETTING_PROGRAM_START, (data[pos] & 0x80) != 0 ? Boolean.TRUE : Boolean.FALSE );
				pos ++;
				// Catalyse is the two low bits of byte 4 (0 to 3), and bits 2 to 5 of that byte
				// are separate flags.
				GWUtils.updateByteSV( this, stateVarValues, SVAR_SETTING_CATALYSE, (byte)(data[pos] & 0x03) );
				updateSV( SVAR_SETTING_FIRST_SETTING_DONE, (data[pos] & 0x04) != 0 ? Boolean.TRUE : Boolean.FALSE );
				updateSV( SVAR_SETTING_FAIRS_MODE, (data[pos] & 0x08) != 0 ? Boolean.TRUE : Boolean.FALSE );
				updateSV( SVAR_SETTING_PYROLYSE_REQUEST, (data[pos] & 0x10) != 0 ? Boolean.TRUE : Boolean.FALSE );
				updateSV( SVAR_SETTING_HEATING_PHASE, (data[pos] & 0x20) != 0 ? Boolean.TRUE : Boolean.FALSE );
				pos ++;
				GWUtils.updateByteSV( this, stateVarValues, SVAR_SETTING_COOLING_FAN, data[pos++] );
				pos++;
				GWUtils.updateByteSV( this, stateVarValues, SVAR_SETTING_MIN_MINDER_MELODY_NUMBER, data[pos++] );
				GWUtils.updateByteSV( this, stateVarValues, SVAR_SETTING_MIN_DURATION_MELODY_NUMBER, data[pos++] );
				GWUtils.updateByteSV( this, stateVarValues, SVAR_SETTING_MELODY_VOLUME, data[pos++] );
				GWUtils.updateByteSV( this, stateVarValues, SVAR_SETTING_MELODY_DURATION, data[pos++] );
				GWUtils.updateByteSV( this, stateVarValues, SVAR_SETTING_MELODY_INTERVAL, data[pos++] );
				GWUtils.updateByteSV( this, stateVarValues, SVAR_SETTING_DISPLAY_CONTRAST, data[pos++] );
				GWUtils.updateByteSV( this, stateVarValues, SVAR_SETTING_DISPLAY_BRIGHTNESS, data[pos++] );
				// Byte 14: bits 0-1 hold the time format, bit 2 the display modus and bit 3 the
				// time synchronized flag.
				GWUtils.updateByteSV( this, stateVarValues, SVAR_SETTING_TIME_FORMAT, (byte)(data[pos] & 0x03) );
				updateSV( SVAR_SETTING_DISPLAY_MODUS, (data[pos] & 0x04) != 0 ? Boolean.TRUE : Boolean.FALSE );
				updateSV( SVAR_SETTING_TIME_SYNCHRONIZED, (data[pos] & 0x08) != 0 ? Boolean.TRUE : Boolean.FALSE );
				pos ++;
				updateSV( SVAR_SETTING_SYSTEM_LOCK_ACTIVATE, (data[pos] & 0x01) != 0 ? Boolean.TRUE : Boolean.FALSE );
				// The lock state is bits 1-2 of byte 15 shifted down, so 0x04 gives 2 and 0x06
				// gives 3.
				GWUtils.updateByteSV( this, stateVarValues, SVAR_SETTING_SYSTEM_LOCK_STATE, (byte)((data[pos] & 0x06) >> 1) );
				updateSV( SVAR_SETTING_FUNCTION_LOCKED, (data[pos] & 0x08) != 0 ? Boolean.TRUE : Boolean.FALSE );
				pos++;
				// pos is 16 here, so the solo duration comes from GWUtils.getInt at byte 16. The
				// later values use fixed offsets instead of pos.
				GWUtils.updateIntSV( this, stateVarValues, SVAR_SETTING_SOLO_PROGRAM_DURATION, GWUtils.getInt( data, pos ));
				GWUtils.updateIntSV( this, stateVarValues, SVAR_SETTING_SOLO_PROGRAM_TEMPERATURE, (data[24] & 0xff) << 8 | (data[25] & 0xff) );
				GWUtils.updateByteSV( this, stateVarValues, SVAR_SETTING_SOLO_PROGRAM_FUNCTION_NUMBER, data[26] );
				GWUtils.updateByteSV( this, stateVarValues, SVAR_SETTING_SOLO_PROGRAM_TYPE, data[29] );
				// Steam ovens skip the core temperature at byte 27. Only non-steam BM types read
				// the microwave values at bytes 20, 28, 30 and 34.
				if ( !isSteamOven() )
				{
					GWUtils.updateByteSV( this, stateVarValues, SVAR_SETTING_SOLO_PROGRAM_CORE_TEMPERATURE, data[27] );
					if ( isBmOven() )
					{
						GWUtils.updateByteSV( this, stateVarValues, SVAR_SETTING_SOLO_PROGRAM_MW_POWER, data[28] );
						GWUtils.updateIntSV( this, stateVarValues, SVAR_SETTING_SOLO_PROGRAM_MW_DURATION, GWUtils.getInt( data, 20 ));
						GWUtils.updateByteSV( this, stateVarValues, SVAR_SETTING_SOLO_PROGRAM_QUICK_MW_POWER, data[34] );
						GWUtils.updateIntSV( this, stateVarValues, SVAR_SETTING_SOLO_PROGRAM_QUICK_MW_DURATION, GWUtils.getInt( data, 30 ));
					}
				}
			}
			break;

			case 1:
			{
				GWUtils.assertMinimumLength( data, 17 );
				// The own program name is at most 15 bytes from byte 2, cut at the first zero
				// byte. The String constructor decodes it with the platform default charset.
				updateSV( SVAR_SETTING_SOLO_PROGRAM_OWN_NAME, new String(data, 2, getStringLength( data, 2, 15 )) );
			}
			break;

			case 2:
			case 3:
			{
				GWUtils.assertMinimumLength( data, 36 );

				// Block 2 fills menu indexes 0 and 1, and block 3 fills indexes 2 and 3.
				int index = (block == 2) ? 0 : 2;

				// Each entry is a big-endian id followed by a 15-byte name. Entry one uses bytes
				// 2-3 and 4-18, entry two uses bytes 19-20 and 21-35, and the 36-byte minimum
				// covers both.
				int id1   = (data[2] & 0xff) << 8 | (data[3] & 0xff);
				int id2   = (data[19] & 0xff) << 8 | (data[20] & 0xff);
				String name1 = new String(data, 4, getStringLength( data, 4, 15 ));
				String name2 = new String(data, 21, getStringLength( data, 21, 15 ));
				int[] ids = (int[])stateVarValues.get( SVAR_SETTING_MAIN_MENU_FUNCTION_TEXT_IDS );
				String[] names = (String[])stateVarValues.get( SVAR_SETTING_MAIN_MENU_OWN_PROGRAM_NAMES );
				// With no array stored yet, a new four-element array is published. Its other two
				// entries stay 0 (or null for names) until the other block arrives.
				if ( ids == null )
				{
					ids			= new int[4];
					ids[index]		= id1;
					ids[index + 1]	= id2;
					updateSV( SVAR_SETTING_MAIN_MENU_FUNCTION_TEXT_IDS, ids );
				}
				else
				{
					// An existing array is changed in place, and updateSV is called with null, but
					// only when one of the two entries differs. Equal entries cause no update.
					if ( id1 != ids[index] || id2 != ids[index + 1] )
					{
						ids[index]		= id1;
						ids[index + 1]	= id2;
						updateSV( SVAR_SETTING_MAIN_MENU_FUNCTION_TEXT_IDS, null );
					}
				}
				if ( names == null )
				{
					names			= new String[4];
					names[index]		= name1;
					names[index + 1]	= name2;
					updateSV( SVAR_SETTING_MAIN_MENU_OWN_PROGRAM_NAMES, names );
				}
				else
				{
					// name1 and name2 are never null, and a stored null entry compares as
					// different, so the first names received are always written.
					if( !name1.equals(names[index]) || !name2.equals(names[index + 1]) )
					{
						names[index]		= name1;
						names[index + 1]	= name2;
						updateSV( SVAR_SETTING_MAIN_MENU_OWN_PROGRAM_NAMES, null );
					}
				}
			}
			break;

			default:
			{
				// Any other block number changes no state variable and is only logged.
				if ( AbstractDeviceDriver.log != null )
					AbstractDeviceDriver.log.logError( driver.getDriverID(), 4, "Ignoring unexpected read setting response; use controller readSetting(block) action.", null );
			}
		}
	}

	// Return number of bytes from a zero-terminated text in data,
	// but not more than maxLen.
	static final int getStringLength(byte[] data, int startPos, int maxLen)
	{
		// Example: bytes 'A', 'B', 0 from startPos give 2, while fifteen non-zero bytes give
		// maxLen, 15. The caller must make sure startPos + maxLen bytes exist, as the length
		// checks in handleSettingsData do.
		int limit = startPos + maxLen;
		for (int i = startPos; i < limit; i++)
		{
			if (data[i] == 0)
				return i - startPos;
		}

		return maxLen;
	}

	protected void handleInformationData(byte[] data, int pos)
	{
		// 2 bytes
		GWUtils.assertMinimumLength(data, pos+2);
		// The two bytes start at the caller's pos. Door open (bit 0) and locked (bit 7) of the
		// first byte are read for every oven type.
		updateSV( SVAR_INF_DOOR_OPEN, 			 (data[pos] & 0x01) != 0 ? Boolean.TRUE : Boolean.FALSE );
		updateSV( SVAR_INF_LOCKED, 				 (data[pos] & 0x80) != 0 ? Boolean.TRUE : Boolean.FALSE );
		if ( isSteamOven() )
		{
			updateSV( SVAR_INF_REMAINING_TIME_FREE, (data[pos] & 0x02) != 0 ? Boolean.TRUE : Boolean.FALSE );
			// On steam ovens the spin and descaling bits are decoded only with software version
			// 1201 or 1263. Descaling is set when either bit 4 or bit 5 (mask 0x30) is set.
			int cachedSV = BranemexDeviceDriver.getSoftwareVersion( ehsDevice.getEHSDeviceProperties().getExtendedIdentification() );
			if ((cachedSV == (1201) || (cachedSV == (1263))))
			{
				updateSV( SVAR_INF_COOKING_SPIN_PLUGGED_IN, (data[pos] & 0x08) != 0 ? Boolean.TRUE : Boolean.FALSE );
				updateSV( SVAR_INF_DECALCIFYING_NECESSARY, 	(data[pos] & 0x30) != 0 ? Boolean.TRUE : Boolean.FALSE );
			}
			// The water tank flags are bits 2 and 3 of the second byte, which only steam ovens
			// read.
			pos++;
			updateSV( SVAR_INF_WATER_TANK_EMPTY,   	(data[pos] & 0x04) != 0 ? Boolean.TRUE : Boolean.FALSE );
			updateSV( SVAR_INF_WATER_TANK_PLUGGED, 	(data[pos] & 0x08) != 0 ? Boolean.TRUE : Boolean.FALSE );
		}
		else
		{
			// Other ovens read bits 1 to 5 of the first byte and never look at the second byte.
			updateSV( SVAR_INF_DOOR_LOCKED,	(data[pos] & 0x02) != 0 ? Boolean.TRUE : Boolean.FALSE );
			updateSV( SVAR_INF_BUZZER,			(data[pos] & 0x04) != 0 ? Boolean.TRUE : Boolean.FALSE );
			updateSV( SVAR_INF_TEMP_SPIT,		(data[pos] & 0x08) != 0 ? Boolean.TRUE : Boolean.FALSE );
			updateSV( SVAR_INF_CHILD_SAFETY,	(data[pos] & 0x10) != 0 ? Boolean.TRUE : Boolean.FALSE );
			updateSV( SVAR_INF_ROAST_PULSE,	(data[pos] & 0x20) != 0 ? Boolean.TRUE : Boolean.FALSE );
		}
	}

	protected void handleFailureData(byte[] data, int pos)
	{
		GWUtils.assertMinimumLength(data,pos+1);
		// The failure number is the unsigned byte at pos, 0 to 255.
		GWUtils.updateIntSV( this, stateVarValues, SVAR_FAILURE_NUMBER, data[pos] & 0xff );
	}

	// Request menu parameters for Steam Oven
	public void readMenuParameters()
	{
		// Any exception from sendRequest is only logged. The reply is decoded later by
		// rdMenuParameters as a 50-byte segment 289, and only on steam ovens.
		byte[] reqMenuParam     = { 0x01, 0x21, 0x0C, 0x28, 0x03, 0x02, 0x00, 0x00};

		try
		{
			ehsDevice.sendRequest( new EHSMessage( (short)704, (byte)0x40, (byte)0x30, reqMenuParam ), true );
		}
		catch (Exception e)
		{
			if(AbstractDeviceDriver.log != null)
				AbstractDeviceDriver.log.logError( driver.getDriverID(), 4,"Error reading of menu parameters.", null );
		}
	}

	/**
	 * Bitmask indicating the features of an
	 * own program that are supported by this oven
	 */
	private int getBranemexOvenOwnProgramOptionalData()
	{
		// Steam ovens pass 0, BM types 0x1F and all other types 0x0F to the BranemexOvenOwnProgram
		// constructor. 0x1F is 0x0F with bit 4 added.
		return ( isSteamOven() ? 0 : (isBmOven() ? 0x1F : 0x0F));
	}
	

	
	/**
	 * The reader holds no state of its own. It works on the outer program, expectedProgram and
	 * programsSynch fields, so each of its methods coordinates through that one monitor.
	 */
	public class BranemexOvenOwnProgramReader implements Runnable
	{
		/**
		 * The thread reads the program the field holds when it runs. readOwnProgram compares that
		 * object with the field after each block, so if a newer request replaces program, this
		 * thread stops reading the old one.
		 */
		public void run()
		{
			// read program synchronously
			readOwnProgram( program );
		}

		public void stopReading()
		{
			synchronized ( programsSynch )
			{
				if ( program != null )
				{
					// release program resources
					program.release();
					// notify wakes a reader waiting in readOwnProgramBlock without waiting for its
					// 5 second timeout; the monitor is held here, as notify requires.
					programsSynch.notify();
				}
			}
		}

		public void requestOwnProgram( byte programSlot )
		{
			boolean start	= false;
			// we may get an update even when the model is not initialized yet
			while (programsSynch == null)
			{
				// Field initializers such as programsSynch run only after the superclass
				// constructor, so a message handled before then finds it null, and this loop
				// yields until it is set.
				Thread.yield();
			}


			synchronized ( programsSynch )
			{
				// A new program and thread are created only when there is no program or the slot
				// changed. stopReading first releases the old program and wakes its reader.
				if ( program == null || program.slot != programSlot )
				{
					stopReading();
					program	= new BranemexOvenOwnProgram( BranemexOvenModel.this, programSlot, getBranemexOvenOwnProgramOptionalData() );
					start	= true;
				}
			}
			// The thread starts outside the synchronized block, and readOwnProgram takes the same
			// monitor once it runs.
			if ( start )
				startThread( this, "Branemex Oven Own Program Reader - " + getId() + " - " + programSlot);
		}
	}

	/**
	 * Created lazily by handleCookingParameters the first time a non-zero slot arrives with a
	 * device attached.
	 */
	public BranemexOvenOwnProgramReader 	programReader;
	/**
	 * The own program being read or registered. It is replaced in requestOwnProgram and read in
	 * readOwnProgram, both under programsSynch.
	 */
	public BranemexOvenOwnProgram 	   	program;
	/**
	 * -1 when no block answer is pending; otherwise slot << 8 | block from the last request, so
	 * slot 2, block 1 gives 0x0201.
	 */
	int							expectedProgram			= -1;
	/**
	 * Set false before each block request and true by handleUnspecifiedData when the 42-byte
	 * answer arrives.
	 */
	boolean						expectedProgramDone;
	/**
	 * Guards the fields above. readOwnProgramBlock waits on it, and handleUnspecifiedData and
	 * stopReading notify it.
	 */
	Object						programsSynch			= new Object();

	// read program synchronously
	void readOwnProgram( BranemexOvenOwnProgram prg /* to test object identity */ )
	{
		// The whole read holds programsSynch. Only the wait in readOwnProgramBlock releases it,
		// which lets the answer handler and requestOwnProgram run between blocks.
		synchronized ( programsSynch )
		{
			if ( program == null || program.slot == -1 )
				return;

			// cmd[6] carries the slot and cmd[7] the block counter, which starts at 0.
			byte[] cmd = {0x01,0x21,0x0C, 0x28, 0x03, 0x01, prg.slot,0x00};

			readOwnProgramBlock( prg, cmd);

			// read all available blocks
			for ( int block = 0; expectedProgramDone && prg == program && block < prg.steps && prg.slot >= 0; block++ )
			{
				// Example: with prg.steps = 3 and every answer arriving, blocks 0, 1, 2 and 3 are
				// requested. A block that fails all its attempts, a replaced program or a negative
				// slot ends the loop.
				cmd[7]++;
				readOwnProgramBlock( prg, cmd);
			}

			// Only a program that is still current is touched: it is registered with the driver's
			// bundle context, or the field is cleared if its slot is -1.
			if ( prg == program )
			{
				if ( program.slot != -1 )
					program.register(driver.getBundleContext());
				else
					program	= null;
			}
		}
	}

	private void readOwnProgramBlock( BranemexOvenOwnProgram prg, byte[] cmd )
	{
		// The caller must hold programsSynch, because wait needs the monitor; without it, wait
		// throws IllegalMonitorStateException, which the catch below only logs.
		expectedProgramDone	= false;

		// At most three attempts. The loop also stops once the answer arrives, the program is
		// replaced or its slot is negative.
		for ( int retries = 0; (expectedProgramDone == false && prg == program && prg.slot >= 0 && retries < 3); retries++ )
		{
			try
			{
				expectedProgram  = (cmd[6] & 0xff) << 8 | (cmd[7] & 0xff);
				ehsDevice.sendRequest( new EHSMessage( (short) 704, (byte)0x40, (byte)0x20, cmd ), true );
			}
			catch( Exception ex )
			{
				// A failed send clears expectedProgram, so the wait is skipped and the next
				// attempt follows at once.
				expectedProgram = -1;

				if ( AbstractDeviceDriver.log != null )
					AbstractDeviceDriver.log.logError( driver.getDriverID(), 4, "Error reading of own program.", null );
			}

			// Each attempt waits up to 5000 ms. A timeout leaves expectedProgramDone false, which
			// leads to another attempt.
			if ( expectedProgram != -1 )
			{
				try
				{
					//	Timeout 5 sec.
					programsSynch.wait( 5000 );
				}
				catch( Exception ex )
				{
					if(AbstractDeviceDriver.log != null)
						AbstractDeviceDriver.log.logError( driver.getDriverID(), 4,"Error reading of own program.", null );
				}
			}
		}
	}
	
	protected void runCustomInitialization() {
		// Only a BM oven whose deviceStatus is still initializing sends the microwave power read,
		// and it does so before the base initialization runs.
		if (DEVICE_STATUS_INITIALIZING.equals(queryStateVariable("deviceStatus")) && isBmOven()) {
			sendReadCommand(new EHSMessage((short)704, (byte)64, (byte)48, REQ_MICROWAVE_POWER));
		}
		super.runCustomInitialization();
	}

	protected int getAutomaticTextId( byte[] data)
	{
		// The mapping class is looked up at most once: getAutomaticMapping clears
		// searchAutomaticProgramMapping even when loading fails, so a failed load leaves mapping
		// null from then on.
		if (mapping == null && searchAutomaticProgramMapping) {
			mapping = getAutomaticMapping();
		}
		if (mapping != null) {
			// With a mapping, the text id comes from the automatic id at bytes 7-8. An exception
			// from the lookup is logged and yields -1.
			Integer automaticId = new Integer( (data[7] & 0xff) << 8 | (data[8] & 0xff));
			try {
				return mapping.getName(automaticId);
			}
			catch (Exception ex) {
				if(AbstractDeviceDriver.log != null)
					AbstractDeviceDriver.log.logError( driver.getDriverID(), 4,"Cannot get automatic text id mapping", ex );
			}
			return -1;
		}
		// Without a mapping, the function id at bytes 1-2 is returned, so 0x01 0x2C gives 300.
		return (data[1] & 0xff) << 8 | (data[2] & 0xff);
	}
	/**
	 * Set by getAutomaticMapping; null before the first attempt and after a failed load.
	 */
	public AutomaticProgramsMapping mapping;
	public static final String AUTOMATIC_PROGRAMS_CLASS = "com.branemex.xgw2000.services.gateway.driver.oven.map.AutomaticPrograms";
	protected boolean searchAutomaticProgramMapping  = true;

	public AutomaticProgramsMapping getAutomaticMapping()
	{
		// Cleared before the attempt, so a failure is not retried on later messages.
		searchAutomaticProgramMapping  = false;
		StringBuffer className = new StringBuffer();
		className.append(AUTOMATIC_PROGRAMS_CLASS);
		// Types starting with OV_H5000 append the type and all others append softwareVersion, so
		// version 1201 names AUTOMATIC_PROGRAMS_CLASS followed by 1201.
		if (!this.type.startsWith("OV_H5000")) {
			className.append(softwareVersion);
		}
		else {
			className.append(this.type);
		}
		Class cls = null;

		// The class is loaded through this class's class loader. Any Throwable, including a
		// ClassCastException when the class does not implement AutomaticProgramsMapping, is logged
		// and the method returns null.
		ClassLoader cl = BranemexOvenModel.class.getClassLoader();

		try {
			cls = cl.loadClass(className.toString());
			AutomaticProgramsMapping ap = (AutomaticProgramsMapping)cls.newInstance();
			dump("Loaded Automatic Mapping Class " + className + " for oven: " + type + ", version: " + softwareVersion);
			if(AbstractDeviceDriver.log != null)
				AbstractDeviceDriver.log.logInfo( driver.getDriverID(), 4, "Loaded Automatic Mapping Class " + className + " for oven: " + type + ", version: " + softwareVersion );
			return ap;
		}
		catch (Throwable th) {
			dump(th, "Problem loading class " + className + " for oven: " + type + ", version: " + softwareVersion + " from loader: " + cl);
			if(AbstractDeviceDriver.log != null)
				AbstractDeviceDriver.log.logError( driver.getDriverID(), 4,"Cannot find automatic program mapping class: " + className + " for oven: " + type + ", version: " + softwareVersion , th );
			else
				dump("Problem loading class " + className + " for oven: " + type + ", version: " + softwareVersion);
		}
		return null;
	}
	private boolean debug() {
		// Boolean.getBoolean is true only when that system property equals "true", ignoring case.
		// It is read on every call, so debug output follows the current property value.
		return Boolean.getBoolean("branemex.gateway.oven.debug");
	}
	private void dump(String msg) {
		// Output goes to standard out, and only in debug mode.
		if (debug()) 
				System.out.println(msg);
	}
	private void dump(Throwable th, String msg) {
		if (debug()) {
			dump(msg);
			if (th != null)
			th.printStackTrace();
		}
	}

	/**
	 * Handle start time
	 * @param ehxMsg
	 */
	protected void handleStartTime(EHSMessage ehxMsg) {
		super.handleStartTime(ehxMsg);
		
		// Expects startTime as a Short and deviceState as an Integer in stateVarValues; a missing
		// entry throws NullPointerException. The mask turns the short into 0 to 65535, so a stored
		// -32768 matches 0x8000.
		int startTime = ((Short)stateVarValues.get("startTime")).shortValue() & 0xffff;
		boolean startTimeAbsUpdated = false;
		// For 0x8000 startTimeAbs is zeroed. finishTimeAbs is also zeroed in deviceState 2 and
		// recomputed in any other state.
		if (startTime == 0x8000) {
			int state = ((Integer)stateVarValues.get("deviceState")).intValue();
			if (state == 2) {
				updateSV( "startTimeAbs", LONG_ZERO);
				updateSV( "finishTimeAbs", LONG_ZERO);
				startTimeAbsUpdated = true;
			}
			else {
				updateSV( "startTimeAbs", LONG_ZERO);
				updateFinishTimeAbs(-1);
				startTimeAbsUpdated = true;
			}			
		}
		// Any other start time is parsed from the message data. A parsed 0 is stored as LONG_ZERO,
		// and the finish time is then recomputed.
		if (!startTimeAbsUpdated) {
			long timeAbs = parseTimeUTC( ehxMsg.getData() );
			// parseTimeUTC already counts on the gateway's clock (currentTimeMillis with the offset).
			updateSV( "startTimeAbs", timeAbs != 0 ? new Long(timeAbs) : LONG_ZERO );
			updateFinishTimeAbs( -1 );
		}
	}
}
