package com.branemex.xgw2000.impl.gateway.infoservice;

import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.TimerListener;

import org.mbs.services.cu.ControlUnit;

/** This class allows sending emails upon cooling device state variables changes. This may happen if a malfunction occurs. When fired it checks the fridge/freezer state variable and sends a failure email if needed. */
public class CoolingTimerListener implements TimerListener
{  
  /** The implementation of the info service. It is needed in order to call the method responsible for sending emails. */
  InfoServiceImpl infoService;
  /** The logging methods to be used. */      
  Log log;
  /** The control unit associated with this timer listener. */
  ControlUnit deviceCu;
  /** The state variable whose value must be checked and notification sent. */
  String svarName; 
  
  /** Constructs timer listener for the sending emails upon cooling device state variables' changes.
   * @param infoService - the implementation of the info service,
   * @param log - the logging methods to be used,
   * @param deviceCu - the control unit associated with this timer listener,
   * @param svarName - the state variable whose value must be checked and notification sent.
   */
  public CoolingTimerListener(InfoServiceImpl infoService, Log log, ControlUnit deviceCu, String svarName)
  {
    this.infoService = infoService;
    this.log = log;
    this.deviceCu = deviceCu;
    this.svarName = svarName;
  }
  
  /** 
   * Invoked after a certain amount of milliseconds.
   */
  public void timer(int index)
  {
    try 
    {
      // The cast fails if the value is null or not a Byte. The catch below then logs it and no
      // email is sent.
      Byte currentData = (Byte)deviceCu.queryStateVariable(svarName);      
      byte number = currentData.byteValue();
      String failNo = null;
      boolean sendMail = false;
      // Only these four state variable names can produce an email. For any other name the variable
      // is still queried, but nothing is sent.
      if (svarName.equals("freezerDoorStatus")) 
      {
        // For door status, only the values 2 and 3 trigger a failure email.
        if ((number == 2) || (number == 3))     
        { 
          failNo = "144";
          sendMail = true;
        }	 
      }
      else 
        if (svarName.equals("fridgeDoorStatus")) 
        {
          if ((number == 2) || (number == 3))     
          { 
            failNo = "141";
            sendMail = true;
          }	 
        }
        else 
          if(svarName.equals("freezerTemperatureStatus")) 
          {
            // For temperature status, the values 1 and 2 trigger the email.
            if ((number == 1) || (number == 2))   
            {	
              failNo = "124";
              sendMail = true;
            }	        
          }
          else 
            if(svarName.equals("fridgeTemperatureStatus")) {    	    
            if ((number == 1) || (number == 2))   
            {	
              failNo = "123";
              sendMail = true;
            }
            }

      // failNo is set in every branch that sets sendMail, so it is never null here.
      if (sendMail) {
        infoService.sendEmail(deviceCu, "failure", failNo);   
      }
    } 
    catch (Throwable th) 
    {
      // Any Throwable, including Errors, is logged here and does not reach the timer that invoked
      // this listener.
      log.error("[InfoService] Cannot check the state variable for cooling device: " + th, th);
    }    
  }
}
