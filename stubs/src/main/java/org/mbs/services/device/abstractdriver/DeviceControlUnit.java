// Stands in for the platform's device framework (org.mbs.services.device.abstractdriver).
package org.mbs.services.device.abstractdriver;

import org.mbs.services.cu.generator.DefaultControlUnit;

/**
 * The control unit of an attached device: state from the model, actions to the controller's
 * _cu_&lt;action&gt; methods; registered as a ManagedControlUnit with mbs.control.type and
 * mbs.control.id added to the driver's properties.
 */
public class DeviceControlUnit extends DefaultControlUnit
{
	protected final Object stateGraph;

	public DeviceControlUnit(AbstractDeviceModel model, AbstractDeviceController controller, Object stateGraph)
	{
		super(model, controller);
		this.stateGraph = stateGraph;
		controller.model = model;
	}
}
