/* Stands in for the platform's API, written from its callers in this repo. */
package com.zalnoren.mbs.services.remote.json;

/**
 * A failed remote call: its message and code reach the client as the JSON error.
 */
public class RemoteServiceException extends Exception {

	private final int code;

	public RemoteServiceException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
