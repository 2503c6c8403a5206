/*
 * Oven model whose start-time handling can report an absolute time. When the
 * branemex.oven.absolute system property is true, it decodes hours and minutes itself; otherwise
 * the message goes to the superclass.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.ovh4000;

import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.branemex.xgw2000.services.gateway.driver.oven.BranemexOvenModel;

import java.util.Calendar;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSMessage;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

public class OvenH4000Model extends BranemexOvenModel {

    public OvenH4000Model(EHSDeviceDriver driver, EHSDevice device, String type, String id) {
        super(driver, device, type, id);
    }
    /**
     * Read once when the class loads, unlike the absolute-time property, which is checked on every
     * message.
     */
    final static boolean IS_SIPRO = Boolean.getBoolean("ehs.sipro.modem"); 
    // handle Abs
    // 0401 061C 0000 0000
    protected void handleStartTime(EHSMessage message){
        // Without the branemex.oven.absolute system property, the superclass handles the message.
        if (Boolean.getBoolean("branemex.oven.absolute")){
            byte[] data = message.getData();
            int minutes = data[0] & 63;            
            int hours = data[1] & 31;
            // Example: minute bits 30 and hour bits 7 give 7*60+30 = 450; setting the top bit
            // below gives 0x81C2, which is stored as a short.
            int time = minutes  + hours*60;
            time |= 0x8000;
            updateSV("startTime", new Short((short)  time));  
            // deviceState must already hold an Integer here, or the cast or the unboxing fails.
            int state = ((Integer) stateVarValues.get("deviceState")).intValue();
            // Only a zero hour and minute, with the device in state 2, yields -1 instead of a
            // timestamp.
            if(time == 0x8000 && state == 2){
                updateSV("startTimeAbs", new Long(-1));
            }else{
                long current = currentTimeMillis();
                // Seconds and milliseconds keep the current time's values, so only hour and minute
                // change. A time already past today is moved one day ahead.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.MINUTE, minutes);
                c.set(Calendar.HOUR_OF_DAY, hours);
                long x = c.getTime().getTime();
                if (x < current)
                    x += 24*3600*1000;
                // add the offset unless running on a SiPro modem
                updateSV("startTimeAbs", new Long(x + (IS_SIPRO ? 0 : CommonUtils.getOffset())));
            }
            // The finish time is reset to -1 whichever branch ran.
            updateFinishTimeAbs(-1);
            return;
        }
        super.handleStartTime(message);
    }
}
