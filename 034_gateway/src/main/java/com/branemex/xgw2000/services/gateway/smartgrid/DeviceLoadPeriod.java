package com.branemex.xgw2000.services.gateway.smartgrid;

/**
 * This class describes a part of the device load profile. The device load profile
 * consists of a sequence of such parts. Every part consists of a level of the
 * tariff plan, the duration of this part, and the approximate consumption.
 */
public class DeviceLoadPeriod {
	
	/** "Low" level. */
	public final static String LOW_NAME = "LOW";
	/** "Low" level as an integer. */
	public final static int LOW = 0;
	/** "Med." level. */
	public final static String MED_NAME = "MED";
	/** "Med." level as an integer. */
	public final static int MED = 2;
	/** "High" level. */
	public final static String HIGH_NAME = "HIGH";
	/** "High" level as an integer. */
	public final static int HIGH = 4;
	

	
	/** Duration of this part. */
	private int duration = -1;
	
	/**  Tariff level of this part. See the service for details. */
	private int level = -1;
	
	/** Approximate consumption. */
	private int consumption = -1;
	
	
	/**
	 * Builds a new load period.
	 */
	public DeviceLoadPeriod(int duration, int level, int consumption) {
		// The level is stored unchecked, so values other than LOW, MED and HIGH, such as 1 or 3,
		// are kept as given.
		this.duration = duration;
		this.level = level;
		this.consumption = consumption;
	}
	
	
	/**
	 * Builds a new load period.
	 */
	public DeviceLoadPeriod(int duration, String level, int consumption) 
	throws IllegalArgumentException {
		this.duration = duration;
		// Names match case-insensitively, so "low" or "High" work; null or any other text throws
		// IllegalArgumentException.
		if(HIGH_NAME.equalsIgnoreCase(level))
			this.level = HIGH;
		else
			if(MED_NAME.equalsIgnoreCase(level))
				this.level = MED;
			else
				if(LOW_NAME.equalsIgnoreCase(level))
					this.level = LOW;
				else
					throw new IllegalArgumentException("Incorrect consumption level: "+level);
		this.consumption = consumption;
	}
	
	
	/** @return Duration of this part. */
	public int getDuration() {
		return this.duration;
	}
	
	
	/** @return Tariff level of this part. See the service for details. */
	public int getLevel() {
		return this.level;
	}
	
	
	/** @return Approximate consumption. */
	public int getConsumption() {
		return this.consumption;
	}
}
