// Stands in for the platform's EHS device framework (org.mbs.services.ehs.driver).
package org.mbs.services.ehs.driver;

import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.osgi.framework.BundleContext;

/**
 * A driver of EHS devices.
 */
public abstract class EHSDeviceDriver extends AbstractDeviceDriver
{
	protected EHSDeviceDriver(BundleContext bc, Class modelClass, Class controllerClass, String deviceType, String driverId)
	{
		super(bc, modelClass, controllerClass, deviceType, driverId);
	}
}
