package com.branemex.xgw2000.services.gateway.smartgrid;

import org.mbs.services.cu.ControlUnit;

/**
 * This class describes a device load profile.
 * The profile consists of a sequence of the DeviceLoadPeriod parts.  
 */
public class DeviceLoadProfile {

	/** Branemex device descriptor. */
	private int deviceDescriptor = -1;
	
	/** Program number in the device. */
	private int programId = -1;
	
	/** Duration of that program. */
	private int duration = -1;
	
	/** Load periods of this profile. */
	private DeviceLoadPeriod[] periods = null;
	
	/** CU that is supposed to be used for that profile. */
	private ControlUnit cu = null;
	
	
	/** Builds a new DeviceLoadProfile. */
	public DeviceLoadProfile(ControlUnit cu, int deviceDescriptor, int programId, int duration,  DeviceLoadPeriod[] periods) {
		// No value is checked here; cu and periods may be null.
		this.cu = cu;
		this.deviceDescriptor = deviceDescriptor;
		this.programId = programId;
		this.duration = duration;
		// The array is stored as given, so later changes by the caller show through getPeriods();
		// no check ties duration to the periods.
		this.periods = periods;
	}

	
	/** @return Branemex device descriptor. */
	public int getDeviceDescriptor() {
		return this.deviceDescriptor;
	}
	
	
	/** @return Program number in the device. */
	public int getProgramId() {
		return this.programId;
	}
	
	
	/** @return Duration of that program. */
	public int getDuration() {
		return this.duration;
	}
	
	
	/** @return Load periods of this profile. */
	public DeviceLoadPeriod[] getPeriods() {
		return this.periods;
	}
	
	
	/** @return CU that is supposed to be used for that profile. */
 	public ControlUnit getCu() {
		return this.cu;
	}
}
