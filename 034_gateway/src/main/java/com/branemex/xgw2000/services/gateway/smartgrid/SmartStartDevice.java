package com.branemex.xgw2000.services.gateway.smartgrid;

import org.mbs.services.cu.ControlUnit;

/** 
 * This class represents a combination of the CU, the program, 
 * the load profile and the preferred starting time.
 * It is used as an element of the smart start list.
 */
public class SmartStartDevice extends DeviceLoadProfile {
	
	/**
	 * Preferred starting time.
	 */
	private int startTimeInTheDay;
	
	/** Builds a new SmartStartDevice. */
	public SmartStartDevice(ControlUnit cu, int deviceDescriptor, int programId, int duration,  DeviceLoadPeriod[] periods, int startTimeInTheDay) {
		super(cu, deviceDescriptor, programId, duration, periods);
		// The start time is stored unchecked and is read back through getCurrentSmartStart().
		this.startTimeInTheDay = startTimeInTheDay;
	}
	
	/**
	 * @return Preferred starting time.
	 */
	public int getCurrentSmartStart() {
		return startTimeInTheDay;
	}
}
