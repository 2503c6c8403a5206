/*
 * Turns gateway actions for the KFN8767 into Ceced messages, and keeps per-device room data. The
 * product type is read once from the device descriptor. It decides which start messages _cu_start
 * sends, which diagnostic requests go out and which action names getActions reports. Each command
 * method builds a payload from the shared constants and hands it to the inherited _cu_sendMessage,
 * together with the confirmation type set in the constructor. The room setters update both the
 * live model and the persistent store, so the two agree after each call.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.kfn8767;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceModel;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.ceced.CecedConstants;
import org.mbs.services.ehs.ceced.CecedDeviceController;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

public class KFN8767Controller extends CecedDeviceController implements KFN8767Constants 
{
	/**
	 * This is assigned only in the constructor, so it stays fixed for the life of this controller.
	 */
	private short productType;

	public KFN8767Controller(EHSDeviceDriver ehsDriver, EHSDevice ehsDevice)
	{
		super(ehsDriver, ehsDevice);
		productType = ehsDevice.getEHSDeviceProperties().getDeviceDescriptor();
		// This runs after the base constructor, so it replaces any value set there. Every send in
		// this class passes it as a byte.
		super.confirmationType = 48;
	}

    public void _cu_start() throws EHSException
    {
        // FR and WC send two messages, fridge first and then freezer. FZ and RE send the generic
        // START. Any other product type sends nothing and returns without error.
        switch (productType)
        {
            case PRODUCT_TYPE_FR:
            case PRODUCT_TYPE_WC:
                _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, START_RE);
                _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, START_FZ);
                break;
            case PRODUCT_TYPE_FZ:
                _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, CecedConstants.START);
                break;
            case PRODUCT_TYPE_RE:
                _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, CecedConstants.START);
                break;
        }
    }
	
	public void _cu_startCooling() throws EHSException
    {
        _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, START_RE);
    }
    
    public void _cu_startFreezing() throws EHSException
    {
        _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, START_FZ);
    }
    
    public void _cu_startChildSafety() throws EHSException
    {
        _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, START_CHILD_SAFETY);
    }
    
    public void _cu_stopChildSafety() throws EHSException
    {
        _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, STOP_CHILD_SAFETY);
    }
    
    public void _cu_setTime(long ts) throws EHSException
    {
        // setting the time is not supported by this device
    }
    
    /**
     * The high byte comes from sign extension of a byte, so it is 0xFF for negative targets and
     * 0x00 for zero or positive ones. For example, 4 is sent as 02 40 00 04.
     */
    public void _cu_setFridgeTargetTemperature(byte targetTemperature) throws EHSException
    {
        // Payload is 0x02, the MID, then the temperature as 16 bits, high byte first. For example,
        // -18 is sent as 02 40 FF EE.
        _cu_sendMessage((short) 0x02C0, (byte) 0x00, (byte) super.confirmationType, new byte[] {0x02, MID_RE_TARGET_TEMPERATURE, (byte) (targetTemperature >> 8), targetTemperature});
    }
    
    /**
     * This uses the same four-byte layout as the fridge setter, with MID 0x42 in place of 0x40.
     * For example, -20 is sent as 02 42 FF EC.
     */
    public void _cu_setFreezerTargetTemperature(byte targetTemperature) throws EHSException
    {
        _cu_sendMessage((short) 0x02C0, (byte) 0x00, (byte) super.confirmationType, new byte[] {0x02, MID_FZ_TARGET_TEMPERATURE, (byte) (targetTemperature >> 8), targetTemperature});
    }
    
    public void _cu_startDurafreezeFunction() throws EHSException
    {
        _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, START_DURAFREEZE);
    }
    
    public void _cu_stopDurafreezeFunction() throws EHSException
    {
        _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, STOP_DURAFREEZE);
    }
    
    public void _cu_startVentilationFunction() throws EHSException
    {
        _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, START_VENTILATION);
    }
    
    public void _cu_stopVentilationFunction() throws EHSException
    {
        _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, STOP_VENTILATION);
    }
    
    public void _cu_startLightFunction() throws EHSException
    {
        _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, START_LIGHT);
    }
    
    public void _cu_stopLightFunction() throws EHSException
    {
        _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, STOP_LIGHT);
    }
	
	/**
	 * One array is reused for every request, and only its second byte changes before each send. FR
	 * and WC send five requests: 01 01, 01 02 and 01 03 for the freezer, then 01 10 and 01 11 for
	 * the fridge. FZ sends only the first three and RE only the last two. Any other type sends
	 * nothing. If a send throws, the remaining requests are skipped.
	 */
	public void _cu_requestDiagnosticData() throws EHSException
	{
	    byte[] msg = new byte[] {0x01, 0x00};
	    if (productType == PRODUCT_TYPE_FR || productType == PRODUCT_TYPE_FZ || productType == PRODUCT_TYPE_WC)
	    {
    	    for (int i = DIAG_FZ_CONFIGURATION; i <= DIAG_FZ_POWER_FAIL_INFO; i++)
    	    {
    	        msg[1] = (byte) i;
    	        _cu_sendMessage((short) 0x0E8E, (byte) 0x00, (byte) super.confirmationType, msg);
    	    }
	    }
	    
	    if (productType == PRODUCT_TYPE_FR || productType == PRODUCT_TYPE_RE || productType == PRODUCT_TYPE_WC)
	    {
	        for (int i = DIAG_RE_CONFIGURATION; i <= DIAG_RE_SENSORS; i++)
            {
                msg[1] = (byte) i;
                _cu_sendMessage((short) 0x0E8E, (byte) 0x00, (byte) super.confirmationType, msg);
            }
	    }
	}
    
    public void _cu_ackFreezerDoorAlarm() throws EHSException
    {
        _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, ACK_FZ_DOOR_ALARM);
    }
    
    public void _cu_ackFreezerTemperatureAlarm() throws EHSException
    {
        _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, ACK_FZ_TEMPERATURE_ALARM);
    }
    
    public void _cu_ackFreezerPowerFailAlarm() throws EHSException
    {
        _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, ACK_FZ_POWER_FAIL_ALARM);
    }
    
    public void _cu_ackFreezerEmergencyModeAlarm() throws EHSException
    {
        _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, ACK_FZ_EMERGENCY_MODE_ALARM);
    }
    
    public void _cu_ackFridgeDoorAlarm() throws EHSException
    {
        _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, ACK_RE_DOOR_ALARM);
    }
    
    public void _cu_ackFridgeTemperatureAlarm() throws EHSException
    {
        _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, ACK_RE_TEMPERATURE_ALARM);
    }
    
    public void _cu_ackFridgeEmergencyModeAlarm() throws EHSException
    {
        _cu_sendMessage((short) 0x0E80, (byte) 0x00, (byte) super.confirmationType, ACK_RE_EMERGENCY_MODE_ALARM);
    }

    /**
     * Returns the actions supported by the current product type.
     */
    public String[] getActions()
    {
        // Each list matches the product's compartments. Only RE and WC offer the light functions,
        // and the WC list omits the freezer power-fail acknowledgement and the Durafreeze pair. A
        // product type outside the four cases gets null rather than an empty array, so callers
        // must check for it.
        switch (productType)
        {
            case PRODUCT_TYPE_FR:
                return new String[] {"readExtendedIdentification", "requestDeviceState", "startFreezing", "startDurafreezeFunction", "stopDurafreezeFunction", "startCooling", "startVentilationFunction", "stopVentilationFunction", "setFridgeTargetTemperature", "setFreezerTargetTemperature", "ackFreezerDoorAlarm", "ackFreezerTemperatureAlarm", "ackFreezerPowerFailAlarm", "ackFreezerEmergencyModeAlarm", "ackFridgeDoorAlarm", "ackFridgeTemperatureAlarm", "ackFridgeEmergencyModeAlarm"};
            case PRODUCT_TYPE_FZ:
                return new String[] {"readExtendedIdentification", "requestDeviceState", "startFreezing", "startDurafreezeFunction", "stopDurafreezeFunction", "setFreezerTargetTemperature", "ackFreezerDoorAlarm", "ackFreezerTemperatureAlarm", "ackFreezerPowerFailAlarm", "ackFreezerEmergencyModeAlarm"};
            case PRODUCT_TYPE_RE:
                return new String[] {"readExtendedIdentification", "requestDeviceState", "startCooling", "startVentilationFunction", "stopVentilationFunction", "setFridgeTargetTemperature", "ackFridgeDoorAlarm", "ackFridgeTemperatureAlarm", "ackFridgeEmergencyModeAlarm", "startLightFunction", "stopLightFunction"};
            case PRODUCT_TYPE_WC:
                return new String[] {"readExtendedIdentification", "requestDeviceState", "startFreezing", "startCooling", "startVentilationFunction", "stopVentilationFunction", "startLightFunction", "stopLightFunction", "setFridgeTargetTemperature", "setFreezerTargetTemperature", "ackFreezerDoorAlarm", "ackFreezerTemperatureAlarm", "ackFreezerEmergencyModeAlarm", "ackFridgeDoorAlarm", "ackFridgeTemperatureAlarm", "ackFridgeEmergencyModeAlarm"};
        }
        
        return null;
    }

	/**
	 * Sets user-defined room name for this device
	 */
	public final void _cu_setRoomName(String roomName)
	{
		// Null and empty both clear the value. The order here is to drop the model variable,
		// delete the stored copy, then publish null. Otherwise the new name is published first and
		// then stored under the model's type and id.
		if (roomName == null || roomName.length() == 0)   // empty->reset
		{
			((KFN8767Model)model).removeSVar("roomName");
			BranemexDeviceModel.removeStored(model.getType(), model.getId(), "roomName");
			
            model.updateSV("roomName", null);
		}
		else	
		{
            model.updateSV("roomName", roomName);
		    BranemexDeviceModel.storeString(model.getType(), model.getId(), "roomName", roomName);
		}
	}

    /**
     * Sets room id for this device
     */
    public final void _cu_setRoomId(String roomId)
    {
        // This follows the same clear-or-store rule as the room name, keyed by "roomId".
        if (roomId == null || roomId.length() == 0)   // empty->reset
        {
            ((KFN8767Model)model).removeSVar("roomId");
            BranemexDeviceModel.removeStored(model.getType(), model.getId(), "roomId");
            
            model.updateSV("roomId", null);
        }
        else    
        {
            model.updateSV("roomId", roomId);
            BranemexDeviceModel.storeString(model.getType(), model.getId(), "roomId", roomId);
        }
    }
    
	/**
	 * Sets user-defined level (floor) for this device
	 */
	public final void _cu_setRoomLevel(String roomLevel)
	{
		// This follows the same clear-or-store rule as the room name, keyed by "roomLevel". Unlike
		// the name setter, none of the three room setters limits length.
		if (roomLevel == null || roomLevel.length() == 0)   // empty->reset
		{
			((KFN8767Model)model).removeSVar("roomLevel");
			BranemexDeviceModel.removeStored(model.getType(), model.getId(), "roomLevel");
            
            model.updateSV("roomLevel", null);
		}
		else	
		{
		    model.updateSV("roomLevel", roomLevel);
		    BranemexDeviceModel.storeString(model.getType(), model.getId(), "roomLevel", roomLevel);
		}
	}
	
	/**
	 * The limit is compared against the trimmed length, and the trimmed name is what gets passed
	 * on.
	 */
	public static final int MAX_NAME_SIZE = 22;

	/**
	 * Sets user-defined name for this device
	 */
	public void _cu_setAdditionalName(String name) throws Exception
	{
		// Null is rejected before trim is called. Whitespace alone trims to an empty string,
		// passes the length check and is forwarded as "".
		if (name == null)
            throw new IllegalArgumentException("null name");
		// For example, 22 letters with leading spaces pass this check and are forwarded without the
		// spaces.
		if (name.trim().length() > MAX_NAME_SIZE)
            throw new IllegalArgumentException("The name length is bigger than the maximum allowed size!");
		super._cu_setAdditionalName(name.trim());
    }
}
