// Stands in for the platform's EHS network controller service (org.mbs.services.ehs).
package org.mbs.services.ehs;

import java.util.Enumeration;

/**
 * The EHS network: the enrolled devices, group commands and the modem.
 */
public interface EHSNetworkController
{
	Enumeration getAvailableDevices();

	void unenrolDevice(EHSDevice device) throws EHSException;

	void sendGroupCommand(int groupAddress, EHSMessage message) throws EHSException;

	EHSModemController getEHSModemController();
}
