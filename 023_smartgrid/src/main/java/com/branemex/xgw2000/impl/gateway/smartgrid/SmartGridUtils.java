/*
 * Keeps the per-device SmartGrid settings that arrive through the OSGi ManagedService callback,
 * answers questions about them, and wraps the device database for the rest of the service.
 * updated() parses configuration strings into maps keyed by device descriptor: a minimum model
 * series, a latest-start flag and a consumption for each level. It also hands the device list to
 * SmartGridServiceImpl so that the load profiles get reloaded. The db helpers read and write
 * booleans, UTF strings and externalizable values, and they log IOExceptions instead of throwing
 * them. Until updated() has supplied a device list, no device is supported.
 */
package com.branemex.xgw2000.impl.gateway.smartgrid;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Dictionary;

import org.mbs.services.cu.ControlUnit;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 *
 * Utility class for SmartGrid service
 *
 */
public class SmartGridUtils implements ManagedService {

	private static final String PROP_DEVICES = "devices";
	private static final String PROP_DEVICES_MIN = "devices.min";
	/**
	 * Each entry has the form "descriptor=true|false".
	 */
	private static final String PROP_DEVICES_LATEST_START = "devices.latest.start";
	/**
	 * Each entry has the form "descriptor.level=consumption", parsed by parseConsumtions.
	 */
	private static final String PROP_DEVICES_PROFILE_CONSUMTION = "devices.profile.consumptions";
	/**
	 * getPeriodConsumtion falls back to these values when a device has no configured consumption
	 * for a level.
	 */
	private static final int DEFAULT_LOW = 100;
	private static final int DEFAULT_MED = 1000;
	private static final int DEFAULT_HIGH= 2500;
	private DB db;
	private Log log;
	private SmartGridServiceImpl smartGrid;
	/**
	 * This stays null until updated() supplies PROP_DEVICES, and while it is null
	 * isDeviceSupported returns false for every descriptor.
	 */
	private int[] deviceList;
	/**
	 * Maps a device descriptor to an Integer minimum model number, which isSeriesAllowed compares
	 * against the number found in the productModel string.
	 */
	private HashIntObjNS devicesMin = new HashIntObjNS(5);
	private HashIntObjNS devicesLatestStart = new HashIntObjNS(5);
	/**
	 * This map is never cleared, so a level set by an earlier update stays in effect until the
	 * same descriptor and level are configured again.
	 */
	private HashIntObjNS devicesConsumtions = new HashIntObjNS(5); // for each device - HashIntObjNS(level -> consumption)

	protected SmartGridUtils(DB db, Log log, SmartGridServiceImpl smartGrid) {
		this.db = db;
		this.log = log;
		this.smartGrid = smartGrid;
	}

	/**
	 * The previous db is saved before it is replaced, and any failure of that save is swallowed so
	 * the switch always takes place.
	 */
	protected void setDB(DB db) {
		if (this.db != null) {
			try { this.db.save(); } catch (Throwable t) {}
		}
		this.db = db;
	}

	/**
	 * The min and latest-start maps are cleared only when their key is present, so a missing key
	 * keeps the earlier values. The device list is overwritten on every call, even with null. A
	 * malformed number throws NumberFormatException out of this method.
	 */
	public void updated(Dictionary props) throws ConfigurationException {
		String[] tmpList = (String[])props.get(PROP_DEVICES_MIN);
		if (tmpList != null) {
			int index, dd;
			devicesMin.removeAll();
			for (int i=0; i<tmpList.length; i++) {
				// For example, "12=300" maps descriptor 12 to 300. An entry without '=' is
				// skipped.
				index = tmpList[i].indexOf('=');
				if (index > -1) {
					dd = Integer.parseInt(tmpList[i].substring(0, index));
					Integer value = new Integer(tmpList[i].substring(index+1));
					devicesMin.put(dd, value);
				}
			}
		}

		deviceList = (int[])props.get(PROP_DEVICES);
		// Profiles are reloaded on every configuration update, including when the device list is
		// null.
		smartGrid.loadProfileXMLs(deviceList);

		tmpList = (String[])props.get(PROP_DEVICES_LATEST_START);
		if (tmpList != null) {
			int index, dd;
			devicesLatestStart.removeAll();
			for (int i=0; i<tmpList.length; i++) {
				index = tmpList[i].indexOf('=');
				if (index > -1) {
					dd = Integer.parseInt(tmpList[i].substring(0, index));
					Boolean value;
					// Any text other than "true", matched case-insensitively, is stored as FALSE.
					if (tmpList[i].substring(index+1).equalsIgnoreCase("true"))
						value = Boolean.TRUE;
					else
						value = Boolean.FALSE;
					devicesLatestStart.put(dd, value);
				}
			}
		}

		tmpList = (String[])props.get(PROP_DEVICES_PROFILE_CONSUMTION);
		if (tmpList != null) {
			parseConsumtions(tmpList);
		}
	}

	/**
	 * For example, "7.2= 1500" is split at the first '.' and the last '='. That gives descriptor 7
	 * and level 2, and the value is trimmed to 1500. The device's inner map is created even when
	 * the entry has no '='.
	 */
	private void parseConsumtions(String[] tmpList) {
		int index, dd;
		for (int i=0; i<tmpList.length; i++) {
			index = tmpList[i].indexOf('.');
			if (index != -1) {
				dd = Integer.parseInt(tmpList[i].substring(0, index));
				HashIntObjNS tmpHash = (HashIntObjNS)devicesConsumtions.get(dd);
				if (tmpHash == null) {
					tmpHash = new HashIntObjNS(5);
					devicesConsumtions.put(dd, tmpHash);
				}

				int equalsIndex = tmpList[i].lastIndexOf('=');
				if (equalsIndex != -1) {
					int level = Integer.parseInt(tmpList[i].substring(index+1, equalsIndex));
					Integer consumtion = Integer.valueOf(tmpList[i].substring(equalsIndex+1).trim());
					tmpHash.put(level, consumtion);
				}
			}
		}
	}

	/**
	 * Returns the configured value for the pair when there is one. Otherwise an unconfigured level
	 * 0 gives 100, level 2 gives 1000, and every other level, including 4, gives 2500.
	 */
	protected int getPeriodConsumtion(int deviceDescr, int level) {
		HashIntObjNS tmphash = (HashIntObjNS)devicesConsumtions.get(deviceDescr);
		if (tmphash != null) {
			Integer  tmpInt = (Integer)tmphash.get(level);
			if (tmpInt != null)
				return tmpInt;
		}

		// levels: 0 - LOW, 2 - MED, 4 - HIGH
		switch (level) {
			case 0: return DEFAULT_LOW;
			case 2: return DEFAULT_MED;
			default: return DEFAULT_HIGH; // HIGH
		}
	}

	/**
	 * A null or unrecognised string maps to 4, the same as HIGH.
	 */
	private int getLevel(String levelStr) {
		if ("HIGH".equalsIgnoreCase(levelStr))
			return 4;
		else if ("MED".equalsIgnoreCase(levelStr))
			return 2;
		else if ("LOW".equalsIgnoreCase(levelStr))
			return 0;
		else
			return 4;
	}

	protected int getPeriodConsumtion(int deviceDescr, String levelStr) {
		return getPeriodConsumtion(deviceDescr, getLevel(levelStr));
	}

	/**
	 * A descriptor must appear in deviceList and must also pass the model-series check for the
	 * given control unit.
	 */
	protected boolean isDeviceSupported(int dd, ControlUnit cu) {
		if (deviceList != null) {
			for (int i=0; i<deviceList.length; i++) {
				if (deviceList[i] == dd)
					return isSeriesAllowed(dd, cu);
			}
		}
		return false; // device is not in the list of supported devices
	}

	protected boolean isLatestStart(int dd) {
		Boolean b = (Boolean)devicesLatestStart.get(dd);
		// A descriptor with no configured flag counts as latest start.
		return (b == null || b.booleanValue() == true);
	}

	/**
	 * The method takes the first run of digits in productModel, so "XG2500b" gives 2500, and
	 * requires it to be at least the descriptor's configured minimum. The device is allowed when
	 * the model is empty, when there is no minimum, or when an exception is thrown inside the try.
	 */
	protected boolean isSeriesAllowed(int dd, ControlUnit cu) {
		String model = (String)cu.queryStateVariable("productModel");
		if (model == null || model.trim().length() == 0)
			return true;

		int series = -1;
		int intModel = 0;
		try {
			Integer tmp = (Integer)devicesMin.get(dd);
			if (tmp == null)
				return true;
			series = tmp.intValue();

			int index = 0;
			// This skips the leading non-digit characters. The following loop then accumulates
			// only the first run of consecutive digits.
			for (; index<model.length() && (model.charAt(index)<'0' || model.charAt(index)>'9'); index++);
			if (index < model.length()) {
				for (; index<model.length() && (model.charAt(index)>='0' && model.charAt(index)<='9'); index++)
					intModel = intModel*10 + model.charAt(index)-'0';
			}
		}
		catch (Throwable t) {
			return true;
		}

		// Zero means the model had no digits, or had only zeros, and in both cases the model is
		// not restricted.
		if (intModel > 0)
			return intModel >= series;
		else
			return true;
	}

	/**
	 * The value is written only when the stored Boolean differs from isActive. A failed or
	 * non-Boolean read leaves value null, so the write is still attempted.
	 */
	protected void setValue(String[] alias, boolean isActive) {
		Boolean value = null;
		try {
			value = (Boolean)db.getValue(alias);
		} catch (Exception e) {}
		if (value != null && value.booleanValue() == isActive)
			return;


		try {
			db.setValue(alias, isActive ? Boolean.TRUE : Boolean.FALSE, (byte) 10);
		} catch (IOException e) {
			log.error("[SmartGrid] Exception while setting value from db", e);
		}
	}

	/**
	 * For a device, a missing value, or one whose read throws IOException, is initialised to TRUE.
	 * For anything else, a missing value reads as false. Only IOException is caught here.
	 */
	protected boolean isAlive(String[] alias, boolean device) {
		Boolean value = null;
		try {
			value = (Boolean)db.getValue(alias);
			if (value == null && device) {
				db.setValue(alias, Boolean.TRUE, (byte) 10);
				value = Boolean.TRUE;
			}
		} catch (IOException e) {
			if (device) {
				try {
					db.setValue(alias, Boolean.TRUE, (byte) 10);
					value = Boolean.TRUE;
				} catch (Throwable t) {}
			}
			log.error("[SmartGrid] Exception while retrieving value from db", e);
		}
		return value == null ? false : value.booleanValue();
	}

	protected void setExternalizableValue(String[] path, Object data, byte type) {
		try {
			db.setValue(path, data, type);
		} catch (IOException e) {
			log.error("[SmartGrid] Exception while setting value in db", e);
		}
	}

	/**
	 * The method fills obj in place. A node that is not valid leaves obj untouched, and any
	 * exception is logged rather than propagated.
	 */
	protected void getExternalizableValue(String[] path, Externalizable obj) {
		try {
			DBNode node = db.getNode(path);
			// values of invalid nodes are not read
			if (!node.isValid())
				return;

			node.getValue(obj);
		} catch (Exception e) {
			log.error("[SmartGrid] Exception while setting value in db", e);
		}
	}

	protected void setUTFValue(String[] path, String data) {
		try {
			db.setValue(path, data, (byte) 2);
		} catch (IOException e) {
			log.error("[SmartGrid] Exception while setting value in db", e);
		}
	}

	/**
	 * Returns null when the read fails, as well as when the stored value is null.
	 */
	protected String getUTFValue(String[] path) {
		try {
			return (String)db.getValue(path);
		} catch (Exception e) {
			log.error("[SmartGrid] Exception while setting value in db", e);
			return null;
		}
	}

	protected void serviceActivationChanged(boolean active) {
		smartGrid.statusChanged(active);
	}

	/**
	 * When SmartGridActivator.RWE_RELEASE is set the service is always active. Otherwise the
	 * general flag is read with device=false, so a missing flag means inactive.
	 */
	protected boolean isActive() {
		return SmartGridActivator.RWE_RELEASE ||
			isAlive(SmartGridConfigImpl.SMART_GRID_GENERAL_PATH, false);
	}

	protected int[] getDeviceList() {
		return deviceList;
	}

	protected void forceRecalculation() {
		smartGrid.forceRecalculation();
	}
}
