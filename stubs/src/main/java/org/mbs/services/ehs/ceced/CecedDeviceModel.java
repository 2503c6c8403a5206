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
 * topic (CecedConstants), and a reply is paired with its request through isReply. The base hooks
 * publish deviceState (status [0]), remoteEnabled (status [1], 15 = full remote control) and startTime (Short minutes, 0x8000 set for a clock time or
 * "not set"), which the drivers read after calling them, and displayedTemp (0x0E88; targetTemp
 * from 0x0E87); an extended identification that comes
 * in replaces the one of enrolment and the identification properties are read again.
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
			case 0x0E87: updateSV("targetTemp", temperature(message)); break;
			case 0x0E88: handleDisplayedTemperature(message); break;
			case CecedConstants.DEVICE_STATUS_TOPIC: handleDeviceStatus(message); break;
			case CecedConstants.START_TIME_TOPIC: handleStartTime(message); break;
			case CecedConstants.REMAINING_TIME_TOPIC: handleRemainingTime(message); break;
			case CecedConstants.CURRENT_PHASE_TOPIC: handleCurrentPhase(message); break;
			case CecedConstants.COOKING_PARAMETERS_TOPIC: handleCookingParameters(message); break;
			case CecedConstants.WASHING_PARAMETERS_TOPIC: handleWashingParameters(message); break;
			case CecedConstants.NORMAL_EVENT_TOPIC: handleNormalEvent(message); break;
			case CecedConstants.COOKING_SETTINGS_TOPIC:
			case CecedConstants.WASHING_SETTINGS_TOPIC: handleWriteSettings(message); break;
			case CecedConstants.EXTENDED_IDENTIFICATION_TOPIC: extendedIdentification(message.getData()); break;
			default: break;
			}
		}
		catch (RuntimeException e)
		{
			AbstractDeviceDriver.log.logError(driver.getDriverID(), 1, "Cannot handle a message of " + getId(), e);
		}
	}

	private void extendedIdentification(byte[] data)
	{
		byte[] id = new byte[data.length + 1];
		id[0] = CecedConstants.EXTENDED_IDENTIFICATION_TABLE;
		System.arraycopy(data, 0, id, 1, data.length);
		ehsDevice.getEHSDeviceProperties().setExtendedIdentification(id);
		reinitProperties(stateVarValues);
	}

	/**
	 * Starts, neutral until the appliance reports, the state variables the drivers read or remove
	 * as inherited ones. startTime is 0 minutes: 0x8000 ("not set") would make a device status set
	 * a start at midnight (034). allowedActions, finishTime and normalEvent have no default value.
	 */
	protected Hashtable getModelInitValues(Hashtable values)
	{
		values = super.getModelInitValues(values);
		values.put("deviceState", INTEGER_ONE);
		values.put("remoteEnabled", INTEGER_ZERO);
		values.put("startTime", SHORT_ZERO);
		values.put("remainingTime", SHORT_ZERO);
		values.put("currentPhase", BYTE_ZERO);
		values.put("targetTemp", SHORT_ZERO);
		values.put("currentTemp", SHORT_ZERO);
		values.put("displayedTemp", SHORT_ZERO);
		return values;
	}

	/**
	 * Publishes the device's unique id (Integer), descriptor (Short, as 003 and 027 read it) and
	 * EHS instance id (Integer 0-255, by which 003 and 021 key the info service's entries).
	 */
	protected void reinitProperties(Hashtable values)
	{
		EHSDeviceProperties p = ehsDevice.getEHSDeviceProperties();
		values.put("deviceUId", new Integer((int) p.getDeviceUId()));
		values.put("deviceDescriptor", new Short(p.getDeviceDescriptor()));
		values.put("instanceId", new Integer(p.getInstanceId() & 0xFF));
	}

	/** productModel (the technical type the homebus list and the info service show) is the unit's type. */
	public Object queryStateVariable(String varId)
	{
		return "productModel".equals(varId) ? getType() : super.queryStateVariable(varId);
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
		updateSV("displayedTemp", temperature(message));
	}

	/** A temperature on 0x0E87/0x0E88: bytes 2-3, high byte first, as the ovens write their target temperature. */
	private static Short temperature(EHSMessage message)
	{
		byte[] d = message.getData();
		return new Short((short) ((d[2] & 0xFF) << 8 | d[3] & 0xFF));
	}

	protected void handleDeviceStatus(EHSMessage message)
	{
		byte[] d = message.getData();
		if (d.length > 1)
			updateSV("remoteEnabled", new Integer(d[1] & 0xFF));
		updateSV("deviceState", new Integer(d[0] & 0xFF));
	}

	protected void handleStartTime(EHSMessage message)
	{
		byte[] d = message.getData();
		int minutes = (d[0] & 0x3F) + 60 * (d[1] & 0xFF);
		boolean notSet = d[0] == (byte) 0xFF && d[1] == (byte) 0xFF;
		updateSV("startTime", new Short((short) (notSet ? 0x8000 : (d[0] & 0xC0) != 0 ? minutes | 0x8000 : minutes)));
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
