/*
 * Turns high-level commands into byte arrays and sends them to the device through the inherited
 * setWashingParameters and _cu_sendMessage. Each array starts with a fixed header, followed by
 * bytes taken from the arguments. Writes of a setting or a short key are always followed by a read
 * request, so every change is followed by a read-back. Short-key reads share the model's
 * shortKeyLock and expectedShortKey fields, so only one short-key request is marked pending at a
 * time.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.tdt4898;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceController;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

public class TDT4898Controller extends BranemexDeviceController implements TDT4898Constants {

	public TDT4898Controller(EHSDeviceDriver driver, EHSDevice device) {
		super(driver, device);
		// Every _cu_sendMessage call below that passes confirmationType uses this 0x30;
		// _cu_requestShortKey passes 0x20 explicitly instead.
		confirmationType = 0x30;
	}

	protected int getDiagnosisBlockNumber() {
		return 3;
	}

	public void _cu_setStartTime(int startTime) throws EHSException {
		TDT4898DriverActivator.debug("[_cu_setStartTime] >> " + startTime);
		super.setStartTime(startTime, true);
	}

	public void _cu_selectProgram(int program) throws EHSException {
		TDT4898DriverActivator.debug("[_cu_selectProgram] >> " + program);
		// Only the low 8 bits of program are kept by the byte cast, e.g. 300 becomes 44.
		setWashingParameters(new byte[] { (byte) 0xF0, 0x0E, 0x4, 0x1, 0x00, 0x00, (byte) program });
	}

	public void _cu_selectExtras(boolean short_program, boolean low_temp, boolean el_saving) throws EHSException {
		TDT4898DriverActivator.debug("[_cu_selectExtras] >> short: " + short_program + " low: " + low_temp + " el.saving: " + el_saving);
		byte extra_1 = 0;
		byte extra_2 = 0;

		// short_program sets a bit in the first extras byte, while low_temp and el_saving share
		// the second byte, e.g. both true give 0xC0.
		if (short_program)
			extra_1 |= 0x4;
		if (low_temp)
			extra_2 |= 0x80;
		if (el_saving)
			extra_2 |= 0x40;

		setWashingParameters(new byte[] { (byte) 0xF0, 0x0E, 0x4, 0x2, 0x00, extra_1, extra_2 });
	}

	public void _cu_selectShortKey(byte key) throws EHSException {
		TDT4898DriverActivator.debug("[_cu_selectShortKey] >> " + key);
		// The check runs before anything is sent, so a key outside 1..4 sends nothing and fails
		// with an unchecked exception.
		if (key < 0x1 || key > 0x4)
			throw new IllegalArgumentException("short key must be in the range from 1 to 4");

		setWashingParameters(new byte[] { (byte) 0xF0, 0x0E, 0x4, 0x5, 0x00, 0x00, key });
	}

	public void _cu_setDryingTime(int dry_minutes) throws EHSException {
		TDT4898DriverActivator.debug("[_cu_setDryingTime] >> " + dry_minutes);
		// For example 135 minutes gives hours 2 and minutes 15, and minutes come before hours in
		// the array; negative input yields negative remainders.
		byte hours = (byte) (dry_minutes / 60);
		byte minuts = (byte) (dry_minutes % 60);
		setWashingParameters(new byte[] { (byte) 0xF0, 0x0E, 0x4, 0x7, 0x00, minuts, hours });
	}

	public void _cu_setDryingSteps(byte steps) throws EHSException {
		TDT4898DriverActivator.debug("[_cu_setDryingSteps] >> " + steps);
		setWashingParameters(new byte[] { (byte) 0xF0, 0x0E, 0x4, 0x8, 0x00, 0x00, steps });
	}

	public void _cu_setChildLock(boolean lock) throws EHSException {
		TDT4898DriverActivator.debug("[_cu_setChildLock] >> " + lock);
	    // The two arrays differ only in the sixth byte, 0x01 for lock and 0x0 for release.
	    _cu_sendMessage((short)0x02C0, (byte)0x00, confirmationType, ((lock)?SET_CHILD_LOCK:RESET_CHILD_LOCK));
	}

	public void _cu_unlockDevice() throws EHSException {
		TDT4898DriverActivator.debug("[_cu_unlockDevice] >> ");
	    _cu_sendMessage((short)0x02C0, (byte)0x00, confirmationType, UNLOCK);
	}
	
	public void _cu_setSetting(int param, int value) throws EHSException {
		TDT4898DriverActivator.debug("[_cu_setSetting] >> number: " + param + " value: " + value);
		byte[] setting_value = new byte[] { 0x02, 0x20, 0x0B, 0x04, 0x00, (byte) param, (byte) value, 0x00 };
	    _cu_sendMessage((short)0x02C0, (byte)0x00, confirmationType, setting_value);
	    // The settings request follows the write in the same call, so each change is followed by a
	    // read-back request.
	    _cu_requestSettings((byte) 0x00);
	}
	
	public void _cu_setShortKey(byte num, int _program, byte _step, boolean _extra_short, boolean _extra_cold,
			boolean _el_s, int _dry_time) throws EHSException {
		TDT4898DriverActivator.debug("[_cu_setShortKey] >> number: " + num + " program: " + _program + " dry step: "
				+ _step + " extra short: " + _extra_short + " extra low: " + _extra_cold + " el.s: " + _el_s
				+ " drying time: " + _dry_time);

		byte extra_1 = 0;
		byte extra_2 = 0;

		if (_extra_short)
			extra_1 |= 0x1;
		if (_extra_cold)
			extra_2 |= 0x2;

		// Unlike _cu_setDryingTime, hours are placed before minutes in this message.
		byte hours = (byte) (_dry_time / 60);
		byte minuts = (byte) (_dry_time % 60);
		// The program is split into a high byte and a low byte, e.g. 0x0123 becomes 0x01 then
		// 0x23.
		final byte[] washing_parameters = new byte[] { 0x02, 0x21, 0x0A, 0x0D, 0x10, num, 0, 0, (byte) (_program >> 8),
				(byte) _program, 0x00, _step, 0x00, extra_1, extra_2, hours, minuts };

	    _cu_sendMessage((short)0x02C0, (byte)0x00, confirmationType, washing_parameters);
	    
		_cu_requestShortKey(num);
	}

	public void _cu_requestShortKey(byte num) throws EHSException {
		TDT4898DriverActivator.debug("[_cu_requestShortKey] >> : " + num); // NOXLATE
		final TDT4898Model model = (TDT4898Model) this.model;
		synchronized (model.shortKeyLock) {
			if (model.expectedShortKey != 0) {
				/*
				 * A previous request is still pending: wait at most for 5 seconds. Getting a timeout is not an
				 * error, the following code goes on anyway.
				 */
				try {
					model.shortKeyLock.wait(5000);
				} catch (Exception e) {
					// nothing to do
				}
			}
			// The key is recorded before sending, and the catch below resets it to 0 on failure,
			// so a later call does not wait on a request that never went out.
			model.expectedShortKey = num;
			try {
				final byte[] msg = { 0x01, 0x21, 0x0C, 0x09, 0x03, 0x10, num, 0x0 };
			    _cu_sendMessage((short)0x02C0, (byte)0x40, (byte)0x20, msg);
			} catch (final EHSException ex) {
				model.expectedShortKey = 0; // forget it
				throw ex;
			}
		}
	}
	
	/**
	 * Each action's position in this array is the number in its trailing comment.
	 */
	private final static String[] TD_ACTIONS = new String[] { "stop", // 0
			"start", // 1
			"setTime", // 2
			"requestDeviceState", // 3
			"requestCurrentPhase", // 4
			"requestWashingParameters", // 5
			"requestStartTime", // 6
			"requestRemainingTime", // 7
			"readExtendedIdentification", // 8
	};

	public String[] getActions() {
		return TD_ACTIONS;
	}
}
