package com.branemex.xgw2000.impl.gateway.homeapp.dwg1000;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceController;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

/**
 * Controller for DWG1000 dishwashers.
 */
public class DWG1000Controller extends BranemexDeviceController implements DWG1000Constants
{
	/**
	 *  constructor.
	 * @param driver
	 * @param aDevice
	 */
	public DWG1000Controller(EHSDeviceDriver driver, EHSDevice aDevice) 
	{
		super(driver, aDevice);
		
		// Both lock messages in this class are sent with this confirmation type.
		confirmationType = 48;
	}

	/* ****************************************************************
	 * 
	 * DEVICE ACTIONS : 
	 * 
	 ****************************************************************** */
	
	/**
	 * Returns the number of the block used to store diagnosis info.
	 *
	 * @return The block number.
	 */
	protected int getDiagnosisBlockNumber()
	{
		// Diagnosis info for this device is read from setting block 0.
		return 0;
	}

	/** 
	 *  sets the device start time.
	 * @param seconds
	 * @throws EHSException
	 */
	public void _cu_setStartTime(int seconds) throws EHSException
	{
		setStartTime(seconds, true);
	}
	
	/**
	 * Re-implemented because the device expects the extras in switched bits
	 * compared to the extras constants.
	 *
	 * @param programId     the id number of the chosen program.
	 * @param longDrying    true if you want to apply this option
	 * @param preWash    	true if you want to apply this option
	 * @param soak    		true if you want to apply this option
	 */
	public void _cu_setWashingParameters(int programId, boolean longDrying, boolean preWash, boolean soak) throws EHSException 
	{
		// Set the program id.
		setWashingParameters(new byte[] { (byte)0xf0, (byte) 0x0e, (byte) 0x04, (byte) 0x01,
				(byte) 0x00, (byte)(programId >> 8), (byte)programId });
		
		// The device bit order differs from the *_EXTRA constants: long drying is 0x04, prewash
		// 0x01 and soak 0x02. For example, longDrying plus soak gives 0x06.
		byte b = (byte) 0;
		
		if (longDrying)
        {
            b = (byte) (b | 0x04);
        }
        if (preWash)
        {
            b = (byte) (b | 0x01);
        }
        if (soak)
        {
            b = (byte) (b | 0x02);
        }
        
        // This uses the same header as the program message, but with 0x02 at index 3. Index 5
        // carries the extras byte.
        setWashingParameters(new byte[] { (byte) 0xf0, (byte) 0x0e, (byte) 0x04, (byte) 0x02,
				(byte) 0x00, b, (byte) 0x00});
	}

	/** 
	 *  set the child lock.
	 * @param childLock
	 * @throws EHSException
	 */
	public void _cu_setChildLock(boolean childLock) throws EHSException
	{
		// Child lock and unlock both go out as message 704 with sub-byte 0; only the payload
		// differs.
		_cu_sendMessage(	
				(short) 704,
				(byte) 0,
				confirmationType,
				childLock ? SET_CHILD_LOCK : RESET_CHILD_LOCK);
	}

	/** 
	 * unlocks the device.
	 * @throws EHSException
	 */
	public void _cu_unlockDevice() throws EHSException
	{
		_cu_sendMessage(	
				(short) 704,
				(byte) 0,
				confirmationType,
				UNLOCK);
	}
	
	/**
	 * Re-implements the CECED one, to refresh the tab type of the last
	 * program after a setting change.
	 * 
	 * @param index the index of the setting.
	 * @param value the value of the setting.
	 */
	public void _cu_setSetting(int index, int value) throws EHSException
	{
		// The tab type is refreshed only after the setting is sent; if the super call throws, no
		// refresh happens.
		super._cu_setSetting(index, value);
		
		// request a refresh of the program tab type.
		requestTabType();
	}
	
	/**
	 *  re-sends the last program to update the currently selected tabtype.
	 * @throws EHSException
	 */
	private void requestTabType() throws EHSException
	{
		// query the model for the last program.
		Integer programId = (Integer)model.queryStateVariable("programId");
		// As in _cu_setWashingParameters, the program id is sent as a high byte and a low byte.
		// For example, id 0x0102 goes out as 0x01, 0x02.
		setWashingParameters(new byte[] { (byte)0xf0, (byte) 0x0e, (byte) 0x04, (byte) 0x01,
				(byte) 0x00, (byte)(programId.intValue() >> 8), (byte) programId.intValue()});
	}
	
	/**
	 *  sets the tabs count. this can change accordingly to the selected
	 *  program option (tab-type).
	 * @param tabsCount
	 */
	public void _cu_setTabsCount(int tabsCount)
	{
		((DWG1000Model)model).handleTabsCount(tabsCount);
	}
	
	public String[] getActions()
	{
		return new String[] {	"start",					"stop",						"readExtendedIdentification", 
								"setTime",
								"requestWashingParameters", "requestDeviceState",		"requestCurrentPhase",
								"requestStartTime",			"requestRemainingTime"
							};
	}
}
