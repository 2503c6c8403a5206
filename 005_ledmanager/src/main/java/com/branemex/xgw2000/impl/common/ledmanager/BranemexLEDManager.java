/*
 * Drives the device LEDs by appending command lines to the LED daemon file and publishes internet
 * reachability as the "connected" state variable of a control unit that also offers "check" and
 * "reboot" actions. start wires up listeners and registers the service, and once the framework is
 * running frameworkEvent sets the initial LEDs, starts a first check and schedules a repeating
 * check timer and a reboot timer. Timer callbacks, configuration updates and actions all lead to
 * checkInternet, which runs run on a new thread, or to reboot. Power-line modem status arrives
 * through stateVariableChanged and sets LED3. Fields such as connected, timer and added are
 * touched from framework, timer and checker threads, and only run is synchronized.
 */
package com.branemex.xgw2000.impl.common.ledmanager;

import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Dictionary;
import java.util.Hashtable;

import org.mbs.services.cu.ControlUnitAdmin;
import org.mbs.services.cu.StateVariableListener;
import org.mbs.services.cu.spi.CUAdminCallback;
import org.mbs.services.cu.spi.ManagedControlUnit;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * LED manager implementation class. It reports the connection state of the bridge via a CU and control the LEDs.
 * It periodically check if the bridge can access internet and set the ledd daemon configuration file 
 * to set the right colour of the LED.
 * 
 */
public class BranemexLEDManager implements BundleActivator, FrameworkListener, ManagedService, Runnable, ManagedControlUnit,
		TimerListener, ServiceListener, StateVariableListener {
	/** Managed service interval configuration entry */
	public static final String INTERVAL = "checkInterval";
	/** Managed service reboot hour configuration entry */
	public static final String REBOOT_HOUR_PROP = "rebootHour";
	/** Connected state variable. */
	public static final String SVAR_CONNECTED = "connected";
	/** Invoke "check internet" action. */
	public static final String CHECK_ACTION = "check";
	/** Invoke "reboot" action. */
	public static final String REBOOT_ACTION = "reboot";
	/** A CU Type and Id */
	public static final String CU_ID = "branemex_internet_cu";
	/** Persistent ID */
	public static final String PID = "branemex.led.manager";

	/** Bundle Context */
	private BundleContext bc;
	/** Log message */
	private Log log;
	/** Location of the LED configuration */
	private String location = "/dev/bsh_ledd_w";
	/** Internet check interval in minutes. */
	private int checkInterval = 1;
	/** Bridge service registration */
	private ServiceRegistration reg;
	/** Managed control unit callback */
	private CUAdminCallback cuAdminCallback;
	/** Default "connected" state variable to false */
	boolean connected = false;
	/** reference to the timer service */
	private ServiceReference timerRef;
	/** Timer service */
	private Timer timer;
	/**
	 * True once the repeating check listener is registered with the current timer; cleared when
	 * that timer service goes away.
	 */
	private boolean added = false;
	/** If connection to the power line is established */
	private boolean ehsConnected = false;

	/** Timer id */
	public static int CHECK_INTERNET_TIMER = 0;
	/** Timer id of reboot */
	public static int REBOOT_TIMER = 1;
	/** Timer id of reboot refine */
	public static int REBOOT_TIMER_REFINE = 2;
	
	/** Reboot hour of the day */
	private int rebootHour = 3;

	/**
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bc) throws Exception {
		// The context and log must be set first, because writeCommand logs its failures and
		// frameworkEvent uses bc.
		this.bc = bc;
		log = new Log(bc);
		bc.addFrameworkListener(this);
        // If no Timer exists yet, serviceChanged adopts the first one registered later; the filter
        // limits events to Timer services.
        bc.addServiceListener(this, "(objectClass="+Timer.class.getName() + ')');
        timerRef = bc.getServiceReference(Timer.class.getName());
        if(timerRef != null) {
        	timer = (Timer)bc.getService(timerRef);
        }
        
        ServiceReference r = bc.getServiceReference(ControlUnitAdmin.class.getName());
        if(r != null) {
            ControlUnitAdmin cu = (ControlUnitAdmin)(bc.getService(r));
            // Reads the modem status once at startup; only the byte value 0x03 counts as
            // connected.
            Byte val = (Byte)cu.queryStateVariable("EHS Stack", "EHS_Stack_CU", "ModemStatus");
            ehsConnected = val.byteValue() == (byte)0x03;
            writeCommand(ehsConnected ? "LED3=01,00,0050": "LED3=01,01,0050");
            cu = null;
            bc.ungetService(r);
            log.info("[LED Manager]The connection to the power line "+(ehsConnected ? "is established." : "cannot be established."));
        }
        
		// register the service as Control Unit
		Hashtable props = new Hashtable(4);
		// The PID routes configuration to updated, and the event filter limits the state variable
		// events delivered to stateVariableChanged to ModemStatus.
		props.put("service.pid", PID);
		props.put("mbs.control.type", CU_ID);
		props.put("mbs.control.id", CU_ID);
        props.put ("mbs.control.event.filter", "(mbs.control.var.id=ModemStatus)");
        props.put ("mbs.control.event.sv_on_register", "");
		reg = bc.registerService(new String[] { ManagedService.class.getName(), ManagedControlUnit.class.getName(), StateVariableListener.class.getName()}, this, props);

		// If the system bundle is already active, the STARTED event has already passed, so setup
		// runs now; otherwise it waits for that event.
		if (bc.getBundle(Constants.SYSTEM_BUNDLE_ID).getState() == Bundle.ACTIVE) {
			frameworkEvent(null);
		}
	}

	/**
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		// turn off the leds
		writeCommand("LED2=01,01,0050");
		// LED commands are written before the log is closed, because writeCommand may log an
		// error.
		writeCommand("LED3=00,01,0050");
		reg.unregister();
		if (timerRef != null) {
			bc.ungetService(timerRef);
			// Id 0 is the same as CHECK_INTERNET_TIMER.
			timer.removeListener(this, 0);
			timer.removeListener(this, REBOOT_TIMER);
			timer.removeListener(this, REBOOT_TIMER_REFINE);
			timerRef = null;
			timer = null;
		}
		log.close();
		log = null;
	}

	/**
	 * @see org.osgi.framework.FrameworkListener#frameworkEvent(org.osgi.framework.FrameworkEvent)
	 */
	public void frameworkEvent(FrameworkEvent event) {
		// A null event means a direct call from start; removing the listener makes this setup run
		// only once.
		if (event == null || event.getType() == FrameworkEvent.STARTED) {
			bc.removeFrameworkListener(this);
			writeCommand("LED1=01,01,0050");
			writeCommand(ehsConnected ? "LED3=01,00,0050": "LED3=01,01,0050");
			writeCommand("LED2=01,00,0050");
			// start the check task
			checkInternet();

			if(timer != null) {
				// register timer listener
				timer.addNotifyListener(this, 5, 1, checkInterval*60*1000, CHECK_INTERNET_TIMER);
				if(rebootHour > 0) {
					// A reboot hour of 0 disables the scheduled reboot.
					timer.addNotifyListener(this, 5, 0, calculateRebootTime(), REBOOT_TIMER);
				}
				added = true;
			}
		}
	}

	/**
	 * Create a task for checking the internet and run the task
	 */
	private void checkInternet() {
		(new Thread(this, "[Internet Checker]")).start();
	}

	/**
	 * Updates the configuration file to set the correct LED color.
	 * 
	 * @param com
	 *            a line of LED configuration
	 */
	private void writeCommand(String com) {
		// Each command is ended by a newline, and the stream is opened in append mode, so commands
		// are added to the file instead of replacing it.
		com = com + '\n';
		FileOutputStream out = null;
		try {
			// If the file cannot be opened, the error is logged and nothing is written.
			out = new FileOutputStream(location, true);
		} catch (Throwable e) {
			log.error("[LED Service] Cannot open the LED conaiguration file for writing: "+e.toString(), e);
			return;
		}
		try {
			out.write(com.getBytes());
			out.flush();
			out.close();
		} catch (Throwable e) {
			log.error("[LED Service] Cannot write the command in the LED conaiguration file: "+e.toString(), e);
		}
	}

	/**
	 * @see org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
	 */
	public void updated(Dictionary props) throws ConfigurationException {
		// A null dictionary means no configuration exists yet, so the default values are kept.
		if (props == null) {
			return;
		}
		Integer tmpInt;
		if ((tmpInt = (Integer) props.get(INTERVAL)) != null) {
			int v = tmpInt.intValue();
			// The interval must be between 1 minute and one day, in minutes.
			if (v < 1 || v > 1440) {
				throw new ConfigurationException(INTERVAL, "[LED Manager] Wrong internet check interval: " + v);
			}
			// The timer is changed only when the value really differs; without a timer, the new
			// interval is used when a timer is later adopted.
			if(tmpInt.intValue() != checkInterval) {
				checkInterval = v;
				if(timer != null) {
					// An existing listener is removed first, so only one check listener stays
					// registered.
					if(added) {
						timer.removeListener(this, CHECK_INTERNET_TIMER);
						timer.addNotifyListener(this, 5, 1, checkInterval*60*1000, CHECK_INTERNET_TIMER);
						added = true;
					} else {
						timer.addNotifyListener(this, 5, 1, checkInterval*60*1000, CHECK_INTERNET_TIMER);
						added = true;
					}
				}
				
			}
		}

		if ((tmpInt = (Integer) props.get(REBOOT_HOUR_PROP)) != null) {
			int v = tmpInt.intValue();
			// Accepts 0 to 24, where 0 disables the reboot and 24 is treated as midnight by
			// calculateRebootTime.
			if (v < 0 || v > 24) {
				throw new ConfigurationException(REBOOT_HOUR_PROP, "[Reboot Manager] Wrong reboot hour: " + v);
			}
			// The hour is published as a system property, and the property is removed when the
			// entry is absent.
			System.getProperties().put("branemex.reboot.hour", tmpInt);
			if(v != rebootHour) {
				rebootHour = v;
				if(timer != null) {
					timer.removeListener(this, REBOOT_TIMER);
					if(rebootHour > 0) {
						timer.addNotifyListener(this, 5, 0, calculateRebootTime(), REBOOT_TIMER);
					}
				}
			}
		
		} else {
			System.getProperties().remove("branemex.reboot.hour");
		}
	}

	/** 
	 * Returns the milliseconds left until the next configured reboot hour.
	 */
	private long calculateRebootTime() {
		// This is the number of milliseconds since the last whole day boundary of the clock. With
		// rebootHour 3 at 01:00 (3600000) the result is 10800000-3600000=7200000, which is two
		// hours. At 04:00 (14400000) it is 86400000-14400000+10800000=82800000, which is 23 hours.
		// At exactly 03:00 it is a full day.
		long time = CommonUtils.currentTimeMillis() % (24*3600*1000);
		long timeToReboot = (rebootHour == 24 ? 0 : rebootHour)*3600*1000;
		if(timeToReboot > time) {
			return timeToReboot - time;
		} else {
			return 24*3600*1000 - time + timeToReboot;
		}
	}
	/**
	 * @see java.lang.Runnable#run()
	 */
	public synchronized void run() {
		// The existence of /tmp/check decides whether the failure LED command is written, and the
		// existence of /tmp/inet is taken as internet reachable.
		File check = new File("/tmp/check");
		boolean hasCable = check.exists();
		// This snapshot lets logging, the callback and the time sync happen only when the state
		// changes.
		boolean oldConnected = connected;
		boolean done = false;
		try {
			File file = new File("/tmp/inet");
			if (file != null && file.exists()) {
				writeCommand("LED1=01,00,0050");
				done = true;
				connected = true;
				if (connected != oldConnected) {
					log.info("[LED Manager] The connection to Internet is established.");
				}
			}
		} catch (Throwable e) {
			// An exception during the file check is treated as disconnected.
			done = true;
			connected = false;
			if (connected != oldConnected) {
				log.error("[LED Manager] Cannot establish connection to the internet: " + e.toString(), e);
			}
			if (hasCable) {
				writeCommand("LED1=01,01,0050");
			}
		}
		// The flag is still false when /tmp/inet was absent.
		if (!done) {
			connected = false;
			if (connected != oldConnected) {
				log.error("[LED Manager] Cannot establish connection to the internet.", null);
			}
			if (hasCable) {
				writeCommand("LED1=01,01,0050");
			}
		}
		// The control unit admin is told only about changes, through the callback cast to
		// StateVariableListener; before setControlUnitCallback it is null and skipped.
		if (oldConnected != connected) {
			if (cuAdminCallback != null) {
				((StateVariableListener) cuAdminCallback).stateVariableChanged(CU_ID, CU_ID, SVAR_CONNECTED, connected ? Boolean.TRUE : Boolean.FALSE);
			}
			// Only on a change to connected is the time manager control unit asked to sync the
			// network time.
			if(connected) {
				// sync the time
				ServiceReference r = bc.getServiceReference(ControlUnitAdmin.class.getName());
				if (r != null) {
					ControlUnitAdmin cu = (ControlUnitAdmin) (bc.getService(r));
					try {
						cu.invokeAction("TIME_MANAGER", "com.branemex.xgw2000.impl.common.gwadmin.timemngr.pid", "syncNetTime", null);
					} catch (Throwable e) {
						log.error("[LED Manager] Cannot sync the net time: " + e, e);
					} finally {
						// The reference is released in finally, so a failed action does not leak
						// the service.
						bc.ungetService(r);
					}
				} else {
					log.error("[LED Manager] Cannot sync the net time: No ControlAdmin service!", null);
				}
			}
		}
		// The system property is refreshed on every check, changed or not.
		System.setProperty("branemex.internet", connected ? "true" : "false");
	}

	/**
	 * @see org.mbs.services.cu.spi.ManagedControlUnit#setControlUnitCallback(org.mbs.services.cu.spi.CUAdminCallback)
	 */
	public void setControlUnitCallback(CUAdminCallback callback) {
		cuAdminCallback = callback;
	}

	/**
	 * @see org.mbs.services.cu.spi.ManagedControlUnit#getId()
	 */
	public String getId() {
		return CU_ID;
	}

	/**
	 * @see org.mbs.services.cu.spi.ManagedControlUnit#getType()
	 */
	public String getType() {
		return CU_ID;
	}

	/**
	 * @see org.mbs.services.cu.spi.ManagedControlUnit#queryStateVariable(java.lang.String)
	 */
	public Object queryStateVariable(String svarId) {
		// Only "connected" is known; any other id returns null.
		if (SVAR_CONNECTED.equals(svarId)) {
			return connected ? Boolean.TRUE : Boolean.FALSE;
		}
		return null;
	}

	/**
	 * @see org.mbs.services.cu.spi.ManagedControlUnit#invokeAction(java.lang.String, java.lang.Object)
	 */
	public Object invokeAction(String action, Object params) throws Exception {
		// The check runs on its own thread, so the action returns null at once, and unknown
		// actions are ignored.
		if (CHECK_ACTION.equals(action)) {
			checkInternet();
		} else if(REBOOT_ACTION.equals(action)) {
			reboot();
		}
		return null;
	}
	/**
	 * Only the first Timer service is adopted; adopting it does the same check and scheduling as
	 * frameworkEvent, with 0 standing for CHECK_INTERNET_TIMER.
	 */
	public void serviceChanged(ServiceEvent event) {
        ServiceReference ref = event.getServiceReference();
        switch (event.getType ()) {
         case ServiceEvent.REGISTERED:
             if(timerRef == null) {
            	timerRef = ref;
             	timer = (Timer)bc.getService(timerRef);
             	checkInternet();
             	 timer.addNotifyListener(this, 5, 1, checkInterval * 60 * 1000, 0);
             	 if(rebootHour > 0) {
             		 timer.addNotifyListener(this, 5, 0, calculateRebootTime(), REBOOT_TIMER);
             	 }
             	 added = true;
             }
             break;
         case ServiceEvent.UNREGISTERING:
        	 // This reacts only to the adopted timer, and clearing timerRef lets a later
        	 // registration be adopted.
        	 if(ref.equals(timerRef)) {
        		 bc.ungetService(timerRef);
     			 timer.removeListener(this, 0);
     			 timer = null;
     			 timerRef = null;
        		 added = false;
        	 }
             break;
        }
	}
    /**
     * Dispatches by listener id: a check, a coarse reboot timer that checks the hour, or a refine
     * timer that reboots.
     */
    public void timer(int id) {
    	if(id == CHECK_INTERNET_TIMER) {
    		checkInternet();
    	} else if(id == REBOOT_TIMER) {
    		// Computes the hour of day two seconds ahead, so a timer that fires just early still
    		// counts. With rebootHour 3, a firing at 02:59:59 gives hour 3 and reboots, but at
    		// 02:50 it gives hour 2 and schedules the refine timer for the ten minutes left.
    		long time = ((CommonUtils.currentTimeMillis()+2000) % (24*3600*1000)) / (3600*1000);
    		long timeToReboot = rebootHour == 24 ? 0 : rebootHour;
    		if(Math.abs(time - timeToReboot) > 0) {
    			 timer.addNotifyListener(this, 5, 0, calculateRebootTime(), REBOOT_TIMER_REFINE);
     		} else {
    			reboot();
    		}
    	} else if(id == REBOOT_TIMER_REFINE) {
    		// The refine timer reboots without checking the hour again.
    		reboot();
    	}
    }
    /** Reboot the system.*/
    private void reboot() {
    	CommonUtils.executeCommad(log, "restart\n");
    }
    
	/* (non-Javadoc)
	 * @see org.mbs.services.cu.StateVariableListener#stateVariableChanged(java.lang.String, java.lang.String, java.lang.String, java.lang.Object)
	 */
	public void stateVariableChanged(String type, String id, String svar, Object val) {
		// Only Byte values are handled, and 0x03 is the connected status, as in start.
		if(val != null && val instanceof Byte) {
			Byte b = (Byte)val;
			ehsConnected = b.byteValue() == (byte)0x03;
	        writeCommand(ehsConnected ? "LED3=01,00,0050": "LED3=01,01,0050");
			log.info("[LED Manager] The connection to the power line "+(ehsConnected ? "is established." : "cannot be established."));
		}
	}
}
