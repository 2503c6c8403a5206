// Stands in for the platform's device framework (org.mbs.services.device.abstractdriver).
package org.mbs.services.device.abstractdriver;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of a driver bundle: creates its drivers and registers each as a ManagedService under
 * its PID; a driver serves devices once its configuration arrives.
 */
public abstract class AbstractDeviceActivator implements BundleActivator
{
	protected BundleContext bc;
	private AbstractDeviceDriver[] drivers = new AbstractDeviceDriver[0];

	public abstract AbstractDeviceDriver[] createDrivers() throws Exception;

	public void start(BundleContext bc) throws Exception
	{
		this.bc = bc;
		drivers = createDrivers();
		for (int i = 0; i < drivers.length; i++)
			drivers[i].open();
	}

	public void stop(BundleContext bc)
	{
		for (int i = 0; i < drivers.length; i++)
			drivers[i].close();
		drivers = new AbstractDeviceDriver[0];
	}
}
