/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.ehs;

/**
 * The bus modem and its house address.
 */
public interface EHSModemController {

	public int getModemState();

	public void resetModem(byte mode) throws EHSException;

	public void createHouseAddress() throws EHSException;

	public void distributeHouseAddress() throws EHSException;
}
