/*
 * Turns washing-machine commands into byte payloads and sends them through the inherited
 * _cu_sendMessage, always to address 704. Washing-parameter setters instead build frames starting
 * f0 0e 04, and the fourth byte selects the parameter: 1 program, 2 extras, 3 spin speed, 4
 * temperature, 5 short key, 6 soak time. These frames go to the inherited setWashingParameters.
 * Setting writes and short-key writes are followed by a read-back request. The short-key request
 * coordinates with the model through its expectedShortKeyBlock marker while holding the model's
 * monitor.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.wmw2889;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceController;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

public class WMW2889Controller extends BranemexDeviceController implements WMW2889Constants {

	//---------------------------------------------------------------
	// Constructor
	//---------------------------------------------------------------

	public WMW2889Controller(EHSDeviceDriver driver, EHSDevice device) {
		super(driver, device);
		// Every send below that passes confirmationType uses 0x30; only the short-key request
		// passes 32 directly.
		confirmationType = 0x30;
	}

	//---------------------------------------------------------------
	// get the diagnosis block number
	//---------------------------------------------------------------

	protected int getDiagnosisBlockNumber() {
		// The inherited diagnosis handling is told to expect NUMBER_DIAGNOSIS_BLOCKS, which is 3.
		return NUMBER_DIAGNOSIS_BLOCKS;
	}

	//---------------------------------------------------------------
	// actions
	//---------------------------------------------------------------
	
	public void _cu_requestLoadSensor() throws EHSException {
		// Uses flag 64, like the short-key request, while the other commands use 0.
		_cu_sendMessage((short) 704, (byte) 64, confirmationType, REQ_SENSOR_DATA);
	}

	public void _cu_setStartTime(int time) throws EHSException {
	   // Delegates to the inherited setStartTime with true as its second argument.
	   setStartTime(time, true);
	}

	public void _cu_setChildLock(boolean childLock) throws EHSException {
		_cu_sendMessage((short) 704, (byte) 0, confirmationType, childLock ? SET_CHILD_LOCK : RESET_CHILD_LOCK);
	}

	public void _cu_unlockDevice() throws EHSException {
		_cu_sendMessage((short) 704, (byte) 0, confirmationType, UNLOCK);
	}
  
	public void _cu_setSetting(int settingNumber, int settingValue) throws EHSException {
		byte[] data = new byte[8];
		data[0] = 0x02;
		data[1] = 0x20;
		data[2] = 0x0b;
		data[3] = 0x04;
		// The setting number goes high byte first and the value low byte first. Number 143 with
		// value 256 gives bytes 00 8F 00 01. Any bits above 16 are dropped.
		data[4] = (byte) (settingNumber >> 8);
		data[5] = (byte) settingNumber;
		data[6] = (byte) settingValue;
		data[7] = (byte) (settingValue >> 8);
		_cu_sendMessage((short) 704, (byte) 0, confirmationType, data);

		// Block 0 is requested again after every write so the model receives the changed value.
		_cu_requestSettings((byte) 0);
		
		// resetting to defaults also changes setting blocks 1 and 2
		if ((settingNumber == 143) && (settingValue == 256))
		{
			_cu_requestSettings((byte) 1);
			_cu_requestSettings((byte) 2);
		}
	}

	public void _cu_requestShortKeyProgram(byte favouriteNumber) throws EHSException {
		// The cast throws ClassCastException if the inherited model is not a WMW2889Model.
		WMW2889Model branemexModel = (WMW2889Model) model;
		synchronized (branemexModel) {
			// A nonzero marker means an earlier request has not been answered. wait releases the
			// monitor for up to 5 seconds, and after waking the code goes ahead whether or not the
			// marker was cleared.
			if (branemexModel.expectedShortKeyBlock != 0) {
				try {
					branemexModel.wait(5000);
				} catch (Exception e) {
				}
			}
			// Zero means nothing is pending, so favourite 0 is stored as -1 to keep the marker
			// nonzero.
			branemexModel.expectedShortKeyBlock = (favouriteNumber == 0) ? (byte)-1 : favouriteNumber;
			try {
				byte[] data = new byte[8];
				data[0] = 0x01;
				data[1] = 0x21;
				data[2] = 0x0c;
				data[3] = 0x08;
				data[4] = 0x03;
				data[5] = 0x10;
				data[6] = favouriteNumber;
				data[7] = 0x00;
				// This send uses confirmation 32 rather than confirmationType.
				_cu_sendMessage((short) 704, (byte) 64, (byte) 32, data);
			} catch (EHSException ehse) {
				// Clearing the marker on a failed send stops the next caller from waiting for a
				// reply that will not come.
				branemexModel.expectedShortKeyBlock = 0;
				throw ehse;
			}
		}
	}
	public void _cu_setShortKeyProgram(byte favouriteNumber,int program_id,boolean soak_extra,boolean prewash_extra,boolean water_plus_extra,boolean without_spin_extra,boolean rinse_hold_extra,boolean short_extra,byte temperature,int spinningSpeed,int soakTime) throws EHSException {
		
		// soakTime is in minutes: 150 gives 2 hours and 30 minutes.
		int soakHours = soakTime / 60;
		int soakMins = soakTime % 60 ; 
		
		// Example: soak and prewash with short_extra false gives 1 | 2 | 64 = 67.
		int extra = 0;
		if (soak_extra)extra |= WPARAM_EXTRA_SOAK;
		if (prewash_extra)extra |= WPARAM_EXTRA_PREWASH;
		if (water_plus_extra)extra |= WPARAM_EXTRA_WATER_PLUS;
		if (rinse_hold_extra)extra |= WPARAM_EXTRA_RINSE_HOLD;
		if (!short_extra)extra |= WPARAM_EXTRA_SHORT;
		if (without_spin_extra)extra |= WPARAM_EXTRA_NO_SPIN;

		byte[] data = new byte[17];
		/*    Fav */
		data[0] = 0x02;
		data[1] = 0x21;
		data[2] = 0x0a;
		data[3] = 0x0d;
		/*	Where	*/
		data[4] = 0x10;
		/*	favNo	*/
		data[5] = favouriteNumber;
		/*	rfu	*/
		data[6] = 0;
		data[7] = 0;
		/*   */
		data[8] = (byte) (program_id >> 8);
		data[9] = (byte) program_id ;
		data[10] = temperature;
		// Spin speed is sent in tens, so 1400 becomes 140, which is stored as the byte pattern
		// 0x8C.
		data[11] = (byte) (spinningSpeed/10);
		data[12] = 0x00;
		// Extras go low byte first; the upper byte is 0 here because no mask exceeds 64.
		data[13] = (byte) (extra);
		data[14] = (byte) (extra >> 8);
		data[15] = (byte) (soakHours);
		data[16] = (byte) (soakMins);

		_cu_sendMessage((short) 704, (byte) 0, confirmationType, data);
		// Reads the favourite back, which may first wait up to 5 seconds on a pending short-key
		// request.
		_cu_requestShortKeyProgram(favouriteNumber);
	}

	
	public void _cu_setProgramParameters(int program_id,boolean soak_extra,boolean prewash_extra,boolean water_plus_extra,boolean without_spin_extra,boolean rinse_hold_extra,boolean short_extra) throws EHSException {

		
		byte[] data = new byte[7];
		/* XGW */
		data[0] = (byte) 0xf0;
		data[1] = 0x0e;
		data[2] = 0x04;
		/* Set program */	
		data[3] = 0x01;
		data[4] = 00;/* MSB*/
		// The program id fills bytes 5 and 6 high byte first, with byte 4 zero.
		data[5] = (byte) (program_id >> 8);
		data[6] = (byte) program_id ;
		
		// Program and extras are sent as two separate frames, program first.
		setWashingParameters(data);
		
		// extra is a byte here, and all masks together give 123, so the value stays positive and
		// extra >> 8 is 0.
		byte extra = 0;
		if (soak_extra)extra |= WPARAM_EXTRA_SOAK;
		if (prewash_extra)extra |= WPARAM_EXTRA_PREWASH;
		if (water_plus_extra)extra |= WPARAM_EXTRA_WATER_PLUS;
		if (rinse_hold_extra)extra |= WPARAM_EXTRA_RINSE_HOLD;
		if (!short_extra)extra |= WPARAM_EXTRA_SHORT;
		if (without_spin_extra)extra |= WPARAM_EXTRA_NO_SPIN;
		
		data = new byte[8];
		/* XGW */
		data[0] = (byte) 0xf0;
		data[1] = 0x0e;
		data[2] = 0x04;
	
		/* set extras */
		data[3] = 0x02;
		data[4] = 0x00;
		data[5] = extra ;
		data[6] = (byte) (extra >> 8);
		data[7] = 0x00;
		
		setWashingParameters(data);
	}

	public void _cu_selectShortKey(byte shortKey) throws EHSException {
		byte[] data = new byte[7];
		/* XGW */
		data[0] = (byte) 0xf0;
		data[1] = 0x0e;
		data[2] = 0x04;
	
		/* set Favourite */	
		data[3] = 0x05;
		data[4] = 0x00;
		data[5] = 0x00;
		// The short key number goes in the last byte, and the bytes before it are zero.
		data[6] = shortKey;
		setWashingParameters(data);	
	}

	
	public void _cu_setSpinningSpeed(int spinningSpeed)	throws EHSException {
		byte[] data = new byte[7];
		/* XGW */
		data[0] = (byte) 0xf0;
		data[1] = 0x0e;
		data[2] = 0x04;
		
		/* Set Spin Speed*/
		data[3] = 0x03;
		data[4] = 0x00; /* MSB*/
		data[5] = 0x00;
		data[6] = (byte) (spinningSpeed/10);
	
		setWashingParameters(data);	
	}

	
	public void _cu_setSoakTime(int soakTime) throws EHSException {

		byte soakHours = (byte) (soakTime / 60);
		byte soakMins = (byte) (soakTime % 60);

		byte[] data = new byte[7];
		/* XGW */
		data[0] = (byte) 0xf0;
		data[1] = 0x0e;
		data[2] = 0x04;
		/* Set soak time */	
		data[3] = 0x06;
		data[4] = 00;/* MSB*/
		// Minutes come before hours here, the reverse of the short-key payload: 150 minutes gives
		// 30 in data[5] and 2 in data[6].
		data[5] = soakMins;
		data[6] = soakHours;/* LSB*/
		setWashingParameters(data);
	}
 
	
	public void _cu_setTemperature(byte temperature) throws EHSException {
	
		byte[] data = new byte[7];
		/* XGW */
		data[0] = (byte) 0xf0;
		data[1] = 0x0e;
		data[2] = 0x04;
	
		/* Set temperature */	
		data[3] = 0x04; 
		data[4] = 0x00;/* MSB*/
		data[5] = 0x00;
		data[6] = temperature;/* LSB*/
		setWashingParameters(data);	
	}
  
	//---------------------------------------------------------------
	// getActions
	//---------------------------------------------------------------

	private static final String [] WM_ACTIONS = {
		"stop",
		"start",
		"setTime",
		"setWashingParameters",
		"requestDeviceState",
		"requestCurrentPhase",
		"requestWashingParameters",
		"requestStartTime",
		"requestRemainingTime",
		"readExtendedIdentification"
	};

	/**
	 * Returns the same static array on every call.
	 */
	public String [] getActions() {
		return WM_ACTIONS;
	}
}
