/*
 * Reports an initialization status as one of three int codes and exposes account and replace URLs
 * plus a preparation step, each of which may throw IllegalStateException.
 */
package com.branemex.xgw2000.services.common.init;

public interface InitializationService {

	static public final int NOT_INITIALIZED 		= 0;
	static public final int NOT_INITIALIZED_RUNNING = 1;
	static public final int INITIALIZED 			= 2;

	int getInitializationStatus();
	
	String getAccountURL() throws IllegalStateException;

	String getReplaceURL() throws IllegalStateException;

	public void prepareInitialization() throws IllegalStateException;
}
