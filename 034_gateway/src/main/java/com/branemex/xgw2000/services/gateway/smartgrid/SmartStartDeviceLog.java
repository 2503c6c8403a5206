package com.branemex.xgw2000.services.gateway.smartgrid;

/** This class represents an event, that appears
 * when an action is sent to a CU. 
 */
public class SmartStartDeviceLog {
	
	/**
	 * These fields are public and mutable, so they can change after construction whatever the
	 * getters return. The constructor always overwrites the null and -1 defaults.
	 */
	public String cuType = null;				// Control Unit type.
	public String cuId = null;					// Control Unit identifier.
	public int deviceDescriptor = -1;			// Device descriptor.
	public int branemexId = -1;					// Branemex Id.
	public long startTime = -1;					// Start time of the action. 
	
	/** Creates a new SmartStartDeviceLog object. */
	public SmartStartDeviceLog(String cuType, String cuId, int deviceDescriptor, int branemexId, long startTime) {
		super();
		this.cuType = cuType;
		this.cuId = cuId;
		this.deviceDescriptor = deviceDescriptor;
		this.branemexId = branemexId;
		this.startTime = startTime;
	}
	
	// ========================================================================== Public Methods
	
	/** @return The Control Unit identifier. */
	public String getCuId() {
		return this.cuId;
	}
	
	
	/** @return The Control Unit type. */
	public String getCuType() {
		return this.cuType;
	}
	
	
	/** @return The value of the device descriptor. */
	public int getDeviceDescriptor() {
		return this.deviceDescriptor;
	}
	
	
	/** @return The Branemex Id. */
	public int getBranemexId() {
		return this.branemexId;
	}
	
	
	/** 
	 * @return The value of the start time of the action. 
	 */
	public long getStartTime() {
		return this.startTime;
	}
}
