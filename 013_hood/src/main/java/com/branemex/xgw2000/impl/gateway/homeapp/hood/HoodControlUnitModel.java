/*
 * Keeps the hood's state variables in step with messages from the device. getModelInitValues puts
 * a default for each variable into the base model's initial map and removes keys the hood does not
 * use. The handle methods each decode one kind of payload byte by byte. They write the results
 * into the shared stateVarValues, either through GWUtils.updateIntSV or through updateSV with
 * flags built by isBitSet. Each handler checks a minimum length with GWUtils.assertMinimumLength
 * before reading. Unknown ids, unknown indices and operating modes other than 0x80 leave the state
 * unchanged.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.hood;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceModel;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;

import java.util.Hashtable;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSMessage;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

public class HoodControlUnitModel extends BranemexDeviceModel
{

 /**************************************
  * State Variables                     *
  **************************************/

 final static String SVAR_PROGRAM_ID          = "programId";

 /**
  * The two ventilation power levels and the three lighting values are filled from bytes 3 to 7 of
  * a cooking-parameter message.
  */
 final static String SVAR_POWER_LEVEL_VENTILATION1             = "powerLevelVentilation1";

 final static String SVAR_POWER_LEVEL_VENTILATION2             = "powerLevelVentilation2";
 
 final static String SVAR_LIGHTING1           = "lighting1";
 
 final static String SVAR_LIGHTING2           = "lighting2";
 
 final static String SVAR_LIGHTING3           = "lighting3";

 /**
  * The flags from windowContact to fumeDeflectorExpanded come from bits 0 to 3 of the first
  * information byte. remoteControlEnabled and localControlActive come from bits 0 and 1 of the
  * third byte.
  */
 final static String SVAR_WINDOW_CONTACT          = "windowContact";

 final static String SVAR_GREASE_FILTER_TIMER_FINISHED          = "greaseFilterTimerFinished";
 
 final static String SVAR_CHARCOAL_FILTER_TIMER_FINISHED        = "charcoalFilterTimerFinished";
 
 final static String SVAR_FUME_DEFLECTOR_EXPANDED        = "fumeDeflectorExpanded";
 
 final static String SVAR_REMOTE_CONTROL_ENABLED        = "remoteControlEnabled";
 
 final static String SVAR_LOCAL_CONTROL_ACTIVE        = "localControlActive";

 /**
  * Both shutdown timers are set by handleUnspecifiedData, for ids 0x22 and 0x23, from byte 2.
  */
 final static String SVAR_VENTILATION_SHUTDOWN_TIMER        = "ventilationShutdownTimer";
 
 final static String SVAR_INTENSIVE_VENTILATION_SHUTDOWN_TIMER       = "intensiveVentilationShutdownTimer";
 
 //48
 final static String SVAR_GREASE_FILTER_TRESHOLD        = "greaseFilterTreshold";
 //48
 final static String SVAR_GREASE_FILTER_OPERATING_HOURS       = "greaseFilterOperatingHours";
 //49
 final static String SVAR_CHARCOAL_FILTER_TRESHOLD       = "charcoalFilterTreshold";
 //49
 final static String SVAR_CHARCOAL_FILTER_OPERATING_HOURS      = "charcoalFilterOperatingHours";
 
 /**
  * The setting variables are filled by handleSettingsData. Index 0x00 fills those up to the light
  * dim values, index 0x01 the half-automatic delays, and index 0x02 the interval ventilation
  * values.
  */
 final static String SVAR_SETTING_GREASE_FILTER_INDEX            = "settingGreaseFilterIndex";
 final static String SVAR_SETTING_CHARCOAL_FILTER_INDEX          = "settingCharcoalFilterIndex";
 final static String SVAR_SETTING_INTENSIVE_VENTILATION_SHUTDOWN = "settingIntensiveVentilationShutdown";
 final static String SVAR_SETTING_HALF_AUTOMATIC_VENTILATION     = "settingHalfAutomaticVentilation";
 final static String SVAR_SETTING_HALF_AUTOMATIC_LIGHTING        = "settingHalfAutomaticLighting";
 final static String SVAR_SETTING_INTENSIVE_VENTILATION_SHUTDOWN_TIME  = "settingIntensiveVentilationShutdownTime";
 final static String SVAR_SETTING_LIGHT1_DIM_VALUE_AFTER_SWITHED_ON         = "settingLight1DimValueAfterSwithedOn";
 final static String SVAR_SETTING_LIGHT2_DIM_VALUE_AFTER_SWITHED_ON         = "settingLight2DimValueAfterSwithedOn";
 final static String SVAR_SETTING_LIGHT3_DIM_VALUE_AFTER_SWITHED_ON         = "settingLight3DimValueAfterSwithedOn";
 final static String SVAR_SETTING_HALF_AUTOMATIC_VENTILATION_ON_DELAY         = "settingHalfAutomaticVentilationOnDelay";
 final static String SVAR_SETTING_HALF_AUTOMATIC_VENTILATION_OFF_DELAY         = "settingHalfAutomaticVentilationOffDelay";
 final static String SVAR_SETTING_HALF_AUTOMATIC_LIGHTING_ON_DELAY        = "settingHalfAutomaticLightingOnDelay";
 final static String SVAR_SETTING_HALF_AUTOMATIC_LIGHTING_OFF_DELAY        = "settingHalfAutomaticLightingOffDelay";
 final static String SVAR_SETTING_INTERVAL_VENTILATION_SWITCH_ON_TIME       = "settingIntervalVentilationSwitchOnTime";
 final static String SVAR_SETTING_INTERVAL_VENTILATION_SWITCH_OFF_TIME       = "settingIntervalVentilationSwitchOffTime";
 final static String SVAR_SETTING_INTERVAL_VENTILATION_ACTIVE_TIME   = "settingIntervalVentilationActiveTime";
 final static String SVAR_SETTING_INTERVAL_VENTILATION_BLOCK_START_H               = "settingIntervalVentilationBlockStartH";
 final static String SVAR_SETTING_INTERVAL_VENTILATION_BLOCK_START_M               = "settingIntervalVentilationBlockStartM";
 final static String SVAR_SETTING_INTERVAL_VENTILATION_BLOCK_END_H                 = "settingIntervalVentilationBlockEndH";
 final static String SVAR_SETTING_INTERVAL_VENTILATION_BLOCK_END_M                 = "settingIntervalVentilationBlockEndM";



 /**
  * One shared Integer holding 1, used as a default value in the initial map.
  */
 static Integer      INT_ONE = new Integer ( 1 );

 public HoodControlUnitModel(EHSDeviceDriver driver, EHSDevice device,
     String type, String id)
 {
  super(driver, device, type, id);
 }

 protected Hashtable getModelInitValues(Hashtable aViewCirIniVal)
 {
  // The base model's map is built first. The puts below then replace any default it stored under
  // the same key, and the removes at the end drop its keys the hood does not use. Hashtable.remove
  // on an absent key just returns null.
  aViewCirIniVal = super.getModelInitValues(aViewCirIniVal);
  // initialize some driver specific state variables
  aViewCirIniVal.put("currentPhase", new Byte((byte) 0x00));

  // Every value here is non-null, because Hashtable.put throws NullPointerException on a null
  // value.
  aViewCirIniVal.put(SVAR_PROGRAM_ID, INT_ZERO);                	
  aViewCirIniVal.put(SVAR_POWER_LEVEL_VENTILATION1, INT_ZERO);
  aViewCirIniVal.put(SVAR_POWER_LEVEL_VENTILATION2, INT_ZERO);                  
  aViewCirIniVal.put(SVAR_LIGHTING1, INT_ZERO);                 
  aViewCirIniVal.put(SVAR_LIGHTING2, INT_ZERO);                
  aViewCirIniVal.put(SVAR_LIGHTING3, INT_ZERO);   
  //----  
  aViewCirIniVal.put(SVAR_WINDOW_CONTACT , Boolean.TRUE);   
  aViewCirIniVal.put(SVAR_GREASE_FILTER_TIMER_FINISHED, Boolean.FALSE);             
  aViewCirIniVal.put(SVAR_CHARCOAL_FILTER_TIMER_FINISHED, Boolean.FALSE);
  aViewCirIniVal.put(SVAR_FUME_DEFLECTOR_EXPANDED, Boolean.FALSE);
  aViewCirIniVal.put(SVAR_REMOTE_CONTROL_ENABLED, Boolean.FALSE);                   
  aViewCirIniVal.put(SVAR_LOCAL_CONTROL_ACTIVE, Boolean.FALSE);
  aViewCirIniVal.put(SVAR_VENTILATION_SHUTDOWN_TIMER, INT_ZERO);
  aViewCirIniVal.put(SVAR_INTENSIVE_VENTILATION_SHUTDOWN_TIMER, INT_ZERO);
  
  aViewCirIniVal.put(SVAR_GREASE_FILTER_TRESHOLD, INT_ZERO);
  aViewCirIniVal.put(SVAR_GREASE_FILTER_OPERATING_HOURS, INT_ZERO);
  aViewCirIniVal.put(SVAR_CHARCOAL_FILTER_TRESHOLD, INT_ZERO);             
  aViewCirIniVal.put(SVAR_CHARCOAL_FILTER_OPERATING_HOURS, INT_ZERO);
  //----

  aViewCirIniVal.put(SVAR_SETTING_GREASE_FILTER_INDEX, INT_ZERO);
  aViewCirIniVal.put(SVAR_SETTING_CHARCOAL_FILTER_INDEX, INT_ZERO);             
  aViewCirIniVal.put(SVAR_SETTING_INTENSIVE_VENTILATION_SHUTDOWN, Boolean.FALSE);             
  aViewCirIniVal.put(SVAR_SETTING_HALF_AUTOMATIC_VENTILATION, Boolean.FALSE);     
  aViewCirIniVal.put(SVAR_SETTING_HALF_AUTOMATIC_LIGHTING, Boolean.FALSE);    
  aViewCirIniVal.put(SVAR_SETTING_INTENSIVE_VENTILATION_SHUTDOWN_TIME, INT_ZERO);    
  aViewCirIniVal.put(SVAR_SETTING_LIGHT1_DIM_VALUE_AFTER_SWITHED_ON, INT_ONE);    
  aViewCirIniVal.put(SVAR_SETTING_LIGHT2_DIM_VALUE_AFTER_SWITHED_ON, INT_ONE);     
  aViewCirIniVal.put(SVAR_SETTING_LIGHT3_DIM_VALUE_AFTER_SWITHED_ON, INT_ONE);   
  aViewCirIniVal.put(SVAR_SETTING_HALF_AUTOMATIC_VENTILATION_ON_DELAY, INT_ZERO);   
  aViewCirIniVal.put(SVAR_SETTING_HALF_AUTOMATIC_VENTILATION_OFF_DELAY, INT_ZERO);   
  aViewCirIniVal.put(SVAR_SETTING_HALF_AUTOMATIC_LIGHTING_ON_DELAY, INT_ZERO);   
  aViewCirIniVal.put(SVAR_SETTING_HALF_AUTOMATIC_LIGHTING_OFF_DELAY, INT_ZERO);   
  aViewCirIniVal.put(SVAR_SETTING_INTERVAL_VENTILATION_SWITCH_ON_TIME, INT_ONE);   
  aViewCirIniVal.put(SVAR_SETTING_INTERVAL_VENTILATION_SWITCH_OFF_TIME, new Integer(45));   
  aViewCirIniVal.put(SVAR_SETTING_INTERVAL_VENTILATION_ACTIVE_TIME, INT_ZERO);
  aViewCirIniVal.put(SVAR_SETTING_INTERVAL_VENTILATION_BLOCK_START_H, new Integer(45));
  aViewCirIniVal.put(SVAR_SETTING_INTERVAL_VENTILATION_BLOCK_START_M, new Integer(45));
  aViewCirIniVal.put(SVAR_SETTING_INTERVAL_VENTILATION_BLOCK_END_H, new Integer(45));
  aViewCirIniVal.put(SVAR_SETTING_INTERVAL_VENTILATION_BLOCK_END_M, new Integer(45));
      
  
  
  
  // deviceState and remoteEnabled are kept as plain key strings rather than constants of this
  // class.
  aViewCirIniVal.put("deviceState", INT_ONE);
  aViewCirIniVal.put("remoteEnabled", INT_ZERO); //remote disabled 
  //-------------
  // remove some
  aViewCirIniVal.remove("startTime");
  aViewCirIniVal.remove("remainingTime");
  aViewCirIniVal.remove("targetTemp");
  aViewCirIniVal.remove("currentTemp");
  aViewCirIniVal.remove("displayedTemp");
  return aViewCirIniVal;
 }

 protected void handleCookingParameters(EHSMessage message)
 {
	 int pos = 0;

	  byte[] data = message.getData();
	  // Indices 0 to 7 are read below, so at least eight bytes are required.
	  GWUtils.assertMinimumLength(data, 8);

	  int operatingMode = 0xff & data[pos++];
	  // Only operating mode 0x80 carries the values below. Any other mode leaves all six variables
	  // as they were.
	  if (operatingMode == 0x80)
	  {
	    // Java evaluates operands left to right, so the first pos++ reads byte 1 as the low byte
	    // and byte 2 as the high byte. For example, bytes 0x02, 0x01 give 2 + (1 << 8) = 258.
	    GWUtils.updateIntSV(this, stateVarValues, SVAR_PROGRAM_ID,
		       (0x00ff & data[pos++]) + ((0x00ff & data[pos++]) << 8));
	    // Masking with 0xff turns the signed byte into 0 to 255, so 0xC8 gives 200.
	    GWUtils.updateIntSV(this, stateVarValues, SVAR_POWER_LEVEL_VENTILATION1, 0xff & data[pos++]);
	    GWUtils.updateIntSV(this, stateVarValues, SVAR_POWER_LEVEL_VENTILATION2, 0xff & data[pos++]);
	    GWUtils.updateIntSV(this, stateVarValues, SVAR_LIGHTING1, 0xff & data[pos++]);
	    GWUtils.updateIntSV(this, stateVarValues, SVAR_LIGHTING2, 0xff & data[pos++]);
	    GWUtils.updateIntSV(this, stateVarValues, SVAR_LIGHTING3, 0xff & data[pos++]);
	  }
 }
 
 protected void handleInformationData(byte[] data, int offset)
 {
  // Only offset and offset + 2 are read, and the check on offset + 4 covers both.
  GWUtils.assertMinimumLength(data, offset + 4);

  int pos = offset + 0;
  // For example, a first byte of 0x05 gives windowContact TRUE, greaseFilterTimerFinished FALSE,
  // charcoalFilterTimerFinished TRUE and fumeDeflectorExpanded FALSE.
  updateSV(SVAR_WINDOW_CONTACT          , isBitSet(data[pos], 0));
  updateSV(SVAR_GREASE_FILTER_TIMER_FINISHED , isBitSet(data[pos], 1));
  updateSV(SVAR_CHARCOAL_FILTER_TIMER_FINISHED  , isBitSet(data[pos], 2));
  updateSV(SVAR_FUME_DEFLECTOR_EXPANDED, isBitSet(data[pos], 3));
  pos++;// next byte is skipped
  pos++;
  updateSV(SVAR_REMOTE_CONTROL_ENABLED , isBitSet(data[pos], 0));
  updateSV(SVAR_LOCAL_CONTROL_ACTIVE   , isBitSet(data[pos], 1));
  pos++;
 }

 protected void handleUnspecifiedData(int id, byte[] data)
 {
  GWUtils.assertMinimumLength(data, 3);
  // Byte 2 is read once before the switch, and every handled id uses it as its first value.
  int value = data[2] & 0x00ff;
  switch (id)
  {
  case 0x22:
    GWUtils.updateIntSV(this, stateVarValues, SVAR_VENTILATION_SHUTDOWN_TIMER, value);
   break;
  case 0x23:
    GWUtils.updateIntSV(this, stateVarValues, SVAR_INTENSIVE_VENTILATION_SHUTDOWN_TIMER, value);
   break;
  case 0x30:
	  // Ids 0x30 and 0x31 also read byte 3, so they need four bytes, one more than the check
	  // above.
	  GWUtils.assertMinimumLength(data, 4);
	  GWUtils.updateIntSV(this, stateVarValues, SVAR_GREASE_FILTER_TRESHOLD, value);
	  GWUtils.updateIntSV(this, stateVarValues, SVAR_GREASE_FILTER_OPERATING_HOURS, data[3] & 0x00ff);
   break;
  case 0x31:
	  GWUtils.assertMinimumLength(data, 4);
	  GWUtils.updateIntSV(this, stateVarValues, SVAR_CHARCOAL_FILTER_TRESHOLD       , value);
	  GWUtils.updateIntSV(this, stateVarValues, SVAR_CHARCOAL_FILTER_OPERATING_HOURS       , data[3] & 0x00ff);
   break;
  // Any other id is ignored without changing state.
  default: 
   break;
  }

 }

 protected void handleSettingsData(int index, byte[] data)
 {
  // The general check covers case 0x01, which reads bytes 2 to 5. Cases 0x00 and 0x02 add their
  // own larger checks.
  GWUtils.assertMinimumLength(data, 6);
  int pos = 2;
  switch (index)
  {
  case 0x00:
	GWUtils.assertMinimumLength(data, 12);
    // These settings reads are not masked, so a byte above 0x7F is stored as a negative value;
    // 0xC8 becomes -56.
    GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_GREASE_FILTER_INDEX, data[pos++]);
    GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_CHARCOAL_FILTER_INDEX, data[pos++]);
    // Three flags come from bits 0 to 2 of byte 4, which pos++ then leaves behind.
    updateSV(SVAR_SETTING_INTENSIVE_VENTILATION_SHUTDOWN        , isBitSet(data[pos], 0));
    updateSV(SVAR_SETTING_HALF_AUTOMATIC_VENTILATION        , isBitSet(data[pos], 1));
    updateSV(SVAR_SETTING_HALF_AUTOMATIC_LIGHTING        , isBitSet(data[pos], 2));
    pos++;
    pos++;// byte 5 is skipped
    // After the skip, pos is 6, and the four values come from bytes 6 to 9.
    GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_INTENSIVE_VENTILATION_SHUTDOWN_TIME, data[pos++]);
    GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_LIGHT1_DIM_VALUE_AFTER_SWITHED_ON, data[pos++]);
    GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_LIGHT2_DIM_VALUE_AFTER_SWITHED_ON, data[pos++]);
    GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_LIGHT3_DIM_VALUE_AFTER_SWITHED_ON, data[pos++]);
    break;      
  case 0x01:
	  GWUtils.assertMinimumLength(data, 6);
    GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_HALF_AUTOMATIC_VENTILATION_ON_DELAY, data[pos++]);
    GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_HALF_AUTOMATIC_VENTILATION_OFF_DELAY, data[pos++]);
    GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_HALF_AUTOMATIC_LIGHTING_ON_DELAY, data[pos++]);
    GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_HALF_AUTOMATIC_LIGHTING_OFF_DELAY, data[pos++]);
    break;
  case 0x02:
	  // Seven values are read from bytes 2 to 8, so at least nine bytes are needed.
	  GWUtils.assertMinimumLength(data, 9);
    GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_INTERVAL_VENTILATION_SWITCH_ON_TIME   , data[pos++]);
    GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_INTERVAL_VENTILATION_SWITCH_OFF_TIME  , data[pos++]);
    GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_INTERVAL_VENTILATION_ACTIVE_TIME      , data[pos++]);
    GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_INTERVAL_VENTILATION_BLOCK_START_H    , data[pos++]);
    GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_INTERVAL_VENTILATION_BLOCK_START_M    , data[pos++]);
    GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_INTERVAL_VENTILATION_BLOCK_END_H      , data[pos++]);
    GWUtils.updateIntSV(this, stateVarValues, SVAR_SETTING_INTERVAL_VENTILATION_BLOCK_END_M      , data[pos++]);
   break;
  // Unknown settings indices leave state unchanged.
  default: 
   break;
  }

 }

 /**
  * Helper method to check for the state of a bit
  *
  * @param b
  *            byte to check for
  * @param bit
  *            number (0-7)
  * @return true if bit is set else false
  */
 public final static Boolean isBitSet(int b, int bit)
 {
	 // For example, b = 0x05 and bit = 2 gives 0x05 & 0x04 = 4, which is non-zero, so TRUE; bit =
	 // 1 gives 0, so FALSE.
	 return (b & (1 << bit)) != 0 ? Boolean.TRUE : Boolean.FALSE;
 }

}
