/*
 * Turns hood commands into short device messages and sends them to the device. Most setters check
 * each argument with assertRange, then pass a subtype code and up to three parameters to
 * selectionCommand. selectionCommand packs these into a fixed byte layout and sends it through the
 * inherited _cu_sendMessage. The lighting helpers and _cu_start only call other setters.
 * getActions returns the ACTIONS list, which names the two lighting helpers among its entries.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.hood;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceController;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.driver.EHSDeviceDriver;

public class HoodControlUnitController extends BranemexDeviceController
{

 /************************************************************************************
  * Local actions of the hood control unit                                           *
  ************************************************************************************/

 final static String ACTION_SET_SHORT_TIMER   = "setShortTimer";

 final static String ACTION_SET_LIGHTING      = "setLighting";

 final static String ACTION_SET_VENTILATION   = "setVentilation";

 final static String ACTION_SET_VENTILATION_SHUTDOWN_TIMER            = "setVentilationShutdownTimer";

 final static String ACTION_SET_INT_VENTILATION_SHUTDOWN_TIMER         = "setIntVentilationShutdownTimer";

 final static String ACTION_SWITCH_ON_OF      = "switchOnOf";

 final static String ACTION_SET_PROGRAM_CHOISE  = "setProgramChoise";

 final static String ACTION_SET_VERTICAL_ADJUSTMENT = "setVerticalAdjustment";

 final static String ACTION_SET_SETTING       = "setSetting";
 
 final static String ACTION_START_LIGHTING    = "startLighting";
 final static String ACTION_STOP_LIGHTING     = "stopLighting";

 public HoodControlUnitController(EHSDeviceDriver driver, EHSDevice device)
 {
   super(driver, device);
 }

 /**
  * @param hours
  *            : int [0, 1]
  * @param minutes
  *            : int [0, 59]
  * @param seconds
  *            : int [0, 59]
  */
 public void _cu_setShortTimer(int hours, int minutes, int seconds)
   throws EHSException
 {
   // All checks run before selectionCommand, so any out-of-range argument throws
   // IllegalArgumentException and nothing is sent. Seconds go first on the wire: (1, 30, 0) sends
   // subtype 0x03 with parameters 0, 30, 1.
   assertRange(0, 59, seconds, "seconds");
   assertRange(0, 59, minutes, "minutes");
   assertRange(0, 1, hours, "hours");
   selectionCommand(0x03, seconds, minutes, hours);
 }
 
 /**
  * 
  * @param lightingNumber : int [1, 2, 3] 1=light 1, 2=light 2, 3=light 3
  * @param lighting : int [0, 255]
  */
 public void _cu_setLighting(int lightingNumber, int lighting)
       throws EHSException
{
   assertRange(1, 3, lightingNumber, "lightingNumber");
   assertRange(0, 255, lighting, "lighting");
   // The third parameter is always 0; for example (2, 128) sends subtype 0x07 with 2, 128, 0.
   selectionCommand(0x07, lightingNumber, lighting, 0);
}

 /**
  *  only switches on lightings with 100%
  */
 public void _cu_startLighting()
       throws EHSException
{
	 // Sends three separate messages in this order, so if a later call throws, the earlier lights
	 // have already been sent.
	 _cu_setLighting(1, 255);
	 _cu_setLighting(2, 255);
	 _cu_setLighting(3, 255);
}
 
 /**
  *  only switch off lightings 
  */
 public void _cu_stopLighting()
       throws EHSException
{
	 _cu_setLighting(1, 0);
	 _cu_setLighting(2, 0);
	 _cu_setLighting(3, 0);
}
 /**
  * 
  * @param ventilationNumber : int [1, 2] 1=ventilation 1, 2=ventilation 2
  * @param power : int [0, 4] 0=off
  */
 public void _cu_setVentilation(int ventilationNumber, int power)
      throws EHSException
{
   assertRange(1, 2, ventilationNumber, "ventilationNumber");
   assertRange(0, 4, power, "power");
   // Power 0 to 4 and ventilation 1 or 2 are checked first; (1, 4) sends subtype 0x08 with 1, 4,
   // 0.
   selectionCommand(0x08, ventilationNumber, power, 0);
}
 
 /**
  * 
  * @param minutes : int [0, 255]
  */
 public void _cu_setVentilationShutdownTimer(int minutes)
       throws EHSException
{
   assertRange(0, 255, minutes, "minutes");
   selectionCommand(0x09, minutes, 0, 0);
}
 
 /**
  * 
  * @param minutes : int [0, 255]
  */
 public void _cu_setIntVentilationShutdownTimer(int minutes)
       throws EHSException
{
   assertRange(0, 255, minutes, "minutes");
   selectionCommand(0x0A, minutes, 0, 0);
}
 /**
  * 
  * @param on_off : boolean
  */
 public void _cu_switchOnOf(boolean on_off)
       throws EHSException
{
	// No range check is needed, since the boolean can only map to 1 or 0.
	selectionCommand(0x0B, on_off?1:0, 0, 0);
}
 
 /*******************************
  *  Switches the hood on
  *******************************/
 public void _cu_start()
       throws EHSException
{
	_cu_switchOnOf(true);
}
 /**
  * 
  * @param programId : int [0, 3]
  * 
  * 
  */
public void _cu_setProgramChoise(int programId)
       throws EHSException
{
	assertRange(0, 3, programId, "programId");
	selectionCommand(0x0C, programId, 0, 0);
}
 
 /**
  * 
  * @param updown : int [0, 1]
  * 
  * 
  */
public void _cu_setVerticalAdjustment(int updown)
       throws EHSException
{
  assertRange(0, 1, updown, "updown");
  selectionCommand(0x0E, updown, 0, 0);
}

 /**
  * 
  * @param time : not used
  * 
  * 
  */
public void _cu_setTime(long time)
       throws EHSException
{ }
 
 
 /**
  * getActions returns this same array each time, so a caller that writes into it changes it for
  * every later caller.
  */
 static final String[] ACTIONS =
 { "stop", "requestDeviceState", "requestCurrentPhase",
   "requestCookingParameters", "readExtendedIdentification", ACTION_START_LIGHTING, ACTION_STOP_LIGHTING };

 
 /**
  * {@inheritDoc}
  */
 public String[] getActions()
 {
  return ACTIONS;
 }

 /**
  * Sends a selection command to the device without waiting for feedback.
  * 
  */
 private void selectionCommand(int subType, int param1, int param2, int param3)
      throws EHSException
{
 int pos = 0;
 // Only the first eight bytes are written; the last two stay zero, as Java zero-fills new arrays.
 byte[] data = new byte[10];

 data[pos++] = 0x02;
 data[pos++] = 0x06;

 data[pos++] = 0x10;
 data[pos++] = 0x06;

 // A cast keeps the low 8 bits, so 255 becomes byte 0xFF. Every caller's range check keeps its
 // parameters within 0 to 255, so no value is cut.
 data[pos++] = (byte) subType;
 data[pos++] = (byte) param1;
 data[pos++] = (byte) param2;
 data[pos++] = (byte) param3;

 // Passes the inherited confirmationType field as the confirmation setting for this message.
 _cu_sendMessage((short) 704, (byte) 0,
     confirmationType, data);
}
 
 private static final void assertRange ( int min, int max, int value,
     String attribute )
 {
  // Both ends are inclusive: for [0, 59], 59 passes and 60 throws.
  if ( value < min || value > max )
   throw new IllegalArgumentException ( attribute + " is out of range, must be [" + min + ", " + max + "]" );
 }

}
