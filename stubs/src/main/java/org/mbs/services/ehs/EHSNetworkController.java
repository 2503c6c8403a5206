/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.ehs;

/**
 * The EHS network: here only the group command its callers in 004 send.
 */
public interface EHSNetworkController {

	public void sendGroupCommand(int groupAddress, EHSMessage message) throws EHSException;
}
