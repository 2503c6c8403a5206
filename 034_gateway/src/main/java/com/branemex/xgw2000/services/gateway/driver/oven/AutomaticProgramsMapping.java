package com.branemex.xgw2000.services.gateway.driver.oven;

/**
 * Interface that defines the behaviour required by an object that map Automatic program's codes.
 */
public interface AutomaticProgramsMapping {
	public String getCUType();
	public int getSoftwareVersion();
	/**
	 * Despite the name, this returns an int for the given program code.
	 */
	public int getName(int code);
}
