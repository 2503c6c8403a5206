// Stands in for the platform's device framework (org.mbs.services.device.abstractdriver).
package org.mbs.services.device.abstractdriver;

/**
 * The control unit used over a tokenized bus; over EHS/UDP it behaves as DeviceControlUnit.
 */
public class TokenDeviceControlUnit extends DeviceControlUnit
{
	public TokenDeviceControlUnit(AbstractDeviceModel model, AbstractDeviceController controller, Object stateGraph)
	{
		super(model, controller, stateGraph);
	}
}
