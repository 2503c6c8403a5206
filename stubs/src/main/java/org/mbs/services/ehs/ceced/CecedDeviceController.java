// Stands in for the platform's CECED appliance framework (org.mbs.services.ehs.ceced).
package org.mbs.services.ehs.ceced;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.EHSMessage;
import org.mbs.services.ehs.driver.EHSDeviceController;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

/**
 * Controller of a CECED appliance: commands and writes go to the objects of CecedConstants with
 * service 0 and the controller's confirmation type, reads with service 0x40 and confirmation 0x20;
 * the answer reaches the model's hook of that object.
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

	public void _cu_stop() throws EHSException
	{
		_cu_sendMessage(CecedConstants.COMMAND_TOPIC, (byte) 0, confirmationType, CecedConstants.STOP);
	}

	/** Sets the appliance clock: seconds since midnight, sent as seconds, minutes, hours. */
	public void _cu_setTime(long seconds) throws EHSException
	{
		_cu_sendMessage(CecedConstants.TIME_TOPIC, (byte) 0, confirmationType,
			new byte[] {(byte) (seconds % 60), (byte) (seconds / 60 % 60), (byte) (seconds / 3600 % 24)});
	}

	public void _cu_setStartTime(int time) throws EHSException
	{
		setStartTime(time, true);
	}

	/** Seconds from now (relative) or since midnight, sent as minutes (0x80 set for a clock time), hours. */
	protected void setStartTime(int time, boolean relative) throws EHSException
	{
		_cu_sendMessage(CecedConstants.START_TIME_TOPIC, (byte) 0, confirmationType,
			new byte[] {(byte) (time / 60 % 60 | (relative ? 0 : 0x80)), (byte) (time / 3600)});
	}

	public void _cu_setWashingParameters(byte[] data) throws EHSException
	{
		setWashingParameters(data);
	}

	protected void setWashingParameters(byte[] data) throws EHSException
	{
		_cu_sendMessage(CecedConstants.WASHING_PARAMETERS_TOPIC, (byte) 0, confirmationType, data);
	}

	public void _cu_requestDeviceState() throws EHSException
	{
		read(CecedConstants.DEVICE_STATUS_TOPIC, null);
	}

	public void _cu_requestStartTime() throws EHSException
	{
		read(CecedConstants.START_TIME_TOPIC, null);
	}

	public void _cu_requestRemainingTime() throws EHSException
	{
		read(CecedConstants.REMAINING_TIME_TOPIC, null);
	}

	public void _cu_requestCurrentPhase() throws EHSException
	{
		read(CecedConstants.CURRENT_PHASE_TOPIC, null);
	}

	public void _cu_requestCookingParameters() throws EHSException
	{
		read(CecedConstants.COOKING_PARAMETERS_TOPIC, null);
	}

	public void _cu_requestWashingParameters() throws EHSException
	{
		read(CecedConstants.WASHING_PARAMETERS_TOPIC, null);
	}

	/** Reads the extended identification table again; the model takes the answer in. */
	public void _cu_readExtendedIdentification() throws EHSException
	{
		read(CecedConstants.EXTENDED_IDENTIFICATION_TOPIC, new byte[] {CecedConstants.EXTENDED_IDENTIFICATION_TABLE});
	}

	private void read(short topic, byte[] data) throws EHSException
	{
		ehsDevice.sendRequest(new EHSMessage(topic, (byte) 0x40, (byte) 0x20, data), true);
	}

	public void _cu_setAdditionalName(String name) throws Exception
	{
		model.updateSV("additionalName", name);
	}

	public String[] getActions()
	{
		return new String[] {"start", "stop", "setTime", "setStartTime", "setWashingParameters", "requestDeviceState",
			"requestStartTime", "requestRemainingTime", "requestCurrentPhase", "requestCookingParameters",
			"requestWashingParameters", "readExtendedIdentification", "setAdditionalName", "sendMessage"};
	}
}
