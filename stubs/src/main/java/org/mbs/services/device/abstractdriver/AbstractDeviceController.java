// Stands in for the platform's device framework (org.mbs.services.device.abstractdriver).
package org.mbs.services.device.abstractdriver;

/**
 * Executes a control unit's actions: action X is the public method _cu_X.
 */
public abstract class AbstractDeviceController
{
	/** Set by the control unit that joins this controller to its model. */
	protected AbstractDeviceModel model;
}
