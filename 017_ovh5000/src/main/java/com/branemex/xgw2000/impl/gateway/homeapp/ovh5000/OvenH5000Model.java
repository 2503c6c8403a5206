/*
 * Turns this oven's settings blocks and cooking-parameter replies into named state variables held
 * in the inherited stateVarValues store. handleSettingsData walks one block with a running offset.
 * It reads single bytes as byte or boolean settings, and reads two-byte fields through
 * updateIntSV, which returns the advanced offset for the next read. getSettingBlockNumber reports
 * the three blocks that handleSettingsData parses. handleCookingParameters decodes a fixed
 * twelve-byte layout, resets a microwave step timer whenever the info text id changes or is zero,
 * and may call readMenuParameters for steam ovens on two software versions.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.ovh5000;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceDriver;
import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceModel;
import com.branemex.xgw2000.services.gateway.driver.oven.BranemexOvenModel;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSMessage;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

public class OvenH5000Model extends BranemexOvenModel
{
	static final int CPARAM_H5000_AUTO_ID_HI = 1;
	static final int CPARAM_H5000_AUTO_ID_LO = 2;

	public OvenH5000Model(EHSDeviceDriver driver, EHSDevice device, String type, String id)
	{
		super(driver, device, type, id);
	}

	/*
	 * ****************************************************
	 * SETTINGS
	 * ****************************************************
	 */

	private static final String SVAR_SETTING_BUZZER_VOLUME = "settingBuzzerVolume";
	private static final String SVAR_SETTING_KEYTONE_VOLUME = "settingKeytoneVolume";
	private static final String SVAR_SETTING_DISPLAY_MODE = "settingDisplayMode";
	private static final String SVAR_SETTING_QMW_DURATION = "settingQuickMwDuration";
	private static final String SVAR_SETTING_QMW_POWER = "settingQuickMwPower";
	private static final String SVAR_SETTING_WATER_HARDNESS = "settingWaterHardness";
	private static final String SVAR_SETTING_STEAM_REDUCTION = "settingSteamReduction";
	private static final String SVAR_SETTING_SIZE_UNIT = "settingSizeUnit";
	private static final String SVAR_SETTING_SUPERVISION_DISPLAY = "settingSupervisionDisplay";
	private static final String SVAR_SETTING_SUPERVISION_TIMEMASTER = "settingSupervisionTimemaster";

	/**
	 * Listed in the order their two-byte fields appear in settings block 1.
	 */
	private static final String SVAR_SETTING_DEFAULT_TEMP_AUTOMATIC = "settingDefaultTemperatureAutomatic";
	private static final String SVAR_SETTING_DEFAULT_TEMP_FANHEAT = "settingDefaultTemperatureFanHeat";
	private static final String SVAR_SETTING_DEFAULT_TEMP_AUTO_ROAST = "settingDefaultTemperatureAutoRoast";
	private static final String SVAR_SETTING_DEFAULT_TEMP_FANGRILL = "settingDefaultTemperatureFanGrill";
	private static final String SVAR_SETTING_DEFAULT_TEMP_TOPHEAT = "settingDefaultTemperatureTopHeat";
	private static final String SVAR_SETTING_DEFAULT_TEMP_CONVENTIONAL = "settingDefaultTemperatureConventional";
	private static final String SVAR_SETTING_DEFAULT_TEMP_BOTTOMHEAT = "settingDefaultTemperatureBottomHeat";
	private static final String SVAR_SETTING_DEFAULT_TEMP_GRILLHALF = "settingDefaultTemperatureGrillHalf";
	private static final String SVAR_SETTING_DEFAULT_TEMP_INTENSIVEBAKE = "settingDefaultTemperatureIntensiveBake";
	private static final String SVAR_SETTING_DEFAULT_TEMP_GRILLFULL = "settingDefaultTemperatureGrillFull";
	private static final String SVAR_SETTING_DEFAULT_TEMP_DEFROST =  "settingDefaultTemperatureDefrost";
	private static final String SVAR_SETTING_DEFAULT_TEMP_FANPLUS =  "settingDefaultTemperatureFanPlus";
	private static final String SVAR_SETTING_DEFAULT_TEMP_GRILL =  "settingDefaultTemperatureGrill";
	private static final String SVAR_SETTING_DEFAULT_TEMP_GENTLEBAKE =  "settingDefaultTemperatureGentleBake";
	private static final String SVAR_SETTING_DEFAULT_TEMP_PYROLYSIS = "settingDefaultTemperaturePyrolisis";
	private static final String SVAR_SETTING_DEFAULT_TEMP_LIGHT = "settingDefaultTemperatureLight";
	private static final String SVAR_SETTING_DEFAULT_TEMP_MW = "settingDefaultTemperatureMicrowave";
	private static final String SVAR_SETTING_DEFAULT_TEMP_QUICKMW = "settingDefaultTemperatureQuickMicrowave";
	private static final String SVAR_SETTING_DEFAULT_TEMP_MWFANPLUS = "settingDefaultTemperatureMicrowaveFanPlus";
	private static final String SVAR_SETTING_DEFAULT_TEMP_MWGRILL = "settingDefaultTemperatureMicrowaveGrill";
	private static final String SVAR_SETTING_DEFAULT_TEMP_MWFANGRILL = "settingDefaultTemperatureMicrowaveFanGrill";
	private static final String SVAR_SETTING_DEFAULT_TEMP_MWAUTOROAST = "settingDefaultTemperatureMicrowaveAutoroast";

	// Default microwave power of Microwave Fan+, Grill, Fan Grill and Autoroast
	private static final String SVAR_SETTING_MW_POWER_FAN_PLUS = "settingMWPowerFanPlus";
	private static final String SVAR_SETTING_MW_POWER_GRILL = "settingMWPowerGrill";
	private static final String SVAR_SETTING_MW_POWER_FAN_GRILL = "settingMWPowerFanGrill";
	private static final String SVAR_SETTING_MW_POWER_AUTOROAST = "settingMWPowerAutoroast";

	/**
	 * Update the setting state variables<br>
	 *
	 * @param block which block to process<br>
	 * @param data the data to get values from<br>
	 */
	@Override
	protected void handleSettingsData (int block, byte[] data)
	{
		// Every block starts reading at index 2; bytes 0 and 1 are never read here.
		int offset = 2;
		// Block numbers other than 0, 1 and 2 match no case and change nothing.
		switch (block)
		{
			case 0:
				offset++; // skip one byte
				updateByteSV("settingLanguage", data[offset++]);
				// A boolean is true for any nonzero byte, so 1 and 0xFF both read as true.
				updateSV("settingTempUnit", data[offset++]!=0);
				updateSV("settingWeightUnit", data[offset++]!=0);
				updateSV("settingKeepWarm", data[offset++]!=0);;
				updateSV("settingProgramStart", data[offset++]!=0);
				updateByteSV(SVAR_SETTING_BUZZER_VOLUME, data[offset++]);
				updateByteSV(SVAR_SETTING_KEYTONE_VOLUME, data[offset++]);
				updateByteSV("settingDisplayContrast", data[offset++]);
				updateByteSV("settingDisplayBrightness", data[offset++]);
				updateByteSV("settingTimeFormat", data[offset++]);
				updateByteSV(SVAR_SETTING_DISPLAY_MODE, data[offset++]);
				updateSV("settingTimeSynchronized", data[offset++]!=0);
				updateSV("settingSystemLockActivate", data[offset++]!=0);
				updateByteSV("settingSystemLockState", data[offset++]);
				updateByteSV("settingCoolingFan", data[offset++]);
				updateSV("settingLight", data[offset++]!=0);
				updateByteSV("settingCatalyse", data[offset++]);
				updateSV("settingPyrolyseRequest", data[offset++]!=0);
				updateSV("settingHeatingPhase", data[offset++]!=0);
				// After the skipped index 2, nineteen single bytes fill indexes 3 to 21, so the
				// quick-microwave duration is read from 22-23. The six bytes after it end at index
				// 29, so block 0 needs at least 30 bytes.
				offset = updateIntSV(SVAR_SETTING_QMW_DURATION, data, offset);
				updateByteSV(SVAR_SETTING_QMW_POWER, data[offset++]);
				updateByteSV(SVAR_SETTING_WATER_HARDNESS, data[offset++]);
				updateSV(SVAR_SETTING_STEAM_REDUCTION, data[offset++]!=0);
				updateByteSV(SVAR_SETTING_SIZE_UNIT, data[offset++]);
				updateByteSV(SVAR_SETTING_SUPERVISION_DISPLAY, data[offset++]);
				updateSV(SVAR_SETTING_SUPERVISION_TIMEMASTER, data[offset++]!=0);
			break;
			case 1:
				// Block 1 is a run of two-byte fields starting at index 2; the first thirteen fill
				// indexes 2 to 27.
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_AUTOMATIC ,data, offset);
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_FANHEAT , data, offset );
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_AUTO_ROAST , data, offset );
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_FANGRILL , data, offset );
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_TOPHEAT , data, offset );
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_CONVENTIONAL , data, offset );
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_BOTTOMHEAT , data, offset );
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_GRILLHALF , data, offset );
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_INTENSIVEBAKE , data, offset );
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_GRILLFULL , data, offset );
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_DEFROST , data, offset );
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_FANPLUS , data, offset );
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_GRILL , data, offset );
				// Each offset+=2 skips a two-byte slot that is not stored, so later fields stay
				// aligned. This one covers 28-29 and puts Gentle Bake at 30-31; the last read,
				// Microwave Autoroast, ends at index 51.
				offset+=2;
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_GENTLEBAKE , data, offset );
				offset+=2;
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_PYROLYSIS , data, offset );
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_LIGHT , data, offset );
				offset+=2;
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_MW , data, offset );
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_QUICKMW , data, offset );
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_MWFANPLUS , data, offset );
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_MWGRILL , data, offset );
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_MWFANGRILL , data, offset );
				offset = updateIntSV(SVAR_SETTING_DEFAULT_TEMP_MWAUTOROAST , data, offset );
				break;
			case 2:
				// Indexes 2 to 20 are skipped, so the six power bytes are read from indexes 21 to
				// 26.
				offset+=19;

				updateByteSV("settingSoloProgramMwPower",data[offset++]);
				updateByteSV("settingSoloProgramQuickMwPower",data[offset++]);

				updateByteSV(SVAR_SETTING_MW_POWER_FAN_PLUS, data[offset++]);
				updateByteSV(SVAR_SETTING_MW_POWER_GRILL, data[offset++]);
				updateByteSV(SVAR_SETTING_MW_POWER_FAN_GRILL, data[offset++]);
				updateByteSV(SVAR_SETTING_MW_POWER_AUTOROAST, data[offset++]);

				break;
		}

	}

	/*
	 * Get the value of the settings at the offset and increment the offset value by 2
	 * to accommodate the next settings value
	 */
	private int updateIntSV(final String stateVarId, byte[] data, int offset)
	{
		int newValue = GWUtils.getShort(data, offset);
		// Callers must assign the returned offset, because Java passes offset by value and the
		// increment below would otherwise be lost.
		GWUtils.updateIntSV(this, stateVarValues, stateVarId, newValue);
		offset += 2;
		return offset;
	}

	private final void updateByteSV(final String stateVarId,final byte newValue)
	{
		// Sends byte settings to the same store as the int settings, through GWUtils.
		GWUtils.updateByteSV(this, stateVarValues, stateVarId, newValue);
	}

	protected byte[] getRequestSettingsData()
	{
		// A new array is built on each call, so a caller can change the returned bytes without
		// affecting later requests.
		final byte requestSettingsData[] = {1, 0x20, 7, 0x32, 1, 0x00};
		return requestSettingsData;
	}

	/*
	 * Number of settings blocks handled by handleSettingsData()
	 */
	@Override
	protected int getSettingBlockNumber()
	{
		// Must agree with the cases in handleSettingsData; a fourth block would match no case and
		// go unparsed.
		return 3;
	}

	/**
	 * Reads the function id from bytes 1-2, info text id 3-4, program slot 5, step number 6,
	 * automatic id 7-8, variant id 9-10 and function 11, but only when byte 0 is 0x80; other
	 * replies are ignored.
	 */
	@Override
	public void handleCookingParameters(EHSMessage message)
	{
		byte data[] = message.getData();
		// The highest index read below is 11, which matches the twelve-byte minimum.
		GWUtils.assertMinimumLength(data, 12);
		// Masking with 0xFF compares the byte as unsigned, so the signed value -128 matches 0x80.
		if ((data[0] & 0x00FF) == 0x0080)
		{
			// The two bytes combine high byte first into an unsigned 16-bit value: 0x01 and 0x2C
			// give 0x012C, which is 300.
			GWUtils.updateIntSV(this, stateVarValues, "functionId", (data[1] & 0x00FF) << 8 | (data[2] & 0x00FF));
			int newTextID = (data[3] & 0x00FF) << 8 | (data[4] & 0x00FF);
			Integer oldTextIDtmp = (Integer)queryStateVariable("infoTextId");
			// A missing infoTextId becomes -1, which no id from 0 to 65535 can equal, so the first
			// parsed reply always resets the timer below.
			int oldTextID = (oldTextIDtmp == null ? -1 : oldTextIDtmp.intValue());
			// Because ids are never negative, newTextID < 1 means id 0, which resets the timer
			// even when the id is unchanged.
			if (newTextID != oldTextID || newTextID < 1)
			{				
				updateSV("oldRemainingTimeStepMicrowave", BranemexDeviceModel.LONG_ZERO);
			}

			// Stored only after the comparison above, which needs the previous id from
			// queryStateVariable.
			GWUtils.updateIntSV(this, stateVarValues, "infoTextId", newTextID);
			GWUtils.updateByteSV(this, stateVarValues, "currentOwnProgramSlot", data[5]);
			GWUtils.updateByteSV(this, stateVarValues, "stepNumber", data[6]);

			int automaticId = ((data[7] & 0x00FF) << 8 | (data[8] & 0x00FF));

			GWUtils.updateIntSV(this, stateVarValues, "automaticId", automaticId);
			// Here getAutomaticTextId reads bytes 1-2, the same pair as functionId, not the
			// automatic id at bytes 7-8.
			GWUtils.updateIntSV(this, stateVarValues, "automaticTextId",getAutomaticTextId(data));
			GWUtils.updateIntSV(this, stateVarValues,"automaticVariantId", (data[9] & 0x00FF) << 8 | (data[10] & 0x00FF));

			GWUtils.updateByteSV(this, stateVarValues, "function", data[11]);

			// Steam ovens with software version 1201 or 1263 re-read the menu parameters on function 0xFFFE
			int functionId = (data[1] & 0x00FF) << 8 | (data[2] & 0x00FF);
			// 0xFFFE is compared with the unsigned value built from bytes 1-2, so only that exact
			// byte pair matches.
			if (functionId == 0xFFFE && isSteamOven())
			{
				// The software version is looked up only in this branch, so other replies never
				// read the extended identification.
				int softwareVersion = BranemexDeviceDriver.getSoftwareVersion(ehsDevice.getEHSDeviceProperties().getExtendedIdentification());
				if (softwareVersion == 1201||softwareVersion==1263)
					readMenuParameters();
			}
				
		}
	}

	protected int getAutomaticTextId(byte[] data)
	{
		// Protected, so a subclass can choose a different byte pair for automaticTextId.
		return (data[1] & 0x00FF) << 8 | (data[2] & 0x00FF);
	}
}
