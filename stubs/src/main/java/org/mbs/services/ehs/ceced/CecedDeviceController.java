// Stands in for the platform's CECED appliance framework (org.mbs.services.ehs.ceced).
package org.mbs.services.ehs.ceced;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.driver.EHSDeviceController;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

/**
 * Controller of a CECED appliance. The frames of the start-time and washing-parameter commands
 * are not in the repo, so those commands fail with code 99.
 */
public abstract class CecedDeviceController extends EHSDeviceController
{
	protected CecedDeviceController(EHSDeviceDriver driver, EHSDevice device)
	{
		super(driver, device);
	}

	public void _cu_start() throws EHSException
	{
		start();
	}

	public void start() throws EHSException
	{
		_cu_sendMessage(CecedConstants.COMMAND_TOPIC, (byte) 0, confirmationType, CecedConstants.START);
	}

	public void _cu_setStartTime(int time) throws EHSException
	{
		setStartTime(time, true);
	}

	protected void setStartTime(int time, boolean relative) throws EHSException
	{
		throw new EHSException("The start-time frame is not known to the platform stand-in", 99);
	}

	protected void setWashingParameters(byte[] data) throws EHSException
	{
		throw new EHSException("The washing-parameters frame is not known to the platform stand-in", 99);
	}

	public void _cu_setAdditionalName(String name) throws Exception
	{
		model.updateSV("additionalName", name);
	}

	public String[] getActions()
	{
		return new String[] {"start", "setStartTime", "setAdditionalName", "sendMessage"};
	}
}
