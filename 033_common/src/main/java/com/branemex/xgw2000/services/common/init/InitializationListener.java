/*
 * Receives an int initialization status code each time it is reported.
 */
package com.branemex.xgw2000.services.common.init;

public interface InitializationListener {
	
	public void initilizationStatusChanged(int status);

}
