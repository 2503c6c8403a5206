// Stands in for the platform's base of EHS connection managers (org.mbs.services.ehs.util).
package org.mbs.services.ehs.util;

import org.mbs.services.ehs.mdriver.ConnectionManager;
import org.osgi.framework.BundleContext;

import stubs.ehs.EHSStack;

/**
 * Base of a modem driver: its fire* calls tell the EHS stack that the connection or the modem
 * changed; the stack then reads the manager's modem state.
 */
public abstract class AbstractConnectionManager implements ConnectionManager
{
	protected final BundleContext bc;

	public AbstractConnectionManager(BundleContext bc)
	{
		this.bc = bc;
	}

	protected void fireConnectionOpened()
	{
		EHSStack.modemChanged(this);
	}

	protected void fireConnectionClosed()
	{
		EHSStack.modemChanged(this);
	}

	protected void fireModemAvailable()
	{
		EHSStack.modemChanged(this);
	}

	protected void fireModemUnAvailable()
	{
		EHSStack.modemChanged(this);
	}

	protected void fireNetworkEvent(byte event)
	{
		EHSStack.modemChanged(this);
	}
}
