/*
 * Models an appliance with fridge and freezer zones on the gateway as a table of named state
 * variables, shaped by the device descriptor read at construction. The constructor picks the type
 * name and drops the fridge, freezer or light variables a product lacks. It then fills identity
 * values from extended identification record 0x30 or, failing that, from fixed per-product
 * defaults. handleDeviceStatus, handleDiagnosisData and handleUnspecifiedMT decode message bytes
 * and bit fields into the shared stateVarValues table, each guarded by productType so only zones
 * the product has are written. queryStateVariable adds a computed display name and fills room
 * values from stored settings.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.kfn8767;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceDriver;
import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceModel;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;

import java.util.Dictionary;
import java.util.Hashtable;

import org.mbs.services.device.abstractdriver.AbstractDeviceModel;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSMessage;
import org.mbs.services.ehs.ExtendedIdentification;
import org.mbs.services.ehs.ceced.CecedDeviceModel;
import org.mbs.services.ehs.driver.EHSDeviceDriver;
import org.mbs.services.ehs.driver.EHSDeviceModel;

/**
 * Each instance keeps its state in the inherited stateVarValues table; productType, set once in
 * the constructor, decides which zone variables exist and which message fields get written.
 */
public class KFN8767Model extends CecedDeviceModel implements KFN8767Constants {
	
	public final static String SVAR_DRIVER_VERSION = "driverVersion";
	
	public static final String SVAR_SOFTWARE_VERSION = "softwareVersion";
	
	public static final String SVAR_LAST_DIAGNOSTIC_DATA = "lastDiagnosticData";
	
	public static final String SVAR_LAST_ERROR = "lastError";
	
	public static final String SVAR_CHILD_SAFETY = "childSafety";
	
	public static final String SVAR_POWER_FAIL = "powerFail";
	
	public static final String SVAR_LIGHT_FUNCTION_STATUS = "lightFunctionStatus";
	
	public static final String SVAR_FRIDGE_STATUS = "fridgeStatus";
	
    public static final String SVAR_FRIDGE_DOOR_STATUS = "fridgeDoorStatus";
	
	public static final String SVAR_FRIDGE_TEMPERATURE_STATUS = "fridgeTemperatureStatus";
	
	public static final String SVAR_FRIDGE_POWER_FAIL = "fridgePowerFail";
	
	public static final String SVAR_FRIDGE_CURRENT_TEMPERATURE = "fridgeCurrentTemperature";
	
	public static final String SVAR_FRIDGE_TARGET_TEMPERATURE = "fridgeTargetTemperature";
	
	public static final String SVAR_FRIDGE_VENTILATOR_STATUS = "fridgeVentilatorStatus";
	
	public static final String SVAR_FRIDGE_MIN_TEMPERATURE = "fridgeMinTemperature";
	
	public static final String SVAR_FRIDGE_MAX_TEMPERATURE = "fridgeMaxTemperature";
	
	public static final String SVAR_FRIDGE_EVAPORATOR_ERROR = "fridgeEvaporatorError";
	
	public static final String SVAR_FRIDGE_AIR_ERROR = "fridgeAirError";
	
	public static final String SVAR_FRIDGE_BIO_SENSOR = "fridgeBioSensor";
	
	public static final String SVAR_FREEZER_STATUS = "freezerStatus";
	
    public static final String SVAR_FREEZER_DOOR_STATUS = "freezerDoorStatus";
	
	public static final String SVAR_FREEZER_TEMPERATURE_STATUS = "freezerTemperatureStatus";
	
	public static final String SVAR_FREEZER_POWER_FAIL = "freezerPowerFail";
	
	public static final String SVAR_FREEZER_CURRENT_TEMPERATURE = "freezerCurrentTemperature";
	
	public static final String SVAR_FREEZER_TARGET_TEMPERATURE = "freezerTargetTemperature";
	
	public static final String SVAR_FREEZER_MIN_TEMPERATURE = "freezerMinTemperature";
	
	public static final String SVAR_FREEZER_MAX_TEMPERATURE = "freezerMaxTemperature";
	
	public static final String SVAR_FREEZER_EVAPORATOR_ERROR = "freezerEvaporatorError";
	
	public static final String SVAR_FREEZER_AIR_ERROR = "freezerAirError";
	
	/**
	 * Holds the class byte data[1] of record 0x30, or a per-product default.
	 */
	public static final String SVAR_SUBCLASS = "deviceSubclass";
	
	/**
	 * Holds data[3] of record 0x30, or 1 or 2 depending on the product.
	 */
	public static final String SVAR_ZONE_NUMBERS = "zoneNumbers";
	
	/**
	 * Set from the class byte mapping, from GWUtils.getBranemexId, or from a per-product default.
	 */
	public static final String BRANEMEX_ID = "branemexId";
	
	/**
	 * Stays 0 until the constructor reads the descriptor, and getModelInitValues treats 0 as a
	 * product with both zones and the light.
	 */
	private short productType = 0;

	/**
	 * Written to deviceState when the device goes offline.
	 */
	public final static Integer INT_ONE = new Integer(1);

	/**
	 * Kept for the GWUtils.getBranemexId fallback in the constructor.
	 */
	private EHSDevice device;
	
	public KFN8767Model(EHSDeviceDriver driver, EHSDevice device, String type, final String id) {
		super(driver, device, type, id);
		this.device = device;
		// Runs before the descriptor is read; it needs only the driver, type and id.
		updateDriverProperties();
		// Read after the superclass constructor and the driver properties, so anything built
		// before this point sees productType 0.
		productType = device.getEHSDeviceProperties().getDeviceDescriptor();
		
		// The descriptor picks the type string: 26114 drops every fridge variable and the light,
		// 26115 every freezer variable, 26113 only the light; 26116 keeps all, and any other
		// descriptor keeps the superclass type and all variables.
		switch(productType) {
		case 26116:
			this.type = "BranemexWC";
			break;
		case 26114:
			this.type = "BranemexFZ";
			removeSVar(SVAR_FRIDGE_STATUS);
			removeSVar(SVAR_FRIDGE_DOOR_STATUS);
			removeSVar(SVAR_FRIDGE_TEMPERATURE_STATUS);
			removeSVar(SVAR_FRIDGE_POWER_FAIL);
			removeSVar(SVAR_FRIDGE_CURRENT_TEMPERATURE);
			removeSVar(SVAR_FRIDGE_TARGET_TEMPERATURE);
			removeSVar(SVAR_FRIDGE_VENTILATOR_STATUS);
			removeSVar(SVAR_FRIDGE_MIN_TEMPERATURE);
			removeSVar(SVAR_FRIDGE_MAX_TEMPERATURE);
			removeSVar(SVAR_FRIDGE_EVAPORATOR_ERROR);
			removeSVar(SVAR_FRIDGE_AIR_ERROR);
			removeSVar(SVAR_FRIDGE_BIO_SENSOR);
			removeSVar(SVAR_LIGHT_FUNCTION_STATUS);
			// The list refresh follows the removals so it reflects the trimmed table; any
			// Throwable it raises is caught and ignored, so construction goes on.
			try {
				updateStateVariableList();
			} catch (Throwable e) {
				
			}
			break;
		case 26115:
			this.type = "BranemexRE";
			removeSVar(SVAR_FREEZER_STATUS);
			removeSVar(SVAR_FREEZER_DOOR_STATUS);
			removeSVar(SVAR_FREEZER_TEMPERATURE_STATUS);
			removeSVar(SVAR_FREEZER_POWER_FAIL);
			removeSVar(SVAR_FREEZER_CURRENT_TEMPERATURE);
			removeSVar(SVAR_FREEZER_TARGET_TEMPERATURE);
			removeSVar(SVAR_FREEZER_MIN_TEMPERATURE);
			removeSVar(SVAR_FREEZER_MAX_TEMPERATURE);
			removeSVar(SVAR_FREEZER_EVAPORATOR_ERROR);
			removeSVar(SVAR_FREEZER_AIR_ERROR);
			try {
				updateStateVariableList();
			} catch (Throwable e) {
				
			}
			break;
		case 26113:
			removeSVar(SVAR_LIGHT_FUNCTION_STATUS);
			try {
				updateStateVariableList();
			} catch (Throwable e) {
				
			}
			break; 
		default:
		}
		
		// check Ext ID 0X30
		
		boolean done = false;
		try {
			// Any Throwable in this block is caught at its end, leaving done false so the
			// per-product defaults apply.
			final ExtendedIdentification exIdent = device.getEHSDeviceProperties().getExtendedIdentification();
			if (exIdent != null) {
				final byte[] data = exIdent.getId((byte)0x30);
				if (data != null) {
					// Hex-encodes the record: each byte becomes two uppercase digits, so bytes
					// 0x0A and 0xF3 give "0AF3"; the & 0xFF keeps a negative byte from gaining a
					// sign.
					String tmp = "";
					for (int i = 0; i < data.length; i++) {
						String hex = Integer.toString(data[i] & 0xFF, 16);
						if (hex.length() == 1) {
							hex = '0' + hex;
						}
						tmp += hex.toUpperCase();
					}
					stateVarValues.put("subclassData", tmp);
				}
				// At least four bytes are needed because data[3] is read below; a shorter record
				// still leaves its hex in subclassData but takes the fallback path.
				if (data != null && data.length > 3) {
					int branemexId = 0;
					final byte deviceClass = data[1];
					// data[1] is the device class. Classes without a mapping leave branemexId at 0
					// and fall back to GWUtils.getBranemexId.
					switch(deviceClass) {
					case 1:
						branemexId = 0x13;
						break;
					// Paired classes share an id: 3 and 4 give 0x14, 5 and 6 give 0x15.
					case 3:
					case 4:
						branemexId = 0x14;
						break;
					case 5:
					case 6:
						branemexId = 0x15;
						break;
					case 7:
						branemexId = 0x20;
						break;
					case 8:
						branemexId = 0x21;
						break;
					default:
					}
					if (branemexId > 0) {
						stateVarValues.put(BRANEMEX_ID, new Integer(branemexId));
					}
					else {
						stateVarValues.put(BRANEMEX_ID, new Integer(GWUtils.getBranemexId(this.device)));
					}
					// Record layout used here: data[1] is the class and data[3] the zone count;
					// data[0] and data[2] are not read.
					stateVarValues.put(SVAR_SUBCLASS, new Integer(data[1]));
					stateVarValues.put(SVAR_ZONE_NUMBERS, new Integer(data[3]));
					// Marks that record 0x30 supplied the identity values, which skips the
					// defaults below.
					done = true;
				}
			}
		} catch (Throwable e) {};
		
		System.out.println("type = " + type);
		
		// if not then set by product ID
		
		if (!done) {
			// Keeps a hex string already stored from a short record; only a missing record gets
			// this text.
			if (stateVarValues.get("subclassData") == null) {
				stateVarValues.put("subclassData", "Ext ID 0x30 does not exists");
			}
			// Defaults mirror the class mapping: 26116 uses class 7 and id 0x20 with two zones,
			// 26114 class 3 and 0x14, 26115 class 1 and 0x13, and 26113 class 5 and 0x15 with two
			// zones; other descriptors get none of these values.
			switch(productType) {
			case 26116:
				stateVarValues.put(BRANEMEX_ID, new Integer(0x20));
				stateVarValues.put(SVAR_SUBCLASS, new Integer(7));
				stateVarValues.put(SVAR_ZONE_NUMBERS, new Integer(2));
				break;
			case 26114:
				stateVarValues.put(BRANEMEX_ID, new Integer(0x14));
				stateVarValues.put(SVAR_SUBCLASS, new Integer(3));
				stateVarValues.put(SVAR_ZONE_NUMBERS, INTEGER_ONE);
				break;
			case 26115:
				stateVarValues.put(BRANEMEX_ID, new Integer(0x13));
				stateVarValues.put(SVAR_SUBCLASS, new Integer(1));
				stateVarValues.put(SVAR_ZONE_NUMBERS, INTEGER_ONE);
				break;
			case 26113:
				stateVarValues.put(BRANEMEX_ID, new Integer(0x15));
				stateVarValues.put(SVAR_SUBCLASS, new Integer(5));
				stateVarValues.put(SVAR_ZONE_NUMBERS, new Integer(2));
				break; 
			default:
			}
		}
	}
	
	/**
	 * Builds initial values on top of the superclass. Without an ehsDevice it writes defaults,
	 * choosing zones by productType, where 0 means every group; with a device it reads them
	 * through reinitProperties instead.
	 */
	protected Hashtable getModelInitValues(Hashtable stateVarValues) {
		stateVarValues = super.getModelInitValues(stateVarValues);
		
		if (driver != null) {
			updateDriverProperties();
		}
		
		if (ehsDevice == null) {	
			stateVarValues.put(SVAR_LAST_DIAGNOSTIC_DATA, new byte[0]);
			stateVarValues.put(SVAR_LAST_ERROR, new byte[0]);
			stateVarValues.put(SVAR_CHILD_SAFETY, Boolean.FALSE);
			stateVarValues.put(SVAR_POWER_FAIL, EHSDeviceModel.BYTE_ZERO);
			stateVarValues.put(SVAR_SOFTWARE_VERSION, AbstractDeviceModel.INTEGER_MINUS_ONE);
			// Fridge defaults go to every descriptor except 26114; the freezer block below skips
			// 26115, and the light block takes only 0, 26116 and 26115, matching the constructor's
			// removals.
			if (productType == 0 || productType == 26113 || productType == 26115 || productType == 26116) {
				stateVarValues.put(SVAR_FRIDGE_STATUS, new Byte((byte) 5));
				stateVarValues.put(SVAR_FRIDGE_DOOR_STATUS, EHSDeviceModel.BYTE_ZERO);
				stateVarValues.put(SVAR_FRIDGE_TEMPERATURE_STATUS, EHSDeviceModel.BYTE_ZERO);
				stateVarValues.put(SVAR_FRIDGE_POWER_FAIL, Boolean.FALSE);
				stateVarValues.put(SVAR_FRIDGE_CURRENT_TEMPERATURE, EHSDeviceModel.BYTE_ZERO);
				stateVarValues.put(SVAR_FRIDGE_TARGET_TEMPERATURE, EHSDeviceModel.BYTE_ZERO);
				stateVarValues.put(SVAR_FRIDGE_VENTILATOR_STATUS, Boolean.FALSE);
				stateVarValues.put(SVAR_FRIDGE_MIN_TEMPERATURE, EHSDeviceModel.BYTE_ZERO);
				stateVarValues.put(SVAR_FRIDGE_MAX_TEMPERATURE, EHSDeviceModel.BYTE_ZERO);
				stateVarValues.put(SVAR_FRIDGE_EVAPORATOR_ERROR, Boolean.FALSE);
				stateVarValues.put(SVAR_FRIDGE_AIR_ERROR, Boolean.FALSE);
				stateVarValues.put(SVAR_FRIDGE_BIO_SENSOR, Boolean.FALSE);
			}
			if (productType == 0 || productType == 26113 || productType == 26114 || productType == 26116) {
				stateVarValues.put(SVAR_FREEZER_STATUS, new Byte((byte) 5));
				stateVarValues.put(SVAR_FREEZER_DOOR_STATUS, EHSDeviceModel.BYTE_ZERO);
				stateVarValues.put(SVAR_FREEZER_TEMPERATURE_STATUS, EHSDeviceModel.BYTE_ZERO);
				stateVarValues.put(SVAR_FREEZER_POWER_FAIL, Boolean.FALSE);
				stateVarValues.put(SVAR_FREEZER_CURRENT_TEMPERATURE, EHSDeviceModel.BYTE_ZERO);
				stateVarValues.put(SVAR_FREEZER_TARGET_TEMPERATURE, EHSDeviceModel.BYTE_ZERO);
				stateVarValues.put(SVAR_FREEZER_MIN_TEMPERATURE, EHSDeviceModel.BYTE_ZERO);
				stateVarValues.put(SVAR_FREEZER_MAX_TEMPERATURE, EHSDeviceModel.BYTE_ZERO);
				stateVarValues.put(SVAR_FREEZER_EVAPORATOR_ERROR, Boolean.FALSE);
				stateVarValues.put(SVAR_FREEZER_AIR_ERROR, Boolean.FALSE);
			}
			if (productType == 0 || productType == 26116 || productType == 26115) {
				stateVarValues.put(SVAR_LIGHT_FUNCTION_STATUS, Boolean.FALSE);
			}
		}
		else {
			reinitProperties(stateVarValues);
		}
		return stateVarValues;
	}
	
	/**
	 * Adds the software version from extended identification after the superclass reload; a result
	 * of -1 is skipped so a missing value does not overwrite the stored one. It reads ehsDevice,
	 * which getModelInitValues reaches only when that is set.
	 */
	protected void reinitProperties(Hashtable stateVarValues) {
		super.reinitProperties(stateVarValues);
		final int softwareVersion = BranemexDeviceDriver.getSoftwareVersion(this.ehsDevice.getEHSDeviceProperties().getExtendedIdentification());
		if (softwareVersion != -1) {
			updateSV(SVAR_SOFTWARE_VERSION, new Integer(softwareVersion));
		}
	}
	
	/**
	 * Copies the bundle's Bundle-Version header and any stored roomName, roomId and roomLevel for
	 * this type and id into the table; a null result leaves the earlier value in place.
	 */
	protected void updateDriverProperties() {
		final Dictionary dict = driver.getBundleContext().getBundle().getHeaders();
		Object tmp = dict.get("Bundle-Version");
		if (tmp != null) {
			stateVarValues.put(SVAR_DRIVER_VERSION, tmp);
		}
		String rName = BranemexDeviceModel.readString(getType(), getId(), "roomName");
		if (rName != null) {
			stateVarValues.put("roomName", rName);
		}
		String rId = BranemexDeviceModel.readString(getType(), getId(), "roomId");
		if (rId != null) {
			stateVarValues.put("roomId", rId);
		}
		rId = BranemexDeviceModel.readString(getType(), getId(), "roomLevel");
		if (rId != null) {
			stateVarValues.put("roomLevel", rId);
		}
	}
	
	/**
	 * Removal goes straight to the table; the constructor runs updateStateVariableList after its
	 * removals.
	 */
	protected void removeSVar(final String name) {
		stateVarValues.remove(name);
	}

	/**
	 * displayName is computed on each call. Room values fall back from the table to stored
	 * settings, and a value that is found is written back with updateSV so the next query finds it
	 * in the table. If neither source has one, the call ends in the superclass lookup.
	 */
	public Object queryStateVariable(String svar) {
		if ( svar.equals("displayName") ) {
			final Integer uid = (Integer) super.queryStateVariable("deviceUId");
			// Gives, for example, "BranemexFZ 3" for uid 3, or the bare type when no uid exists.
			return uid == null ? getType() : new StringBuffer().append(getType()).append(" ").append(uid.intValue()).toString();
		}

		if ( svar.equals("roomName") ) {
			String name = (String) super.queryStateVariable(svar);
			if ( name == null ) {
				name = BranemexDeviceModel.readString(getType(), id, svar);
			}
			if ( name != null ) {
				updateSV(svar, name);
				return name;
			}
		}

		else if ( svar.equals("roomId") ) {
			String rId = (String) super.queryStateVariable(svar);
			if ( rId == null ) {
				rId = BranemexDeviceModel.readString(getType(), id, svar);
			}
			if ( rId != null ) {
				updateSV(svar, rId);
				return rId;
			}
		}
		
		else if ( svar.equals("roomLevel") ) {
			String rId = (String) super.queryStateVariable(svar);
			if ( rId == null ) {
				rId = BranemexDeviceModel.readString(getType(), id, svar);
			}
			if ( rId != null ) {
				updateSV(svar, rId);
				return rId;
			}
		}
		
		return super.queryStateVariable(svar);
	}

	/**
	 * Returns the type set in the constructor, for example BranemexFZ for descriptor 26114; room
	 * lookups and displayName key on it.
	 */
	public String getType() {
		return this.type;
	}
	
	/**
	 * Needs at least 7 bytes: data[2] is freezer status, data[3] fridge status, data[4] flags,
	 * data[5] freezer bits and data[6] fridge bits. The length check comes before the superclass
	 * handler.
	 */
	protected void handleDeviceStatus(EHSMessage message) {
		final byte[] data = message.getData();
		GWUtils.assertMinimumLength(data, 7);
		
		super.handleDeviceStatus(message);
		
		if (productType == 26113 || productType == 26114 || productType == 26116) {
			GWUtils.updateByteSV(this, stateVarValues, SVAR_FREEZER_STATUS, data[2]);
		}
		
		if (productType == 26113 || productType == 26115 || productType == 26116) {
			GWUtils.updateByteSV(this, stateVarValues, SVAR_FRIDGE_STATUS, data[3]);
		}
		
		// Bit 0 of data[4] is child safety and bit 1 is power fail; a flags byte of 0x02 gives
		// power fail 1 and child safety false.
		updateSV(SVAR_CHILD_SAFETY, (data[4] & 0x1) != 0 ? Boolean.TRUE : Boolean.FALSE);
		GWUtils.updateByteSV(this, this.stateVarValues, SVAR_POWER_FAIL, (byte)((data[4] >> 1) & 0x1) );
		
		if (productType == 26113 || productType == 26114 || productType == 26116) {
			// Two-bit fields: the low pair is the door and the next pair the temperature status,
			// so data[5] = 0x0B (binary 1011) gives door 3 and temperature status 2.
			GWUtils.updateByteSV(this, this.stateVarValues, SVAR_FREEZER_DOOR_STATUS, (byte)(data[5] & 0x3) );
			GWUtils.updateByteSV(this, this.stateVarValues, SVAR_FREEZER_TEMPERATURE_STATUS, (byte)((data[5] >> 2) & 0x3) );
		}
		
		if (productType == 26113 || productType == 26115 || productType == 26116) {
			GWUtils.updateByteSV(this, this.stateVarValues, SVAR_FRIDGE_DOOR_STATUS, (byte)(data[6] & 0x3) );
			GWUtils.updateByteSV(this, this.stateVarValues, SVAR_FRIDGE_TEMPERATURE_STATUS, (byte)((data[6] >> 2) & 0x3) );
			// Descriptor 26113 has no light variable, so bit 5 is ignored for it; bit 4 is the
			// ventilator for every fridge product.
			if (productType != 26113) {
				updateSV(SVAR_LIGHT_FUNCTION_STATUS, (data[6] & 0x20) != 0 ? Boolean.TRUE : Boolean.FALSE);
			}
			updateSV(SVAR_FRIDGE_VENTILATOR_STATUS, (data[6] & 0x10) != 0 ? Boolean.TRUE : Boolean.FALSE);
		}
	}
	
	/**
	 * An offline status forces deviceState to 1 after the superclass update; other statuses leave
	 * it alone. deviceStatus must be present as a Number, since intValue is called on it.
	 */
	public void deviceStatusChanged(EHSDevice device) {
		super.deviceStatusChanged(device);
		final Number status = (Number) queryStateVariable("deviceStatus");
		final int statusInt = status.intValue();
		if (statusInt == EHSDeviceModel.DEVICE_STATUS_OFFLINE.intValue()) {
			updateSV("deviceState", INT_ONE);
		}
	}

	/**
	 * Only records whose data[0] equals 1 are decoded, and data[1] picks the record; the
	 * three-byte minimum covers data[2]. Records 1 and 0x10 hold the minimum in data[3] and the
	 * maximum in data[5], so they check for six bytes first; records 2 and 0x11 are bit flags in
	 * data[2].
	 */
	protected void handleDiagnosisData(EHSMessage message) {
		final byte[] data = message.getData();
		GWUtils.assertMinimumLength(data, 3);
		super.handleDiagnosisData(message);
		
		if (data[0] != 1) {
			return;
		}
		switch(data[1]) {
		case 1:
			// 6 bytes
			if (productType == 26113 || productType == 26114 || productType == 26116) {
				GWUtils.assertMinimumLength(data, 6);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_FREEZER_MIN_TEMPERATURE, data[3]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_FREEZER_MAX_TEMPERATURE, data[5]);
			}
			break;
		case 2:
			if (productType == 26113 || productType == 26114 || productType == 26116) {
				// Bit 0 is the air error and bit 1 the evaporator error; data[2] = 3 sets both.
				updateSV(SVAR_FREEZER_AIR_ERROR, (data[2] & 0x1) != 0 ? Boolean.TRUE : Boolean.FALSE);
				updateSV(SVAR_FREEZER_EVAPORATOR_ERROR, (data[2] & 0x2) != 0 ? Boolean.TRUE : Boolean.FALSE);
			}
			break;
		case 0x10:
			if (productType == 26113 || productType == 26115 || productType == 26116) {
				GWUtils.assertMinimumLength(data, 6);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_FRIDGE_MIN_TEMPERATURE, data[3]);
				GWUtils.updateByteSV(this, stateVarValues, SVAR_FRIDGE_MAX_TEMPERATURE, data[5]);
			}
			break;
		case 0x11:
			if (productType == 26113 || productType == 26115 || productType == 26116) {
				updateSV(SVAR_FRIDGE_AIR_ERROR, (data[2] & 0x1) != 0 ? Boolean.TRUE : Boolean.FALSE);
				updateSV(SVAR_FRIDGE_EVAPORATOR_ERROR, (data[2] & 0x2) != 0 ? Boolean.TRUE : Boolean.FALSE);
				// Bit 2 is read only in the fridge record.
				updateSV(SVAR_FRIDGE_BIO_SENSOR, (data[2] & 0x4) != 0 ? Boolean.TRUE : Boolean.FALSE);
			}
			break;
		}
		
	}

	/**
	 * Decodes a single temperature: data[0] must be 0, data[1] selects the variable and data[3]
	 * holds the value. Selectors 0x40 and 0x41 are fridge target and current, 0x42 and 0x43
	 * freezer; for bytes 00 43 xx F8 on a freezer product, freezerCurrentTemperature becomes the
	 * byte 0xF8, which is -8.
	 */
	protected void handleUnspecifiedMT(EHSMessage message) {
		final byte[] data = message.getData();
		GWUtils.assertMinimumLength(data, 4);
		if (data[0] != 0) {
			return;
		}
		String svarId = null;
		switch(data[1]) {
		case 0x42:
			if (productType == 26113 || productType == 26114 || productType == 26116) {
				svarId = SVAR_FREEZER_TARGET_TEMPERATURE;
			}
			break;
		case 0x43:
			if (productType == 26113 || productType == 26114 || productType == 26116) {
				svarId = SVAR_FREEZER_CURRENT_TEMPERATURE;
			}
			break;
		case 0x40:
			if (productType == 26113 || productType == 26115 || productType == 26116) {
				svarId = SVAR_FRIDGE_TARGET_TEMPERATURE;
			}
			break;
		case 0x41:
			if (productType == 26113 || productType == 26115 || productType == 26116) {
				svarId = SVAR_FRIDGE_CURRENT_TEMPERATURE;
			}
			break;
	    default:
	    	return;
		}
		
		// svarId stays null when the product lacks the selected zone, so the message is then
		// ignored.
		if (svarId != null) {
			GWUtils.updateByteSV(this, stateVarValues, svarId, data[3]);
		}
	}


}
