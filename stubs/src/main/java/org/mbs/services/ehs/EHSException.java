/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.ehs;

import java.io.IOException;

/**
 * An EHS bus error with a code.
 */
public class EHSException extends IOException {

	private final int code;

	public EHSException(int code) {
		this("EHS error " + code, code);
	}

	public EHSException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
