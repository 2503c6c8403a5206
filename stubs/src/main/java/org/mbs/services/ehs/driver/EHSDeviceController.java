// Stands in for the platform's EHS device framework (org.mbs.services.ehs.driver).
package org.mbs.services.ehs.driver;

import org.mbs.services.device.abstractdriver.AbstractDeviceController;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.EHSMessage;

/**
 * Controller of an EHS device: sends messages to it.
 */
public abstract class EHSDeviceController extends AbstractDeviceController
{
	protected byte confirmationType;
	protected EHSDevice ehsDevice;
	protected EHSDeviceDriver driver;

	protected EHSDeviceController(EHSDeviceDriver driver, EHSDevice device)
	{
		this.driver = driver;
		this.ehsDevice = device;
	}

	public void _cu_sendMessage(short topic, byte service, byte confirmation, byte[] data) throws EHSException
	{
		ehsDevice.sendRequest(new EHSMessage(topic, service, confirmation, data), false);
	}
}
