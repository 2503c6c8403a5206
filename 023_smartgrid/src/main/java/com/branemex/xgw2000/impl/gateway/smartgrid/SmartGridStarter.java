/*
 * Waits for one device's computed start minute and then starts the device through its control
 * unit. init registers this object as a state-variable listener filtered to the device's id and
 * sets a timer for the delay until startTime. timer() then drops the listener and starts the
 * device when remoteEnabled allows it, logging the start with the service; otherwise it hands back
 * to deviceParametersChanged. A relevant state change before the timer fires cancels the timer and
 * listener and also reports to deviceParametersChanged, so init must run before either callback.
 */
package com.branemex.xgw2000.impl.gateway.smartgrid;

import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Hashtable;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.StateVariableListener;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class SmartGridStarter implements TimerListener, StateVariableListener
{
	protected ControlUnit deviceCu;
	protected int startTime = -1;
	protected int timeOfTheDay = -1;
	protected boolean startTimeSet = false;
	
	private SmartGridServiceImpl smartGrid;
	
	private BundleContext bc;
	
	private Log log;
	
	private Timer timer;
	
	private ServiceRegistration listenerReg;
	
	protected static final int DEVICE_START_TIMER = 0;

	static final Integer INT_ONE = new Integer(1);
	/**
	 * startTimeAbs as read at construction; later values within 5 seconds of it do not count as a
	 * change.
	 */
	private long originalStartTime;

	public SmartGridStarter(BundleContext bundleContext, ControlUnit cu, SmartGridServiceImpl smartGridService, Log logger, Timer tmr, int time, int timeOfDay)
	{
		bc = bundleContext;
		deviceCu = cu;
		smartGrid = smartGridService;
		log = logger;
		timer = tmr;
		startTime = time;
		timeOfTheDay = timeOfDay;
		// store the reference to the original startTime
		originalStartTime = ((Long)cu.queryStateVariable("startTimeAbs")).longValue(); 
	}
	
	protected void init()
	{
		// Events are matched only if the device id matches.
		String filter = "(" + "mbs.control.id" + "=" + deviceCu.getId() + ")";
		Hashtable hash = new Hashtable(4);
		hash.put("mbs.control.event.filter", filter);
		listenerReg = bc.registerService(StateVariableListener.class.getName(),
								this, hash);
		long notification = startTime * 60 * 1000;
		// Epoch millis modulo one day gives the time since midnight UTC. For example, startTime
		// 600 at 09:30 UTC gives 36,000,000 - 34,200,000 = 1,800,000 ms.
		long timeOfDayInMillis = CommonUtils.currentTimeMillis() % 86400000L;
		notification -= timeOfDayInMillis;
		notification = Math.abs(notification);
		// Only an exact match of both times gives zero, which is logged instead of scheduled.
		if (notification > 0)
		{
			timer.addNotifyListener(this, 5, DEVICE_START_TIMER, notification, 0);
			log.info("[SmartGrid] Added timer for smart start of : " + deviceCu.getId() + " after " + notification + " ms.");
		}
		else
		{
			log.error("[SmartGrid] Cannot calculate the proper start time: " + notification, null);
		}
	}
	
	/**
	 * @see com.zalnoren.util.timer.TimerListener#timer(int)
	 */
	public void timer(int event)
	{
		// Unregistering the listener before starting keeps state changes caused by the start
		// itself from reaching stateVariableChanged.
		if (event == DEVICE_START_TIMER)
		{
			// remove the listener
			listenerReg.unregister();
			listenerReg = null;
			try
			{
				// check the control unit parameters
				int remoteEnabled = ((Number)deviceCu.queryStateVariable("remoteEnabled")).intValue();
				// Only the value 15 lets the start go ahead; any other value hands this starter
				// back to the service.
				if (remoteEnabled == 15)
				{
					// really set the device to on/start
					deviceCu.invokeAction("start", null);
					log.info("[SmartGrid] SmartGrid service has started Branemex device.");
					// record the start in the device log
					smartGrid.addDeviceLog(deviceCu, CommonUtils.currentTimeMillis(), this);
				}
				else
				{
					log.error("[SmartGrid] Cannot start the appliance as its remote enabled flag is not FULL REMOTE CONTROL: " + remoteEnabled, null);
					smartGrid.deviceParametersChanged(this);
				}
			}
			catch (Throwable t)
			{
				// Any failure, including a cast of an unexpected value, is logged and the device
				// is left unstarted.
				log.error("[SmartGrid] Cannot start Branemex device: " + t.toString(), t);
			}
		}
	}
	
	protected void close()
	{
		listenerReg.unregister();
		listenerReg = null;
	}

	/**
	 * @see org.mbs.services.cu.StateVariableListener#stateVariableChanged(java.lang.String, java.lang.String, java.lang.String, java.lang.Object)
	 */
	public void stateVariableChanged(String controlType, String controlId, String varId, Object newValue)
	{
		boolean start = false;
		// controlType and controlId go unchecked because the registration filter already limits
		// events to this device.
		if (varId.equals("deviceState") || varId.equals("remoteEnabled") ||
		    varId.startsWith("extra") || varId.endsWith("Extra")) start = true;
		// a start time moved by more than 5 seconds requires re-scheduling
		if (varId.equals("startTimeAbs")) 
		{
			long newValueDate = ((Long)newValue).longValue(); 
			// A move of 3000 ms is ignored, while a move of 6000 ms triggers rescheduling.
			if (Math.abs(newValueDate - originalStartTime) > 5000)
				start = true;
		}
		
		if (start)
		{
			// remove the timer and re-init the object
			timer.removeListener(this, DEVICE_START_TIMER);
			listenerReg.unregister();
			listenerReg = null;
			smartGrid.deviceParametersChanged(this);
		}
	}

}
