/*
 * Builds request frames for the hob control unit and hands them to the inherited _cu_sendMessage.
 * Every call uses address HBConstants.RD, command byte 0x40 and packet number 0. Plate requests
 * encode the plate by adding it to a fixed offset in the second payload byte, while the label and
 * hours requests send fixed six-byte payloads. The class also supplies diagnosis block number 2
 * and a fixed list of action names.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.hb_ih_km_549_554;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceController;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

public class HB_IH_KM_549_554ControlUnitController extends BranemexDeviceController
{
    public static final String ACTION_REQUEST_HOBS_PARAMETERS = "requestHobsParameters";
    public static final String ACTION_REQUEST_SHORT_TIMER = "requestShortTimer";
    public static final String ACTION_REQUEST_PLATE_TIMERS = "requestPlateTimers";

    public HB_IH_KM_549_554ControlUnitController(EHSDeviceDriver deviceDriver, EHSDevice device)
    {
        super(deviceDriver, device);
    }

    public void _cu_requestElectronicLabel() throws EHSException
    {
        // Differs from the hours-of-operation payload only in the second byte (0x30 versus 0x31)
        // and the last byte (-128 versus -127).
        byte[] data = new byte[] { 1, 0x30, 8, 0x32, 1, -128 };
        _cu_sendMessage(HBConstants.RD, (byte)0x40, (byte)0, data); //(short address, byte cmd, byte pktNo, byte[] data)
    }

    public void _cu_requestHoursOfOperation() throws EHSException
    {
        byte[] data = new byte[] { 1, 0x31, 8, 0x32, 1, -127 };
        _cu_sendMessage(HBConstants.RD, (byte)0x40, (byte)0, data);
    }

    public void _cu_requestHobsParameters(int plateNum) throws EHSException
    {
        // 0x31 + plateNum is cut to one byte, so a plate number of 207 or more wraps around.
        byte[] data = new byte[] { 0, (byte)(HBConstants.PLATE_NUM_OFF+plateNum)};
        _cu_sendMessage(HBConstants.RD, (byte)0x40, (byte)0, data);
    }

    public void _cu_requestShortTimer() throws EHSException
    {
        _cu_sendMessage(HBConstants.RD, (byte)0x40, (byte)0, HBConstants.RD_SHORT_TIMER);
    }
    
    public void _cu_requestPlateTimer(int plateNum) throws EHSException
    {
        // Same one-byte truncation as the parameters request; for example, plate 3 gives 0x37 + 3
        // = 0x3A.
        byte[] data = new byte[] { 0, (byte)(HBConstants.PLATET_NUM_OFF+plateNum)};
        _cu_sendMessage(HBConstants.RD, (byte)0x40, (byte)0, data);
    }

    /**
     * Empty body: calling it sends no message and throws nothing.
     */
    public void _cu_setTime(long t) throws EHSException
    {

    }

    protected int getDiagnosisBlockNumber()
    {
        return 2;
    }

    /**
     * getActions returns this array itself rather than a copy.
     */
    private final static String[] TD_ACTIONS = new String[] {
        "stop",
        "requestDeviceState",
        "readExtendedIdentification",
        "setTime"
    };

    public String[] getActions()
    {
        return TD_ACTIONS;
    }
}
