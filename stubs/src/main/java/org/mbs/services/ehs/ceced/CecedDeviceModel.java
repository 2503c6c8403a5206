// Stands in for the platform's CECED appliance framework (org.mbs.services.ehs.ceced).
package org.mbs.services.ehs.ceced;

import java.util.Hashtable;

import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSDeviceProperties;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.EHSMessage;
import org.mbs.services.ehs.driver.EHSDeviceDriver;
import org.mbs.services.ehs.driver.EHSDeviceModel;

import stubs.ehs.EHSDeviceImpl;

/**
 * Model of a CECED appliance: the device's incoming messages reach the handle* hook of their
 * topic, and a reply is paired with its request through isReply. Only the topics named in the
 * repo are dispatched: 704 (0x02C0) unspecified, 0x0E8E diagnosis, 0x0E8D basic identification,
 * 0x0E88 displayed temperature; the topics of the other hooks are not in the repo.
 */
public abstract class CecedDeviceModel extends EHSDeviceModel
{
	protected CecedDeviceModel(EHSDeviceDriver driver, EHSDevice device, String type, String id)
	{
		super(driver, device, type, id);
		if (device != null)
			reinitProperties(stateVarValues);
		if (device instanceof EHSDeviceImpl)
			((EHSDeviceImpl) device).setReceiver(new EHSDeviceImpl.Receiver()
			{
				public boolean isReply(EHSMessage sent, EHSMessage answer)
				{
					return CecedDeviceModel.this.isReply(sent, answer);
				}

				public void received(EHSMessage message)
				{
					dispatch(message);
				}
			});
	}

	private void dispatch(EHSMessage message)
	{
		try
		{
			switch (message.getMessageTopic() & 0xFFFF)
			{
			case 0x02C0: handleUnspecifiedMT(message); break;
			case 0x0E8E: handleDiagnosisData(message); break;
			case 0x0E8D: handleBasicIdentificationRequest(message); break;
			case 0x0E88: handleDisplayedTemperature(message); break;
			default: break;
			}
		}
		catch (RuntimeException e)
		{
			AbstractDeviceDriver.log.logError(driver.getDriverID(), 1, "Cannot handle a message of " + getId(), e);
		}
	}

	/** Publishes the device's unique id and descriptor. */
	protected void reinitProperties(Hashtable values)
	{
		EHSDeviceProperties p = ehsDevice.getEHSDeviceProperties();
		values.put("deviceUId", new Integer((int) p.getDeviceUId()));
		values.put("deviceDescriptor", new Short(p.getDeviceDescriptor()));
	}

	/** True when the model reads its own initial data; the stand-in has no initial requests of its own. */
	protected boolean performInit()
	{
		return false;
	}

	public void deviceStatusChanged(EHSDevice device)
	{
	}

	protected boolean isReply(EHSMessage sent, EHSMessage answer)
	{
		return sent.getMessageTopic() == answer.getMessageTopic();
	}

	protected void sendReadCommand(EHSMessage message)
	{
		try
		{
			ehsDevice.sendRequest(message, true);
		}
		catch (EHSException e)
		{
			AbstractDeviceDriver.log.logError(driver.getDriverID(), 1, "Cannot send a read command to " + getId(), e);
		}
	}

	protected void updateStateVariableList()
	{
	}

	public void release()
	{
		if (ehsDevice instanceof EHSDeviceImpl)
			((EHSDeviceImpl) ehsDevice).setReceiver(null);
		super.release();
	}

	protected void handleUnspecifiedMT(EHSMessage message)
	{
	}

	protected void handleDiagnosisData(EHSMessage message)
	{
	}

	protected void handleBasicIdentificationRequest(EHSMessage message)
	{
	}

	protected void handleDisplayedTemperature(EHSMessage message)
	{
	}

	protected void handleDeviceStatus(EHSMessage message)
	{
	}

	protected void handleStartTime(EHSMessage message)
	{
	}

	protected void handleRemainingTime(EHSMessage message)
	{
	}

	protected void handleCurrentPhase(EHSMessage message)
	{
	}

	protected void handleNormalEvent(EHSMessage message)
	{
	}

	protected void handleCookingParameters(EHSMessage message)
	{
	}

	protected void handleWashingParameters(EHSMessage message)
	{
	}

	protected void handleWriteSettings(EHSMessage message)
	{
	}
}
