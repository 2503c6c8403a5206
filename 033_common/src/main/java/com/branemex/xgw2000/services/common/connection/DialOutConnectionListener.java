/*
 * Receives connection state changes as int codes for the opened, closing and closed states.
 */
package com.branemex.xgw2000.services.common.connection;

public interface DialOutConnectionListener {

	static final int CONNECTION_OPENED = 0;
	
	static final int CONNECTION_CLOSING = 1;
	
	static final int CONNECTION_CLOSED  = 2; 
	
	public void stateChanged(int newState);
}
