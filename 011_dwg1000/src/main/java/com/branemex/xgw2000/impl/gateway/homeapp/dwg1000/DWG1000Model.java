/*
 * Turns EHS messages from one device into named state variables kept in the inherited
 * stateVarValues table, and seeds defaults for all of them when the model is created without an
 * EHSDevice. Each handler checks the payload length, then unpacks bits and bytes at fixed
 * positions and publishes them through updateSV or the GWUtils update helpers. A tabs count is
 * also kept in the same table and mirrored to AbstractDeviceDriver.storage under a key that
 * includes this model's id. handleDeviceStatus registers a five-minute timer whenever the status
 * byte is 5 and removes it otherwise, and timer() lowers the count by one when that timer id
 * arrives.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.dwg1000;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceModel;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.zalnoren.util.ref.TimerRef;

import java.util.Hashtable;

import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSMessage;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

/**
 * Adds device-specific decoding on top of BranemexDeviceModel, which owns stateVarValues, the
 * ehsDevice reference and the generic message dispatch.
 */
public class DWG1000Model extends BranemexDeviceModel implements DWG1000Constants {

	/**
	 * Timer id that timer() matches to decide whether a callback should decrement the tabs count.
	 */
	private final static int TIMER_DECREMENT_TABS_COUNT = 1112;
	/**
	 * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
	 */
	private final static long TABS_MIN_IN_MILLIS = 5 * 60 * 1000;

	// state variables
	public final static String SVAR_PRODUCT_TYPE = "productType";
	public final static String SVAR_CHILD_SAFETY = "childSafety";
	public final static String SVAR_POWER_FAIL = "powerFail";
	public final static String SVAR_DOOR_OPEN = "doorOpen";
	public final static String SVAR_REMOTE_CONTROL_ENABLED = "remoteControlEnabled";
	public final static String SVAR_LOCAL_CONTROL_ACTIVE = "localControlActive";

	public final static String SVAR_PROGRAM_ID = "programId";
	public final static String SVAR_GLASS_SYMBOL = "glassSymbol";
	public final static String SVAR_TEMPERATURE = "temperature";
	public final static String SVAR_DURATION = "duration";

	public final static String SVAR_LONGER_DRYING_EXTRA = "longerDryingExtra";
	public final static String SVAR_PREWASH_EXTRA = "prewashExtra";
	public final static String SVAR_SOAK_EXTRA = "soakExtra";
	public final static String SVAR_TURBO_EXTRA = "turboExtra";
	public final static String SVAR_TAB_TYPE = "tabType";
	public final static String SVAR_LONGER_DRYING_EXTRA_TIME = "longerDryingExtraTime";
	public final static String SVAR_PREWASH_EXTRA_TIME = "prewashExtraTime";
	public final static String SVAR_SOAK_EXTRA_TIME = "soakExtraTime";

	public final static String SVAR_RINSE_AID_LOW_INDICATION = "rinseAidLowIndication";
	public final static String SVAR_INSUFFICIENT_SALT_INDICATION = "insufficientSaltIndication";
	public final static String SVAR_CHECK_FILTERS_INDICATION = "checkFiltersIndication";
	public final static String SVAR_B_SPRAY_ARM_BLOCKED_INDICATION = "bSprayArmBlockedIndication";
	public final static String SVAR_M_SPRAY_ARM_BLOCKED_INDICATION = "mSprayArmBlockedIndication";
	public final static String SVAR_WATER_INLET_INDICATION = "waterInletIndication";
	public final static String SVAR_WARM_WATER_INLET_INDICATION = "warmWaterInletIndication";
	public final static String SVAR_SALT_RESERVOIR_CAP_OPEN = "saltReservoirCapOpen";

	public final static String SVAR_WATER_PROOF_FAILURE = "waterProofFailure";
	public final static String SVAR_WATER_INLET_FAILURE = "waterInletFailure";
	public final static String SVAR_DRAIN_FAILURE = "drainFailure";
	public final static String SVAR_SALT_RESERVOIR_CAP_OPEN_FAILURE = "saltReservoirCapOpenFailure";
	public final static String SVAR_B_FAILURE = "bFailure";
	public final static String SVAR_FAILURE_NUMBER = "failureNumber";

	public final static String SVAR_SETTING_SAVE_EXTRAS = "settingSaveExtras";
	public final static String SVAR_SETTING_SYSTEM_LOCK = "settingSystemLock";
	public final static String SVAR_SETTING_CHILD_LOCK = "settingChildLock";
	public final static String SVAR_SETTING_TEMPERATURE_UNIT = "settingTemperatureUnit";
	public final static String SVAR_SETTING_KEYPAD_TONE = "settingKeypadTone";
	public final static String SVAR_SETTING_STANDBY = "settingStandby";
	public final static String SVAR_SETTING_MEMORY = "settingMemory";
	public final static String SVAR_SETTING_TIME_FORMAT = "settingTimeFormat";
	public final static String SVAR_SETTING_LANGUAGE = "settingLanguage";
	public final static String SVAR_SETTING_RINSE_AID = "settingRinseAid";
	public final static String SVAR_SETTING_CHECK_FILTERS = "settingCheckFilters";
	public final static String SVAR_SETTING_BUZZER = "settingBuzzer";
	public final static String SVAR_SETTING_BRIGHTNESS = "settingBrightness";
	public final static String SVAR_SETTING_CONTRAST = "settingContrast";
	public final static String SVAR_SETTING_WATER_HARDNESS = "settingWaterHardness";
	public final static String SVAR_SETTING_MENU_PROGRAMS = "settingMenuPrograms";
	public final static String SVAR_SETTING_COUNTRY_VARIANTE = "settingCountryVariante";
	public final static String SVAR_SETTING_APPLIANCE_HIGH_LEVEL = "settingApplianceHighLevel";

	public final static String SVAR_TABS_COUNT = "tabsCount";

	/**
	 * Initial tabs count used when storage returns nothing or its read throws.
	 */
	private final static int TABS_COUNT_DEAFULT = 25;

	public DWG1000Model(EHSDeviceDriver driver, EHSDevice ehsDevice, String objType, String objID) {
		super(driver, ehsDevice, objType, objID);
	}

	/**
	 * Publishes the new count first, so a storage failure is only printed and never undoes the
	 * state variable change.
	 */
	public void handleTabsCount(int tabsCount) {
		GWUtils.updateIntSV(this, stateVarValues, SVAR_TABS_COUNT, tabsCount);
		try {
			writeTabsCountToDB(tabsCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no EHSDevice, every state variable gets a fixed starting value. With one,
	 * reinitProperties is applied to the inherited defaults instead.
	 */
	protected Hashtable getModelInitValues(Hashtable modelInitValues) {
		Hashtable defaultValues = super.getModelInitValues(modelInitValues);
		if (ehsDevice == null) {
			defaultValues.put(SVAR_PRODUCT_TYPE, new Integer(0x0E8D));
			defaultValues.put(SVAR_CHILD_SAFETY, Boolean.FALSE);
			defaultValues.put(SVAR_POWER_FAIL, BYTE_ZERO);
			defaultValues.put(SVAR_DOOR_OPEN, Boolean.FALSE);
			defaultValues.put(SVAR_REMOTE_CONTROL_ENABLED, Boolean.TRUE);
			defaultValues.put(SVAR_LOCAL_CONTROL_ACTIVE, Boolean.FALSE);
			defaultValues.put(SVAR_PROGRAM_ID, INTEGER_ZERO);
			defaultValues.put("currentPhase", BYTE_ZERO);
			defaultValues.put(SVAR_TEMPERATURE, BYTE_ZERO);
			defaultValues.put(SVAR_DURATION, INTEGER_ZERO);

			defaultValues.put(SVAR_LONGER_DRYING_EXTRA_TIME, INTEGER_ZERO);
			defaultValues.put(SVAR_PREWASH_EXTRA_TIME, INTEGER_ZERO);
			defaultValues.put(SVAR_SOAK_EXTRA_TIME, INTEGER_ZERO);
			defaultValues.put(SVAR_TAB_TYPE, BYTE_ZERO);
			defaultValues.put(SVAR_GLASS_SYMBOL, BYTE_ZERO);

			defaultValues.put(SVAR_LONGER_DRYING_EXTRA, Boolean.FALSE);
			defaultValues.put(SVAR_PREWASH_EXTRA, Boolean.FALSE);
			defaultValues.put(SVAR_SOAK_EXTRA, Boolean.FALSE);
			defaultValues.put(SVAR_TURBO_EXTRA, Boolean.FALSE);
			
			defaultValues.put(SVAR_RINSE_AID_LOW_INDICATION, Boolean.FALSE);
			defaultValues.put(SVAR_INSUFFICIENT_SALT_INDICATION, Boolean.FALSE);
			defaultValues.put(SVAR_CHECK_FILTERS_INDICATION, Boolean.FALSE);
			defaultValues.put(SVAR_B_SPRAY_ARM_BLOCKED_INDICATION, Boolean.FALSE);
			defaultValues.put(SVAR_M_SPRAY_ARM_BLOCKED_INDICATION, Boolean.FALSE);
			defaultValues.put(SVAR_WATER_INLET_INDICATION, Boolean.FALSE);
			defaultValues.put(SVAR_WARM_WATER_INLET_INDICATION, Boolean.FALSE);
			defaultValues.put(SVAR_SALT_RESERVOIR_CAP_OPEN, Boolean.FALSE);

			defaultValues.put(SVAR_WATER_INLET_FAILURE, Boolean.FALSE);
			defaultValues.put(SVAR_WATER_PROOF_FAILURE, Boolean.FALSE);
			defaultValues.put(SVAR_DRAIN_FAILURE, Boolean.FALSE);
			defaultValues.put(SVAR_SALT_RESERVOIR_CAP_OPEN_FAILURE, Boolean.FALSE);
			defaultValues.put(SVAR_B_FAILURE, Boolean.FALSE);
			defaultValues.put(SVAR_FAILURE_NUMBER, INTEGER_ZERO);
			
			defaultValues.put(SVAR_SETTING_SAVE_EXTRAS, Boolean.FALSE);
			defaultValues.put(SVAR_SETTING_SYSTEM_LOCK, Boolean.TRUE);
			defaultValues.put(SVAR_SETTING_CHILD_LOCK, Boolean.TRUE);
			defaultValues.put(SVAR_SETTING_TEMPERATURE_UNIT, BYTE_ZERO);
			defaultValues.put(SVAR_SETTING_KEYPAD_TONE, Boolean.FALSE);
			defaultValues.put(SVAR_SETTING_STANDBY, Boolean.FALSE);
			defaultValues.put(SVAR_SETTING_MEMORY, Boolean.FALSE);
			defaultValues.put(SVAR_SETTING_TIME_FORMAT, Boolean.TRUE);
			defaultValues.put(SVAR_SETTING_LANGUAGE, new Byte((byte) 1));
			defaultValues.put(SVAR_SETTING_RINSE_AID, BYTE_ZERO);
			defaultValues.put(SVAR_SETTING_CHECK_FILTERS, new Byte((byte) 30));
			defaultValues.put(SVAR_SETTING_BUZZER, new Byte((byte) 1));
			defaultValues.put(SVAR_SETTING_BRIGHTNESS, new Byte((byte) 50));
			defaultValues.put(SVAR_SETTING_CONTRAST, new Byte((byte) 50));
			defaultValues.put(SVAR_SETTING_WATER_HARDNESS, new Byte((byte) 8));
			defaultValues.put(SVAR_SETTING_MENU_PROGRAMS, new int[] { 1, 2, 3 });
			defaultValues.put(SVAR_SETTING_COUNTRY_VARIANTE, BYTE_ZERO);
			defaultValues.put(SVAR_SETTING_APPLIANCE_HIGH_LEVEL, BYTE_ZERO);

			// A failing storage read is swallowed, so obj stays null and the default of 25 is
			// used, as it also is when storage holds no value.
			Object obj = null;
			try {
				obj = readTabsCountFromDB();
			} catch (Exception e) {
			}
			defaultValues.put(SVAR_TABS_COUNT, obj != null ? obj : new Integer(TABS_COUNT_DEAFULT));
		} else {
			reinitProperties(defaultValues);
		}
		return defaultValues;
	}

	protected byte[] getRequestSettingsData() {
		return new byte[] { (byte) 0x01, (byte) 0x20, (byte) 0x07, (byte) 0x28, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
	}

	protected int getSettingBlockNumber() {
		return 3;
	}

	protected void handleBasicIdentificationRequest(EHSMessage ehsMessage) {
		byte[] data = ehsMessage.getData();
		// Requires six bytes: bytes 0 to 3 go to the base class and bytes 4 and 5 form the product
		// type here.
		GWUtils.assertMinimumLength(data, 6);
		// 00 - 03 => hardware and software identification
		super.handleBasicIdentificationRequest(ehsMessage);
		// product type
		GWUtils.updateIntSV(this, stateVarValues, SVAR_PRODUCT_TYPE, ((data[4] & 0xFF) << 8) | (data[5] & 0xFF));
	}

	/**
	 * Only a payload whose first byte is 0x80 is decoded. Any other value leaves every related
	 * state variable unchanged.
	 */
	protected void handleWashingParameters(EHSMessage ehsMessage) {
		byte[] data = ehsMessage.getData();
		GWUtils.assertMinimumLength(data, 4);
		if ((data[0] & 0xFF) == 0x80) {
			// an empty program id is ignored while the device is in one of these states
			if (data[1] == 0) {
				// When the low program-id byte is zero and deviceState is one of 3, 4, 5, 6, 7 or
				// 9, nothing in this message is applied, including the extras flags.
				int deviceState = (Integer) stateVarValues.get("deviceState");
				if (deviceState == 3 || deviceState == 4 || deviceState == 5 || deviceState == 6
						|| deviceState == 7 || deviceState == 9) {
					return;
				}
			}
			// ProgramId
			GWUtils.updateIntSV(this, stateVarValues, SVAR_PROGRAM_ID, ((data[2] & 0x03) << 8) | (data[1] & 0xFF));
			// glassSymbol
			GWUtils.updateByteSV(this, stateVarValues, SVAR_GLASS_SYMBOL, (byte) ((data[2] & 0xC) >> 2));
			// temperature
			GWUtils.updateByteSV(this, stateVarValues, SVAR_TEMPERATURE, (byte) ((data[2] & 0xF0) >> 4));

			// The four extras are bits 0 to 3 of data[3], and tabType is its top two bits. For
			// data[3]=0x83, longer drying and prewash are true, soak and turbo are false, and
			// tabType is 2.
			updateSV(SVAR_LONGER_DRYING_EXTRA, (data[3] & 0x1) != 0 ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_PREWASH_EXTRA, (data[3] & 0x2) != 0 ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_SOAK_EXTRA, (data[3] & 0x4) != 0 ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_TURBO_EXTRA, (data[3] & 0x8) != 0 ? Boolean.TRUE : Boolean.FALSE);
			GWUtils.updateByteSV(this, stateVarValues, SVAR_TAB_TYPE, (byte) ((data[3] & 0xC0) >> 6));
		}
	}

	/**
	 * Reads only the single byte at offset, so the caller chooses where the flags sit in its
	 * message.
	 */
	protected void handleInformationData(byte[] data, int offset) {
		GWUtils.assertMinimumLength(data, offset + 1);
		// doorOpen
		updateSV(SVAR_DOOR_OPEN, (data[offset] & 0x01) != 0 ? Boolean.TRUE : Boolean.FALSE);
		// remoteControlEnabled
		updateSV(SVAR_REMOTE_CONTROL_ENABLED, (data[offset] & 0x02) != 0 ? Boolean.TRUE : Boolean.FALSE);
		// localControlActive
		updateSV(SVAR_LOCAL_CONTROL_ACTIVE, (data[offset] & 0x04) == 0 ? Boolean.TRUE : Boolean.FALSE);
		// childSafety
		updateSV(SVAR_CHILD_SAFETY, (data[offset] & 0x20) != 0 ? Boolean.TRUE : Boolean.FALSE);
	}

	protected void handleFailureData(byte[] data, int offset) {
		/*
		 * "waterProofFailure", "waterInletFailure", 
		 * "drainFailure", "saltReservoirCapOpenFailure", "bFailure",
		 * "failureNumber",
		 */

		GWUtils.assertMinimumLength(data, offset + 3);
		// The first byte carries four independent failure bits, with 0x08 skipped. The next byte
		// adds bFailure from its lowest bit.
		updateSV(SVAR_WATER_PROOF_FAILURE, (data[offset] & 0x01) != 0 ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_WATER_INLET_FAILURE, (data[offset] & 0x02) != 0 ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_DRAIN_FAILURE, (data[offset] & 0x04) != 0 ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_SALT_RESERVOIR_CAP_OPEN_FAILURE, (data[offset] & 0x10) != 0 ? Boolean.TRUE : Boolean.FALSE);
		
		updateSV(SVAR_B_FAILURE, (data[++offset] & 0x01) != 0 ? Boolean.TRUE : Boolean.FALSE);
		
		offset++;
		
		// The third byte is masked with 0xFF so it reads as 0 to 255. For example, 0xC8 gives 200
		// rather than -56.
		GWUtils.updateIntSV(this, stateVarValues, SVAR_FAILURE_NUMBER, data[offset] & 0xFF);

	}

	protected void handleIndicationData(byte[] data, int offset) {
		/*
		 * "rinseAidLowIndication", "insufficientSaltIndication",
		 * "checkFiltersIndication", "bSprayArmBlockedIndication",
		 * "mSprayArmBlockedIndication", "waterInletIndication",
		 * "warmWaterInletIndication", "saltReservoirCapOpen"
		 */
		GWUtils.assertMinimumLength(data, offset + 2);
		// The first byte holds rinse aid, salt, filters and salt cap flags at bits 0x01, 0x02,
		// 0x10 and 0x40. The pre-increment on the next update moves to the second byte, which
		// holds the spray arm and water inlet flags.
		updateSV(SVAR_RINSE_AID_LOW_INDICATION, (data[offset] & 0x01) != 0 ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_INSUFFICIENT_SALT_INDICATION, (data[offset] & 0x02) != 0 ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_CHECK_FILTERS_INDICATION, (data[offset] & 0x10) != 0 ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_SALT_RESERVOIR_CAP_OPEN, (data[offset] & 0x40) != 0 ? Boolean.TRUE : Boolean.FALSE);

		updateSV(SVAR_B_SPRAY_ARM_BLOCKED_INDICATION, (data[++offset] & 0x01) != 0 ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_M_SPRAY_ARM_BLOCKED_INDICATION, (data[offset] & 0x02) != 0 ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_WATER_INLET_INDICATION, (data[offset] & 0x08) != 0 ? Boolean.TRUE : Boolean.FALSE);
		updateSV(SVAR_WARM_WATER_INLET_INDICATION, (data[offset] & 0x10) != 0 ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * blockNumber selects which fixed layout data follows. None of the three known layouts reads
	 * bytes 0 and 1.
	 */
	protected void handleSettingsData(int blockNumber, byte[] data) {
		switch (blockNumber) {
		case 0:
			GWUtils.assertMinimumLength(data, 17);

			// Any non-zero byte counts as true for the on/off settings. The other settings are
			// stored as raw signed bytes.
			updateSV(SVAR_SETTING_SAVE_EXTRAS, (data[2] != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_SETTING_SYSTEM_LOCK, (data[3] != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_SETTING_CHILD_LOCK, (data[4] != 0) ? Boolean.TRUE : Boolean.FALSE);
			GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_TEMPERATURE_UNIT, data[5]);
			updateSV(SVAR_SETTING_KEYPAD_TONE, (data[6] != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_SETTING_STANDBY, (data[7] != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_SETTING_MEMORY, (data[8] != 0) ? Boolean.TRUE : Boolean.FALSE);
			updateSV(SVAR_SETTING_TIME_FORMAT, (data[9] != 0) ? Boolean.TRUE : Boolean.FALSE);
			GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_LANGUAGE, data[10]);
			GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_RINSE_AID, data[11]);
			GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_CHECK_FILTERS, data[12]);
			GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_BUZZER, data[13]);

			GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_RINSE_AID, data[11]);

			GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_BRIGHTNESS, data[14]);
			GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_CONTRAST, data[15]);
			GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_WATER_HARDNESS, data[16]);
			break;
		case 1:
			GWUtils.assertMinimumLength(data, 8);
			// settingMenuPrograms
			int progId1 = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
			int progId2 = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
			int progId3 = ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);

			// The stored array, normally the {1, 2, 3} default seeded at init, is overwritten
			// element by element. A change is signalled only when at least one id differs, so an
			// identical response triggers no update.
			int[] currentMenuPrograms = (int[]) stateVarValues.get(SVAR_SETTING_MENU_PROGRAMS);
			if (currentMenuPrograms == null) {
				updateSV(SVAR_SETTING_MENU_PROGRAMS, new int[] { progId1, progId2, progId3 });
			} else if (progId1 != currentMenuPrograms[0]
					|| progId2 != currentMenuPrograms[1]
					|| progId3 != currentMenuPrograms[2]) {
				currentMenuPrograms[0] = progId1;
				currentMenuPrograms[1] = progId2;
				currentMenuPrograms[2] = progId3;
				updateSV(SVAR_SETTING_MENU_PROGRAMS, null); // array was changed in place
			}
			break;
		case 2:
			GWUtils.assertMinimumLength(data, 4);
			// Both bytes are stored unchanged as signed bytes.
			GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_COUNTRY_VARIANTE, data[2]);
			GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_APPLIANCE_HIGH_LEVEL, data[3]);
			break;

		default:
			// Unknown block numbers are only logged, and only when a log is installed. No state
			// variable changes.
			if (AbstractDeviceDriver.log != null) {
				AbstractDeviceDriver.log.logError(driver.getDriverID(), 4,
						"Ignoring unexpected read setting response; use controller readSetting(block) action.", null);
			}
			break;
		}
	}
	
	
	/**
	 * The storage key is a two-part path whose second part is set to this model's id before every
	 * read or write, so each model reads and writes its own tabs count entry.
	 */
	private static String[] dbPath = { "DW_G1000.TABS_COUNT", null };
	private Object readTabsCountFromDB() throws Exception {
		dbPath[1] = this.id;
		return AbstractDeviceDriver.storage.getValue(dbPath);
	}

	private void writeTabsCountToDB(int tabsCount) throws Exception {
		dbPath[1] = this.id;
		AbstractDeviceDriver.storage.setValue(dbPath, new Integer(tabsCount), (byte) 4);
	}
	
	private void decrementTabsCount() {
		// read tabsCount from stateVar
		// reduce its value by 1
		// update stateVar and db
		int tabsCount = (Integer) stateVarValues.get(SVAR_TABS_COUNT);
		handleTabsCount(tabsCount - 1);
	}
	
	public void timer(int timerID) {
		// The base class handles its own timer ids first. Only TIMER_DECREMENT_TABS_COUNT is acted
		// on here.
		super.timer(timerID);
		
		if (timerID == TIMER_DECREMENT_TABS_COUNT) {
			decrementTabsCount();			
		}
	}
	
	protected void handleDeviceStatus(EHSMessage ehsMessage) {
		// The base handling runs before data[0] is read here. This method reads data[0] itself
		// without a length check of its own.
		super.handleDeviceStatus(ehsMessage);
		byte[] data = ehsMessage.getData();		
		
		int newState = data[0] & 0xFF;			
		
		// Every status-5 message calls notifyAfter with TABS_MIN_IN_MILLIS for the decrement timer
		// id. Any other status byte calls removeListener for that id.
		if (newState == 5) {
			// start 5 min timer for decrementing the tabsCount
			TimerRef.notifyAfter(this, TABS_MIN_IN_MILLIS, TIMER_DECREMENT_TABS_COUNT);
		} else {
			TimerRef.removeListener(this, TIMER_DECREMENT_TABS_COUNT);
		}		
	}
}
