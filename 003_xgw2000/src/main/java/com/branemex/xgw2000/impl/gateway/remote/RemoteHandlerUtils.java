package com.branemex.xgw2000.impl.gateway.remote;

import com.zalnoren.util.ref.Log;

/**
 * This utility class contains helper methods for the remote handlers.
 *
 */
public class RemoteHandlerUtils {
	/*-----------------------------------------------------------------------------------------------------------------+
     | Public static methods. 																							|
     +-----------------------------------------------------------------------------------------------------------------*/
    /**
     * Perform logging depending on the conditions if there is no control unit for invoking a passed method.
     * @param logWarning logging level; 1 logs an error and throws, any other value logs a warning
     * @param log logging service
     * @param cuType control unit type
     * @param cuID control unit id
     * @exception Exception thrown when logWarning is 1
     */
    public static void logNoControlUnit(int logWarning, Log log, final String cuType, final String cuID) throws Exception {
    	if (logWarning == 1) {
    		Exception e = new Exception("No control unit with id :" + cuID + " and type : " + cuType);
    		log.error("No control unit with id :" + cuID + " and type : " + cuType, e);
    		throw e;
    	} else {
    		log.warning("No control unit with id :" + cuID + " and type : " + cuType, null);
    	}
    }
    
    /**
     * If an unexpected error occurs while invoking methods upon control unit the error is logged with its stack trace.
     * @param log logging service
     * @param method name of the method that was invoked
     * @param pid name of the remote service, used as log prefix
     * @param cuType control unit type
     * @param cuID control unit id
     * @param e initial exception thrown
     */
    public static void logInvokeMethod(Log log, String method, String pid, final String cuType, final String cuID, Exception e) {
    	log.error("[" + pid + "] Unexpected error while invoking method : " + method +
	    		" of cu with ID : " + cuID + " and cu type:" + cuType, e);
    }
    
	/**
	 * Helper method to determine if a gateway is a windows-based one or not,
	 * i.e. the system property ehs.sipro.modem is not set to true.
	 *  
	 * @return A value indicating whether the gateway is using Windows.
	 */
    public static boolean isWindows() {
		return !Boolean.getBoolean("ehs.sipro.modem");
	}

}
