package com.branemex.xgw2000.services.gateway.smartgrid;

import org.mbs.services.cu.ControlUnit;

/**
 * The SmartGridService implements the functionality of the Branemex Smart Grid tool.
 */
public interface SmartGridService {

	/**
	 * @return The current smart grid devices.
	 */
	SmartStartDevice[] getCurrentDevices();
	
	/**
	 * @return The SmartStartDeviceLog entries.
	 */
	SmartStartDeviceLog[] getSmartStartDeviceLogs();
	
	/**
	 * Returns a load profile for the given CU and the current tariff plan.
	 * 
	 * @param cu Control unit for which we want to get a load profile.
	 * @return Load profile of the cu and the current tariff plan.
	 */
	DeviceLoadProfile getCurrentLoadProfile(ControlUnit cu);
	
	
	/** 
	 * Recalculates the currently registered load profiles.
	 */
	void forceRecalculation();
}
