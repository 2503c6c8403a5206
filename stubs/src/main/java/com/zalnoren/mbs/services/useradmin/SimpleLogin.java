/* Stands in for the platform's API, written from its callers in this repo. */
package com.zalnoren.mbs.services.useradmin;

/**
 * Checks a user name and password.
 */
public interface SimpleLogin {

	/**
	 * @return the login of the user
	 * @throws Exception when the user is unknown or the password is wrong
	 */
	public Authorization login(String user, String password) throws Exception;
}
