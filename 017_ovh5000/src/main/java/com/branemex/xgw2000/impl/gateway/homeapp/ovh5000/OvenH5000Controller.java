/*
 * Adds this oven model's remote-control commands on top of the inherited oven controller.
 * getActions publishes a fixed list of action names. _cu_writeSetting packs a setting id and a
 * value into an eight-byte payload and hands it to the inherited _cu_sendMessage. _cu_setStartTime
 * routes to the inherited two-argument setStartTime.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.ovh5000;

import com.branemex.xgw2000.services.gateway.driver.oven.BranemexOvenController;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

public class OvenH5000Controller extends BranemexOvenController
{
	/*
	 * ******************************
	 * Remote Control Methods....
	 * ******************************
	 */
	private static final String[] OVEN_ACTIONS = new String[]
	{
		"readExtendedIdentification"
	,	"requestDeviceState"
	,	"requestRemainingTime"
	,	"setTime"
	,	"start"
	,	"stop"
	,	"requestStartTime"
	,	"setStartTime"
	,	"requestCurrentPhase"
	,	"requestCookingParameters"
	,	"requestTargetTemperature"
	,	"setTargetTemperature"
	,	"requestDisplayedTemperature"
	,	"requestCoreTemperature"
	,	"setCoreTemperature"
	,	"requestDiagnosticData"
	,	"requestInformation"
	,	"requestTimer"
	,	"requestRemainingTimeStepMicrowave"
	,	"requestAutomaticProgramTime"
	,	"requestMicrowavePower"
	,	"requestSettings"
	,	"setMicrowavePower"
	,	"writeSetting"
	}
	;

	public OvenH5000Controller(EHSDeviceDriver driver, EHSDevice device)
	{
		super(driver, device);
	}

	@Override
	public String[] getActions()
	{
		// Returns the shared static array itself, so a caller that writes into it changes the list
		// every later caller sees.
		return OVEN_ACTIONS;
	}

	public void _cu_writeSetting(int idNr, int value) throws EHSException
	{
		byte data[] = { 2, 32, 11, 4, 0, 0, 0, 0, };

		// idNr fills bytes 4-5 and value fills bytes 6-7; bytes 0-3 keep their initial values.
		GWUtils.setShort(data, 4, idNr);
		GWUtils.setShort(data, 6, value);
		_cu_sendMessage((short)0x02C0, (byte)0x00, confirmationType, data);
	}
	
	@Override
	public void _cu_setStartTime(int time) throws EHSException
	{
		setStartTime(time, true);
	}
}
