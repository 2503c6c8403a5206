/* Stands in for the platform's API, written from its callers in this repo. */
package com.zalnoren.mbs.services.remote.secure;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Decides whether a remote call to a service that names this authenticator (by its service.pid,
 * in the service property service.secure.custom) may run.
 */
public interface RemoteAuthenticator {

	/**
	 * @param servicePID the pid of the called service
	 * @param id the JSON request id
	 * @return false refuses the call
	 */
	public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res, String servicePID, String id) throws IOException;
}
