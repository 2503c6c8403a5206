package com.branemex.xgw2000.services.gateway.utils;

import java.util.Vector;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.ControlUnitAdmin;

/**
 * Static ordering helpers for ControlUnits. The class is never instantiated.
 */
public class DeviceOrder {

	private DeviceOrder() {
		
	}
	
	// detects the order of the devices, 
	// the lower the index in the array below  - more prioritized
	private static final String[] DEFAULT_ORDER = {		
		"WM_W2889", "WM_W3889", "TD_T4898","DW_G1000","OV_H5000", "OV_H4000", "OV_H4680",
		"OV_H4680_BM", "OV_H5000_BM",
		"ST_X4000C","ST_X5000C","ST_X4000","ST_X5000", "HB_KM_549_554", "IH_KM_549_554", 
		"coffeesystem", "hood", "BranemexRE", "KFN_8767", "BranemexFZ", "BranemexWM", 
		"general"
		};
	
	/**
	 * Contains the order of the appliances (by branemexId) in the displayed list
	 */
	private static final int[] APP_DEFAULT_ORDER = {
		1, 
		2, 
		7, 
		12,
		16,
		13,
		31, 
		15,
		17,
		14,
		27,
		28,
		18,
		33, 
		34,
		32, 
		19, 
		20, 
		22, 
		21
		};
	
	/**  Contains the order of device states used for ordering appliances 
	 * that are neither cooling nor wine devices and are in different states
	 */
	private static final int[] APP_STATE_ORDER={
		5, 4, 11,6,9,7,3,12,145, 2, 1};
	
	private static final boolean BEFORE = true;
	private static final boolean AFTER = false;
	

	
	/**
	 * Collects the units of every listed type, skipping types whose lookup throws and ids without
	 * a unit. Returns null when nothing was found, otherwise the units ordered by compare.
	 */
	public static ControlUnit[] getUnitsSorted(ControlUnitAdmin controlUnitAdmin, String[] _types) {
		Vector ret = null;
		for (int i = 0; _types != null && i < _types.length; i++) {
			String[] ids = null;
			String type = _types[i];
			try {
				ids = controlUnitAdmin.findControlUnits(type, null, null);
			} catch (Exception ex) {
				// Do nothing
			}
			for (int x = 0; ids != null && x < ids.length; x++) {
				ControlUnit cu = controlUnitAdmin.getControlUnit(type, ids[x]);
				if (cu != null) {
					if (ret == null) {
						ret = new Vector(5);
					}
					ret.addElement(cu);
				} 
			}
		}
		return ret != null ? sortUnits(ret) : null;
	}
	
	/**
	 * Same collection as getUnitsSorted, but the result is ordered by compareApplication.
	 */
	public static ControlUnit[] getUnitsSortedApplication(ControlUnitAdmin controlUnitAdmin, String[] _types) {
		Vector ret = null;
		for (int i = 0; _types != null && i < _types.length; i++) {
			String[] ids = null;
			String type = _types[i];
			try {
				ids = controlUnitAdmin.findControlUnits(type, null, null);
			} catch (Exception ex) {
				// Do nothing
			}
			for (int x = 0; ids != null && x < ids.length; x++) {
				ControlUnit cu = controlUnitAdmin.getControlUnit(type, ids[x]);
				if (cu != null) {
					if (ret == null) {
						ret = new Vector(5);
					}
					ret.addElement(cu);
				} 
			}
		}
		return ret != null ? sortUnitsApplication(ret) : null;
	}
	
	/**
	 * See also {@link #compare(ControlUnit, ControlUnit)}
	 */
	public static final ControlUnit[] sortUnits(Vector v) {
		// A null Vector and an empty Vector both give an empty array.
		if (v == null) {
			return new ControlUnit[0];
		}
		ControlUnit[] sorted = new ControlUnit[v.size()];
		v.copyInto(sorted);
		// Bubble sort
		int n = sorted.length;
		// Elements are swapped only when the later one strictly precedes, so units that compare
		// equal keep their input order.
		for (int i = 0; i < n - 1; i++) {
			for (int j = 0; j < n - 1 - i; j++) {
				if (compare(sorted[j + 1], sorted[j])) {
					ControlUnit tmp = sorted[j];
					sorted[j] = sorted[j + 1];
					sorted[j + 1] = tmp;
				}
			}
		}
		return sorted;
	}
	
	/**
	 * Every empty call returns this same shared instance.
	 */
	private static ControlUnit [] EMPTY_UNITS = new ControlUnit[0];	
	public static final ControlUnit[] sortUnitsApplication(Vector devices) {
		
		if (devices == null || devices.size() == 0) { 
			return EMPTY_UNITS;
		}
		ControlUnit[] sortedDevices = new ControlUnit[devices.size()];
		devices.copyInto(sortedDevices);
		// Bubble sort
		int n = sortedDevices.length;
		for (int i = 0; i < n - 1; i++) {
			for (int j = 0; j < n - 1 - i; j++) {
				if (compareApplication(sortedDevices[j + 1], sortedDevices[j])) {
					ControlUnit tmp = sortedDevices[j];
					sortedDevices[j] = sortedDevices[j + 1];
					sortedDevices[j + 1] = tmp;
				}
			}
		}
		return sortedDevices;
	}
	
	/**
	 * Returned for null input, so every caller receives the same Vector instance.
	 */
	static Vector EMPTY = new Vector(1);
	
	public static Vector sortUnitsVector(Vector v) {
		if (v == null) {
			return EMPTY;
		}
		ControlUnit[] units = sortUnits(v);
		// Builds a new Vector, so the caller's Vector keeps its original order.
		v = new Vector(units.length + 1);
		for (int i = 0; i < units.length; i++) {
			v.addElement(units[i]);
		}	
		return v;		
	}	
	   
	private static final int indexOf(String s) {	
		for (int i = 0; i < DEFAULT_ORDER.length; i ++ ) {
			if (DEFAULT_ORDER[i].equals(s)) {
				return i;
			}
		}
		// Unlisted types map to MAX_VALUE so they sort after every listed type. Two unlisted types
		// tie with each other.
		return Integer.MAX_VALUE;
	}
	
	private static final int indexOfApplication(int branemexId) {	
		for (int i = 0; i < APP_DEFAULT_ORDER.length; i ++ ) {
			if (APP_DEFAULT_ORDER[i] == branemexId) {
				return i;
			}
		}
		return Integer.MAX_VALUE;
	}

	
	private static final int getStateIndex(int deviceState) {
		for (int i = 0; i < APP_STATE_ORDER.length; i ++ ) {
			if (APP_STATE_ORDER[i] == deviceState) {
				return i;
			}
		}
		return Integer.MAX_VALUE;
	}
	
	/**
	 * Compares two Control Units by their weight
	 * First sorting based on the type of the device, 
	 * for example "WM_W2889", "WM_W3889", "TD_T4898","DW_G1000" 
	 * ...
	 * "general"; unlisted types come last
	 * Second sorting based on the deviceUId state variable
	 * @param cu1
	 * @param cu2
	 * @return true if cu1 should be placed before cu2
	 */
	public static final boolean compare(ControlUnit cu1, ControlUnit cu2) {
		String type1 = cu1.getType();
		String type2 = cu2.getType();
		int index1 = indexOf(type1);
		int index2 = indexOf(type2);
		// Equal indexes include two unlisted types, which are then ordered only by deviceUId. A
		// missing deviceUId counts as 0, so uids 3 and 7 put the unit with 3 first.
		if (index1 == index2) {
			// sort internally
			long uid1 = 0L;
			long uid2 = 0L;
			Integer tmp = (Integer) cu1.queryStateVariable("deviceUId");
			if (tmp != null) {
				uid1 = tmp.intValue();
			}
			tmp = (Integer) cu2.queryStateVariable("deviceUId");
			if (tmp != null) {
				uid2 = tmp.intValue();
			}
			return uid1 < uid2;
		} 
		return index1 < index2;
	}
	
	/**
	 * Compares two Control Units by their weight
	 * Devices in state 8 come first, then all other devices except
	 * cooling and wine devices, then wine devices, then cooling devices.
	 * Devices of the same group are ordered by their device state as defined in APP_STATE_ORDER
	 * (only for the non cooling, non wine devices) and then by APP_DEFAULT_ORDER.
	 * 
	 * @param cu1
	 * @param cu2
	 * @return true if cu1 should be placed before cu2
	 */
	public static final boolean compareApplication(ControlUnit cu1, ControlUnit cu2) {		
		// Both units must report deviceState as an Integer, otherwise a NullPointerException or
		// ClassCastException is thrown.
		int state1 = ((Integer)cu1.queryStateVariable("deviceState")).intValue();
		int state2 = ((Integer)cu2.queryStateVariable("deviceState")).intValue();
		
		// the second criteria is the mielId, to sort similar devices together
		int branemexId1 = GWUtils.getBranemexId(cu1);
		int branemexId2 = GWUtils.getBranemexId(cu2);
		
		// Ids that are unlisted or -1 get MAX_VALUE and therefore come last within their group.
		int index1 = indexOfApplication(branemexId1);
		int index2 = indexOfApplication(branemexId2);		
		
		// if a device is in RemoteEnable then always first
		int COMMAND_PREFERENCE_MODE = 8;
		if (state1 == COMMAND_PREFERENCE_MODE) {
			if (state2 == COMMAND_PREFERENCE_MODE) {
				// if both are in remote then order based on the
				// predefined locations
				return index1 < index2;
			}
			// first device is in remote while second is not -> compareResult is true
			return true;
		} else if (state2 == COMMAND_PREFERENCE_MODE) {
			// 1st is not in remote enable while 2nd one is, so 1st will
			// be last;
			return false;
		}
		else if (isCoolingDevice(branemexId1)) {
			// Cooling is tested before wine, so cooling units end up after wine units, at the very
			// end.
			if (isCoolingDevice(branemexId2)) {
				return index1 < index2;
			} else {
				return false;
			}
		} else if (isCoolingDevice(branemexId2)) {
			return true;
		} else if (isWineDevice(branemexId1)) {
			if (isWineDevice(branemexId2)) {
				return index1 < index2;
			} else {
				return false;
			}
		} else if (isWineDevice(branemexId2)) {
			// Units that reach the final branch are neither cooling nor wine. Equal states fall
			// back to APP_DEFAULT_ORDER. Otherwise the state's position in APP_STATE_ORDER
			// decides, so state 5 comes before state 4. Unlisted states come last, and two of them
			// tie.
			return true;
		} else {
			// not in remote mode
			if (state1 == state2) {
				// both devices are in same state =  order based on the
				// predefined locations	
				return index1 < index2;
			} 				
			// order them according to states
			return getStateIndex(state1) < getStateIndex(state2);
		
		}
	}
	
	private static boolean isWineDevice(int branemexId) {
		// These ids also appear in APP_DEFAULT_ORDER, which orders them within their group.
		return branemexId == 32 || branemexId == 33 || branemexId == 34;
	}
	
	private static boolean isCoolingDevice(int branemexId) {
		return branemexId == 19 || branemexId == 20 || branemexId == 21 || branemexId == 22;
	}

}
