/*
 * Turns named device actions into outgoing messages. Most public _cu_ methods check their
 * arguments with assertRange and then call selectionCommand. selectionCommand packs a fixed
 * four-byte header, an action code, three parameters, a target phase and flags into a ten-byte
 * payload. It passes that payload to the inherited _cu_sendMessage with 704 and the inherited
 * confirmationType. switchOn, switchOff, startLighting and stopLighting are built from the basic
 * commands, and getActions reports the ACTIONS name list.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.coffeesystem;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceController;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

public class CoffeeSystemControlUnitController extends BranemexDeviceController
{
     final static String ACTION_SET_SHORT_TIMER= "setShortTimer";

    public CoffeeSystemControlUnitController( EHSDeviceDriver deviceDriver, EHSDevice device)
    {
        super( deviceDriver, device);
    }

    final static String ACTION_SET_LIGHTING= "setLighting";
    /**
     * Zone and colour must each be 1 or 2, and the level must be 0 to 18. Any value outside this
     * throws IllegalArgumentException before a message is built.
     */
    public void _cu_setLighting( int lightningZone, int lightningColor, int lightningLevel) throws EHSException
    {
        assertRange( 1, 2, lightningZone, "lightingNumber");
        assertRange( 1, 2, lightningColor, "activeState");
        assertRange( 0, 18, lightningLevel, "lightingLevel");
        // For example, setLighting(1, 2, 18) sends the payload 02 06 10 06 07 01 02 12 00 00.
        selectionCommand( 0x07, lightningZone, lightningColor, lightningLevel, 0, 0);
    }

    final static String ACTION_SET_CLOCK_FORMAT= "setClockFormat";
    public void _cu_setClockFormat( boolean b) throws EHSException
    {
        // The flag travels as 0x01 or 0x00 in the first parameter slot, and the other slots are
        // zero.
        selectionCommand( 0x10, b ? 0x01 : 0x00, 0x00, 0x00, 0x00, 0x00);
    }

    final static String ACTION_SWITCH_ON_OF= "switchOnOf";
    public void _cu_switchOnOf( boolean b) throws EHSException
    {
        selectionCommand( 0x0b, b ? 0x01 : 0x00, 0x00, 0x00, 0x00, 0x00);
    }

    final static String ACTION_SWITCH_OFF= "switchOff";
    public void _cu_switchOff() throws EHSException
    {
        _cu_switchOnOf( false);
    }

    final static String ACTION_SWITCH_ON= "switchOn";
    public void _cu_switchOn() throws EHSException
    {
        _cu_switchOnOf( true);
    }

    /**
     * programId must be 0 to 3 and is sent with action code 12 (0x0c).
     */
    public void _cu_setProgramChoise( int i) throws EHSException
    {
        assertRange( 0, 3, i, "programId");
        selectionCommand( 12, i, 0, 0, 0, 0);
    }

    final static String ACTION_SET_SETTING= "setSetting";
    /**
     * Bypasses selectionCommand and sends a fixed two-byte payload 0x00 0x22 with 64 and 32 as the
     * middle arguments instead of 0 and confirmationType.
     */
    public void _cu_requestInformation() throws EHSException
	{
        _cu_sendMessage(
            (short) 704,
            (byte) 64,
            (byte) 32, // block
            new byte[]
            {
                0x00,
                (byte) 0x22
            });
    }

    final static String ACTION_START_LIGHTING= "startLighting";
    public void _cu_startLighting() throws EHSException
    {
        // Sets both colour values 1 and 2 of zone 1 to the top level 18, one message each. If the
        // first send throws EHSException, the second is never sent.
        _cu_setLighting( 1, 1, 18);
        _cu_setLighting( 1, 2, 18);
    }

    final static String ACTION_STOP_LIGHTING= "stopLighting";
    public void _cu_stopLighting() throws EHSException
    {
        // Mirrors startLighting with level 0 for both colour values.
        _cu_setLighting( 1, 1, 0);
        _cu_setLighting( 1, 2, 0);
    }

    /**
     * Names returned by getActions. The same static array is handed out on every call, so a caller
     * that changes it changes later results.
     */
    final static String[] ACTIONS= new String[]
    {
        "setTime",
        "stop",
        "requestDeviceState",
        "requestCurrentPhase",
        "requestCookingParameters",
        "readExtendedIdentification",
        ACTION_START_LIGHTING, // startLighting
        ACTION_STOP_LIGHTING, // stopLighting
        ACTION_SET_CLOCK_FORMAT, // setClockFormat
        ACTION_SWITCH_ON, // switchOn
        ACTION_SWITCH_OFF // switchOff
    };

    public String[] getActions()
    {
        return ACTIONS;
    }

    /**
     * Payload layout: bytes 0 to 3 are the fixed header 02 06 10 06, byte 4 is actionId, bytes 5
     * to 7 are the parameters, byte 8 is targetPhase and byte 9 is flags.
     */
    private void selectionCommand( int actionId, int param1, int param2, int param3, int targetPhase, int flags) throws EHSException
    {
        byte[] bytes= new byte[10];
        int n= 0;
        bytes[n++]= 0x02;
        bytes[n++]= 0x06;
        bytes[n++]= 0x10;
        bytes[n++]= 0x06;

        // Each int is narrowed to its low eight bits; for example, 0x107 would travel as 0x07.
        bytes[n++]= (byte) actionId;
        bytes[n++]= (byte) param1;
        bytes[n++]= (byte) param2;
        bytes[n++]= (byte) param3;
        bytes[n++]= (byte) targetPhase;
        bytes[n++]= (byte) flags;

        _cu_sendMessage(
            (short) 704,
            (byte) 0,
            confirmationType,
            bytes);
    }

    /**
     * Both bounds are inclusive. The exception message names arg and the allowed interval.
     */
    private final static void assertRange( int min, int max, int value, String arg)
    {
        if ( value < min || value > max)
        {
            throw new IllegalArgumentException( arg + " is out of range, must be [" + min + ", " + max + "]");
        }
    }


}
