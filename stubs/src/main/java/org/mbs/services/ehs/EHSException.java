// Stands in for the platform's EHS error (org.mbs.services.ehs), written from its callers.
package org.mbs.services.ehs;

import java.io.IOException;

/**
 * An EHS bus error with a numeric code (1 closed, 9 no connection, 99 bad command, ...).
 */
public class EHSException extends IOException
{
	private final int code;

	public EHSException(int code)
	{
		this("EHS error " + code, code);
	}

	public EHSException(String message, int code)
	{
		super(message);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
