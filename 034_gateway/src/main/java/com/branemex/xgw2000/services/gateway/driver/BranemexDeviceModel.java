package com.branemex.xgw2000.services.gateway.driver;

import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.branemex.xgw2000.services.gateway.GWLibActivator;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.branemex.xgw2000.services.gateway.utils.SmartGridUtils;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.timer.TimerListener;

import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;

import org.mbs.services.cu.generator.DefaultControlUnitModel;
import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.mbs.services.device.abstractdriver.AbstractDeviceModel;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSMessage;
import org.mbs.services.ehs.ceced.CecedDeviceModel;
import org.mbs.services.ehs.driver.EHSDeviceDriver;
import org.mbs.services.ehs.driver.EHSDeviceModel;

/**
 * Superclass of all device models of driver <i>BranemexDeviceDriver</i>.
 */
public class BranemexDeviceModel extends CecedDeviceModel implements TimerListener {
    /**
     * Service variable holding the smart start time preference.
     * The value is integer with the follwoing semantic:
     * -1 - this is not a defered starttime device or is not smart grid ready
     * 0 - smart start time default
     * x - x minutes offset
     *
     * It is not updated automatically. Use queryStateVariable().
     */
    public static final String SVAR_SMART_START_TIME = "smartStartTime";

    /**
     * Byte service variable holding the device state on extended machine level.
     */
    public static final String SVAR_INTERNAL_DEVICE_STATE = "internalDeviceState";

    /**
     * Usually bytes service variable containing the id table for the device.
     */
    public static final String SVAR_IDENT_TABLE = "identTable";

    /**
     * Bytes Service Variable. Represents the data (without MT) of the received message with type
     * <code>DiagnosisData</code> and <code>BlockNumber == 128</code>.
     */
    public static final String SVAR_DIAGNOSTIC_DATA_128 = "diagnosticData128";
    /**
     * Bytes Service Variable. Represents the data (without MT) of the received message with type
     * <code>DiagnosisData</code> and <code>BlockNumber == 129</code>.
     */
    public static final String SVAR_DIAGNOSTIC_DATA_129 = "diagnosticData129";

    /**
     * Bytes Service Variable. Represents the data (without MT) of the received message with type
     * <code>DiagnosisData</code> and <code>BlockNumber == 138</code>.
     */
    public static final String SVAR_DIAGNOSTIC_DATA_138 = "diagnosticData138";

    /**
     * Bytes Service Variable. Represents the data (without MT) of the latest received
     * message with type <code>DiagnosisData</code>.
     */
    public static final String SVAR_LAST_DIAGNOSTIC_DATA = "lastDiagnosticData";

    /**
     * Bytes Service Variable containing the most recently read failure info.
     */
    public static final String SVAR_FAILURE_INFO = "failureInfo";

    /**
     * Bytes Service Variable containing the most recently read remote failure values for all supported elements.
     */
    public static final String SVAR_REMOTE_FAILURE = "remoteFailure";

    /**
     * Bytes Service Variable containing the most recently read value of the
     * failure table.
     */
    public static final String SVAR_FALURE_TABLE_READ = "failureTableRead";

    /**
     * <code>Long</code> Service Variable. Represents the start of the current cycle in application level msec.
     */
    public static final String SVAR_START_TIME_ABS = "startTimeAbs";

    /**
     * <code>Long</code> Service Variable. Represents the end of the current cycle in application level msec.
     */
    public static final String SVAR_FINISH_TIME_ABS = "finishTimeAbs";

    /** Byte Service Variable. Contains the current phase id. */
    public static final String SVAR_CURRENT_PHASE = "currentPhase";

    /** Service Variable containing the software version according to '07' table. */
    public static final String SVAR_SOFTWARE_VERSION  = "softwareVersion";

    /** <code>String</code> Service Variable. Represents the driver version. */
    public static final String SVAR_DRIVER_VERSION = "driverVersion";

  /* H A S H T A B L E  S E R V I C E  V A R I A B L E S **************/

    /** Database configuration variable storing the room name. */
    public static final String SVAR_ROOM_NAME = "roomName";
    /** Database configuration variable storing the room id. */
    public static final String SVAR_ROOM_ID = "roomId";
    /** Database configuration variable storing the room level. */
    public static final String SVAR_ROOM_LEVEL = "roomLevel";

    /** Service variable representing the name of the device as displayed.  */
    public static final String DISPLAY = "displayName";

    /** Service variable holding the fabrication number. */
    public static final String FABRICATION_NUMBER = "fabricationNumber";
    /** Service variable holding the fabrication index. */
    public static final String FABRICATION_INDEX = "fabricationIndex";

    /** Service variable holding the Branemex ID from '07' (0x24) table.
        Integer service variable.
    */
    public static final String BRANEMEX_ID = "branemexId";

    /**
     * Set to <code>false</code> once the fabrication number has been processed
     * from diagnosis block 128.
     */
    private boolean processFabricationNumber = true;

    public static final int INFORMATION_MID    = 0x0014;
    public static final int FAILURE_MID        = 0x0016;
    public static final int INDICATION_MID     = 0x0018;
    public static final int SETTINGS_MID       = 0x0120;
    public static final int REMOTE_FAILURE_MID = 0x0142;
    public static final int FAILURE_TABLE_MID  = 0x0143;
    public static final int FAILURE_TABLE_READ_MID  = 0x0144;

    public static final Integer INT_ZERO = new Integer(0);
    public static final Integer INT_ONE = new Integer(1);
    public static final Integer INT_MINUS_ONE = new Integer(-1);
    public static final Long  LONG_ZERO = new Long(0);
    public static final byte[] BYTES_ZERO = new byte[0];

    /**
     * The current software version.
     */
    protected int softwareVersion;


    /**
     * Settings block awaited from the device: -1 for block 0, 0 if none is awaited.
     */
    protected byte expectedSettingBlock;

    /**
     * Counts pending re-initialisations that must skip super.init(). While it is above zero,
     * init() runs only the settings reading, then lowers it by one.
     */
    private int dontSuperInit;


  /* C O N S T R U C T O R **************************************************/

    public BranemexDeviceModel(EHSDeviceDriver driver, EHSDevice ehsDevice, String type, String id) {
        super(driver, ehsDevice, type, id);
        updateDriverProperties();
    }

  /* D E V I C E  M O D E L  M E T H O D S **********************************/

    protected Hashtable getModelInitValues(Hashtable stateVarValues) {
        stateVarValues = super.getModelInitValues(stateVarValues);

        // updateDriverProperties() dereferences driver, so it runs only once driver is set.
        if (driver != null) updateDriverProperties();

        // Without a device only defaults are set. With one, values are read from its
        // identification.
        if (ehsDevice == null) {
            stateVarValues.put(SVAR_INTERNAL_DEVICE_STATE, EHSDeviceModel.BYTE_ZERO);
            stateVarValues.put(SVAR_IDENT_TABLE, BYTES_ZERO);
            stateVarValues.put(SVAR_LAST_DIAGNOSTIC_DATA, BYTES_ZERO);
            stateVarValues.put(SVAR_FAILURE_INFO, BYTES_ZERO);
            stateVarValues.put(SVAR_REMOTE_FAILURE, BYTES_ZERO);
            
            // 1) Although we do have an internal device state, we want all subclasses to use
            // the inherited deviceState SV, or this would lead to great confusion.
            // 2) On the other side, we MUST use our internal state until we have values from ehsDevice.
            // Hence on initing use the deviceState function, later the internal state SV
            stateVarValues.put("deviceState", INT_ONE);
            
            stateVarValues.put(SVAR_START_TIME_ABS, LONG_ZERO);
            stateVarValues.put(SVAR_FINISH_TIME_ABS, LONG_ZERO);
            stateVarValues.put(SVAR_SOFTWARE_VERSION, INT_MINUS_ONE);

            // attention! always define SVAR_DRIVER_VERSION in model init values if
            // overriding this method!
            stateVarValues.put(SVAR_DRIVER_VERSION, "");
            stateVarValues.put(SVAR_ROOM_NAME, "");
            
            // Removed so that these inherited variables are not published without a default value.
            stateVarValues.remove("allowedActions");
            // inherited svars must NEVER be published in getInitialStateVarValues without default value
            stateVarValues.remove("finishTime");
            stateVarValues.remove("normalEvent");

        } else {
            // note: startTimeAbs, finishTimeAbs cannot checked or reinitialized!
            
            reinitProperties(stateVarValues);
        }

        return stateVarValues;
    }


    public Object queryStateVariable(String name) {
	// Example: type "X" with deviceUId 7 shows as "X 7"; without a uid only the type.
	if (name.equals(DISPLAY)) {
	    Integer id = (Integer) super.queryStateVariable("deviceUId");

	    return (id == null) ? getType() : getType() + " " + id.intValue();

	} else if (name.equals(SVAR_ROOM_NAME)) {
	    String roomName = (String) super.queryStateVariable(name);

	    // Falls back to the stored value and caches it in the SV. If neither exists, the super
	    // value (null) is returned below.
	    if (roomName == null) {
		// load it from Database if not set in the super method
		roomName = readString(type, id, name);
	    }

	    if (roomName != null) {
		// store for next access
		updateSV(name, roomName);

		return roomName;
	    }

	} else if (name.equals(SVAR_ROOM_ID)) {
	    String roomId = (String) super.queryStateVariable(name);

	    if (roomId == null) {
		// load it from Database if not set in the super method
		roomId = readString(type, id, name);
	    }

	    if (roomId != null) {
		// store for next access
		updateSV(name, roomId);

		return roomId;
	    }

	} else if (name.equals(SVAR_ROOM_LEVEL)) {
	    String roomId = (String) super.queryStateVariable(name);

	    if (roomId == null) {
		// load it from Database if not set in the super method
		roomId = readString(type, id, name);
	    }

	    if (roomId != null) {
		// store for next access
		updateSV(name, roomId);

		return roomId;
	    }

	} else if (name.equals(SVAR_SMART_START_TIME)) {
	    int ss = SmartGridUtils.getSmartStartTime(type, id);
	    if (ss == -1) return INT_MINUS_ONE;
	    return new Integer(ss);
	}

	return super.queryStateVariable(name);
    }

    public static String readString(String controlUnitType, String deviceType, String name) {
	return GWLibActivator.readString(controlUnitType, deviceType, name);
    }

    public static boolean storeString(String controlUnitType, String deviceType, String name, String value) {
	return GWLibActivator.storeString(controlUnitType, deviceType, name, value);
    }

    public static Integer readInt(String controlUnitType, String deviceType, String name) {
	return GWLibActivator.readInt(controlUnitType, deviceType, name);
    }

    public static boolean storeInt(String controlUnitType, String deviceId, String name, int value) {
	return GWLibActivator.storeInt(controlUnitType, deviceId, name, value);
    }

    public static void removeStored(String controlUnitType, String deviceType, String name) {
	GWLibActivator.removeStored(controlUnitType, deviceType, name);
    }

    protected void updateDriverProperties() {
        // Driver version comes from the bundle's Bundle-Version header and is left unchanged when
        // that header is missing.
        Dictionary d = driver.getBundleContext().getBundle().getHeaders();

        Object obj = d.get("Bundle-Version");

        if (obj != null) {
            stateVarValues.put(SVAR_DRIVER_VERSION, obj);
        }

        // we need to set the room name as early as possible!
        // it will be stored if it is linked to this device already
        String roomName = readString(getType(), getId(), SVAR_ROOM_NAME);

        if (roomName != null) {
            stateVarValues.put(SVAR_ROOM_NAME, roomName);
        }

        String roomId = readString(getType(), getId(), SVAR_ROOM_ID);

        if (roomId != null) {
            stateVarValues.put(SVAR_ROOM_ID, roomId);
        }

        roomId = readString(getType(), getId(), SVAR_ROOM_LEVEL);

        if (roomId != null) {
            stateVarValues.put(SVAR_ROOM_LEVEL, roomId);
        }
    }


    protected void reinitProperties(Hashtable stateVarValues) {
        super.reinitProperties(stateVarValues);
        // -1 means no version could be derived, and the SV is then left unchanged.
        softwareVersion = BranemexDeviceDriver.getSoftwareVersion(
            ehsDevice.getEHSDeviceProperties().getExtendedIdentification());

        if (softwareVersion != -1) {
            updateSV(SVAR_SOFTWARE_VERSION, new Integer(softwareVersion));
        }

        try {
            // Errors reading table 0x24 are ignored and the old SV is kept.
            byte[] identTable = ehsDevice.getEHSDeviceProperties().getExtendedIdentification().getId((byte) 0x24);
            if (identTable != null) {
                updateSV(SVAR_IDENT_TABLE, identTable);
            }
        } catch (Throwable t) {
        }

        try {
            // Table 0xff: only its first byte is used. As a signed byte, values 0x80 to 0xFF
            // become negative.
            byte[] branemexId = ehsDevice.getEHSDeviceProperties().getExtendedIdentification().getId((byte) 0xff);
            if (branemexId != null && branemexId.length > 0) {
                updateSV(BRANEMEX_ID, new Integer(branemexId[0]));
            }
        } catch (Throwable t) {
        }
    }



    /**
     * Devices with settings blocks skip the inherited initial requests.
     */
    protected boolean performInit() {
        if (getSettingBlockNumber() > 0) {
            return true;
        } else {
            return super.performInit();
        }
    }

    /**
     * The counter is read and lowered under the lock, but super.init() and the settings reading
     * run outside it.
     */
    protected final void init() {
        boolean dosuper;

        synchronized (this) {
            dosuper = dontSuperInit == 0;
        }

        if (dosuper) {
            super.init();
        }

        runCustomInitialization();

        synchronized (this) {
            if (dontSuperInit > 0) dontSuperInit--;
        }
    }


    protected void runCustomInitialization() {
        // On homebus no settings are read.
        if (BranemexDeviceController.IS_HOMEBUS) return;

	initSettings();
    }

    /**
     * Reads settings blocks 0 to sbn-1 one at a time. expectedSettingBlock is -1 while block 0 is
     * awaited, the block number while a later block is awaited, and 0 when nothing is awaited. The
     * SETTINGS_MID reply handler sets it back to 0 and calls notify(). Each wait lasts at most 5
     * s, and the next request goes out even if no reply came.
     */
    private final void initSettings() {
        if (BranemexDeviceController.IS_HOMEBUS) return;

	int sbn = getSettingBlockNumber();

	if (sbn > 0) {
	    synchronized (this) {
                if (expectedSettingBlock != 0) {
                    try {
                        this.wait(5000L);
                    } catch (InterruptedException e) {
                    }
                }

                byte[] data = getRequestSettingsData();

                try {
                    updateSV("deviceStatus", DEVICE_STATUS_INITIALIZING);
                    // Set before sending so that a reply arriving at once finds a block awaited.
                    // It is -1 rather than 0 because 0 means "none".
                    expectedSettingBlock = -1;
                    ehsDevice.sendRequest(new EHSMessage((short) 704, (byte) 64,
                        (byte) 32, data), true);

                    // For sbn = 3 this sends block 0, then blocks 1 and 2, with data[5] carrying
                    // the block number. The same data array is reused for every request.
                    for (int i = 1; i < sbn; i++) {
                        if (expectedSettingBlock != 0) {
                            this.wait(5000L);
                        }

		        expectedSettingBlock = (byte) i;
		        data[5] = expectedSettingBlock;
	                ehsDevice.sendRequest(new EHSMessage((short) 704, (byte) 64,
	                        (byte) 32, data), true);
                    }
                } catch (Exception e) {
                    // An interrupted wait also lands here and ends the loop, with no block left
                    // awaited.
                    expectedSettingBlock = 0;
		            if (AbstractDeviceDriver.log != null) AbstractDeviceDriver.log.logError(driver.getDriverID(),
		                    4,  "Error initial reading of settings.", null);
                }
            }
	}
    }


    public void deviceStatusChanged(EHSDevice device) {
	super.deviceStatusChanged(device);

	Number st = (Number) queryStateVariable("deviceStatus");

	int s = st.intValue();

	// Going offline resets deviceState to 1, the same value used at init.
	if (s == DEVICE_STATUS_OFFLINE.intValue()) {
	    updateSV("deviceState", INT_ONE);
	}
    }


    /**
     * The first two bytes (0x01, 0x20) equal the SETTINGS_MID reply id that isReply() compares,
     * and data[5] is overwritten with the block number. Overrides must keep at least 6 bytes.
     */
    protected byte[] getRequestSettingsData() {
        return new byte[] { 0x01, 0x20, 0x07, 0x28, 0x01, 0x00 };
    }

    /**
     * 0 means the device has no settings blocks to read.
     */
    protected int getSettingBlockNumber() {
        return 0;
    }

    protected void handleDeviceStatus(EHSMessage ehsMessage) {
        byte[] data = ehsMessage.getData();

        GWUtils.assertMinimumLength(data, 3);

        // Read before super.handleDeviceStatus() changes deviceState; the previous value decides
        // the re-initialisation below. Assumes deviceState is always present, which the init
        // values ensure.
        int os = ((Integer) stateVarValues.get("deviceState")).intValue();
        super.handleDeviceStatus(ehsMessage);

        GWUtils.updateByteSV(this, stateVarValues, SVAR_INTERNAL_DEVICE_STATE, data[2]);

        // reset and poll time if entered confirm state or idle
        int s = data[0] & 0XFF;

        // States 6 and 11 clear the start and start a one-minute timer. Each timer() call
        // recomputes the finish time and schedules the next one, so updates continue until
        // removeListener().
        if (s == 6 || s == 11) {
	        updateSV(SVAR_START_TIME_ABS, LONG_ZERO);
	        TimerRef.notifyAfter(this, MIN_IN_MILLIS, TIMER_END_UPDATE);

	    } else {
	        Short shSt = (Short) stateVarValues.get("startTime");

	        // A startTime of 0x8000 means "not set".
	        if (shSt != null && (shSt.shortValue() & 0XFFFF) == 0X8000) {
	            // not set
	            if (s == 2) {
		            // if previous state was out of order and now we are ready...
		            TimerRef.removeListener(this, TIMER_END_UPDATE);
		            updateSV(SVAR_START_TIME_ABS, LONG_ZERO);
		            updateSV(SVAR_FINISH_TIME_ABS, LONG_ZERO);
	            } else if (s == 3) {
		            updateSV(SVAR_START_TIME_ABS, LONG_ZERO);
		            TimerRef.notifyAfter(this, MIN_IN_MILLIS, TIMER_END_UPDATE);
	            } else {
		            TimerRef.removeListener(this, TIMER_END_UPDATE);

                    // startTimeAbs becomes the coming 00:00. If today's midnight is past, one day
                    // (86400000 ms) is added.
                    long ct = currentTimeMillis();
                    // set the cycle start time to the next instance of 00:00
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.MILLISECOND, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    long v = c.getTime().getTime();

                    if (v < ct) v += 24 * 3600000l;

                    updateSV(SVAR_START_TIME_ABS, new Long(v));
		        }
	        }
        }

	    // States 3 to 6 and 11 recompute finishTimeAbs from the remaining time.
	    if ((s >= 3 && s <= 6) || s == 11) {
	        updateFinishTimeAbs(-1l);
	    }

        // Leaving state 12 raises the counter, so the coming init() rereads settings without
        // running super.init() again.
        if (os == 12) {
            // the state was FULL_INITIALIZATION, now perform a new reading of the disposable settings
            synchronized (this) {
                dontSuperInit++;
            }
            startInitialization();
        }
    }

    protected void handleCurrentPhase(EHSMessage msg) {
        byte[] data = msg.getData();

        GWUtils.assertMinimumLength(data, 2);

        int facility = data[0] & 0XFF;

        // Only facility 1 updates the current phase.
        if (facility == 0X01) {
            GWUtils.updateByteSV(this, stateVarValues, SVAR_CURRENT_PHASE, data[1]);
        }
    }

    protected void handleDisplayedTemperature(EHSMessage msg) {
        super.handleDisplayedTemperature(msg);
        updateFinishTimeAbs(-1l);
    }

    protected final void handleNormalEvent(EHSMessage ehsMessage) {
        byte[] data = ehsMessage.getData();

        GWUtils.assertMinimumLength(data, 2);

        // Flags follow only after the prefix 0x00 0x80, at offset 2.
        if (data[0] == 0x00 && ((data[1] & 0xFF) == 0x80)) {
            handleFlags(data, 2);
        }
    }

    protected final void handleFlags(byte[] data, int off) {
        GWUtils.assertMinimumLength(data, off + 2);

        if (data[off] == 0x00) {
            // Compares a single byte, so only ids whose high byte is 0 (INFORMATION, FAILURE,
            // INDICATION) are dispatched here.
            switch (data[off + 1]) {
                case INFORMATION_MID:
                    handleInformationData(data, off+2);
                    break;
                case FAILURE_MID:
                    handleFailureData(data, off+2);
                    break;

                case INDICATION_MID:
                    handleIndicationData(data, off+2);
                    break;

                default:
                    break;
            }
        }
    }

    protected void handleUnspecifiedMT(EHSMessage msg) {

        byte[] data = msg.getData();
        GWUtils.assertMinimumLength(data, 2);

        // A big-endian 16-bit id from the first two bytes, e.g. 0x01, 0x20 gives 0x0120.
        int mid = ((data[0] & 0XFF) << 8) | (data[1] & 0XFF);

        switch (mid) {
            case INFORMATION_MID:
                handleInformationData(data, 2);
                break;
            case FAILURE_MID:
                handleFailureData(data, 2);
                break;

            case INDICATION_MID:
	            handleIndicationData(data, 2);
                break;

            case SETTINGS_MID:
                int bn = -1;

                // Take and clear the awaited block under the lock, then wake initSettings(). A
                // reply that arrives while nothing is awaited is only logged.
                synchronized (this) {
                    bn = expectedSettingBlock;
                    expectedSettingBlock = 0;
                    this.notify();
                }

                if (bn != 0) {
	                // -1 stands for block 0, which cannot be stored as 0.
	                if (bn == -1) bn = 0;
	                handleSettingsData(bn, data);

	            } else {
	                if (AbstractDeviceDriver.log != null) {
	                    AbstractDeviceDriver.log.logError(driver.getDriverID(),
	                        4, "Ignoring unexpected read setting response; use controller readSetting(block) action.", null);
	                }
	            }

                break;

            case REMOTE_FAILURE_MID:
                // Length of at least 2 is asserted above, so exactly 2 bytes yield an empty array.
                byte[] y = new byte[data.length - 2];

                System.arraycopy(data, 2, y, 0, data.length - 2);
                updateSV(SVAR_REMOTE_FAILURE, y);

                break;

            case FAILURE_TABLE_MID:
                byte[] x = new byte[data.length - 2];

                System.arraycopy(data, 2, x, 0, data.length - 2);
                updateSV(SVAR_FAILURE_INFO, x);

                break;

            case FAILURE_TABLE_READ_MID:
                byte[] z = new byte[data.length - 2];
                System.arraycopy(data, 2, z, 0, data.length - 2);
                updateSV(SVAR_FALURE_TABLE_READ, z);
                break;

            default:
                handleUnspecifiedData(mid, data);
                break;
        }
    }


    protected void handleInformationData(byte[] data, int off) {
    }

    protected void handleFailureData(byte[] data, int off) {}

    protected void handleIndicationData(byte[] data, int off) {}

    protected void handleSettingsData(int blockNo, byte[] data) {}

    protected void handleUnspecifiedData(int mId, byte[] data) {}


    protected void handleDiagnosisData(EHSMessage ehsMessage) {
        byte[] srcData = ehsMessage.getData();
        byte[] data = new byte[srcData.length - 2];

        System.arraycopy(srcData, 2, data, 0, srcData.length - 2);

        // Block 0x80 (128) is parsed only the first time. Later 128 blocks fall through to
        // lastDiagnosticData. Byte 1 holds the block number, and the copy drops the two header
        // bytes.
        if (processFabricationNumber && (srcData[1] & 0xFF) == 0x80) {
            processFabricationNumber = false;
            processBlock128(data);
            updateSV(SVAR_DIAGNOSTIC_DATA_128, data);	    

        } else if ((srcData[1] & 0xFF) == 0x81) {
            updateSV(SVAR_DIAGNOSTIC_DATA_129, data);

        } else if ((srcData[1] & 0xFF) == 0x8A) {
            updateSV(SVAR_DIAGNOSTIC_DATA_138, data);

        } else {
            updateSV(SVAR_LAST_DIAGNOSTIC_DATA, data);
        }
    }


    protected void processBlock128(byte[] dataWithoutMT) {
	try {
	    StringBuffer num = new StringBuffer();
	    StringBuffer inx = new StringBuffer();

	    // The layout depends on the first byte. 'C'/'D' give no index. Any other first byte stores
	    // empty strings. A block that is too short throws, the error is swallowed, and nothing is
	    // updated.
	    if (dataWithoutMT[0] == 'A' || dataWithoutMT[0] == 'B') { //XY001...XY008 46 XY 001 ... 008
		for (int i = 1; i <= 8; i++) num.append((char) (dataWithoutMT[i] & 0XFF));
		inx.append((char) dataWithoutMT[9]).append((char) dataWithoutMT[10]);
	    } else if (dataWithoutMT[0] == 'C' || dataWithoutMT[0] == 'D') { //XY00 0001...10 43 XY 0001 ... 0010
		for (int i = 1; i <= 10; i++) num.append((char) (dataWithoutMT[i] & 0XFF));
	    } else if (dataWithoutMT[0] == 'E') { //E 00001 005 42 XY01 00001 005 42
		for (int i = 1; i <= 12; i++) {
             int tmpDataToBuf = dataWithoutMT[i] & 0xFF;
             // Same as tmpDataToBuf == 0xFF. Such bytes become char 0, which trim() removes.
             if(((byte) tmpDataToBuf & 0xFF) == 0xFF) {
                 tmpDataToBuf = 0;
             }
            num.append((char) tmpDataToBuf);
        }
             
             inx.append((char) (dataWithoutMT[13] & 0XFF)).append((char) (dataWithoutMT[14] & 0XFF));
	    }

	    // 0xFF bytes are replaced by 0 above, trim to get the plain fabrication number
	    updateSV(FABRICATION_NUMBER, num.toString().trim());
	    updateSV(FABRICATION_INDEX, inx.toString().trim());
        } catch (Exception e) {
	        // ignore
        }
    }

    /**
     * Considers in addition the block number from the request
     * in case of settings reading.
     */
    protected boolean isReply(EHSMessage send, EHSMessage answer) {
	if (super.isReply(send, answer)) {
	    // Only settings reads (topic 704) need the extra check. Replies to the same topic match
	    // only if their first two data bytes, the message id, equal the request's.
	    if (send.getMessageTopic() != 704) return true;

	    byte[] s = send.getData();
	    byte[] a = answer.getData();

	    if (s != null && a != null && s.length > 1 && a.length > 1) return s[0] == a[0] && s[1] == a[1];
	}

	return false;
    }


    protected void handleStartTime(EHSMessage msg) {
        super.handleStartTime(msg);

        // Read after the super handler has stored the new startTime.
        short st = ((Short) stateVarValues.get("startTime")).shortValue();

        boolean absoluteUpdated = false;

        // not set! (priority over remaining time value)
        if ((st & 0XFFFF) == 0X8000) {
	        // not set!
	        int state = ((Integer) stateVarValues.get("deviceState")).intValue();

	        if (state == 2) {
	            // if previous state was out of order and now we are ready...
	            updateSV(SVAR_START_TIME_ABS, LONG_ZERO);
	            updateSV(SVAR_FINISH_TIME_ABS, LONG_ZERO);
	            absoluteUpdated = true;
	            TimerRef.removeListener(this, TIMER_END_UPDATE);
	        } else if (state == 3 || state == 11 || state == 6) {
		        updateSV(SVAR_START_TIME_ABS, LONG_ZERO);
		        updateFinishTimeAbs(-1l);
		        absoluteUpdated = true;
	        } else {
	            TimerRef.removeListener(this, TIMER_END_UPDATE);
	        }
        }

        if (!absoluteUpdated) {
	        long v = parseTimeUTC(msg.getData());
	        // parseTimeUTC() returns 0 for "not set", which is stored as the shared LONG_ZERO.
	        updateSV(SVAR_START_TIME_ABS, (v != 0) ? new Long(v) : LONG_ZERO);
	        updateFinishTimeAbs(-1l);
	    }
    }

    protected void handleRemainingTime(EHSMessage msg) {
	byte[] data = msg.getData();

	GWUtils.assertMinimumLength(data, 2);

	// The low 6 bits of data[0] are minutes and data[1] is hours. Example: 0x1E, 0x01 gives 30 +
	// 60 = 90 minutes, passed on as 5400000 ms.
	long time = (data[0] & 0X3F) + 60 * (data[1] & 0XFF);

	updateSV("remainingTime", new Short((short) time));

	// A real remaining time from the device ends use of the fallback.
	remainingTimeFix = false;
	updateFinishTimeAbs(time * MIN_IN_MILLIS);
    }

    private boolean remainingTimeFix = false;

    /**
     * ms < 0 means derive the duration here. The first choice is remainingTime in minutes, read as
     * unsigned. If that gives 0, or remainingTime itself came from the fallback, it uses
     * remainingTimeStepMicrowave seconds minus remTimeOffset. Example: 300 s with offset 0 gives
     * 300000 ms, so remainingTime becomes 5.
     */
    protected void updateFinishTimeAbs(long ms) {
        if (stateVarValues == null || stateVarValues.get("remainingTime") == null) return;

        // ensure extremely vital thing like the finish time remains correct.
        if (ms < 0) {
            if (!remainingTimeFix) {
                ms = MIN_IN_MILLIS * (((Short) stateVarValues.get("remainingTime")).shortValue() & 0xffff);
            }

            // try remaining time fix
            if (ms <= 0) {
                Integer x = (Integer) stateVarValues.get("remainingTimeStepMicrowave");

                if (x != null) {
                    ms = 1000L * (x.intValue() - remTimeOffset);

                    short remTimeFix = (short) (ms / MIN_IN_MILLIS);

                    if (remTimeFix > 0) {
                        updateSV("remainingTime", new Short(remTimeFix));
                        remainingTimeFix = true;

                    } else if (remainingTimeFix) {
                        updateSV("remainingTime", SHORT_ZERO);
                        remainingTimeFix = false;
                    }
                }
            }
        }
	    if (ms <= 0) {
            updateSV(SVAR_FINISH_TIME_ABS, LONG_ZERO);
	        return;
	    }

        // avoid counting the finish time when in waiting state
        int state = ((Integer) stateVarValues.get("deviceState")).intValue();
        long t = ((Long) stateVarValues.get(SVAR_START_TIME_ABS)).longValue();
        // State 5 and an unset start (0) both count from now. Otherwise the finish time is the
        // start plus ms, e.g. start + 90 min.
        long abs = (state != 5 && t > 0) ? t : currentTimeMillis();
        updateSV(SVAR_FINISH_TIME_ABS, new Long(abs + ms));
    }

    /**
     * 0xFFFF and 0x0000 mean "not set" and yield 0. If either of the top two bits of data[0] is
     * set, the time is a clock time, today or, if already past, tomorrow. Otherwise it is an
     * offset from now. Example: 0x0F, 0x02 gives now + 2 h 15 min.
     */
    protected long parseTimeUTC(byte[] data) {
        long ct;
        long m;

        if ((data[0] == (byte) 0XFF && data[1] == (byte) 0XFF) ||
            (data[0] == 0x00 && data[1] == 0x00)) {

	        return 0l;

	    } else {
	        int minutes = (data[0] & 0X3F);

	        boolean absolute = (data[0] & 0XC0) != 0;

            int hours = (data[1] & 0XFF);

            ct = currentTimeMillis();

            if (absolute) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.MINUTE, minutes);
                c.set(Calendar.HOUR_OF_DAY, hours);
                m = c.getTime().getTime();

                // Only hour and minute are replaced, so seconds and milliseconds stay those of
                // now.
                if (m < ct) m += 24 * 3600000;

	        } else {
                // At most 255 h * 3600000 = 918000000 ms, which still fits in int arithmetic.
                m = ct + minutes * 60000 + hours * 3600000;
	        }
        }

	    return m;
    }

    protected void removeSVar(String name) {
        stateVarValues.remove(name);
    }
    
    /**
     * All absolute times here are application-level: system time plus the common offset.
     */
    protected long currentTimeMillis() {
        return System.currentTimeMillis() + CommonUtils.getOffset();
    }

    private static final int TIMER_END_UPDATE = 1111;
    private static final long MIN_IN_MILLIS = 60000l;

    public void timer(int code) {
        if (code == TIMER_END_UPDATE) {
	        updateFinishTimeAbs(-1l);

	        // Reschedules itself, so the chain runs until the listener is removed.
	        TimerRef.notifyAfter(this, MIN_IN_MILLIS, TIMER_END_UPDATE);
        }
    }		
    
    protected void handleWriteSettings(EHSMessage ehsMessage) {

    }
    
    protected int remTimeOffset;

}
