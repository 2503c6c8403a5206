package com.branemex.xgw2000.impl.gateway.homeapp.tdt4898;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceModel;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;

import java.util.Hashtable;

import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.mbs.services.device.abstractdriver.AbstractDeviceModel;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSMessage;
import org.mbs.services.ehs.driver.EHSDeviceDriver;
import org.mbs.services.ehs.driver.EHSDeviceModel;

/**
 * Handler for Branemex EHS clothes dryer (TDT4898).
 */
public class TDT4898Model extends BranemexDeviceModel implements TDT4898Constants
{
    // state variable names
    public static final String SVAR_PROGRAM_ID = "programId";
    public static final String SVAR_DRYING_STEP = "dryingStep";
    public static final String SVAR_EXTRA_SHORT = "extraShort";
    public static final String SVAR_EXTRA_LOW_TEMPERATURE = "extraLowTemperature";
    public static final String SVAR_EXTRA_ELECTRONIC_SAVINGS = "extraElectronicSavings";
    public static final String SVAR_DRYING_TIME = "dryingTime";

    public static final String SVAR_FAIL_WATER_LEVEL = "failWaterLevel";
    public static final String SVAR_FAIL_TECHNICAL = "failTechnical";
    public static final String SVAR_FAIL_UNKNOWN = "failUnknown";
    public static final String SVAR_FAIL_NO_LOAD = "failNoLoad";
    
    public static final String SVAR_INF_DOOR_OPEN = "infDoorOpen";
    public static final String SVAR_INF_REMOTE_CONTROL = "infRemoteControl";
    public static final String SVAR_INF_LOCAL_CONTROL = "infLocalControl";
    
    public static final String SVAR_IND_CLEAN_SIEVE = "indCleanSieve";
    public static final String SVAR_IND_CLEAN1 = "indClean1";
    public static final String SVAR_IND_CLEAN2 = "indClean2";

    public static final String SVAR_SHORT_KEY_PROGRAM_ID = "shortKeyProgramId";
    public static final String SVAR_SHORT_KEY_DRYING_STEP = "shortKeyDryingStep";
    public static final String SVAR_SHORT_KEY_EXTRA_SHORT = "shortKeyExtraShort";
    public static final String SVAR_SHORT_KEY_EXTRA_LOW_TEMPERATURE = "shortKeyExtraLowTemperature";
    public static final String SVAR_SHORT_KEY_EXTRA_ELECTRONIC_SAVINGS = "shortKeyExtraElectronicSavings";
    public static final String SVAR_SHORT_KEY_DRYING_TIME = "shortKeyDryingTime";

    public static final String SVAR_SETTING_BUZZER = "settingBuzzer";
    public static final String SVAR_SETTING_LANGUAGE = "settingLanguage";
    public static final String SVAR_SETTING_DISPLAY_CONTRAST = "settingDisplayContrast";
    public static final String SVAR_SETTING_DISPLAY_BRIGHTNESS = "settingDisplayBrightness";
    public static final String SVAR_SETTING_STANDBY = "settingStandby";
    public static final String SVAR_SETTING_CODE = "settingCode";
    public static final String SVAR_SETTING_TIME = "settingTime";
    public static final String SVAR_SETTING_BUZZER_ON_OFF = "settingBuzzerOnOff";
    public static final String SVAR_SETTING_REMOTE_CONTROL = "settingRemoteControl";
    public static final String SVAR_SETTING_HEATER_RATING = "settingHeaterRating";
    public static final String SVAR_SETTING_DRYING_LEVEL_COTTON = "settingDryingLevelCotton";
    public static final String SVAR_SETTING_DRYING_LEVEL_MIN_IRON = "settingDryingLevelMinIron";
    public static final String SVAR_SETTING_EXT_COOL_DOWN = "settingExtCoolDown";
    public static final String SVAR_SETTING_AIRWAYS_INDICATOR = "settingAirwaysIndicator";
    public static final String SVAR_SETTING_ANTI_CREASE = "settingAntiCrease";
    public static final String SVAR_SETTING_KEYPAD_TONE = "settingKeypadTone";

    // model attributes
    byte expectedShortKey = 0;
    /**
     * shortKeyLock guards expectedShortKey. A value of 0 means no short key reply is awaited, and
     * 1..4 is the 1-based key whose reply is awaited. initShortKeys and handleUnspecifiedData only
     * touch it while holding this lock.
     */
    Object shortKeyLock = new Object();
    
    /**
     * Constructs a new dryer handler instance.
     * 
     * @param driver
     *            the owning device driver.
     * @param ehsDevice
     *            the EHS device implementation.
     * @param mdnsId
     *            the device type.
     * @param miowareId
     *            the device id.
     */
    public TDT4898Model(EHSDeviceDriver driver, EHSDevice ehsDevice, String mdnsId, String miowareId)
    {
        super(driver, ehsDevice, mdnsId, miowareId);
    }
    
    /**
     * Returns final initial model values. Builds on values provided by super.
     * 
     * @param initValues the values reported by the super class; updated by this method.
     * @return the final initial model values.
     * @see EHSDeviceModel#getModelInitValues(Hashtable)
     */
    protected Hashtable getModelInitValues(Hashtable initValues)
    {
        initValues = super.getModelInitValues(initValues);
        if (ehsDevice == null)
        {   // build default values:
            // These defaults are only used without an EHS device; otherwise the values come from
            // reinitProperties.
            initValues.put("currentPhase", EHSDeviceModel.BYTE_ZERO);
            initValues.put(SVAR_PROGRAM_ID, AbstractDeviceModel.INTEGER_ZERO);
            initValues.put(SVAR_DRYING_STEP, EHSDeviceModel.BYTE_ZERO);
            initValues.put(SVAR_EXTRA_SHORT, Boolean.FALSE);
            initValues.put(SVAR_EXTRA_LOW_TEMPERATURE, Boolean.FALSE);
            initValues.put(SVAR_EXTRA_ELECTRONIC_SAVINGS, Boolean.FALSE);
            initValues.put("remainingTime", EHSDeviceModel.SHORT_ZERO);

            initValues.put(SVAR_FAIL_WATER_LEVEL, Boolean.FALSE);
            initValues.put(SVAR_FAIL_TECHNICAL, Boolean.FALSE);
            initValues.put(SVAR_FAIL_UNKNOWN, Boolean.FALSE);
            initValues.put(SVAR_FAIL_NO_LOAD, Boolean.FALSE);

            initValues.put(SVAR_INF_DOOR_OPEN, Boolean.FALSE);
            initValues.put(SVAR_INF_REMOTE_CONTROL, Boolean.FALSE);
            initValues.put(SVAR_INF_LOCAL_CONTROL, Boolean.FALSE);

            initValues.put(SVAR_IND_CLEAN_SIEVE, Boolean.FALSE);
            initValues.put(SVAR_IND_CLEAN1, Boolean.FALSE);
            initValues.put(SVAR_IND_CLEAN2, Boolean.FALSE);
            
            // There are four slots, one per short key 1..4 requested by initShortKeys;
            // handleUnspecifiedData writes slot key-1.
            initValues.put(SVAR_SHORT_KEY_PROGRAM_ID, new int[4]);
            initValues.put(SVAR_SHORT_KEY_DRYING_STEP, new byte[4]);
            initValues.put(SVAR_SHORT_KEY_EXTRA_SHORT, new boolean[4]);
            initValues.put(SVAR_SHORT_KEY_EXTRA_LOW_TEMPERATURE, new boolean[4]);
            initValues.put(SVAR_SHORT_KEY_EXTRA_ELECTRONIC_SAVINGS, new boolean[4]);
            initValues.put(SVAR_SHORT_KEY_DRYING_TIME, new int[4]);

            initValues.put(SVAR_SETTING_BUZZER, EHSDeviceModel.BYTE_ZERO);
            initValues.put(SVAR_SETTING_LANGUAGE, EHSDeviceModel.BYTE_ZERO);
            initValues.put(SVAR_SETTING_DISPLAY_CONTRAST, EHSDeviceModel.BYTE_ZERO);
            initValues.put(SVAR_SETTING_DISPLAY_BRIGHTNESS, EHSDeviceModel.BYTE_ZERO);
            initValues.put(SVAR_SETTING_STANDBY, EHSDeviceModel.BYTE_ZERO);
            initValues.put(SVAR_SETTING_CODE, EHSDeviceModel.BYTE_ZERO);
            initValues.put(SVAR_SETTING_TIME, EHSDeviceModel.BYTE_ZERO);
            initValues.put(SVAR_SETTING_BUZZER_ON_OFF, EHSDeviceModel.BYTE_ZERO);
            initValues.put(SVAR_SETTING_REMOTE_CONTROL, EHSDeviceModel.BYTE_ZERO);
            initValues.put(SVAR_SETTING_HEATER_RATING, EHSDeviceModel.BYTE_ZERO);
            initValues.put(SVAR_SETTING_DRYING_LEVEL_COTTON, EHSDeviceModel.BYTE_ZERO);
            initValues.put(SVAR_SETTING_DRYING_LEVEL_MIN_IRON, EHSDeviceModel.BYTE_ZERO);
            initValues.put(SVAR_SETTING_EXT_COOL_DOWN, EHSDeviceModel.BYTE_ZERO);
            initValues.put(SVAR_SETTING_AIRWAYS_INDICATOR, EHSDeviceModel.BYTE_ZERO);
            initValues.put(SVAR_SETTING_ANTI_CREASE, EHSDeviceModel.BYTE_ZERO);
            initValues.put(SVAR_SETTING_KEYPAD_TONE, EHSDeviceModel.BYTE_ZERO);

            // some values provided by super that don't make sense with a dryer:
            initValues.remove("targetTemp");
            initValues.remove("currentTemp");
            initValues.remove("displayedTemp");
        }
        else
        {   // reinitialize the properties from the existing values
            reinitProperties(initValues);
        }
        return initValues;
    }

    /**
     * {@inheritDoc}
     * 
     * <p> Returns {@code {0x01, 0x20, 0x07, 0x20, 0x01, 0x00}} for the TDT4898.</p>
     * 
     * @see BranemexDeviceModel#getRequestSettingsData()
     */
    protected byte[] getRequestSettingsData()
    {
        return new byte[] {0x01, 0x20, 0x07, 0x20, 0x01, 0x00};
    }
    
    /**
     * {@inheritDoc}
     * Returns setting block number 1.
     */
    protected int getSettingBlockNumber()
    {
        return 1;
    }

    /**
     * Handles the washing parameters message of the dryer.
     * 
     * Index   Size(Bytes)   Name
     *  0          1          DataBlockType (0x80)
     *  2          1          program id
     *  3          1          drying step
     *  4          1          extra option flags
     *  5          1          drying time minutes
     *  6          1          drying time hours
     */
    protected void handleWashingParameters(EHSMessage msg)
    {
        byte[] data = msg.getData();
        TDT4898DriverActivator.debug("[handleWashingParameters] >> data: ", data);
        
        // verify min data size (counts)
        GWUtils.assertMinimumLength(data, 7);

        // verify datablock type
        if ((0xff & data[0]) != 0x80)
        {
            // A block of any other type is ignored without updating anything. Byte 1 is never
            // read, so 7 bytes suffice for index 6.
            return; // bad datablock type
        }

        // program id
        GWUtils.updateIntSV(this, stateVarValues, SVAR_PROGRAM_ID, 0xff & data[2]);
        
        GWUtils.updateByteSV(this, stateVarValues, SVAR_DRYING_STEP, data[3]);

        // extra option flags
        updateSV(SVAR_EXTRA_SHORT, (data[4] & (1 << 0)) != 0 ? Boolean.TRUE : Boolean.FALSE);
        updateSV(SVAR_EXTRA_LOW_TEMPERATURE, (data[4] & (1 << 1)) != 0 ? Boolean.TRUE : Boolean.FALSE);
        updateSV(SVAR_EXTRA_ELECTRONIC_SAVINGS, (data[4] & (1 << 2)) != 0 ? Boolean.TRUE : Boolean.FALSE);

        // drying time in minutes from hours and minutes
        short remainingMinutes = (short) ((0xff & data[6]) * 60 + (0xff & data[5]));
        // Drying time is hours * 60 + minutes: 2 h 15 min gives 135. The largest value, 255 * 60 +
        // 255 = 15555, fits in a short.
        updateSV(SVAR_DRYING_TIME, new Short(remainingMinutes));
    }
    
    /**
     * Handles information data.
     * 
     * The information flags are read from the byte after the given offset:
     *  door open = bit 0, remote control = bit 1, local control = bit 2.
     */
    protected void handleInformationData(byte[] data, int offset)
    {
        TDT4898DriverActivator.debug("[handleInformationData] >> offset: " + offset + " data: ", data);

        TDT4898DriverActivator.debug("handleInformationData : " + "offset" + offset);

        // verify min data size (counts)
        GWUtils.assertMinimumLength(data, offset+2);
        // The flags are in the byte after offset, which is why the length check asks for offset+2.
        offset++;
        TDT4898DriverActivator.debug("value : "+ " "+data[offset]+ " " + 1 +((data[offset] & 1) != 0));

        updateSV(SVAR_INF_DOOR_OPEN, ((data[offset] & 1) != 0)? Boolean.TRUE : Boolean.FALSE);

        updateSV(SVAR_INF_REMOTE_CONTROL, ((data[offset] & 2) != 0)? Boolean.TRUE : Boolean.FALSE);

        updateSV(SVAR_INF_LOCAL_CONTROL, ((data[offset] & 4) != 0)? Boolean.TRUE : Boolean.FALSE);
    }
    
    /**
     * Handles failure data.
     * 
     * Failure flags at the given offset:
     *  water level = bit 1,
     *  technical = bit 2,
     *  unknown = bit 3,
     *  no load = bit 4.
     */
    protected void handleFailureData(byte[] data, int offset)
    {
        TDT4898DriverActivator.debug("[handleFailureData] >> offset: " + offset + " data: ", data);

        // verify min data size (counts)
        GWUtils.assertMinimumLength(data, offset+1);

        // Bit 0 is not mapped. All four flags are rewritten on every call, so a cleared bit resets
        // its flag.
        updateSV(SVAR_FAIL_WATER_LEVEL, ((data[offset] & (1<<1)) != 0)? Boolean.TRUE : Boolean.FALSE);
        updateSV(SVAR_FAIL_TECHNICAL, ((data[offset] & (1<<2)) != 0)? Boolean.TRUE : Boolean.FALSE);
        updateSV(SVAR_FAIL_UNKNOWN, ((data[offset] & (1<<3)) != 0)? Boolean.TRUE : Boolean.FALSE);
        updateSV(SVAR_FAIL_NO_LOAD, ((data[offset] & (1<<4)) != 0)? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Handles indication data.
     * 
     * Indication flags at the given offset:
     *  clean sieve = bit 0, clean 1 = bit 1, clean 2 = bit 2.
     */
    protected void handleIndicationData(byte[] data, int offset)
    {
        TDT4898DriverActivator.debug("[handleIndicationData] >> offset: " + offset + " data: ", data);

        // verify min data size (counts)
        GWUtils.assertMinimumLength(data, offset+1);

        // All three flags are rewritten on every call, so a cleared bit resets its flag.
        updateSV(SVAR_IND_CLEAN_SIEVE, ((data[offset] & (1<<0)) != 0)? Boolean.TRUE : Boolean.FALSE);

        updateSV(SVAR_IND_CLEAN1, ((data[offset] & (1<<1)) != 0)? Boolean.TRUE : Boolean.FALSE);
        updateSV(SVAR_IND_CLEAN2, ((data[offset] & (1<<2)) != 0)? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Handles the data resulting from a read-setting command.
     * 
     * Block 0 byte offsets:
     * 0x04     drying level cotton
     * 0x05     drying level minimum iron
     * 0x06     extended cool down
     * 0x07     airways indicator
     * 0x08     buzzer
     * 0x09     language
     * 0x0A     display contrast
     * 0x0B     standby
     * 0x0C     anti crease
     * 0x0D     code
     * 0x0E     time
     * 0x0F     display brightness
     * 0x10     keypad tone
     * 0x11     buzzer on/off
     * 0x20     remote control
     * 0x21     heater rating
     */
    protected void handleSettingsData(int block, byte[] data)
    {
        TDT4898DriverActivator.debug("[handleUnspecifiedData] >> block: " + block + " data: ", data);
        switch (block)
        {
        case 0:
            // 0x22 = 34 bytes, so index 0x21 (heater rating) exists.
            GWUtils.assertMinimumLength(data, 0x22);
            
            GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_BUZZER, data[0x08]);
            GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_LANGUAGE, data[0x09]);
            GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_DISPLAY_CONTRAST, data[0x0a]);

            GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_DISPLAY_BRIGHTNESS, data[0x0f]);
            GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_STANDBY, data[0x0b]);
            GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_CODE, data[0x0d]);
            GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_TIME, data[0x0e]);
            GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_BUZZER_ON_OFF, data[0x11]);

            GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_REMOTE_CONTROL, data[0x20]);

            GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_HEATER_RATING, data[0x21]);

            GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_DRYING_LEVEL_COTTON, data[0x04]);
            GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_DRYING_LEVEL_MIN_IRON, data[0x05]);
            GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_EXT_COOL_DOWN, data[0x06]);
            GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_AIRWAYS_INDICATOR, data[0x07]);
            GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_ANTI_CREASE, data[0x0c]);
            GWUtils.updateByteSV(this, stateVarValues, SVAR_SETTING_KEYPAD_TONE, data[0x10]);

            break;
        // Any other block leaves the settings untouched and is only logged when a logger is set.
        default:
            if (AbstractDeviceDriver.log != null)
            {
                AbstractDeviceDriver.log.logError(driver.getDriverID(), 4,
                           "Ignoring unexpected read setting response; use controller readSetting(block) action.", null);
            }
        }
    }

    /**
     * Handles unspecified incoming data, most notably the short key parameters.
     */
    protected void handleUnspecifiedData(int code, byte[] data)
    {
        TDT4898DriverActivator.debug("[handleUnspecifiedData] >> mid: " + code + " data: ", data);
        // Message id 289 is taken as a short key reply, and its payload is not checked further.
        if (code == 289)
        {    // potential short key response (should check for short key read cmd 0x4020, 0x0C, 0x09, 0x03)
            int shortKey = 0;
            synchronized (shortKeyLock)
            {   // remove the expected short key indicator & notify, if any.
                // The awaited key is taken and cleared under the lock. notify then wakes
                // initShortKeys so it can send the next request, and parsing happens outside the
                // lock.
                shortKey = expectedShortKey;
                expectedShortKey = 0;
                shortKeyLock.notify();
            }
            // A reply with no pending request (0) is logged and discarded, so unrequested replies
            // never touch the arrays.
            if (shortKey > 0)
            {   // process the data, if it makes sense
                // 11 bytes are needed because the highest index read is 10, the drying time
                // minutes.
                GWUtils.assertMinimumLength(data, 11);
                // Keys 1..4 map to slots 0..3, matching the four-element arrays built in
                // getModelInitValues.
                shortKey--; // to make 0-based indexing
                int[] shortKeyPRG = (int[]) stateVarValues.get(SVAR_SHORT_KEY_PROGRAM_ID);
                byte[] shortKeySTEP = (byte[]) stateVarValues.get(SVAR_SHORT_KEY_DRYING_STEP);
                boolean[] shortKeyBS = (boolean[]) stateVarValues.get(SVAR_SHORT_KEY_EXTRA_SHORT);
                boolean[] shortKeyBLT = (boolean[]) stateVarValues.get(SVAR_SHORT_KEY_EXTRA_LOW_TEMPERATURE);
                boolean[] shortKeyBES = (boolean[]) stateVarValues.get(SVAR_SHORT_KEY_EXTRA_ELECTRONIC_SAVINGS);
                int[] shortKeyTime = (int[]) stateVarValues.get(SVAR_SHORT_KEY_DRYING_TIME);

                // NOTE: this function does not perform datablock type checking !!
                
                // program id:
                int xint = ((0xff & data[2]) << 8) | (0xff & data[3]);
                // The program id is 16-bit big-endian: data[2]=0x01 and data[3]=0x02 give 258. The
                // arrays are changed in place, and updateSV is only called when a slot actually
                // changes.
                if (shortKeyPRG[shortKey] != xint)
                {
                    shortKeyPRG[shortKey] = xint;
                    updateSV(SVAR_SHORT_KEY_PROGRAM_ID, null);
                }
                // DryingStep:
                byte xbyte = data[5];
                if (shortKeySTEP[shortKey] != xbyte)
                {
                    shortKeySTEP[shortKey] = xbyte;
                    updateSV(SVAR_SHORT_KEY_DRYING_STEP, null);
                }
                // extraShort
                boolean xbool = (data[7] & (1 << 0)) != 0;
                if (shortKeyBS[shortKey] != xbool)
                {
                    shortKeyBS[shortKey] = xbool;
                    updateSV(SVAR_SHORT_KEY_EXTRA_SHORT, null);
                }
                // low temp
                xbool = (data[8] & (1 << 1)) != 0;
                // Low temperature is read from bit 1 of data[8], whereas extraShort is bit 0 of
                // data[7].
                if (shortKeyBLT[shortKey] != xbool)
                {
                    shortKeyBLT[shortKey] = xbool;
                    updateSV(SVAR_SHORT_KEY_EXTRA_LOW_TEMPERATURE, null);
                }
                // drying time
                xint = (0xff & data[10]) + (0xff & data[9]) * 60;
                // data[9] is hours and data[10] is minutes: 1 and 30 give 90.
                if (shortKeyTime[shortKey] != xint)
                {
                    shortKeyTime[shortKey] = xint;
                    updateSV(SVAR_SHORT_KEY_DRYING_TIME, null);
                }
            }
            else
            {   // this response is being dropped/ignore ..
                if (AbstractDeviceDriver.log != null)
                {
                    AbstractDeviceDriver.log.logDebug(driver.getDriverID(), 4,
                               "Ignoring unexpected read short key parameter response; use controller requestShortKey(index) action.", null);
                }
            }
        }
    }

    /**
     * Processes the incoming current phase data.
     * <br>
     * The current phase is can be handled directly.
     * The current target temperature and current temperature values are never present for dryers.
     */
    protected void handleCurrentPhase(EHSMessage msg)
    {
        byte[] data = msg.getData();
        TDT4898DriverActivator.debug("[handleCurrentPhase] >> data: ", data);
        
        // verify min data size (counts)
        GWUtils.assertMinimumLength(data, 2);

        // verify datablock type
        if ((0xff & data[0]) != 0x01)
        {
            // Only block type 0x01 updates currentPhase; data[1] is stored as is.
            return; // bad datablock type
        }
        // Status
        GWUtils.updateByteSV(this, stateVarValues, "currentPhase", data[1]);
    }

    /**
     * Overridden to issue short key parameter data requests at the end of
     * custom initializers.
     * 
     * @see BranemexDeviceModel#runCustomInitialization()
     */
    protected void runCustomInitialization()
    {
        super.runCustomInitialization();
        // This runs after super, so base initialization finishes first. It can block for several 5
        // s waits while short key replies are awaited.
        initShortKeys();    // read short key parameters
    }

    /**
     * Reads stored short key parameter data from device; requires ehsDevice.
     * Before each request it waits up to 5 seconds for the response to the
     * previous one.
     */
    private final void initShortKeys()
    {
        // The lock is held for the whole request sequence. wait() releases it, and that is what
        // lets handleUnspecifiedData clear expectedShortKey and call notify while a request is
        // pending.
        synchronized (shortKeyLock)
        {
            if (expectedShortKey != 0)
            {
                try
                {
                    // Waits at most 5 s for a reply still pending from an earlier request. An
                    // interrupt here is ignored, and the sequence starts anyway.
                    shortKeyLock.wait(5*1000);
                }
                catch (InterruptedException ignore)
                {
                }
            }
            updateSV("deviceStatus", DEVICE_STATUS_INITIALIZING);
            // cmd[6] is overwritten with the key number 1..4 on each pass.
            byte[] cmd = new byte[] {0x01, 0x21, 0x0c, 0x09, 0x03, 0x10, 0, 0}; // read short key parameters
            int i = 0;
            try
            {
                for (i = 1; i <= 4; i++)
                {
                    // After a 5 s timeout the remaining keys are skipped and expectedShortKey is
                    // cleared, so a late reply is dropped rather than written to another slot.
                    if (expectedShortKey != 0)
                    {
                        shortKeyLock.wait(5*1000);
                        if (expectedShortKey != 0)
                        {
                            expectedShortKey = 0;
                            break;
                        }
                    }
                    // This is set before the request goes out. The reply handler can only read it
                    // once wait() releases the lock on the next pass, or once the block is left.
                    expectedShortKey = (byte) i;
                    cmd[6] = expectedShortKey;
                    ehsDevice.sendRequest(new EHSMessage((short) 704, (byte) 64, (byte) 0x20, cmd), true);
                }
            }
            catch (Exception e)
            {
                // Any failure aborts the remaining keys, including an interrupt during wait or a
                // NullPointerException from a null ehsDevice. Clearing expectedShortKey makes
                // later short key replies be dropped rather than stored in a stale slot.
                expectedShortKey = 0;
                if (AbstractDeviceDriver.log != null)
                {
                    AbstractDeviceDriver.log.logError(driver.getDriverID(), 4,
                               "Error initial reading of short key parameters.", e);
                }
            }
        }
    }
}
