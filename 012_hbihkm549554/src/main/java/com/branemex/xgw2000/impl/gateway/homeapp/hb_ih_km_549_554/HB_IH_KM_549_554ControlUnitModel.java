/*
 * Turns the raw byte messages of a device with up to six plates into named state variables of a
 * gateway device model. Each handle method gets a byte array, decodes bit masks or byte fields,
 * and publishes the results through updateSV or the typed update helpers below. Those helpers only
 * call updateSV when the stored value differs. Per-plate values use six-entry key arrays indexed
 * 0..5. Power step text depends on two pieces of shared state, plateSteps and doubled, so a change
 * to either re-renders the stored steps. oldState carries deviceState across lock and unlock
 * messages.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.hb_ih_km_549_554;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceModel;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;

import java.util.Calendar;
import java.util.Hashtable;

import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.mbs.services.device.abstractdriver.AbstractDeviceModel;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSMessage;
import org.mbs.services.ehs.driver.EHSDeviceDriver;
import org.mbs.services.ehs.driver.EHSDeviceModel;

public class HB_IH_KM_549_554ControlUnitModel extends BranemexDeviceModel implements HBConstants {

    /**
     * Key for the timer state variable, a Short built in handleUnspecifiedData from three byte
     * fields weighted 1, 60 and 3600.
     */
    public static final String SVAR_SHORT_TIMER = "shortTimer";

    /**
     * Every per-plate key array uses the same layout: index i holds the key for plate i+1
     * (prefixes p1..p6). The init loop and the plate handlers index with 0..5, so each array needs
     * exactly six entries.
     */
    public static final String[] SVAR_POWER_STEP = new String[] {
        "p1.powerStep",
        "p2.powerStep",
        "p3.powerStep",
        "p4.powerStep",
        "p5.powerStep",
        "p6.powerStep",
    };

    public static final String[] SVAR_REMAINING_HEAT = new String[] {
        "p1.remainingHeat",
        "p2.remainingHeat",
        "p3.remainingHeat",
        "p4.remainingHeat",
        "p5.remainingHeat",
        "p6.remainingHeat",
    };

    public static final String[] SVAR_AUTO_HEAT = new String[] {
        "p1.autoHeat",
        "p2.autoHeat",
        "p3.autoHeat",
        "p4.autoHeat",
        "p5.autoHeat",
        "p6.autoHeat",
    };

    public static final String[] SVAR_VARIO = new String[] {
        "p1.vario",
        "p2.vario",
        "p3.vario",
        "p4.vario",
        "p5.vario",
        "p6.vario",
    };

    public static final String[] SVAR_POT_DETECTION = new String[] {
        "p1.potDetection",
        "p2.potDetection",
        "p3.potDetection",
        "p4.potDetection",
        "p5.potDetection",
        "p6.potDetection",
    };

    public static final String[] SVAR_BOOSTER = new String[] {
        "p1.booster",
        "p2.booster",
        "p3.booster",
        "p4.booster",
        "p5.booster",
        "p6.booster"
    };

    public static final String[] SVAR_MEM_FUNCTION = new String[] {
        "p1.memFunction",
        "p2.memFunction",
        "p3.memFunction",
        "p4.memFunction",
        "p5.memFunction",
        "p6.memFunction"
    };

    public static final String[] SVAR_OFF_BY_TIME_LIMIT = new String[] {
        "p1.offByTimeLimit",
        "p2.offByTimeLimit",
        "p3.offByTimeLimit",
        "p4.offByTimeLimit",
        "p5.offByTimeLimit",
        "p6.offByTimeLimit",
    };

    public static final String[] SVAR_INDUCTION_POWER_REDUCTION = new String[] {
        "p1.inductionPowerReduction",
        "p2.inductionPowerReduction",
        "p3.inductionPowerReduction",
        "p4.inductionPowerReduction",
        "p5.inductionPowerReduction",
        "p6.inductionPowerReduction",
    };

    /**
     * Filled with bits 0x01 and 0x80 of the fifth byte of a plate message, so its value is 0, 1,
     * 128 or 129.
     */
    public static final String[] SVAR_EPIC = new String[] {
        "p1.epic",
        "p2.epic",
        "p3.epic",
        "p4.epic",
        "p5.epic",
        "p6.epic",
    };

    /**
     * Holds epoch milliseconds from parseTimeAbs, or 0 when the device sends FF FF or 00 00.
     */
    public static final String[] SVAR_START_TIME = new String[] {
        "p1.startTime",
        "p2.startTime",
        "p3.startTime",
        "p4.startTime",
        "p5.startTime",
        "p6.startTime",
    };

    /**
     * Holds a total in minutes, as a Short, from parseTimeRel.
     */
    public static final String[] SVAR_REMAINING_TIME = new String[] {
        "p1.remainingTime",
        "p2.remainingTime",
        "p3.remainingTime",
        "p4.remainingTime",
        "p5.remainingTime",
        "p6.remainingTime",
    };

    public static final String SVAR_FAIL_LONG_TIME = "failLongTime";
    public static final String SVAR_FAIL_CALIBRATION = "failCalibration";
    public static final String SVAR_FAIL_HARDWARE = "failHardware";
    public static final String SVAR_FAIL_XIC = "failXic";
    public static final String SVAR_FAIL_MSG_C = "failMsgC";
    public static final String SVAR_FAIL_MSG_LT = "failMsgLT";
    public static final String SVAR_STOP_AND_GO = "stopAndGo";
    public static final String SVAR_LOCKED = "lockedState";
    public static final String SVAR_POWER_STEP_DOUBLING = "powerStepDoubling";
    public static final String SVAR_DEMO_MODE = "demoMode";
    public static final String SVAR_POWER_STEPS = "powerSteps";
    public static final String SVAR_MIC2 = "mic2";
    /**
     * Written from getPlatesNumber, which can yield 3, 4, 5 or 6; the no-device default is 4.
     */
    public static final String SVAR_PLATES = "plates";

    public static final String SVAR_SETTING_ALL_DEF = "settingAllDef";
    public static final String SVAR_SETTING_BUZZER_USER_OP = "settingBuzzerUserOp";
    public static final String SVAR_SETTING_BUZZER_POT_SENSOR = "settingBuzzerPotSensor";
    public static final String SVAR_SETTING_TIME_BUZZER = "settingTimeBuzzer";
    public static final String SVAR_SETTING_LOCK = "settingLock";
    public static final String SVAR_SETTING_REGISTRATION = "settingRegistration";
    public static final String SVAR_SETTING_POWER_STEP_DEF = "settingPowerStepDef";
    public static final String SVAR_SETTING_AUTO_HEAT = "settingAutoHeat";
    public static final String SVAR_SETTING_REMAINING_HEAT_H = "settingRemainingHeatH";
    public static final String SVAR_SETTING_TIMER_START = "settingTimerStart";
    public static final String SVAR_SETTING_TIMER_FUNCTION = "settingTimerFunction";

    public static final String SVAR_FAIL_SENSOR0 = "failSensor0";
    public static final String SVAR_FAIL_SENSOR1 = "failSensor1";
    public static final String SVAR_FAIL_SENSOR2 = "failSensor2";
    public static final String SVAR_FAIL_SENSOR3 = "failSensor3";
    public static final String SVAR_FAIL_SENSOR4 = "failSensor4";
    public static final String SVAR_FAIL_SENSOR5 = "failSensor5";
    public static final String SVAR_FAIL_SENSOR6 = "failSensor6";
    public static final String SVAR_FAIL_SENSOR7 = "failSensor7";
    public static final String SVAR_FAIL_SENSOR8 = "failSensor8";
    public static final String SVAR_FAIL_SENSOR9 = "failSensor9";
    public static final String SVAR_FAIL_SENSOR10 = "failSensor10";
    public static final String SVAR_FAIL_SENSOR11 = "failSensor11";
    public static final String SVAR_FAIL_SENSOR12 = "failSensor12";
    public static final String SVAR_FAIL_SENSOR13 = "failSensor13";
    public static final String SVAR_FAIL_SENSOR14 = "failSensor14";
    public static final String SVAR_FAIL_SENSOR15 = "failSensor15";
    public static final String SVAR_FAIL_SENSOR16 = "failSensor16";
    public static final String SVAR_FAIL_EEPROM_READ = "failEepromRead";
    public static final String SVAR_FAIL_EEPROM_WRITE = "failEepromWrite";
    public static final String SVAR_FAIL_CHECKSUM1 = "failChecksum1";
    public static final String SVAR_FAIL_CHECKSUM2 = "failChecksum2";
    public static final String SVAR_FAIL_CHECKSUM3 = "failChecksum3";
    public static final String SVAR_FAIL_RELAY_K1 = "failRelayK1";
    public static final String SVAR_FAIL_RELAY_K2 = "failRelayK2";
    public static final String SVAR_FAIL_RELAY_K3 = "failRelayK3";
    public static final String SVAR_FAIL_RELAY_K4 = "failRelayK4";
    public static final String SVAR_FAIL_RELAY_K5 = "failRelayK5";
    public static final String SVAR_FAIL_RELAY_K6 = "failRelayK6";
    public static final String SVAR_FAIL_RELAY_K7 = "failRelayK7";
    public static final String SVAR_FAIL_RELAY_K8 = "failRelayK8";
    public static final String SVAR_FAIL_MULTIPLEX = "failMultiplex";
    public static final String SVAR_FAIL_AD = "failAD";
    /**
     * Takes the low nibble of diagnosis byte 9; the paired reason key below takes the high nibble
     * of the same byte.
     */
    public static final String SVAR_FAIL_CILIBRATION_SENSOR_POS = "failCilibrationSensorPos";
    public static final String SVAR_FAIL_CILIBRATION_SENSOR_REASON = "failCilibrationSensorReason";
    public static final String SVAR_FAIL_LONG_TIME_OP = "failLongTimeOp";
    /**
     * Holds nine bytes of diagnosis block 1 decoded as a String.
     */
    public static final String SVAR_SOFTWARE_VERSION_ASCII = "softwareVersionASCII";

    /**
     * Last raw power step (1..24) of each plate, or 0 when the plate last reported no step. It is
     * kept so the step text can be redrawn when the doubling mode changes, without waiting for a
     * new plate message.
     */
    private int[] plateSteps = new int[6];

    public HB_IH_KM_549_554ControlUnitModel(EHSDeviceDriver driver, EHSDevice ehsDevice, String deviceName, String deviceClass) {
        super(driver, ehsDevice, deviceName, deviceClass);
    }

    /**
     * Only fills defaults when no device is attached. With a device, reinitProperties from the
     * inherited model prepares the properties instead.
     */
    protected Hashtable getModelInitValues(Hashtable props) {
        props = super.getModelInitValues(props);
        if (ehsDevice == null) {
            // defaults when no device is attached.
            props.put(SVAR_SHORT_TIMER, EHSDeviceModel.SHORT_ZERO);
            // The default types must match what the update helpers later cast the stored value to.
            // That is why the power step gets the String "0": updateStringSV casts it to String,
            // and an Integer there would fail the cast. Flags use Boolean and start times use the
            // long zero.
            for (int i = 0; i < 6; ++i) {
                props.put(SVAR_POWER_STEP[i], "0");
                props.put(SVAR_REMAINING_HEAT[i], AbstractDeviceModel.INTEGER_ZERO);
                props.put(SVAR_AUTO_HEAT[i], Boolean.FALSE);
                props.put(SVAR_VARIO[i], AbstractDeviceModel.INTEGER_ZERO);
                props.put(SVAR_POT_DETECTION[i], AbstractDeviceModel.INTEGER_ZERO);
                props.put(SVAR_BOOSTER[i], Boolean.FALSE);
                props.put(SVAR_MEM_FUNCTION[i], Boolean.FALSE);
                props.put(SVAR_OFF_BY_TIME_LIMIT[i], Boolean.FALSE);
                props.put(SVAR_INDUCTION_POWER_REDUCTION[i], Boolean.FALSE);
                props.put(SVAR_EPIC[i], AbstractDeviceModel.INTEGER_ZERO);
                props.put(SVAR_START_TIME[i], BranemexDeviceModel.LONG_ZERO);
                props.put(SVAR_REMAINING_TIME[i], EHSDeviceModel.SHORT_ZERO);
            }
            props.put(SVAR_FAIL_LONG_TIME, Boolean.FALSE);
            props.put(SVAR_FAIL_CALIBRATION, Boolean.FALSE);
            props.put(SVAR_FAIL_HARDWARE, Boolean.FALSE);
            props.put(SVAR_FAIL_XIC, Boolean.FALSE);
            props.put(SVAR_FAIL_MSG_C, "");
            props.put(SVAR_FAIL_MSG_LT, "");
            props.put(SVAR_STOP_AND_GO, AbstractDeviceModel.INTEGER_ZERO);
            props.put(SVAR_LOCKED, Boolean.FALSE);
            props.put(SVAR_POWER_STEP_DOUBLING, Boolean.FALSE);
            props.put(SVAR_DEMO_MODE, Boolean.FALSE);
            props.put(SVAR_POWER_STEPS, new Integer(9));
            props.put(SVAR_MIC2, Boolean.FALSE);
            props.put(SVAR_PLATES, new Integer(4));

            props.put(SVAR_SETTING_ALL_DEF, Boolean.FALSE);
            props.put(SVAR_SETTING_BUZZER_USER_OP, Boolean.FALSE);
            props.put(SVAR_SETTING_BUZZER_POT_SENSOR, Boolean.FALSE);
            props.put(SVAR_SETTING_TIME_BUZZER, AbstractDeviceModel.INTEGER_ZERO);
            props.put(SVAR_SETTING_LOCK, AbstractDeviceModel.INTEGER_ZERO);
            props.put(SVAR_SETTING_REGISTRATION, AbstractDeviceModel.INTEGER_ZERO);
            props.put(SVAR_SETTING_POWER_STEP_DEF, new Integer(4));
            props.put(SVAR_SETTING_AUTO_HEAT, AbstractDeviceModel.INTEGER_ZERO);
            props.put(SVAR_SETTING_REMAINING_HEAT_H, Boolean.FALSE);
            props.put(SVAR_SETTING_TIMER_START, AbstractDeviceModel.INTEGER_ZERO);
            props.put(SVAR_SETTING_TIMER_FUNCTION, AbstractDeviceModel.INTEGER_ZERO);

            props.put(SVAR_FAIL_SENSOR0, Boolean.FALSE);
            props.put(SVAR_FAIL_SENSOR1, Boolean.FALSE);
            props.put(SVAR_FAIL_SENSOR2, Boolean.FALSE);
            props.put(SVAR_FAIL_SENSOR3, Boolean.FALSE);
            props.put(SVAR_FAIL_SENSOR4, Boolean.FALSE);
            props.put(SVAR_FAIL_SENSOR5, Boolean.FALSE);
            props.put(SVAR_FAIL_SENSOR6, Boolean.FALSE);
            props.put(SVAR_FAIL_SENSOR7, Boolean.FALSE);
            props.put(SVAR_FAIL_SENSOR8, Boolean.FALSE);
            props.put(SVAR_FAIL_SENSOR9, Boolean.FALSE);
            props.put(SVAR_FAIL_SENSOR10, Boolean.FALSE);
            props.put(SVAR_FAIL_SENSOR11, Boolean.FALSE);
            props.put(SVAR_FAIL_SENSOR12, Boolean.FALSE);
            props.put(SVAR_FAIL_SENSOR13, Boolean.FALSE);
            props.put(SVAR_FAIL_SENSOR14, Boolean.FALSE);
            props.put(SVAR_FAIL_SENSOR15, Boolean.FALSE);
            props.put(SVAR_FAIL_SENSOR16, Boolean.FALSE);
            props.put(SVAR_FAIL_EEPROM_READ, Boolean.FALSE);
            props.put(SVAR_FAIL_EEPROM_WRITE, Boolean.FALSE);
            props.put(SVAR_FAIL_CHECKSUM1, Boolean.FALSE);
            props.put(SVAR_FAIL_CHECKSUM2, Boolean.FALSE);
            props.put(SVAR_FAIL_CHECKSUM3, Boolean.FALSE);
            props.put(SVAR_FAIL_RELAY_K1, Boolean.FALSE);
            props.put(SVAR_FAIL_RELAY_K2, Boolean.FALSE);
            props.put(SVAR_FAIL_RELAY_K3, Boolean.FALSE);
            props.put(SVAR_FAIL_RELAY_K4, Boolean.FALSE);
            props.put(SVAR_FAIL_RELAY_K5, Boolean.FALSE);
            props.put(SVAR_FAIL_RELAY_K6, Boolean.FALSE);
            props.put(SVAR_FAIL_RELAY_K7, Boolean.FALSE);
            props.put(SVAR_FAIL_RELAY_K8, Boolean.FALSE);
            props.put(SVAR_FAIL_MULTIPLEX, Boolean.FALSE);
            props.put(SVAR_FAIL_AD, Boolean.FALSE);

            props.put(SVAR_FAIL_CILIBRATION_SENSOR_POS, AbstractDeviceModel.INTEGER_ZERO);
            props.put(SVAR_FAIL_CILIBRATION_SENSOR_REASON, new Integer(1));
            props.put(SVAR_FAIL_LONG_TIME_OP, AbstractDeviceModel.INTEGER_ZERO);

            props.put(SVAR_SOFTWARE_VERSION_ASCII, "");

            // Removes time and temperature keys from the no-device defaults; no code in this class
            // writes them.
            props.remove("startTimeAbs");
            props.remove("finishTimeAbs");
            props.remove(SVAR_START_TIME);
            props.remove(SVAR_REMAINING_TIME);
            props.remove("targetTemp");
            props.remove("currentTemp");
            props.remove("displayedTemp");
        }
        else {
            reinitProperties(props);
        }

        return props;
    }

    /**
     * Resets oldState before delegating, so a lock seen earlier no longer restores a saved state
     * on unlock. It then overrides deviceState for two byte patterns: first byte 0x90 with third
     * byte 0x0D gives 1, and first byte 5 with third byte 39 gives 39. Other messages keep what
     * the inherited handler set. Bytes 0 and 2 are read without a length check, so the message
     * needs at least three bytes.
     */
    protected void handleDeviceStatus(EHSMessage ehsMsg) { 
    	oldState = -1;
	    super.handleDeviceStatus(ehsMsg);
	    byte[] msgData = ehsMsg.getData();
	    if ( (msgData[0] & 0xFF) == 0x90 && (msgData[2] & 0xFF) == 0x0D ) {
	        updateSV("deviceState", new Integer(1));
	    }
		else if ( (msgData[0] & 0xFF) == 5 && (msgData[2] & 0xFF) == 39 ){
			updateSV("deviceState", new Integer(39));
		}
    }
    
    /**
     * Decodes only the byte at offs. Bits 0x02, 0x04, 0x08 and 0x80 become the long-time,
     * calibration, hardware and XIC failure flags; other bits are ignored. For example, 0x0A sets
     * long-time and hardware to true and the other two to false.
     */
    protected void handleFailureData(byte[] status, int offs) {
        GWUtils.assertMinimumLength(status, offs + 1);
        updateSV(SVAR_FAIL_LONG_TIME, (status[offs] & 0x02) == 0 ? Boolean.FALSE : Boolean.TRUE);
        updateSV(SVAR_FAIL_CALIBRATION, (status[offs] & 0x04) == 0 ? Boolean.FALSE : Boolean.TRUE);
        updateSV(SVAR_FAIL_HARDWARE, (status[offs] & 0x08) == 0 ? Boolean.FALSE : Boolean.TRUE);
        updateSV(SVAR_FAIL_XIC, (status[offs] & 0x80) == 0 ? Boolean.FALSE : Boolean.TRUE);

        // TODO: SVAR_FAIL_MSG_C, SVAR_FAIL_MSG_LT.
    }

    /**
     * -1 means no state is saved. Any other value is the deviceState value seen when a lock began,
     * written back on unlock.
     */
    int oldState = -1;

    /**
     * Reads two bytes starting at offs: a flag byte, then the plate-count byte. Lock handling
     * swaps deviceState to 0x91 while locked and restores the saved value afterwards.
     */
    protected void handleInformationData(byte[] status, int offs) {
        GWUtils.assertMinimumLength(status, offs + 2);
        updateSV(SVAR_STOP_AND_GO, (status[offs] & 0x04) == 0 ? AbstractDeviceModel.INTEGER_ZERO : AbstractDeviceModel.INTEGER_ONE);
        boolean lockedState = (status[offs] & 0x08) != 0;
        updateSV(SVAR_LOCKED, lockedState ? Boolean.TRUE : Boolean.FALSE);
        if (lockedState) {
        	// The state is saved only on the first locked message. Otherwise a repeated locked
        	// message would save 0x91 itself and the original state would be lost. The cast needs
        	// deviceState to be stored as an Integer.
        	if (oldState == -1) {
        		oldState = ((Integer)queryStateVariable("deviceState")).intValue();
        	}
        	updateSV("deviceState", new Integer(0x91));
        }
        else{
        	// Restores the saved state once, then clears it so later unlocked messages leave
        	// deviceState alone.
        	if (oldState > -1){
        		updateSV("deviceState", new Integer(oldState));
        		oldState = -1;
        	}
        }
        // doubled is assigned inside the updateSV argument. The old value is captured first so the
        // check after it can tell whether the mode flipped.
        boolean oldDoubled = doubled;
        updateSV(SVAR_POWER_STEP_DOUBLING, (doubled = (status[offs] & 0x10) != 0) ? Boolean.TRUE : Boolean.FALSE);
        if (oldDoubled != doubled){
			// refresh the shown power steps for the new doubling mode
			for (int i = 0; i < 6; i++){
				// Plates at step 0 keep the text "0", which is the same in both modes, so they are
				// skipped.
				if (plateSteps[i] != 0){
					updateStringSV(SVAR_POWER_STEP[i], mapPowerStep(plateSteps[i]));
				}
			}
        }
        updateSV(SVAR_DEMO_MODE, (status[offs] & 0x20) == 0 ? Boolean.FALSE : Boolean.TRUE);
        updateSV(SVAR_MIC2, (status[offs] & 0x80) == 0 ? Boolean.FALSE : Boolean.TRUE);

        offs += 1;
        // Only bits 0x01 to 0x0E of the second byte matter to getPlatesNumber.
        int plateCount = getPlatesNumber(status[offs]);
        updateSV(SVAR_PLATES, new Integer(plateCount));
    }

    /**
     * Masks bits 1 to 3 with 0x0E and maps the known patterns. For example, 0x0B gives 0x0A and
     * returns 5. Any other pattern falls to the default, where bit 0 adds one. For example, 0x05
     * gives 0x04, so the result is 4+1=5, and 0x00 gives 4.
     */
    private int getPlatesNumber(byte data){
    	int tmp = data & 0xE;
		int number;
		switch(tmp){
			case 0x02:
				number = 4;
				break;
			case 0x06:
				number = 6;
				break;
			case 0x0a:
				number = 5;
				break;
			case 0x0c:
				number = 3;
				break;
			default:
				// 4 plates, or 5 if the lowest bit is set
				number = 4 + (data & 1);
				break;
		}
		return number;
    }

    /**
     * Fixed request bytes; a fresh array is built on each call.
     */
    protected byte[] getRequestSettingsData() {
        return new byte[] {
            (byte) 0x01,
            (byte) 0x20,
            (byte) 0x07,
            (byte) 0x16,
            (byte) 0x01, (byte) 0x00
        };
    }

    /**
     * Reports one block. handleSettingsData decodes only block 0 and logs any other block number.
     */
    protected int getSettingBlockNumber() {
        return 1;
    }

    /**
     * Doubling flag shared by handleInformationData, handleSettingsData and mapPowerStep. Either
     * handler may change it, and mapPowerStep reads it on each call.
     */
    boolean doubled = false;
    /**
     * Block 0 needs at least 19 bytes. Bytes 7 to 10 and byte 15 are not decoded. "All default" is
     * true only when byte 2 equals exactly 0x09. The other boolean settings are true for any
     * nonzero byte.
     */
    protected void handleSettingsData(int block, byte[] settingsData) {
        switch (block) {
        case 0:
            GWUtils.assertMinimumLength(settingsData, 19);
            updateBoolSV(SVAR_SETTING_ALL_DEF, settingsData[2] == (byte) 0x09);
            updateBoolSV(SVAR_SETTING_BUZZER_USER_OP, settingsData[3] != (byte) 0x00);
            updateBoolSV(SVAR_SETTING_BUZZER_POT_SENSOR, settingsData[4] != (byte) 0x00);
            GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_TIME_BUZZER, settingsData[5]);
            GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_LOCK, settingsData[6]);

            GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_REGISTRATION, settingsData[11]);
            GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_POWER_STEP_DEF, settingsData[12]);
            GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_AUTO_HEAT, settingsData[13]);
            updateBoolSV(SVAR_SETTING_REMAINING_HEAT_H, settingsData[14] != (byte) 0x00);
            GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_TIMER_START, settingsData[16]);
            GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_TIMER_FUNCTION, settingsData[17]);

            // doubled is set before the comparison. The steps are redrawn only when updateBoolSV
            // reports a change, which also happens the first time, when no value was stored yet.
            boolean updated = updateBoolSV(SVAR_POWER_STEP_DOUBLING, doubled = settingsData[18] != (byte) 0x00);
            if (updated) {
            	for (int i = 0; i < 6; i++){
            		if (plateSteps[i] != 0){
            			updateStringSV(SVAR_POWER_STEP[i], mapPowerStep(plateSteps[i]));
            		}
            	}
            }

            break;
        default:
            // The shared log may be absent, so the error is only logged when it exists.
            if (AbstractDeviceDriver.log != null) {
                AbstractDeviceDriver.log.logError(driver.getDriverID(), 4, "Ignoring unexpected read setting response; use controller readSetting(block) action.", null);
            }
            break;
        }
    }

    /**
     * Returns true when it published, meaning the key had no value or a different one. The stored
     * value must be a Boolean or the cast fails.
     */
    boolean updateBoolSV(String stateVarId, boolean newValue) {
        Boolean old = (Boolean) stateVarValues.get(stateVarId);
        if (old == null || old.booleanValue() != newValue) {
            updateSV(stateVarId, newValue ? Boolean.TRUE : Boolean.FALSE);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Needs at least 11 bytes, and byte 1 selects the block. Block 0 packs one flag per bit:
     * sensors 0 to 15 in bytes 2 and 3, sensor 16 in byte 4 bit 0, EEPROM and checksums in byte 5,
     * and relays K1 to K8 in byte 6. Block 1 carries the version text.
     */
    protected void handleDiagnosisData(EHSMessage ehsMsg) {
        byte[] data = ehsMsg.getData();
        GWUtils.assertMinimumLength(data, 11);
        switch (data[1]) {
            case (byte) 0x00:
                updateBoolSV(SVAR_FAIL_SENSOR0, (data[2] & (byte) 0x01) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_SENSOR1, (data[2] & (byte) 0x02) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_SENSOR2, (data[2] & (byte) 0x04) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_SENSOR3, (data[2] & (byte) 0x08) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_SENSOR4, (data[2] & (byte) 0x10) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_SENSOR5, (data[2] & (byte) 0x20) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_SENSOR6, (data[2] & (byte) 0x40) != (byte) 0x00);
                // Both (byte) 0x80 and the data byte sign-extend when promoted to int. The AND is
                // still nonzero exactly when bit 7 is set.
                updateBoolSV(SVAR_FAIL_SENSOR7, (data[2] & (byte) 0x80) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_SENSOR8, (data[3] & (byte) 0x01) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_SENSOR9, (data[3] & (byte) 0x02) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_SENSOR10, (data[3] & (byte) 0x04) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_SENSOR11, (data[3] & (byte) 0x08) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_SENSOR12, (data[3] & (byte) 0x10) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_SENSOR13, (data[3] & (byte) 0x20) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_SENSOR14, (data[3] & (byte) 0x40) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_SENSOR15, (data[3] & (byte) 0x80) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_SENSOR16, (data[4] & (byte) 0x01) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_EEPROM_READ, (data[5] & (byte) 0x01) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_EEPROM_WRITE, (data[5] & (byte) 0x02) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_CHECKSUM1, (data[5] & (byte) 0x04) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_CHECKSUM2, (data[5] & (byte) 0x08) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_CHECKSUM3, (data[5] & (byte) 0x10) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_RELAY_K1, (data[6] & (byte) 0x01) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_RELAY_K2, (data[6] & (byte) 0x02) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_RELAY_K3, (data[6] & (byte) 0x04) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_RELAY_K4, (data[6] & (byte) 0x08) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_RELAY_K5, (data[6] & (byte) 0x10) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_RELAY_K6, (data[6] & (byte) 0x20) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_RELAY_K7, (data[6] & (byte) 0x40) != (byte) 0x00);
                updateBoolSV(SVAR_FAIL_RELAY_K8, (data[6] & (byte) 0x80) != (byte) 0x00);
                // Multiplex and AD faults need the byte to be exactly 0x01. Any other value,
                // including other nonzero values, stores false.
                updateBoolSV(SVAR_FAIL_MULTIPLEX, data[7] == (byte) 0x01);
                updateBoolSV(SVAR_FAIL_AD, data[8] == (byte) 0x01);
                GWUtils.updateIntSV(this, stateVarValues, SVAR_FAIL_CILIBRATION_SENSOR_POS, data[9] & (byte) 0x0F);
                // Shifts the high nibble down. For example, byte 9 = 0x35 stores position 5 and
                // reason 3.
                GWUtils.updateIntSV(this, stateVarValues, SVAR_FAIL_CILIBRATION_SENSOR_REASON, (data[9] & 0xF0) >> 4);
                GWUtils.updateIntSV(this, stateVarValues, SVAR_FAIL_LONG_TIME_OP, data[10]);

                break;
            case (byte) 0x01 :
                String oldVersion = (String) stateVarValues.get(SVAR_SOFTWARE_VERSION_ASCII);
                // Takes bytes 2 to 10 and decodes them with the platform default charset.
                String newVersion = new String(data, 2, 9);
                // only update if changed
                if (!newVersion.equals(oldVersion)) {
                    updateSV(SVAR_SOFTWARE_VERSION_ASCII, newVersion);
                }

                break;
            default:
                if (AbstractDeviceDriver.log != null) {
                    AbstractDeviceDriver.log.logError(driver.getDriverID(), 4, "Ignoring unexpected diagnostics data block.", null);
                }
                break;
        }
    }

    /**
     * Turns a raw step into display text. Step 1 always gives "1". With doubling, the step becomes
     * (step+1)/2, and a half value gets a trailing dot. For example, 4 gives 2.5, shown as "2.", 5
     * gives "3", and 20 gives 10.5, shown as "10.". Values of 10 or more get a leading '1' and
     * lose 10. Without doubling, 12 gives "12".
     */
    String mapPowerStep(int step) {
        if (step == 1) {
            return "1";
        }
        else {
            StringBuffer buff = new StringBuffer(2);
            float fstep = doubled ? (step + 1) / 2.0f : step;
            if (fstep >= 10) {
                buff.append('1');
                fstep -= 10.0f;
            }
            int istep = (int) fstep;
            buff.append((char) ('0' + istep));
            if (fstep > istep) {
                buff.append('.');
            }
            return buff.toString();
        }
    }

    /**
     * timerInc marks a countdown that started from 0. While it is set, each positive timer value
     * gets 60 added.
     */
    private boolean timerInc = false;
    private short timer = 0;

    /**
     * Message ids 0x130 and 0x131 carry diagnostic payloads after a two-byte header. Other
     * messages are dispatched by length (5 or 6) and then by the selector in byte 1. A length 5
     * message with selector 0x10 is the timer, with selectors 0x32 to 0x37 it is plate status, and
     * a length 6 message with selectors 0x38 to 0x3D is plate times.
     */
    protected void handleUnspecifiedData(int mid, byte[] data) {
        if (0x130 == mid) { // this is the diagnostic data..
            // data needs at least two bytes; a shorter array gives a negative array size.
            byte[] payload = new byte[data.length - 2];
            System.arraycopy(data, 2, payload, 0, data.length - 2);
            processBlock128(payload);
            updateSV("diagnosticData128", payload);
        }
        else if (0x131 == mid) {
            byte[] payload = new byte[data.length - 2];
            System.arraycopy(data, 2, payload, 0, data.length - 2);
            updateSV("diagnosticData129", payload);
        }
        else {
            switch (data.length) {
                case 5 :
                    switch (data[1]) {
                        case (byte)0x10 :
                            // Worked case: the stored timer is 0 and the bytes are s=0, m=5, h=0.
                            // The timer becomes 300, plus 60, so 360, and timerInc stays set. A
                            // later message with m=1 gives 60+60=120 and clears timerInc. A
                            // following s=30 then stores 30 unchanged.
                            if (timer == 0){
                                timerInc = true;
                            }        
                            timer = (short)(data[2] + data[3] * 60 + data[4] * 3600);
                            if (timer > 0 && timerInc){
                                timer += 60;
                            }
                            if (data[3] == 1 || timer == 0){
                                timerInc = false;
                            }
                            updateShortSV(SVAR_SHORT_TIMER, timer);
                            break;
                        case (byte) 0x32: // 50
                        case (byte) 0x33: // 51
                        case (byte) 0x34: // 52
                        case (byte) 0x35: // 53
                        case (byte) 0x36: // 54
                        case (byte) 0x37: // 55
                            // Maps selectors 0x32 to 0x37 to plates 0 to 5.
                            int index = data[1] - 0x32;
                            // Outside 1..24, byte 2 is stored as remaining heat and the step shows
                            // "0". Inside the range, remaining heat is forced to 0.
                            if (data[2] >= 0x01 && data[2] <= 0x18){ // we count from 1..24
                                plateSteps[index] = data[2];
                                updateStringSV(SVAR_POWER_STEP[index], mapPowerStep(data[2]));
                                GWUtils.updateIntSV(this, stateVarValues, SVAR_REMAINING_HEAT[index], 0);
                            }
                            else{
                                if (plateSteps != null){
                                    plateSteps[index] = 0;
                                }
                                updateStringSV(SVAR_POWER_STEP[index], "0");
                                GWUtils.updateIntSV(this, stateVarValues, SVAR_REMAINING_HEAT[index], data[2]);
                            }
                            updateBoolSV(SVAR_AUTO_HEAT[index], (data[3] & 0x01) != 0);
                            // Bit 0x02 adds 1 and bit 0x04 adds 2, so vario is 0 to 3.
                            int vario = 0;
                            if ( (data[3] & 0x02) != 0 ){
                                vario++;
                            }
                            if ( (data[3] & 0x04) != 0 ){		
                                vario += 2;
                            }
                            GWUtils.updateIntSV(this, stateVarValues, SVAR_VARIO[index], vario);
                            // Four bits add fixed weights, so pot ranges from 0 to 10. For
                            // example, 0x08 together with 0x10 gives 3, the same as 0x20 alone.
                            int pot = 0;
                            if ( (data[3] & 0x08) != 0 ){
                                pot++;
                            }
                            if ( (data[3] & 0x10) != 0 ){
                                pot += 2;
                            }
                            if ( (data[3] & 0x20) != 0 ){
                                pot += 3;
                            }
                            if ( (data[4] & 0x01) != 0 ){
                                pot += 4;
                            }
                            GWUtils.updateIntSV(this, stateVarValues, SVAR_POT_DETECTION[index], pot);
                            // Either bit 0x40 or bit 0x80 counts as booster on.
                            updateBoolSV(SVAR_BOOSTER[index], (data[3] & 0xc0) != 0);
                            updateBoolSV(SVAR_OFF_BY_TIME_LIMIT[index], (data[4] & 0x02) != 0);
                            updateBoolSV(SVAR_MEM_FUNCTION[index], (data[4] & 0x04) != 0);
                            updateBoolSV(SVAR_INDUCTION_POWER_REDUCTION[index], (data[4] & 0x08) != 0);
                            GWUtils.updateIntSV(this, stateVarValues, SVAR_EPIC[index], data[4] & 0b10000001);
                            break;
                        default:
                            if (AbstractDeviceDriver.log != null) {
                                AbstractDeviceDriver.log.logError(driver.getDriverID(), 4, "Ignoring unexpected 0x02C0 5 data block.", null);
                            }
                            break;
                    }
                    break;
                    case 6 :
                        switch (data[1]) {
                            case (byte) 0x38 : // 56
                            case (byte) 0x39 : // 57
                            case (byte) 0x3A : // 58
                            case (byte) 0x3B : // 59
                            case (byte) 0x3C : // 60
                            case (byte) 0x3D : // 61
                                // Maps selectors 0x38 to 0x3D to plates 0 to 5. Bytes 2 and 3
                                // encode the start time, and bytes 4 and 5 encode the remaining
                                // time.
                                int index = data[1] - 0x38;
                                updateLongSV(SVAR_START_TIME[index], parseTimeAbs(data[2], data[3]));
                                updateShortSV(SVAR_REMAINING_TIME[index], parseTimeRel(data[4], data[5]));
                                break;
                            default:
                                if (AbstractDeviceDriver.log != null) {
                                    AbstractDeviceDriver.log.logError(driver.getDriverID(), 4, "Ignoring unexpected 0x02C0 6 data block.", null);
                                }
                                break;
                        }
                        break;
                        // Any other length is only logged, and the length is included in the
                        // message.
                        default :
                            if (AbstractDeviceDriver.log != null) {
                                AbstractDeviceDriver.log.logError(driver.getDriverID(), 4, "Ignoring unexpected 0x02C0 "+data.length+" data block.", null);
                            }
                            break;
            }
        }
    }

    /**
     * FF FF or 00 00 means no time and returns 0. Otherwise the low six bits of b1 are minutes, b2
     * is hours, and either of the top two bits of b1 makes the time absolute. For an absolute
     * time, only the hour and minute of the current Calendar are replaced, so the seconds and
     * milliseconds of now remain. A result earlier than now moves one day ahead. For example,
     * b1=0x5E and b2=7 give 07:30 today or tomorrow. A relative time adds the offset to now:
     * b1=0x1E and b2=1 give now plus 90 minutes.
     */
    long parseTimeAbs(byte b1, byte b2) {
        if ( (b1 == (byte)0xFF && b2 == (byte)0xFF) || (b1 == 0x00 && b2 == 0x00) ) {
            return 0;
        }
        else {
            int minutes = b1 & 0b00111111;
            boolean absolute = (b1 & 0b11000000) != 0;
            int hours = (int) b2 & 0xFF;
            long current = currentTimeMillis();
            if (absolute) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.MINUTE, minutes);
                calendar.set(Calendar.HOUR_OF_DAY, hours);
                long absTime = calendar.getTime().getTime();
                if (absTime < current) {
                    absTime += (1000L * 60 * 60 * 24); // next day
                }
                return absTime;
            }
            else {
                return current + minutes * 60 * 1000 + hours * 60 * 60 * 1000;
            }
        }
    }

    /**
     * Same byte layout as parseTimeAbs, but the top two bits of b1 are ignored and the result is
     * total minutes. For example, b1=0x1E and b2=2 give 150.
     */
    short parseTimeRel(byte b1, byte b2) {
        if ( (b1 == (byte)0xFF && b2 == (byte)0xFF) || (b1 == 0x00 && b2 == 0x00) ) {
            return 0;
        }
        else {
            int minutes = b1 & 0b00111111;
            int hours = (int) b2 & 0xFF;
            return (short) (minutes + hours * 60);
        }
    }

    /**
     * Publishes only when the key has no value or a different one. The stored value must be a
     * Long, which is why the start-time defaults use the long zero.
     */
    void updateLongSV(String stateVarId, long newValue) {
        Long old = (Long) stateVarValues.get(stateVarId);
        if (old == null || old.longValue() != newValue) {
            updateSV(stateVarId, new Long(newValue));
        }
    }

    /**
     * Same rule as updateLongSV, for Short values, as used by the timer and remaining-time keys.
     */
    void updateShortSV(String stateVarId, short newValue) {
        Short old = (Short) stateVarValues.get(stateVarId);
        if (old == null || old.shortValue() != newValue) {
            updateSV(stateVarId, new Short(newValue));
        }
    }

    /**
     * Same rule, compared with equals. Every power step key therefore needs a String default.
     */
    void updateStringSV(String stateVarId, String newValue) {
        String old = (String) stateVarValues.get(stateVarId);
        if (old == null || !old.equals(newValue)) {
            updateSV(stateVarId, newValue);
        }
    }

    /**
     * The empty body means remaining time never produces a finish time through the inherited
     * logic.
     */
    protected void updateFinishTimeAbs(long remaining) {
        // not used for this device.
    }
}
