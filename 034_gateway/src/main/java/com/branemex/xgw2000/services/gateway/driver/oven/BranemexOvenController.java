package com.branemex.xgw2000.services.gateway.driver.oven;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceController;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

/**
 * The Class BranemexOvenController.
 */
public class BranemexOvenController extends BranemexDeviceController implements BranemexOvenConstants {
	
	
	////////////// COMMANDS ///////////////
	
	/**
	 * Instantiates a new branemex oven controller.
	 *
	 * @param driver the driver
	 * @param device the device
	 */
	public BranemexOvenController(EHSDeviceDriver driver, EHSDevice device) {
		super(driver, device);
		
		// Every message this controller sends passes this confirmation type, so it must be set
		// before any request is made.
		this.confirmationType = 48;
	}
	
	/**
	 * Return the number of the block containing diagnosis information of a
	 * device.
	 *
	 * @return the number of the block containing diagnosis information of a
	 *         device.
	 */
	protected int getDiagnosisBlockNumber(){
		// For ovens, diagnosis information is read from block 1.
		return 1;
	}
	
	/**
	 * Request target temperature.
	 *
	 * @throws EHSException the EHS exception
	 */
	public void _cu_requestTargetTemperature() throws EHSException {
		// Same message id as _cu_setTargetTemperature. A request uses flag 64 and no payload,
		// while the setter uses 0 and a payload.
		this._cu_sendMessage((short) 3719, (byte) 64, 
				confirmationType, null);
	}
	
	
	/**
	 * Request displayed temperature.
	 *
	 * @throws EHSException the EHS exception
	 */
	public void _cu_requestDisplayedTemperature() throws EHSException {
		// Differs from the target temperature request only in the message id.
		this._cu_sendMessage((short) 3720, (byte) 64,
				confirmationType, null);
	}
	
	/**
	 * Request core temperature.
	 *
	 * @throws EHSException the EHS exception
	 */
	public void _cu_requestCoreTemperature() throws EHSException {
		// All 704 requests differ only in their payload. Its second byte matches the reply's *_MID
		// constant, here 0x15 = CORE_TEMP_MID.
		this._cu_sendMessage((short) 704, (byte) 64,
				confirmationType, REQ_CORE_TEMP_DATA);
	}
	
	/**
	 * Request timer data.
	 *
	 * @throws EHSException the EHS exception
	 */
	public void _cu_requestTimer() throws EHSException {
		this._cu_sendMessage((short) 704, (byte) 64,
				confirmationType, REQ_TIMER_DATA);
	}
	
	/**
	 * Request remaining time step microwave.
	 *
	 * @throws EHSException the EHS exception
	 */
	public void _cu_requestRemainingTimeStepMicrowave() throws EHSException {
		// REQ_REM_TIME_MW and REQ_STEP_REM_TIME are both {0, 0x20}, so this sends the same bytes
		// as _cu_requestRemainingTimeStep.
		this._cu_sendMessage((short) 704, (byte) 64,
				confirmationType, REQ_REM_TIME_MW);
	}
	
	/**
	 * Request remaining time of the current step.
	 *
	 * @throws EHSException the EHS exception
	 */
	public void _cu_requestRemainingTimeStep() throws EHSException {
		this._cu_sendMessage((short) 704, (byte) 64,
				confirmationType, REQ_STEP_REM_TIME);
	}
	
	/**
	 * Request water level.
	 *
	 * @throws EHSException the EHS exception
	 */
	public void _cu_requestWaterLevel() throws EHSException {
		this._cu_sendMessage((short) 704, (byte) 64,
				confirmationType, REQ_WATER_LEVEL);
	}
	
	/**
	 * Request PMenu parameters.
	 *
	 * @throws EHSException the EHS exception
	 */
	public void _cu_requestPMParameters() throws EHSException {
		// Unlike the other requests, this payload is eight bytes long.
		this._cu_sendMessage((short) 704, (byte) 64,
				confirmationType, REQ_PMENU_PARAMETERS);
	}
	
	/**
	 * Request humidity value.
	 *
	 * @throws EHSException the EHS exception
	 */
	public void _cu_requestHumidity() throws EHSException {
		this._cu_sendMessage((short) 704, (byte) 64,
				confirmationType, REQ_HUMIDITY);
	}
	
	/**
	 * Request automatic program time.
	 *
	 * @throws EHSException the EHS exception
	 */
	public void _cu_requestAutomaticProgramTime() throws EHSException {
		this._cu_sendMessage((short) 704, (byte) 64,
				confirmationType, REQ_TIME_AUTO_PRG);
	}
	
	/**
	 * Request microwave power information.
	 *
	 * @throws EHSException the EHS exception
	 */
	public void _cu_requestMicrowavePower() throws EHSException {
		this._cu_sendMessage((short) 704, (byte) 64,
				confirmationType, REQ_MICROWAVE_POWER);
	}
	
	/**
	 * Send a message to the appliance in order to change the microwave power.
	 *
	 * @param mwpower the microwave power
	 * @throws EHSException the EHS exception
	 */
	public void _cu_setMicrowavePower(byte mwpower) throws EHSException {
		// Same header as _cu_setCoreTemperature except the fifth byte, and it carries one value
		// byte instead of two.
		byte[] data = { (byte) 0xf0, 0x11, 4, 0, 3, 0, mwpower };
		this._cu_sendMessage((short) 24193, (byte) 0,
				confirmationType, data);
	}
	
	/**
	 * Send a message in order to set the temperature of the core temperature.
	 *
	 * @param coreTemp the desired core temperature.
	 * @throws EHSException the EHS exception
	 */
	public void _cu_setCoreTemperature(int coreTemp) throws EHSException {
		// The value is sent high byte first: 300 gives 0x01, 0x2C. Bits above 16 are dropped.
		byte[] data = { (byte) 0xf0, 0x11, 4, 0, 2, (byte) (coreTemp >> 8), (byte) coreTemp };
		this._cu_sendMessage((short) 24193, (byte) 0,
				confirmationType, data);
	}
	
	/**
	 * Set target temperature.
	 *
	 * @param targetTemp the target temp
	 * @throws EHSException the EHS exception
	 */
	public void _cu_setTargetTemperature(int targetTemp) throws EHSException {
		// Two-byte value, high byte first: 180 gives 0x00, 0xB4.
		byte[] data = { 0, 1, (byte) (targetTemp >> 8), (byte) targetTemp };
		this._cu_sendMessage((short) 3719, (byte) 0,
				confirmationType, data);
	}
	
	/**
	 * Request the text for the automatic program selected.
	 *
	 * @throws EHSException the eHS exception
	 */
	public void _cu_requestAutoProgramOption() throws EHSException {
		// Asks for the reply with message id RD_AUTO_PROGRAM_OPTIONS_MID (0x32).
		this._cu_sendMessage((short) 704, (byte) 64,
				confirmationType, new byte[] { 0, BranemexOvenConstants.RD_AUTO_PROGRAM_OPTIONS_MID });
	}
	
	/** The actions supported by the oven. */
	private final static String[] OVEN_ACTIONS = { "start", "stop", "setTime", "requestDeviceState", "requestCurrentPhase",
        "requestCookingParameters", "requestStartTime", "requestRemainingTime", "readExtendedIdentification" };
	  
	/**
	 * Returns the actions supported by the oven.
	 *
	 * @return the supported actions
	 */
 	public String[] getActions() {
		  // This returns the shared static array, so changing it affects every oven controller.
		  return OVEN_ACTIONS;
	  }

	

}
