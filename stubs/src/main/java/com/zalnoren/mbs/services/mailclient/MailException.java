/* Stands in for the platform's API, written from its callers in this repo. */
package com.zalnoren.mbs.services.mailclient;

/**
 * A mail could not be made or sent.
 */
public class MailException extends Exception {

	public MailException(String message, Throwable cause) {
		super(message, cause);
	}
}
