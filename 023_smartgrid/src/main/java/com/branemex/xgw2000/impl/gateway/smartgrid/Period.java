/*
 * Mutable holder for a time, a tariff and a blocked flag, filled by the constructors or setters
 * and serialized field by field by the list wrappers.
 */
package com.branemex.xgw2000.impl.gateway.smartgrid;

public class Period {

	private int time;

	private int tariff;
	
	private boolean isBlocked;

	public Period() {

	}

	public Period(int time, int tariff) {
		this.time = time;
		this.tariff = tariff;
	}
	
	/**
	 * Leaves tariff at its default 0; the (time, tariff) constructor likewise leaves isBlocked
	 * false.
	 */
	public Period(int time, boolean isBlocked){
		this.time = time;
		this.isBlocked = isBlocked;
	}

	public Period(int time, int tariff, boolean isBlocked){
		this.time = time;
		this.tariff = tariff;
		this.isBlocked = isBlocked; 
	}
	
	public int getTime() {
		return time;
	}
	
	public void setTime(int time) {
		this.time = time;
	}

	public int getTariff() {
		return tariff;
	}

	public void setTariff(int tariff) {
		this.tariff = tariff;
	}

	public void setBlocked(boolean isBlocked) {
		this.isBlocked = isBlocked;
	}

	public boolean isBlocked() {
		return isBlocked;
	}
	
}
