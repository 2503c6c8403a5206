package com.branemex.xgw2000.impl.homebus.admin;

import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Locale;

/**
 * Representation of user errors in the homebus gateway.
 */
public class HomebusException extends IllegalArgumentException {
	
	/**
	 * Error categories read through getType.
	 */
	public final static int	TYPE_APPLIANE_MISSING 	= 0;
	public final static int	TYPE_ACTION_MISSING 	= 10;
	public final static int	TYPE_ACTION_PARAM_COUNT = 11;
	public final static int	TYPE_ACTION_PARAM_TYPE 	= 12;
	public final static int	TYPE_ACTION_EXECUTION 	= 13;
	
	/** The error type */
	private int type;
	
	/** The error message */
	private String localizedMessage;
	
	/**
	 * Constructu a new HomebusException with the given type, message, message parameters, locale data and resource provider.
	 * @param type the exception type
	 * @param message the exception message
	 * @param params the message parameters
	 * @param locale the locale to use
	 * @param resourceProvider the resourceProvider to use
	 */
	public HomebusException(int type, String message, Object[] params, Locale locale, ResourceProvider resourceProvider) {
		this(type, message, params, locale, resourceProvider, null);
	}

	/**
	 * Constructu a new HomebusException with the given type, message, message parameters, locale data and resource provider and cause.
	 * @param type the exception type
	 * @param message the exception message
	 * @param params the message parameters
	 * @param locale the locale to use
	 * @param resourceProvider the resourceProvider to use
	 * @param cause the exception cause
	 */
	public HomebusException(int type, String message, Object[] params, Locale locale, ResourceProvider resourceProvider, Throwable cause) {
		super(message);
		this.type = type;
		// resourceProvider must be non-null. The message key is resolved with its params once,
		// when the exception is created.
		this.localizedMessage = resourceProvider.getString(message, locale, params);
	}
	
	/**
	 * Returns the exception type.
	 * @return the exception type
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Returns the localized exception message. 
	 */
	public String getMessage() {
		return this.localizedMessage;
	}

	/**
	 * Same as IllegalArgumentException's toString.
	 */
	public String toString() {
		// getLocalizedMessage falls back to getMessage, so this prints the localized text under
		// the base class name.
		String s = "java.lang.IllegalArgumentException";
		String message = getLocalizedMessage();
		return (message != null) ? (s + ": " + message) : s;
	}
}
