/*
 * Implements the gateway's TIME_MANAGER control unit. It keeps the gateway's time settings as
 * state variables and handles actions that change them. It pushes the current time to devices,
 * either as EHS group commands or as per-device setTime actions. start() registers the
 * configuration listener and reads stored settings. It then connects to the EHS controller and the
 * control unit admin, registers the local control unit services, and applies the format and time
 * zone. The framework STARTED event starts the periodic timers, and updated() applies
 * configuration pushed later. The static calendar and offset, mirrored into CommonUtils, are
 * shared by every path that reads or sends the time.
 */
package com.branemex.xgw2000.impl.common.gwadmin.timemngr;

import com.branemex.xgw2000.impl.common.gwadmin.GwAdminActivator;
import com.branemex.xgw2000.services.common.time.BranemexTimeService;
import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.zalnoren.util.hash.HashObjIntS;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.TimeZone;

import org.mbs.services.cu.ControlUnitAdmin;
import org.mbs.services.cu.ControlUnitListener;
import org.mbs.services.cu.StateVariableListener;
import org.mbs.services.cu.spi.CUAdminCallback;
import org.mbs.services.cu.spi.ManagedControlUnit;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.EHSGroupMessagesListener;
import org.mbs.services.ehs.EHSMessage;
import org.mbs.services.ehs.EHSNetworkController;
import org.mbs.services.ehs.driver.EHSDeviceModel;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * <b>Description</b>: <br>
 * <i>Realizes control unit of type TIME_MANAGER which allows setting the gateway
 *     time.</i><br>
 */
public class TimeAdminImpl implements ManagedControlUnit, ManagedService,
        StateVariableListener, ControlUnitListener, FrameworkListener,
        TimerListener, ServiceListener, EHSGroupMessagesListener{

    // state variables: read-only
    /**
     * Represents the last time the time was set to the devices.
     */
    public final static String SVAR_LAST_TIME_STAMP = "lastTimeStamp";
    /**
     * Represents the current date of the gateway.
     */
    public final static String SVAR_CURRENT_DATE = "currentDate";
    /**
     * Represents how often (in minutes) will the gateway set [synchronize] the
     * time to the devices (connected to it).
     */
    public final static String SVAR_SYNC_TIMEOUT = "syncTimeout";
    /**
     * Tells how much miliseconds to add to GMT time in order to get the local
     * time.
     */
    public final static String SVAR_GMT_OFFSET = "gmtOffset";
    /**
     * The display name of the currently set time zone.
     */
    public final static String SVAR_CURRENT_TIMEZONE = "currentTimeZone";
    /**
     * The format how the time is represented - 12/24 hours.
     */
    public final static String SVAR_12H_FORMAT = "is12hformat";
    /**
     * Whether the daylight saving is on or off
     */
    public final static String SVAR_DAYLIGHT_STATUS = "daylightSavingStatus";
    /**
     * Not kept in stateVars: queryStateVariable returns the raw frame last stored by
     * groupMessageReceived.
     */
    public final static String SVAR_LAST_GROUP_MESSAGE = "lastGroupMessage";
    /**
     * Configurable properties
     */
    public final static String PROP_USE_SUMMER_TIME = "useSummerTime";
    /**
     * Saved by setTimeMaster and copied into stateVars by updated(). queryStateVariable reports
     * FALSE on Windows or when offline, otherwise the stored value, defaulting to TRUE.
     */
    public final static String PROP_TIME_MASTER = "timeMaster";


    // actions
    public final static String ACTION_SET_CURRENT_TIME = "setCurrentTime";
    /**
     * As a local action the parameter is Object[] {hour, minute, second} of Numbers. The same name
     * is invoked on devices by setSingleDeviceTime, with a Long of seconds since midnight.
     */
    public final static String ACTION_SET_TIME = "setTime";
    public final static String ACTION_UPDATE_CURRENT_TIME = "updateCurrentTime";
    /**
     * Parameter is Object[] of three Integers: day, zero-based month as in Calendar, and year.
     */
    public final static String ACTION_SET_CURRENT_DATE = "setCurrentDate";
    public final static String ACTION_SEND_CURRENT_TIME = "sendCurrentTime";
    /**
     * Parameter is an Integer number of minutes, accepted only in the range 1 to 1440.
     */
    public final static String ACTION_SET_SYNC_TIMEOUT = "setSyncTimeout";
    public final static String ACTION_SEND_TIME_COMMAND =
            "sendTimeMasterCommand";
    public final static String ACTION_SET_TIME_MASTER =
            "setTimeMaster";
    /**
     * Parameter is an Integer raw GMT offset in milliseconds, for example 3600000 for one hour.
     */
    public final static String ACTION_SET_GMT_OFFSET = "setGMTOffset";
    public final static String ACTION_SYNC_NET_TIME = "syncNetTime";
    public final static String ACTION_SET_12H_FORMAT = "set12hformat";
    public final static String ACTION_CHECK_DAYLIGHT = "checkDaylightSaving";

    public final static String CU_TYPE = "TIME_MANAGER";
    public final static String CU_ID = "com.branemex.xgw2000.impl.common.gwadmin.timemngr.pid";
    public final static String CONFIG_PID = "TIME_MANAGER_CONFIG";
    /**
     * sendGroupTime broadcasts to this address, or to SIPRO_GROUP_ADDRESS when IS_SIPRO is set.
     */
    public final static int GROUP_TIME_ADDRESS = 0xC0;
    /**
     * sendTimeCommand sends to this address, or to SIPRO_TIME_MASTER_GROUP_ADDRESS when IS_SIPRO
     * is set.
     */
    public final static int GROUP_TIME_MASTER = 0x20;
    public final static int SIPRO_GROUP_ADDRESS = 0x82;
    public final static int SIPRO_TIME_MASTER_GROUP_ADDRESS = 0x81;
    /**
     * Message id of the fixed command built in sendTimeCommand.
     */
    public static final short TIME_MASTER_OFF_MID = (short)0x02C0;
    /**
     * Set by the CU admin. updateSV and the format and timeout updates cast it to
     * StateVariableListener to publish changes. While null, changes are only stored in stateVars.
     */
    private CUAdminCallback cuAdminCallback;
    private final static String FILTER_CU_ADMIN = "(objectClass="
            + ControlUnitAdmin.class.getName() + ')';
    private final static String FILTER_EHS_CONTROLLER = "(objectClass="
            + EHSNetworkController.class.getName() + ')';
    private final static String FILTER_DEV_STATE =
            "(mbs.control.var.id=deviceState)";
    private final static String FILTER_DEV_STATUS =
            "(mbs.control.var.id=deviceStatus)";
    /**
     * Registered as the control unit's event filter, so stateVariableChanged receives deviceState
     * or deviceStatus changes only.
     */
    private final static String FILTER_SVAR =
            "(|" + FILTER_DEV_STATE + FILTER_DEV_STATUS + ")";
    private byte[] lastGroupMessage;
    private BundleContext bc;
    /**
     * Maps a device CU id to the monitoring state recorded by deviceStateChanged. It is emptied on
     * start, and controlUnitEvent drops entries.
     */
    private HashObjIntS cuIdToState;
    /**
     * Both monitored values can be overridden by system properties; the defaults are 5 and
     * EHSDeviceModel.DEVICE_STATUS_INITIALIZING.
     */
    public final static int MONITOR_STATE =
            Integer.getInteger("branemex.common.timemngr.devstate", 5).intValue();
    public final static int MONITOR_STATUS =
            Integer.getInteger("branemex.common.timemngr.devstatus", EHSDeviceModel.DEVICE_STATUS_INITIALIZING).intValue();
    /**
     * Static milliseconds added to GMT, mirrored into CommonUtils. It equals the raw zone offset
     * plus 3600000 while summer time applies, and defaults to 3600000.
     */
    private static int offset;
    private Hashtable stateVars;
    /**
     * Minutes between time broadcasts; the default 24 * 60 = 1440 gives one day.
     */
    private int syncTimeout = 24 * 60;//min
    private boolean is12hFormat = false;
    private boolean useSummerTime = true;

    private ServiceRegistration timeAdminReg;
    private ServiceRegistration cuListenerReg;

    private ServiceReference ehsRef;
    private EHSNetworkController controller;

    private ServiceReference cuAdminRef;
    private ControlUnitAdmin cuAdmin;

    /**
     * Static and shared. Its zone is the one chosen by changeTimeZone, and updateCurrentTime sets
     * its time. sendGroupTime and setSingleDeviceTime read hour, minute and second from it, and
     * setDate writes date fields into it.
     */
    static Calendar calendar = CommonUtils.getCalendar();

    /**
     * Loaded once from the classpath resource. Keys are offsets in milliseconds as decimal
     * strings, and values are display names. Stays null when the resource is missing or fails to
     * load.
     */
    private Properties zonesToString = null;
    private String zonesToStringName = "/timezonesnames.properties";

    /**
     * Static, so one time provider is shared by every instance. Each use checks it for null first.
     */
    private static BranemexTimeService timeService;

    private Timer timer;
    private SimpleDateFormat df;

    /**
     * Not reassigned in this class. changeTimeZone uses it to prefer a zone that observes daylight
     * saving.
     */
    private boolean isDaylightSaving = true;
    private Date currentDate = new Date();
    /**
     * Read once from the system property ehs.sipro.modem. It selects the group addresses and
     * decides whether setTime touches the clock at all.
     */
    final static boolean IS_SIPRO =
            Boolean.getBoolean("ehs.sipro.modem");

    /**
     * Indicates if the device is recently configured; if false the device is
     * loaded very first time
     */
    private boolean updated;
    /**
     * Registration made in start() for ManagedService and EHSGroupMessagesListener, unregistered
     * by stop().
     */
    private ServiceRegistration managedReg;
    /**
     * Daylight state last applied. checkDaylightSaving compares against it and changes the offset
     * only when it flips.
     */
    private boolean currentDaylightSaving;
    /**
     * True only while saveSettings updates the configuration. updated() ignores any callback that
     * arrives while it is set.
     */
    boolean weSave = false;

	/**
	 * Lazily filled by classForName, then reused by the service lookups and registrations.
	 */
	static Class controlUnitAdminClass;
	static Class ehsNetworkControllerClass;
	static Class stateVariableListenerClass;
	static Class managedControlUnitClass;
	static Class controlUnitListenerClass;
	static Class configurationAdminClass;

	/**
	 * Only stores the context; nothing is registered until start().
	 */
	public TimeAdminImpl(BundleContext bc) {
        this.bc = bc;
    }

    /**
     * Sets the timer used for the periodic notifications
     */
    public void setTimer(final Timer timer) {
        this.timer = timer;
    }

    /**
     * Removes a notify-able activity associated with the timer
     */
    public void removeTimer() {
        // Removes both listener ids (0 and 1) that startTimer adds, then drops the timer, so
        // startTimer does nothing until setTimer is called again.
        if (timer != null) {
            timer.removeListener(this, 0);
            timer.removeListener(this, 1);
            timer = null;
        }
    }

    /**
     * start of Time Admin service
     */
    public void start() {
        // Reset before registering, so it becomes true only if updated() receives non-null
        // properties. Otherwise start falls back to defaults.
        updated = false;
        Hashtable props = new Hashtable(2);
        props.put(Constants.SERVICE_PID, getConfigType());
        managedReg = bc.registerService(new String[]{ ManagedService.class.getName(),
                EHSGroupMessagesListener.class.getName() }, this, props);
        
        // Without delivered configuration the offset defaults to 3600000 ms (one hour). Otherwise
        // the stored gmtOffset is read from ConfigurationAdmin, with the same fallback.
        if (!updated) {
        	offset = 3600000;        		
        } else {
	        Object gmtOffsetValue = getConfigValue(SVAR_GMT_OFFSET);
	        offset =  (gmtOffsetValue!=null?((Integer)gmtOffsetValue).intValue():3600000); 
	    }
        
        if (stateVars == null) {
            stateVars = new Hashtable(3);
        }
        // With the default 24-hour setting, changeDataFormat leaves this pattern in place, because
        // it only reapplies a pattern when the value differs from is12hFormat.
        df = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        // A second start on a live map clears entries from the earlier run.
        if (cuIdToState == null) {
            cuIdToState = new HashObjIntS(1, 1.0d);
        } else {
            cuIdToState.removeAll();
        }
        // Published before the timestamp below so that CommonUtils and this class start from the
        // same offset.
        CommonUtils.setGMTOffset(offset);
        long time = System.currentTimeMillis() + offset;
        stateVars.put(SVAR_LAST_TIME_STAMP, new Long(time));
        stateVars.put(SVAR_SYNC_TIMEOUT, new Integer(syncTimeout));
        stateVars.put(SVAR_GMT_OFFSET, new Integer(offset));
        stateVars.put(SVAR_12H_FORMAT, Boolean.FALSE);
        stateVars.put(SVAR_DAYLIGHT_STATUS, Boolean.FALSE);
        
        Date d = new Date();
        // The shared calendar is set to now before printData formats the current date.
        calendar.setTime(d);
        stateVars.put(SVAR_CURRENT_DATE, printData());
        // Zone names must be loaded before the display name lookup on the next line.
        loadZoneNames();

        stateVars.put(SVAR_CURRENT_TIMEZONE,
        		getDisplayTimezoneName(offset));

        // connect
        initRemoteServices();
        // Remote services are looked up first so that changeTimeZone at the end can broadcast
        // through the controller when it is already available.
        initLocalServices();

        Object formatValue = null;
        // The stored 12-hour flag is used only when configuration arrived; otherwise FALSE keeps
        // the 24-hour pattern.
        if (!updated) {
        	formatValue = Boolean.FALSE;        		
        } else {
        	formatValue = getConfigValue(SVAR_12H_FORMAT);
        }
        changeDataFormat((Boolean)formatValue);
        // Selects the zone, adds the summer hour and broadcasts the time. It throws
        // IllegalArgumentException out of start when no zone has this raw offset.
        changeTimeZone(new Integer(offset));
    }

    /**
     * @return the internal identifier of the configuration of the mdule
     */
    protected String getConfigType() {
        return CONFIG_PID;
    }
    
    /**
     * Loads at most once. Any Throwable while loading resets the table to null and is logged, and
     * the stream is always closed.
     */
    private void loadZoneNames() {
    	if (zonesToString == null) {
    		InputStream is = getClass().
    							getResourceAsStream(zonesToStringName);
    		if (is != null) {
    			zonesToString = new Properties();
    			try {
    				zonesToString.load(is);
    			} catch (Throwable e) {
    				zonesToString = null;
    				GwAdminActivator.error(
    					"Cannot load the timezones properties file.", e);
    			} finally {
    				try {
    					is.close();
    				} catch (IOException e) {
    				}
    			}
    		}
    	}
                			
    }
    
    /**
     * Looks up the offset as a decimal string; 3600000 becomes the key "3600000". Returns "" when
     * there is no table or no entry.
     */
    private String getDisplayTimezoneName(int off) {
        String cZone = zonesToString == null ? "" : zonesToString.
                getProperty(String.valueOf(off));
        if (cZone == null) {
            cZone = "";
        }
        return cZone;
    }

    /**
     * Setter for mandatory
     * @param timeService time provider
     */
    public void setTimeService(final BranemexTimeService timeService) {
        // Assigns the static field, so the provider applies to all instances.
        TimeAdminImpl.timeService = timeService;
    }

    /**
     * Stores references to EHS Network Controller and CU Admin
     */
    private void initRemoteServices() {
        // initialize EHS Network Controller reference
        ehsRef = bc.getServiceReference(
            (ehsNetworkControllerClass == null? (ehsNetworkControllerClass = classForName("org.mbs.services.ehs.EHSNetworkController")) : ehsNetworkControllerClass).getName()
        );
        // The reference is null when no controller is registered yet; serviceChanged fills it on a
        // later registration.
        if (ehsRef != null) {
            controller = (EHSNetworkController)
                    bc.getService(ehsRef);
        }

        // initialize Control Unit Admin reference
        cuAdminRef = bc.getServiceReference(
            (controlUnitAdminClass == null? (controlUnitAdminClass = classForName("org.mbs.services.cu.ControlUnitAdmin")) : controlUnitAdminClass).getName()
        );
        if (cuAdminRef != null) {
            cuAdmin = (ControlUnitAdmin) bc.getService(cuAdminRef);
        }
        // register for service events
        try {
            // One listener covers both interfaces. serviceChanged tells them apart by objectClass.
            bc.addServiceListener(this, "(|" + FILTER_CU_ADMIN
                    + FILTER_EHS_CONTROLLER + ")");
        } catch (Exception e) {
            GwAdminActivator.error("Unexpected exception", e);
        }
    }

    /**
     * Registers local services
     */
    private void initLocalServices() {
        // Registers the control unit under two interfaces with the FILTER_SVAR event filter, and a
        // separate ControlUnitListener service. It also adds a framework listener that starts the
        // timers.
        Hashtable props = new Hashtable(2);
        props.put(Constants.SERVICE_PID, getConfigType());
        props.put("mbs.control.event.filter", FILTER_SVAR);
        props.put("mbs.control.type", getType());
        props.put("mbs.control.id", getId());
        String[] classes = new String[]{
            (stateVariableListenerClass == null? (stateVariableListenerClass = classForName("org.mbs.services.cu.StateVariableListener")) : stateVariableListenerClass).getName(),
            (managedControlUnitClass == null? (managedControlUnitClass = classForName("org.mbs.services.cu.spi.ManagedControlUnit")) : managedControlUnitClass).getName()
            };
        timeAdminReg = bc.registerService(classes, this, props);
        cuListenerReg = bc.registerService(
            (controlUnitListenerClass == null? (controlUnitListenerClass = classForName("org.mbs.services.cu.ControlUnitListener")) : controlUnitListenerClass).getName(), this, null);
        // frameworkEvent removes this listener after the first STARTED event, so the timers are
        // started once by that path.
        bc.addFrameworkListener(this);
    }

    /**
     * Stops the timer
     */
    public void stop() {
        // Timers are removed first so that no callback runs while services are being released.
        removeTimer();
        if (cuListenerReg != null) {
            cuListenerReg.unregister();
            cuListenerReg = null;
        }
        if (timeAdminReg != null) {
            timeAdminReg.unregister();
            timeAdminReg = null;
        }
        if (managedReg != null) {
            managedReg.unregister();
            managedReg = null;
        }
        bc.removeServiceListener(this);
        bc.removeFrameworkListener(this);
        if (ehsRef != null) {
            bc.ungetService(ehsRef);
            ehsRef = null;
            controller = null;
        }
        if (cuAdminRef != null) {
            bc.ungetService(cuAdminRef);
            cuAdminRef = null;
            cuAdmin = null;
        }
        // After this the instance cannot be started again, since start uses the context.
        bc = null;
    }

    /**
     * @see org.mbs.services.cu.ControlUnit#getId()
     */
    public String getId() {
        return CU_ID;
    }

    /**
     * @see org.mbs.services.cu.ControlUnit#getType()
     */
    public String getType() {
        return CU_TYPE;
    }

    /**
     * @see org.mbs.services.cu.ControlUnit#queryStateVariable(java.lang.String)
     */
    public Object queryStateVariable(String stateVar) {
        // Reading currentDate first refreshes the calendar and republishes the date and timestamp,
        // so callers get a fresh value.
        if (stateVar.equals(SVAR_CURRENT_DATE)) {
            updateCurrentTime();
        } else if (stateVar.equals(SVAR_LAST_GROUP_MESSAGE)) {
            return lastGroupMessage;
        } else if (stateVar.equals(PROP_TIME_MASTER)) {
            // The second branch always holds once the first fails. Offline or Windows gives FALSE
            // whatever is stored; otherwise a missing value is stored as TRUE.
            if (CommonUtils.isWindows() || !CommonUtils.isConnectedToInternet()) {
                return Boolean.FALSE;
            } else if (!CommonUtils.isWindows()) {
                Object value = stateVars.get(stateVar);
                if (value == null) {
                    value = Boolean.TRUE;
                    stateVars.put(PROP_TIME_MASTER, value);
                }
                return value;
            }
        }
        return stateVars.get(stateVar);
    }

    /**
     * Sets the shared date and calendar to system time, then publishes currentDate and
     * lastTimeStamp through updateDateAndTime.
     */
    private void updateCurrentTime() {
        currentDate.setTime(System.currentTimeMillis());
        calendar.setTime(currentDate);
        updateDateAndTime();
    }

    /**
     * @see org.mbs.services.cu.ControlUnit#invokeAction(java.lang.String,
     *  java.lang.Object)
     */
    public Object invokeAction(String action, Object param) throws Exception {
        GwAdminActivator.
                debug("Invoke action: " + action + ", param : " + param, null);
        // The Long parameter is epoch milliseconds.
        if (ACTION_SET_CURRENT_TIME.equals(action)) {
            Long newTimeStamp = (Long) param;
            
            // Only Windows or lack of an Internet connection makes it return FALSE regardless of
            // the stored value.
            TimeZone tz = java.util.TimeZone.getTimeZone("UTC");
            Calendar cal = new GregorianCalendar();
            // The calendar is built in the gateway zone and then switched to UTC, so the fields
            // read below are UTC. For example, an instant at 12:00 UTC yields hour 12 in any zone.
            cal.setTimeZone(calendar.getTimeZone());
            cal.setTime(new Date(newTimeStamp.longValue()));
            // we want to set GW time no device's
            cal.setTimeZone(tz);

            // Validates the UTC fields. The clock itself is changed only on SIPRO when offline.
            setTime(cal.get(Calendar.HOUR_OF_DAY),
            		cal.get(Calendar.MINUTE),
            		cal.get(Calendar.SECOND));
            // Broadcasts the UTC hour, minute and second of this calendar rather than the shared
            // one.
            sendGroupTime(cal);
            printData();
        } else if (ACTION_SET_TIME.equals(action)) {
            // Elements must be Numbers in order hour, minute, second; a shorter array throws
            // ArrayIndexOutOfBoundsException.
            Object[] args = (Object[]) param;
            setTime(((Number) args[0]).intValue(),
                    ((Number) args[1]).intValue(),
                    ((Number) args[2]).intValue());
            printData();
            // Broadcasts the freshly read shared calendar, not the arguments given.
            sendGroupTime(null);
        } else if (ACTION_SET_SYNC_TIMEOUT.equals(action)) {
            Integer val = (Integer) param;
            int sync = val.intValue();
            // Rejected values leave syncTimeout, the configuration and the timers unchanged.
            if (sync < 1 || sync > 24 * 60) {
                throw new IllegalArgumentException("Invalid sync timeout: " + sync);
            }
            // Updated before startTimer so the new period is used, for example 60 minutes gives
            // 3600000 ms.
            syncTimeout = sync;
            // save into configuration
            saveSettings(SVAR_SYNC_TIMEOUT, val);
            // Published directly, because the configuration callback caused by saveSettings may be
            // skipped through weSave.
            updateSV(SVAR_SYNC_TIMEOUT, val);
            
            // refresh timer
            Timer t = timer;
            // removeTimer nulls the field, so the timer is kept in t and set back, and startTimer
            // adds the listeners again with the new period.
            removeTimer();
            setTimer(t);
            startTimer();
        } else if (ACTION_SEND_CURRENT_TIME.equals(action)) {
            sendGroupTime(null);
        } else if (ACTION_SEND_TIME_COMMAND.equals(action)) {
            sendTimeCommand();
        } else if (ACTION_SET_TIME_MASTER.equals(action)) {
            // Returns without saving on Windows, when offline, or for a null parameter.
            if (CommonUtils.isWindows() || !CommonUtils.isConnectedToInternet()
                    || param == null) {
                return null;
            }
            // Any parameter whose text equals "true" in any case counts as TRUE; "TRUE" gives
            // TRUE, "yes" gives FALSE.
            Boolean master = param.toString().equalsIgnoreCase("true")? Boolean.TRUE : Boolean.FALSE;
            saveSettings(PROP_TIME_MASTER, master);
            if (master.booleanValue()) {
                sendTimeCommand();
            }
        } else if (ACTION_SET_CURRENT_DATE.equals(action)) {
            Object[] args = (Object[]) param;
            // Month is zero-based; setDate validates all three values before touching the
            // calendar.
            setDate(((Integer) args[0]).intValue(),
                    ((Integer) args[1]).intValue(),
                    ((Integer) args[2]).intValue());
            sendGroupTime(null);
        } else if (ACTION_UPDATE_CURRENT_TIME.equals(action)) {
            updateCurrentTime();
        } else if (ACTION_SET_GMT_OFFSET.equals(action)) {
            Integer gmtOffset = (Integer) param;
            // Saved after changeTimeZone checks it against the known zones, so a rejected offset
            // is not stored in the configuration.
            changeTimeZone(gmtOffset);
            saveSettings(SVAR_GMT_OFFSET, gmtOffset);
            // The time service gets the zone's raw offset, without the summer hour added to
            // offset.
            if (timeService != null) {
                try {
                    timeService.setTimezoneOffset(calendar.getTimeZone().getRawOffset());
                } catch (Exception ex) {
                    GwAdminActivator.error("Cannot set the time zone: " + ex.toString(), null);
                }
            }
        } else if (ACTION_SYNC_NET_TIME.equals(action)) {
            // No pause here, unlike the timer path. Failures are logged, and the broadcast below
            // still runs.
            processNetTime(false);
            sendGroupTime(null);
            // Republishes the date after the sync so the state variable reflects the new clock.
            updateSV(SVAR_CURRENT_DATE, printData());
        } else if (ACTION_SET_12H_FORMAT.equals(action)) {
            Boolean b = (Boolean) param;
            // Saved first, then applied. changeDataFormat publishes the state variable only when
            // the value actually changes.
            saveSettings(SVAR_12H_FORMAT, b);
            changeDataFormat(b);
        } else if (ACTION_CHECK_DAYLIGHT.equals(action)) {
            checkDaylightSaving();
        } else {
            // Unknown action names are reported to the caller as IllegalArgumentException.
            throw new IllegalArgumentException(
                "The specified CU action does not belong to GW Time Admin CU.");
        }
        return null;
    }

    /**
     * Does nothing without a time service. After syncing it optionally pauses up to 5 seconds on
     * this object's monitor, then rechecks daylight saving. Any exception from the sync is logged
     * and skips that recheck.
     */
    private void processNetTime(boolean wait) {
        GwAdminActivator.debug("Net Time server syncronization entered.", null);
        if (timeService != null) {
            try {
                timeService.syncNetTime();
                if (wait) {
                	synchronized (this) {
                		try {
                	         wait(5000);
                		} catch (Exception ex) {}
					}
                }
                checkDaylightSaving();
            } catch (Exception ex) {
                GwAdminActivator.error("Cannot syncronize the time via internet: " + ex.toString(), ex);
            }
        }
    }

    /**
     * Stores the value, then notifies the callback. The callback must also implement
     * StateVariableListener for the cast to succeed.
     */
    private void updateSV(String svar, Object value) {
        stateVars.put(svar, value);
        if (cuAdminCallback != null) {
            ((StateVariableListener) cuAdminCallback).stateVariableChanged(getType(), getId(),
                                                 svar, value);
        }
    }

    /**
     * The date text comes from df and the timestamp from CommonUtils.currentTimeMillis.
     */
    private void updateDateAndTime() {
        updateSV(SVAR_CURRENT_DATE, printData());
        updateSV(SVAR_LAST_TIME_STAMP, new Long(CommonUtils.currentTimeMillis()));
    }

    /**
     * Saves new settings to the configuration and stores them
     * @param key config key
     * @param value config value
     */
    private void saveSettings(final Object key, final Object value) {
        // Merges one key into the existing configuration, or into a new dictionary when none
        // exists, and writes it back. The ConfigurationAdmin service is released in finally.
        // IOException is logged.
        ServiceReference caRef = bc.getServiceReference(
        		(configurationAdminClass == null? (configurationAdminClass = classForName("org.osgi.service.cm.ConfigurationAdmin")) : configurationAdminClass).getName());
        if (caRef != null) {
            ConfigurationAdmin ca = (ConfigurationAdmin) bc.getService(caRef);
            try {
                weSave = true;
                Configuration hash = ca.getConfiguration(getConfigType());
                Dictionary props = hash.getProperties();
                if (props == null) {
                    props = new Hashtable(2);
                }
                props.put(key, value);
                hash.update(props);
            } catch (IOException e) {
                GwAdminActivator.error("Cannot save time settings", e);
            } finally {
                bc.ungetService(caRef);
            }
        }
        weSave = false;
    }

    /**
     * Returns before sending or touching the timestamp when offline. A null calendar means the
     * shared calendar is refreshed and sent.
     */
    private void sendGroupTime(Calendar cal) {
        if (!CommonUtils.isConnectedToInternet()) {
            GwAdminActivator.error("No connection to the Internet. The Gateway will not be the Time Master.", null);
            return;
        }

        Calendar c;
        if (cal == null) {
            updateCurrentTime();
            c = calendar;
        } else {
            c = cal;
        }

        if (controller != null) {
            // Layout is second, minute, hour from index 0, so 14:05:30 becomes {30, 5, 14}. This
            // matches formatTimeSMH and the order groupMessageReceived reads back.
            byte[] data = new byte[3];
            //hour
            data[2] = (byte) c.get(Calendar.HOUR_OF_DAY);
            //minute
            data[1] = (byte) c.get(Calendar.MINUTE);
            //second
            data[0] = (byte) c.get(Calendar.SECOND);
            EHSMessage msg = new EHSMessage((short) 4544,
                    (byte) 0,
                (byte) 48, data);
            try {
                // Send failures are logged, and the timestamp below is still updated.
                controller.sendGroupCommand(IS_SIPRO ? SIPRO_GROUP_ADDRESS : GROUP_TIME_ADDRESS, msg);
            } catch (EHSException ex) {
                GwAdminActivator.error("Cannot set the time to the devices.", ex);
            }
        } else {
            GwAdminActivator.error("Cannot set the time to the devices, no access to network.", null);
        }
        // Set whenever a controller send was attempted or skipped for lack of a controller, but
        // not after the offline return.
        updateSV(SVAR_LAST_TIME_STAMP, new Long(CommonUtils.currentTimeMillis()));
    }
    /**
     * This method will send MT off command
     */
    private void sendTimeCommand() {
        // Like sendGroupTime, it returns without sending when there is no Internet connection.
        if (!CommonUtils.isConnectedToInternet()) {
            GwAdminActivator.error("No connection to the Internet. The Gateway will not be the Time Master.", null);
            return;
        }
        // set the master command that the devices will handle
        if (controller != null) {
            // Fixed ten-byte payload, sent unchanged on every call.
            EHSMessage msg = new EHSMessage( TIME_MASTER_OFF_MID,
                    (byte) 0,
                    (byte) 48,
                    new byte[]{0x10,0x0C,0x10,0x06,0x30,0x02,0x00,0x00,0x00,0x00});
            try {
                controller.sendGroupCommand(IS_SIPRO ? SIPRO_TIME_MASTER_GROUP_ADDRESS : GROUP_TIME_MASTER, msg);
            } catch (EHSException ex) {
                GwAdminActivator.error("Cannot send the time master off command.", ex);
            }
        } else {
            GwAdminActivator.error("Cannot set the time to the devices, no access to network.", null);
        }
    }

    /**
     * Ranges are checked first, so bad input always throws. Non-SIPRO gateways return right after
     * logging. On SIPRO the clock is set only when offline and a time service exists.
     */
    private void setTime(int hour, int minute, int second) {
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59
                || second < 0 || second > 59) {
            throw new IllegalArgumentException("Incorrect time: " + hour +
                    ":" + minute + ":" + second);
        }
        GwAdminActivator.
                debug("Setting time: " + hour + ":" + minute + ":" + second, null);
        if (!IS_SIPRO) { // skip for non sipro
            return;
        }

        if (!CommonUtils.isConnectedToInternet()) {
	        if (timeService != null) {
	            try {
	            	// Subtracts whole hours of the offset, treated as milliseconds, to turn local
	            	// into GMT. With offset 7200000 and hour 1 the result is -1, wrapped to 23;
	            	// integer division drops a half-hour part.
	            	hour = (int) (hour - CommonUtils.getOffset()/(3600 * 1000));
	            	if (hour < 0) {
	            		hour = 24 + hour;
	            	} else if (hour > 23) {
	            		hour = hour - 24;
	            	}
	                timeService.setTime(hour, minute, second);
	                checkDaylightSaving();
	            } catch (Exception ex) {
	                GwAdminActivator.error("Cannot set the time: " + ex.toString(), ex);
	            }
	        }
        }
        // the gw is TM so no need of set the time
    }

    /**
     * Validates day, zero-based month and year with a strict calendar. It then accepts years 0 to
     * 99 or from 1000 upward, so 150 is rejected.
     */
    private void setDate(int day, int month, int year) {
        if (isIncorrectDate(day, month, year)) {
            throw new IllegalArgumentException("Incorrect Date Parameters!");
        }
        if (year < 0 || ((year > 99) && (year < 1000))) {
            throw new IllegalArgumentException("Incorrect Year Parameter: "
                                               + year + "!. Two or four digits are expected.");
        }

        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        // Forces the calendar to recompute after the three fields are set; the time-of-day fields
        // keep their values.
        calendar.getTime();

        // The time service receives the same raw day, month and year. Its errors are logged and do
        // not undo the calendar change.
        if (timeService != null) {
            try {
                timeService.setDate(day, month, year);
                checkDaylightSaving();
            } catch (Exception ex) {
                GwAdminActivator.error("Cannot set the date: " + ex.toString(), ex);
            }
        }
    }

    /**
     * @see org.mbs.services.cu.ControlUnitListener#controlUnitEvent(int,
     *      java.lang.String, java.lang.String)
     */
    public void controlUnitEvent(int event, String cuType, String cuId) {
        // state variables will be obsolete anyway
        try {
            // Drops any tracked state for the unit on every event type. Any Throwable, such as for
            // an unknown id, is swallowed.
            cuIdToState.remove(cuId);
        } catch (Throwable th) {
        }
    }
    /**
     * Called when a state variable value changes
     * @param controlUnitType state variable CU type
     * @param controlUnitId state variable CU ID
     * @param varId state variable ID
     * @param value state variable new value
     */
    public void stateVariableChanged(String controlUnitType,
            String controlUnitId, String varId, Object value) {
        // The value must be an Integer. A deviceStatus of 0 sends that device the current time;
        // other status values are ignored.
        if (varId.equals("deviceState")) {
            deviceStateChanged(controlUnitType, controlUnitId, value);
        } else if (varId.equals("deviceStatus")) {
            int status = ((Integer) value).intValue();
            if (status == 0) {
                setInitialTime(controlUnitType, controlUnitId);
            }
        }
    }
    /**
     * Called when the device changes its current state
     * @param controlUnitType CU type
     * @param controlUnitId CU ID
     * @param newState new value
     */
    private void deviceStateChanged(String controlUnitType,
            String controlUnitId, Object newState) {
        // A state equal to MONITOR_STATE or MONITOR_STATUS is recorded. For other states, a device
        // with no record gets the time only for state 9 or 7. A device recorded in MONITOR_STATE
        // gets the time and is forgotten; one recorded in MONITOR_STATUS is left as is.
        GwAdminActivator.debug("Device: " + controlUnitId + " state has changed to: " + newState, null);
        int nState = ((Integer) newState).intValue();
        if (nState == MONITOR_STATE || nState == MONITOR_STATUS) {
            // when the state is changed to after monitoring:
            // save this state
            cuIdToState.put(controlUnitId, nState);
        } else {
            int oldState = -1;
            try {
                // HashObjIntS.get signals a missing key with NoSuchElementException, which the
                // catch treats as no earlier state.
                oldState = cuIdToState.get(controlUnitId);
            } catch (NoSuchElementException nse) {
                // there is no earlier state of this device
                if (nState == 9 || nState == 7) {
                    updateCurrentTime();
                    setSingleDeviceTime(CommonUtils.currentTimeMillis(), controlUnitType, controlUnitId);
                }
                return;
            }
            // A device recorded in MONITOR_STATUS keeps its entry and gets no time here.
            if (oldState == MONITOR_STATE) {
                // recover state "after monitoring"
                updateCurrentTime();
                // the device is not expecting any new time so send it again
                setSingleDeviceTime(CommonUtils.currentTimeMillis(), controlUnitType, controlUnitId);
                cuIdToState.remove(controlUnitId);
            }
        }
    }

    /**
     * Sets the current time to the devices when they became ready after any initializing
     */
    private void setInitialTime(String cuType, String cuID) {
        // A null id is only logged; nothing is sent.
        GwAdminActivator.debug("Setting initial time to: " + cuID, null);
        if (cuID != null) {
            // send the time to the current device
            updateCurrentTime();
            setSingleDeviceTime(CommonUtils.currentTimeMillis(), cuType, cuID);
        }
    }

    /**
     * Sets the current time to the specified deviced
     * @param time the time value
     * @param cuType device type
     * @param cuID device identifier
     */
    private void setSingleDeviceTime(long time, String cuType, String cuID) {
        // The time argument is only logged. The value sent is seconds since midnight read from the
        // refreshed shared calendar. Nothing is sent when offline or without a CU admin.
        if (!CommonUtils.isConnectedToInternet()) {
            GwAdminActivator.error("No connection to the Internet. The Gateway will not be the Time Master.", null);
            return;
        }

        if (cuAdmin != null) {
            updateCurrentTime();
            // For 14:05:30 this is 30 + 5 * 60 + 14 * 3600 = 50730 seconds.
            long seconds = calendar.get(Calendar.SECOND) +
                    calendar.get(Calendar.MINUTE) * 60 +
                    calendar.get(Calendar.HOUR_OF_DAY) * 3600;
            GwAdminActivator.debug("Setting time : " + time + " -> " + cuID, null);
            try {
                cuAdmin.invokeAction(cuType, cuID, ACTION_SET_TIME,
                        new Long(seconds));
            } catch (Exception e) {
                GwAdminActivator.
                        error("Action setTime failed for device: " + cuID, e);
            }
        }
    }

    /**
     * Sets the callback of CU
     * @see org.mbs.services.cu.spi.ManagedControlUnit#
     *      setControlUnitCallback(org.mbs.services.cu.spi.CUAdminCallback)
     */
    public void setControlUnitCallback(CUAdminCallback cuAdminCallback) {
        // Every later state variable notification goes through this callback.
        this.cuAdminCallback = cuAdminCallback;
    }

    /**
     * Configures the module
     * @see org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
     */
    public void updated(Dictionary props) throws ConfigurationException {
        // Skipped while saveSettings runs. Null properties reach only changeDataFormat(null),
        // which does nothing.
        if (weSave) {
            return;
        }
        if (props != null) {
            updated = true;
            Integer timeout = (Integer) props.get(SVAR_SYNC_TIMEOUT);
            if (timeout != null) {
                int sync = timeout.intValue();
                // An out-of-range timeout throws before the offset, time master and format keys
                // are applied.
                if (sync < 1 || sync > 24 * 60) {
                    throw new ConfigurationException(SVAR_SYNC_TIMEOUT,
                            "Invalid sync timeout: " + sync);
                }
                if (stateVars == null) {
                    stateVars = new Hashtable(5);
                }
                // The running timers keep their period until they are started again.
                syncTimeout = sync;
                stateVars.put(SVAR_SYNC_TIMEOUT, timeout);
                if (cuAdminCallback != null) {
                    ((StateVariableListener) cuAdminCallback).stateVariableChanged(CU_TYPE, CU_ID,
                                            SVAR_SYNC_TIMEOUT, timeout);
                }
            }

            // Failures from changeTimeZone, such as an offset no zone supports, are ignored and
            // the previous zone stays.
            Integer gmtOffset = (Integer) props.get(SVAR_GMT_OFFSET);
            if (gmtOffset != null) {
                try {
                    changeTimeZone(gmtOffset);
                } catch (Exception _ignored) {
                }
            }

            Boolean timeMaster = (Boolean) props.get(PROP_TIME_MASTER);
            if (timeMaster != null) {
                if (stateVars == null) {
                    stateVars = new Hashtable(5);
                }
                stateVars.put(PROP_TIME_MASTER, timeMaster);
            }
        }

        // initialize this one for refreshing format
        Boolean b = props != null ? (Boolean) props.get(SVAR_12H_FORMAT) : null;
        // Null leaves the format untouched.
        changeDataFormat(b);

        // Takes effect at the next changeTimeZone or daylight change, when the offset is
        // recomputed.
        b = props != null ? (Boolean) props.get(PROP_USE_SUMMER_TIME) : null;
        if (b != null) {
            useSummerTime = b.booleanValue();
        }
    }

    /**
     * Changes the time format of the gateway (12/24 hours). Updates the date
     * pattern.
     * @param b the format b - 12 hours format
     */
    private void changeDataFormat(Boolean b) { 
        // Does nothing for null or an unchanged value. Switching back from 12 hours applies "EEE,
        // d MMM HH:mm:ss", not the pattern set in start.
        if (b != null && b.booleanValue() != is12hFormat) {
            is12hFormat = b.booleanValue();
            if (is12hFormat) {
                df.applyPattern("EEE, d MMM h:mm:ss a");
            } else {
                df.applyPattern("EEE, d MMM HH:mm:ss");
            }
            stateVars.put(SVAR_12H_FORMAT, b);
            if (cuAdminCallback != null) {
                ((StateVariableListener) cuAdminCallback).stateVariableChanged(CU_TYPE, CU_ID,
                                            SVAR_12H_FORMAT, b);
            }
        }
    }

    /**
     * Changes the current time zone
     * @param gmtOffset the new value in miliseconds
     */
    private void changeTimeZone(Integer gmtOffset) {
        // Candidate zones are those whose raw offset equals the given milliseconds. An empty
        // result throws before any state changes.
        String ids[] = TimeZone.getAvailableIDs(gmtOffset.intValue());
        if (ids == null || ids.length == 0) {
            throw new IllegalArgumentException("The specified Time Zone does not support any locale.");
        }

        TimeZone newZone = null;
        String zoneName;

        // Stops at the first zone id containing "Europe" whose daylight use matches
        // isDaylightSaving. If none matches, newZone is the last candidate in the array.
        for (int i = 0; i < ids.length; i++) {
            zoneName = ids[i];
            newZone = TimeZone.getTimeZone(zoneName);
            if (isDaylightSaving == newZone.useDaylightTime()
                    && zoneName.indexOf("Europe") != -1) {
                break;
            }
        }
        // Daylight state is evaluated for now in the chosen zone and pushed to CommonUtils.
        currentDate.setTime(System.currentTimeMillis());
        currentDaylightSaving = newZone.inDaylightTime(currentDate);
        CommonUtils.setDaylightSavingMode(currentDaylightSaving);
        calendar.setTimeZone(newZone);
        GwAdminActivator.info("[GW TimeAdmin] Daylight saving status change: " + currentDaylightSaving);

        // With useSummerTime and daylight time in effect, one hour is added; gmtOffset 3600000 in
        // summer gives offset 7200000.
        offset = gmtOffset.intValue() + (useSummerTime? currentDaylightSaving? 3600000 : 0 : 0);
        CommonUtils.setGMTOffset(offset);
        // The state variable keeps the raw offset; only the field and CommonUtils carry the summer
        // hour.
        updateSV(SVAR_GMT_OFFSET, gmtOffset);
        updateSV(SVAR_CURRENT_TIMEZONE,
        	getDisplayTimezoneName(gmtOffset));
        updateSV(SVAR_DAYLIGHT_STATUS, currentDaylightSaving? Boolean.TRUE : Boolean.FALSE);
        updateDateAndTime();
        // Every zone change ends with a broadcast of the new local time.
        sendGroupTime(null);
    }

    /**
     * @see org.osgi.framework.FrameworkListener#
     *      frameworkEvent(org.osgi.framework.FrameworkEvent)
     */
    public void frameworkEvent(final FrameworkEvent event) {
        // Only STARTED starts the timers; the listener removes itself so later events are not
        // handled.
        if (event.getType() == FrameworkEvent.STARTED) {
            startTimer();
            bc.removeFrameworkListener(this);
        }
    }

    /**
     * Starts the sending time of the timer service to the devices when a timeout :-)
     */
    public void startTimer() {
        // Listener 0 fires every syncTimeout minutes, so 1440 gives 86400000 ms. Listener 1 fires
        // every 3 hours, 10800000 ms. Without a timer nothing is added.
        GwAdminActivator.info("[GW TimeAdmin] Adding the timers...");
        if (timer != null) {
        	//sending the time to the devices
            timer.addNotifyListener(this, 5,
                    1, syncTimeout * 60 * 1000, 0);
        	//syncronizing with the internet time server
            timer.addNotifyListener(this, 5,
                    1, 3 * 60 * 60 * 1000, 1);
        }
    }

    /**
     * Handles the timer notifications: 0 sends the time to the devices, any
     * other value synchronizes with the net time server first
     * @see com.zalnoren.util.timer.TimerListener#timer(int)
     */
    public void timer(int i) {
        // Both paths recheck daylight saving, send the master command and broadcast the time. Path
        // 1 also syncs with the net time server and waits, and that sync rechecks daylight saving
        // itself.
        if (i == 0) {
            GwAdminActivator.info("[GW TimeAdmin] Timer for sending the time to the device...");
            checkDaylightSaving();
            updateDateAndTime();
            sendTimeCommand();
            sendGroupTime(null);
        } else {
            GwAdminActivator.info("[GW TimeAdmin] Timer for net time syncronization...");
            checkDaylightSaving();
            processNetTime(true);
            sendTimeCommand();
            sendGroupTime(null);
        }
    }

    /**
     * Compares the zone's current daylight state with the last applied one. On a flip it
     * recomputes offset from the stored raw gmtOffset, republishes and broadcasts. Any Throwable
     * is logged, so callers never see an error.
     */
    private void checkDaylightSaving() {
        try {
            TimeZone currentTimeZone = calendar.getTimeZone();
            currentDate.setTime(System.currentTimeMillis());
            boolean newValue = currentTimeZone.inDaylightTime(currentDate);
            GwAdminActivator.info("[GW TimeAdmin] Must change the daylight saving mode to: " + newValue +
                    ". Old value is " + currentDaylightSaving);
            if (newValue != currentDaylightSaving) {
                currentDate.setTime(System.currentTimeMillis());
                currentDaylightSaving = newValue;
                CommonUtils.setDaylightSavingMode(currentDaylightSaving);
                calendar.setTimeZone(currentTimeZone);
                // Reads the raw offset back from stateVars. With raw 3600000, entering summer time
                // gives 7200000 and leaving it gives 3600000 again.
                Integer gmtOffset = (Integer) queryStateVariable(SVAR_GMT_OFFSET);
                offset = gmtOffset.intValue() + (useSummerTime? currentDaylightSaving? 3600000 : 0 : 0);
                CommonUtils.setGMTOffset(offset);
                updateSV(SVAR_GMT_OFFSET, gmtOffset);
                updateSV(SVAR_CURRENT_TIMEZONE,
                	getDisplayTimezoneName(gmtOffset));
                updateSV(SVAR_DAYLIGHT_STATUS, currentDaylightSaving? Boolean.TRUE : Boolean.FALSE);
                updateDateAndTime();
                sendTimeCommand();
                sendGroupTime(null);
                GwAdminActivator.info("[GW TimeAdmin] Daylight saving status change: " + currentDaylightSaving);
            } 
        } catch (Throwable th) {
            GwAdminActivator.error("[GW TimeAdmin] Unexpected Error in : checkDaylightSaving method" + currentDaylightSaving, th);
        }
    }

    /**
     * @see org.osgi.framework.ServiceListener#
     *      serviceChanged(org.osgi.framework.ServiceEvent)
     */
    public void serviceChanged(ServiceEvent event) {
        // Only registrations and unregistrations are handled; other event types fall through the
        // switch.
        ServiceReference servRef = event.getServiceReference();
        String[] classes = (String[]) servRef.getProperty(Constants.OBJECTCLASS);
        switch (event.getType()) {
            case ServiceEvent.REGISTERED:
                // Fills only references that are still missing, matching each objectClass entry
                // against the two interface names. An already held service is never replaced.
                if (ehsRef == null || cuAdminRef == null) {
                    for (int i = 0; i < classes.length; i++) {
                        if (ehsRef == null && 
                        		(ehsNetworkControllerClass == null? (ehsNetworkControllerClass = classForName("org.mbs.services.ehs.EHSNetworkController")) : ehsNetworkControllerClass).getName().equals(classes[i])) {
                            ehsRef = servRef;
                            controller = (EHSNetworkController) bc.getService(ehsRef);
                        }
                        if (cuAdminRef == null) {
                            if ( (controlUnitAdminClass == null? (controlUnitAdminClass = classForName("org.mbs.services.cu.ControlUnitAdmin")) : controlUnitAdminClass).getName().equals(classes[i])) {
                                cuAdminRef = servRef;
                                cuAdmin = (ControlUnitAdmin) bc.getService(cuAdminRef);
                            }
                        }
                    }
                }
                break;
            case ServiceEvent.UNREGISTERING:
                // Releases a reference only when the departing service is the one held, and clears
                // the cached object with it.
                if (ehsRef != null && ehsRef.equals(servRef)) {
                    bc.ungetService(ehsRef);
                    ehsRef = null;
                    controller = null;
                }
                if (cuAdminRef != null && cuAdminRef.equals(servRef)) {
                    bc.ungetService(cuAdminRef);
                    cuAdminRef = null;
                    cuAdmin = null;
                }
                break;
        }
    }

    /**
     * Format time to a byte array of the ready for validation parted SMH
     *  @param time the total milliseconds
     *  @return byte array of the ready for validation parted seconds, minutes
     * and hours
     */
    public static byte[] formatTimeSMH(long time) {
        // Milliseconds become seconds of the day. A negative input leaves a negative remainder,
        // which the check below rejects.
        time = time / 1000; // makes it seconds
        time = time % (24 * 60 * 60);
        // After the modulo, only negative values can fail this check.
        if (time < 0 || time > (24 * 60 * 60 - 1)) {
            throw new IllegalArgumentException("Incorrect time: " + time);
        }
        //hour
        byte hour = (byte) (time / (60 * 60));
        // For 50730000 ms: 50730 s, hour 14, remainder 330, minute 5, second 30, giving {30, 5,
        // 14}.
        time = time - hour * (60 * 60);
        //minutes
        byte minute = (byte) (time / 60);
        //seconds
        byte second = (byte) (time - (minute * 60));
        return new byte[] {second, minute, hour};
    }

    /**
     * Converts hour, minute and second of the time into milliseconds
     * @param hour the hour of the time
     * @param min the minute of the time
     * @param sec the second of the time
     * @return time in milliseconds
     */
    public static final long formatTimeSMHtoLong(final int hour,
            final int min, final int sec) {
        // Computed in int before widening, so it is exact only while the result stays below
        // Integer.MAX_VALUE. For 14, 5 and 30 it gives 50730000.
        return (sec * 1000) +
                (min * 60 * 1000) +
                (hour * 60 * 60 * 1000);
    }

    /**
     * Decides is the date incorrect or not
     * The first month of the year is indexed now with zero.
     * @param first a parameter of a date
     * @param second a parameter of a date
     * @param third a parameter of a date
     * @return incorrect or not
     */
    private static boolean isIncorrectDate(int first, int second, int third) {
        // Arguments are day, zero-based month and year. The strict calendar throws on getTime for
        // an impossible date, so (29, 1, 2023) is incorrect and (29, 1, 2024) is not.
        try {
            Calendar cal = Calendar.getInstance();
            cal.setLenient(false);
            cal.set(third, second, first);
            cal.getTime();
        } catch (Exception e) {
            return true;
        }
        return false;
    }

    /**
     * Used to print the current date in dd.MM.yyyy HH:mm format
     *
     */
    private String printData() {
        // Creates the formatter when called before start. It formats in the formatter's own
        // default time zone, not the shared calendar's zone.
        if (df == null) { // protect from initialization
            df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        }
        currentDate.setTime(CommonUtils.currentTimeMillis());
        return df.format(currentDate);
    }

    /**
     * Reads a value from the stored configuration of the module
     * @param key the configuration key
     * @return the stored value or null if there is none
     */
    private Object getConfigValue(String key) {
        // Returns null when ConfigurationAdmin is absent, the configuration has no properties, or
        // an IOException occurs. The service is always released.
        Object res = null;
        ServiceReference caRef = bc.getServiceReference(
        		(configurationAdminClass == null? (configurationAdminClass = classForName("org.osgi.service.cm.ConfigurationAdmin")) : configurationAdminClass).getName());
        if (caRef != null) {
            ConfigurationAdmin ca = (ConfigurationAdmin) bc.getService(caRef);
            try {
                Configuration config = ca.getConfiguration(getConfigType());
                Dictionary props = config.getProperties();
                if (props == null) {
                    return res;
                }
                return props.get(key);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                bc.ungetService(caRef);
            }
        }
        return res;
    }

    /**
     * Remembers some group message
     * @param frame binary data of the message
     */
    public void groupMessageReceived(byte[] frame) {
        // The frame is stored as given, and its first byte is masked with 0x82. Any first byte
        // with both of those bits set matches, for example 0x82 or 0xC3. An empty frame throws
        // ArrayIndexOutOfBoundsException.
        lastGroupMessage = frame;
        int groupId = frame[0] & 0xFF & SIPRO_GROUP_ADDRESS;
        // The last three bytes are read as hour, minute and second, the reverse of sendGroupTime's
        // layout. Out-of-range values make setTime throw to the caller.
        if (groupId == SIPRO_GROUP_ADDRESS) {
            // somebody try to set the time via SIPRO so set local time if needed
            setTime(frame[frame.length - 1], frame[frame.length  - 2],
                    frame[frame.length - 3]);
        }
    }
    
    /**
     * Turns a missing class into NoClassDefFoundError, so callers filling the cached Class fields
     * need no checked exception handling.
     */
    static Class classForName(String className) {
    	try {
    		return Class.forName(className);
    	} catch (ClassNotFoundException e) {
    		throw new NoClassDefFoundError(e.getMessage());
    	}
    }
}
