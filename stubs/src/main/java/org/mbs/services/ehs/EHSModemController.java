// Stands in for the platform's EHS modem controller (org.mbs.services.ehs), written from its callers.
package org.mbs.services.ehs;

/**
 * The bus modem: state 3 available, 4 unavailable (house address being made), 5 not present.
 */
public interface EHSModemController
{
	int getModemState();

	void resetModem(byte type) throws EHSException;

	void createHouseAddress() throws EHSException;

	void distributeHouseAddress() throws EHSException;
}
