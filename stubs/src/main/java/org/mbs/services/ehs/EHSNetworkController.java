/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.ehs;

import java.util.Enumeration;

/**
 * The EHS network: its devices, its modem and its group commands.
 */
public interface EHSNetworkController {

	public Enumeration getAvailableDevices();

	public EHSModemController getEHSModemController();

	public void unenrolDevice(EHSDevice device) throws EHSException;

	public void sendGroupCommand(int groupAddress, EHSMessage message) throws EHSException;
}
