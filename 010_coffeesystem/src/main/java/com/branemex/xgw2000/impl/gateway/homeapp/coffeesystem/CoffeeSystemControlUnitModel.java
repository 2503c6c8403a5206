/*
 * Keeps the coffee system's state variables in line with data received from the device.
 * getModelInitValues adds zero or false defaults on top of the superclass values and drops the
 * time and temperature entries. The overridden handlers decode cooking parameters, information
 * bytes and address-keyed data blocks, writing the results through updateSV, the GWUtils update
 * helpers and updateShortSV. The fields timer and timerInc carry state from one short-timer
 * message to the next. Addresses not handled here go to the superclass.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.coffeesystem;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceModel;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;

import java.util.Hashtable;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSMessage;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

public class CoffeeSystemControlUnitModel extends BranemexDeviceModel
{
    static final String SVAR_PROGRAM_ID= "programId";

    // infoText parameters value
    static final String SVAR_INFO_TEXT= "infoText";

    static final String SVAR_ACTUAL_USER_PROFILE= "actualUserProfile";

     static final String SVAR_SERVINGS_NUMBER= "servingsNumber";

    static final String SVAR_REMOTE_ENABLED= "remoteControlEnabled";

    static final String SVAR_CLOCK_FORMAT= "clockFormat";

    static final String SVAR_INFO_TEXT_PARAM_DISPLAYED= "infoTextParameterDisplayed";

    // Info-bits
    static final String SVAR_DESCALE_NEEDED= "descaleInfo"; // [il sistema deve essere decalcificato]

    // Info-bits
    static final String SVAR_CLEANING_NEEDED= "cleaningInfo"; // [il sistema deve essere pulito]

    // Info-bits
    static final String SVAR_DEVICE_LOCKED_MUST_DESCALE= "deviceLockedMustDescale"; // bloccato: pulizia/decalcificazione
    // obbligatoria!

    // Info-bits
    static final String SVAR_USER_PROFILES_CHANGED= "userProfilesChanged"; // i profili utente e
                                                                           // le impostazioni
                                                                           // sono stati cambiati

    // Info-bits
    static final String SVAR_INFO_BIT= "infoBit"; // [ informazione]

    // Info-bits
    static final String SVAR_LOCAL_CONTROL_ACTIVE= "localControlActive";

    // 0 = no fail
    static final String SVAR_FAILURE_NUMBER= "failureNumber";

    // remaining shortTimer in seconds
    static final String SVAR_SHORT_TIMER= "shortTimer";

    static final String SVAR_SWITCH_ON_TIMER_MINUTES= "switchOnTimerMinutes";
    static final String SVAR_SWITCH_ON_TIMER_HOURS= "switchOnTimerHours";

    static final String SVAR_SWITCH_OFF_DELAYED_TIMER_MINUTES= "switchOffDelayedTimerMinutes";
    static final String SVAR_SWITCH_OFF_DELAYED_TIMER_HOURS= "switchOffDelayedTimerHours";

    static final String SVAR_SWITCH_OFF_TIMER_MINUTES= "switchOffTimerMinutes";
    static final String SVAR_SWITCH_OFF_TIMER_HOURS= "switchOffTimerHours";

    static final String SVAR_FRONT_LIGHTING_STATE= "frontLightingState";
    static final String SVAR_BACK_LIGHTING_STATE= "backLightingState";

    static final String SVAR_BEAN_CONTAINER_EMPTY= "beanContainerEmpty";
    static final String SVAR_WATER_CONTAINER_EMPTY= "waterContainerEmpty";
    static final String SVAR_DRIP_TRAY_FULL= "dripTrayFull";
    static final String SVAR_DRIP_TRAY_INSERTED= "dripTrayInserted";
    static final String SVAR_MILK_CONTAINER_FULL= "milkContainerFull";
    static final String SVAR_DOOR_CLOSED= "doorClosed";
    static final String SVAR_BOILING_UNIT_INSERTED= "boilingUnitInserted";
    static final String SVAR_WASTE_CONTAINER_INSERTED= "wasteContainerInserted";
    static final String SVAR_GROUND_COFFEE_CHUTE_CLOSED= "groundCoffeeChuteClosed";
    static final String SVAR_WATER_OUTLET_INSERTED= "waterOutletInserted";

    /**
     * Shared Byte zero used to seed the byte-typed variables currentPhase and programId.
     */
    static Byte BYTE_ZERO= new Byte( (byte) 0);

    /**
     * timerInc is set when a short-timer message arrives while timer is 0. It adds 60 seconds to
     * each reading until a message with minutes equal to 1, or a zero total, clears it.
     */
    private boolean timerInc= false;
    private short timer= 0;

    public CoffeeSystemControlUnitModel( EHSDeviceDriver deviceDriver, EHSDevice device, String controllerServiceId, String modelServiceId)
    {
        super( deviceDriver, device, controllerServiceId, modelServiceId);
    }

    /**
     * Example: value 0x05 and bit 2 give TRUE, and bit 1 gives FALSE. Callers pass bytes, which
     * are sign-extended to int, but this does not change bits 0 to 7.
     */
    public static final Boolean isBitSet( int value, int bit)
    {
        return ( value & ( 1 << bit)) != 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    protected Hashtable getModelInitValues( Hashtable values)
    {
        // The superclass entries are filled first, so the puts below override any default with the
        // same key.
        values= super.getModelInitValues( values);

        // GENERIC
        values.put( "currentPhase", BYTE_ZERO);
        values.put( SVAR_PROGRAM_ID, BYTE_ZERO);
        
        // ONLY CoffeeSystemControlUnit

        values.put( SVAR_INFO_TEXT, INT_ZERO);

        values.put( SVAR_ACTUAL_USER_PROFILE, INT_ZERO);

        values.put( SVAR_SERVINGS_NUMBER, INT_ZERO);

        values.put( SVAR_REMOTE_ENABLED, INT_ZERO);
        
        values.put( SVAR_DESCALE_NEEDED, Boolean.FALSE);
        
        values.put( SVAR_DEVICE_LOCKED_MUST_DESCALE, Boolean.FALSE);
        
        values.put( SVAR_CLEANING_NEEDED, Boolean.FALSE);
        
        // This key was already put as INT_ZERO above. The later put wins, so the initial value is
        // Boolean.FALSE, the same type handleInformationData writes.
        values.put( SVAR_REMOTE_ENABLED, Boolean.FALSE);
        
        values.put( SVAR_USER_PROFILES_CHANGED, Boolean.FALSE);
        
        values.put( SVAR_INFO_BIT, Boolean.FALSE);
        
        values.put( SVAR_LOCAL_CONTROL_ACTIVE, Boolean.FALSE);
        
        values.put( SVAR_SWITCH_ON_TIMER_MINUTES, INT_ZERO);
        values.put( SVAR_SWITCH_ON_TIMER_HOURS, INT_ZERO);
        
        values.put( SVAR_SWITCH_OFF_TIMER_MINUTES, INT_ZERO);
        values.put( SVAR_SWITCH_OFF_TIMER_HOURS, INT_ZERO);
        
        values.put( SVAR_SWITCH_OFF_DELAYED_TIMER_MINUTES, INT_ZERO);
        values.put( SVAR_SWITCH_OFF_DELAYED_TIMER_HOURS, INT_ZERO);
        
        values.put( SVAR_FRONT_LIGHTING_STATE, Boolean.FALSE);
        
        values.put( SVAR_BACK_LIGHTING_STATE, Boolean.FALSE);
        
        values.put( SVAR_BEAN_CONTAINER_EMPTY, Boolean.FALSE);
        
        values.put( SVAR_WATER_CONTAINER_EMPTY, Boolean.FALSE);
        
        values.put( SVAR_DRIP_TRAY_FULL, Boolean.FALSE);
        
        values.put( SVAR_DRIP_TRAY_INSERTED, Boolean.FALSE);
        
        values.put( SVAR_MILK_CONTAINER_FULL, Boolean.FALSE);
        
        values.put( SVAR_DOOR_CLOSED, Boolean.FALSE);
        
        values.put( SVAR_BOILING_UNIT_INSERTED, Boolean.FALSE);

        values.put( SVAR_WASTE_CONTAINER_INSERTED, Boolean.FALSE);
        
        values.put( SVAR_GROUND_COFFEE_CHUTE_CLOSED, Boolean.FALSE);
        
        values.put( SVAR_WATER_OUTLET_INSERTED, Boolean.FALSE);
        
        values.put( SVAR_INFO_TEXT_PARAM_DISPLAYED, INTEGER_ZERO);
        
        values.put( SVAR_FAILURE_NUMBER, INTEGER_ZERO);
        
        // Removing a key that is absent has no effect, so these lines work whether or not the
        // superclass added the entries.
        values.remove( "startTime");
        values.remove( "remainingTime");
        values.remove( "targetTemp");
        values.remove( "currentTemp");
        values.remove( "displayedTemp");
        
        return values;
    }

    /**
     * Needs at least 8 bytes, and acts only when byte 0 is 0x80. The layout is: byte 1 programId,
     * bytes 2 to 3 skipped, bytes 4 to 5 infoText read through GWUtils.getShort, byte 6 user
     * profile, byte 7 servings.
     */
    protected void handleCookingParameters( EHSMessage message)
    {
        byte[] bytes= message.getData();
        GWUtils.assertMinimumLength( bytes, 8);

        if ( ( bytes[ 0] & 0xff) != 0x80)
        {
            return;
        }

        // programId
        int n= 1;
        GWUtils.updateByteSV( this, stateVarValues, SVAR_PROGRAM_ID, (byte) ( bytes[ n++] & 0xff));

        // infoText parameters value
        n+= 2;
        // n is 4 here after skipping two bytes, and it becomes 6 once the two-byte value has been
        // read.
        GWUtils.updateIntSV( this, stateVarValues, SVAR_INFO_TEXT, GWUtils.getShort( bytes, n));
        n+= 2;

        GWUtils.updateIntSV( this, stateVarValues, SVAR_ACTUAL_USER_PROFILE, bytes[ n++] & 0xff);
        GWUtils.updateIntSV( this, stateVarValues, SVAR_SERVINGS_NUMBER, bytes[ n++] & 0xff);
    }

    /**
     * Reacts only when bytes[1] is 0x80 and bytes[3] is 20, and then reads eight flags from the
     * byte at startOfData. Any other message is ignored.
     */
    protected void handleInformationData( byte[] bytes, int startOfData)
    {
        switch ( bytes[ 1] & 0xff)
        {
            case 0x80:
            {
                if ( bytes[ 3] != 20)
                {
                    return;
                }

                GWUtils.assertMinimumLength( bytes, startOfData + 3);

                // infotext
                updateSV( SVAR_INFO_TEXT_PARAM_DISPLAYED, isBitSet( bytes[ startOfData], 0));
                updateSV( SVAR_DESCALE_NEEDED, isBitSet( bytes[ startOfData], 1));
                updateSV( SVAR_CLEANING_NEEDED, isBitSet( bytes[ startOfData], 2));
                updateSV( SVAR_DEVICE_LOCKED_MUST_DESCALE, isBitSet( bytes[ startOfData], 3));
                updateSV( SVAR_USER_PROFILES_CHANGED, isBitSet( bytes[ startOfData], 4));
                updateSV( SVAR_INFO_BIT, isBitSet( bytes[ startOfData], 5));

                updateSV( SVAR_REMOTE_ENABLED, isBitSet( bytes[ startOfData], 6));

                // local control is active when bit 7 is not set
                updateSV( SVAR_LOCAL_CONTROL_ACTIVE, isBitSet( bytes[ startOfData], 7).booleanValue() ? Boolean.FALSE : Boolean.TRUE);
                break;
            }
        }
    }

    protected void handleUnspecifiedData( int address, byte[] bytes)
    {
        // Every address needs at least 3 bytes, and each case then checks its own longer minimum.
        GWUtils.assertMinimumLength( bytes, 3);

        switch ( address)
        {
            // GENERICS
            case 0x10: // shortTimer
            {
                GWUtils.assertMinimumLength( bytes, 5);

                // Seconds, minutes and hours come from bytes 2, 3 and 4. For example, from timer 0
                // a reading of 0 s, 5 min gives 300 + 60 = 360 with timerInc kept. A later reading
                // of 0 s, 1 min gives 120 and clears timerInc, and a reading of 30 s after that
                // stays 30. Totals above 32767 wrap in the short cast.
                if ( timer == 0)
                {
                    timerInc= true;
                }
                timer=(short) ( bytes[ 2] + bytes[ 3] * 60 + bytes[ 4] * 60 * 60);
                if ( timer > 0 && timerInc)
                {
                    timer+= 60;
                }
                if ( bytes[ 3] == 1 || timer == 0)
                {
                    timerInc= false;
                }
                updateShortSV( SVAR_SHORT_TIMER, timer);
                break;
            }

            case 0x11: // switch on timer
            {
                GWUtils.assertMinimumLength( bytes, 13);

                // Minutes keep the low six bits (0 to 63), and hours use the full unsigned byte.
                // Bytes 9 to 10 hold the switch-on time, and bytes 11 to 12 hold the switch-off
                // time.
                int minutes= ( bytes[ 9] & 0x3f);
                GWUtils.updateIntSV( this, stateVarValues, SVAR_SWITCH_ON_TIMER_MINUTES, minutes);
                minutes= ( bytes[ 10] & 0xff);
                GWUtils.updateIntSV( this, stateVarValues, SVAR_SWITCH_ON_TIMER_HOURS, minutes);

                minutes= ( bytes[ 11] & 0x3f);
                GWUtils.updateIntSV( this, stateVarValues, SVAR_SWITCH_OFF_TIMER_MINUTES, minutes);
                minutes= ( bytes[ 12] & 0xff);
                GWUtils.updateIntSV( this, stateVarValues, SVAR_SWITCH_OFF_TIMER_HOURS, minutes);
                break;
            }

            case 0x20: // end delayed, switch off timer
            {
                GWUtils.assertMinimumLength( bytes, 13);

                // rewrite svars values with new value

                int minutes= ( bytes[ 11] & 0x3f);
                GWUtils.updateIntSV( this, stateVarValues, SVAR_SWITCH_OFF_DELAYED_TIMER_MINUTES, minutes);
                GWUtils.updateIntSV( this, stateVarValues, SVAR_SWITCH_OFF_DELAYED_TIMER_HOURS, bytes[ 12] & 0xff);
                break;
            }

            case 0x22:
            {
                GWUtils.assertMinimumLength( bytes, 4);

                // Bits 0 and 1 of byte 3 give the front and back lighting states.
                updateSV( SVAR_FRONT_LIGHTING_STATE, isBitSet( bytes[ 3], 0));
                updateSV( SVAR_BACK_LIGHTING_STATE, isBitSet( bytes[ 3], 1));
                break;
            }

            case 0x23:
            {
                GWUtils.assertMinimumLength( bytes, 4);

                // Big-endian unsigned 16-bit value; for example, bytes 0x01 and 0x2C give 300.
                int tmp= ( ( bytes[ 2] & 0xff) << 8) | ( bytes[ 3] & 0xff);

                GWUtils.updateIntSV( this, stateVarValues, SVAR_INFO_TEXT, tmp);
                break;
            }

            case 0x30:
            {
                GWUtils.assertMinimumLength( bytes, 4);

                // Ten flags are read: bits 0 to 7 of byte 2, then bits 0 to 1 of byte 3.
                updateSV( SVAR_BEAN_CONTAINER_EMPTY, isBitSet( bytes[ 2], 0));
                updateSV( SVAR_WATER_CONTAINER_EMPTY, isBitSet( bytes[ 2], 1));
                updateSV( SVAR_DRIP_TRAY_FULL, isBitSet( bytes[ 2], 2));
                updateSV( SVAR_DRIP_TRAY_INSERTED, isBitSet( bytes[ 2], 3));
                updateSV( SVAR_MILK_CONTAINER_FULL, isBitSet( bytes[ 2], 4));
                updateSV( SVAR_DOOR_CLOSED, isBitSet( bytes[ 2], 5));
                updateSV( SVAR_BOILING_UNIT_INSERTED, isBitSet( bytes[ 2], 6));
                updateSV( SVAR_WASTE_CONTAINER_INSERTED, isBitSet( bytes[ 2], 7));
                updateSV( SVAR_GROUND_COFFEE_CHUTE_CLOSED, isBitSet( bytes[ 3], 0));
                updateSV( SVAR_WATER_OUTLET_INSERTED, isBitSet( bytes[ 3], 1));
                break;
            }

            // Failure number: 0 = normal mode, > 0 = failure mode
            case 0x31:
            {
                GWUtils.assertMinimumLength( bytes, 6);

                // Big-endian value from bytes 2 and 3, where 0 means normal mode.
                GWUtils.updateIntSV( this, stateVarValues, SVAR_FAILURE_NUMBER, ( ( bytes[ 2] & 0xff) << 8) | ( bytes[ 3] & 0xff));
                break;
            }

            default:
            {
                // Addresses not handled here, such as the generic ones, are left to the
                // superclass.
                super.handleUnspecifiedData( address, bytes);
                break;
            }
        }
    }

    /**
     * Settings data is ignored for this device.
     */
    protected void handleSettingsData( int address, byte[] bytes)
    {
    }

    /**
     * Calls updateSV only when the stored Short is missing or holds a different value, so repeated
     * identical timer readings produce no update.
     */
    void updateShortSV( String key, short value)
    {
        Short sv= (Short) stateVarValues.get( key);
        if ( sv == null || sv.shortValue() != value)
        {
            Short i= new Short( value);
            updateSV( key, i);
        }
    }
}
