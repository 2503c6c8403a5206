/* Stands in for the platform's API, written from its callers in this repo. */
package com.zalnoren.mbs.services.remote.json;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

/**
 * A service that answers the remote JSON calls of its exported methods itself.
 */
public interface RemoteService {

	/**
	 * @param method the called method name, without the service pid
	 * @param params the client's arguments
	 * @param request the HTTP request, whose session carries the login
	 * @return the result, converted to JSON for the client
	 */
	public Object handleRequest(String method, JSONArray params, HttpServletRequest request) throws Exception;
}
