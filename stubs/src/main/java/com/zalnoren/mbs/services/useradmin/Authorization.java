/* Stands in for the platform's API, written from its callers in this repo. */
package com.zalnoren.mbs.services.useradmin;

/**
 * The result of a successful login.
 */
public interface Authorization {

	public String getName();
}
