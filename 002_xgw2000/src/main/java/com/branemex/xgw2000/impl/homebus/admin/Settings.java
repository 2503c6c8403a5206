/*
 * Holds the homebus configuration in public static fields that other classes read directly, and
 * keeps them in step with the OSGi Configuration Admin service. The constructor fills in defaults.
 * When a ConfigurationAdmin is supplied, the instance registers itself as a ManagedService under
 * one PID, and the framework then delivers the stored configuration to updated. updated copies the
 * values into the statics and tells the multicast server when the ttl or interval changes, while
 * saveSettings writes the statics back. The static dump, warning and error methods send messages
 * to standard output and to a shared Log.
 */
package com.branemex.xgw2000.impl.homebus.admin;

import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class Settings implements ManagedService {
    /**
     * Used both as the ManagedService service.pid and as the key for getConfiguration in
     * saveSettings, so both refer to one configuration.
     */
    public static final String HOMEBUS_PID = "branemex.homebus.pid";

    public static final String TTL_KEY = "ttl";
    public static final String INTERVAL_KEY = "interval";
    public static final String DEBUG_KEY = "debug";
    public static final String LAZY_KEY = "lazy_init";
    public static final String VALIDATE_KEY = "xml_validate";

    public static final String SEND_ALL_KEY = "send_all";
    public static final String SEND_EVENTS_KEY = "send_events";
    public static final String SEND_SVAR_KEY = "send_svar";
    public static final String LOGIN_REQUIRED_KEY = "login_required";

    /**
     * These stay null until a Settings is constructed, so MulticastServer must not start before
     * then.
     */
    public static Integer TIME_TO_LIVE = null;
    public static Integer INTERVAL = null;
    public static boolean DEBUG = false;
    public static boolean LAZY_INIT = true;
    public static boolean XML_VALIDATE = true;

    /**
     * The constructor's initDefaults overwrites these initial values; for example, SEND_ALL
     * becomes true.
     */
    public static boolean SEND_ALL = false;
    public static boolean SEND_EVENTS = true;
    public static boolean SEND_SVAR = false;
    public static boolean LOGIN_REQUIRED = true;

    private ConfigurationAdmin configAdmin;
    private ServiceRegistration configServReg;
    /**
     * Set by other code; while it is null, ttl and interval changes only update the statics.
     */
    protected MulticastServer multicastServer;
    private BundleContext bc;

    /**
     * Static so the static log helpers can use it; the most recently constructed instance sets it,
     * and destroy clears it.
     */
    private static Log log;

    public Settings(BundleContext bc, Log log) {
        this.bc = bc;
        Settings.log = log;

        // configAdmin is still null here, so the saveSettings call inside initDefaults writes
        // nothing.
        initDefaults();
    }

    public void register(){
        // The only property is service.pid, which the Configuration Admin service uses to match
        // this ManagedService with its stored configuration.
        Hashtable dict = new Hashtable(2, 1f);
        dict.put(Constants.SERVICE_PID, HOMEBUS_PID);

        configServReg = bc.registerService(
            (managedServiceClass == null ? (managedServiceClass = loadClass("org.osgi.service.cm.ManagedService")) : managedServiceClass).getName(), this, dict);
        dump("created configuration group " + HOMEBUS_PID);
    }

    public void unregister(){
        if(configServReg != null){
            configServReg.unregister();
            configServReg = null;
        }
    }

    protected void destroy() {
        unregister();
        multicastServer = null;
        configAdmin = null;
        log = null;
        bc = null;
    }

    /**
     * A non-null admin registers the ManagedService, which makes the framework call updated; null
     * withdraws the registration.
     */
    protected void setConfigurationAdmin(ConfigurationAdmin confAdmin) {
        this.configAdmin = confAdmin;
        dump("set config admin " + confAdmin);

        if(confAdmin != null){
            register();
        } else {
            unregister();
        }
    }

    /**
     * Resets every setting and saves. When updated receives null because nothing is stored yet,
     * this writes the defaults back as the first stored configuration.
     */
    private void initDefaults() {
        TIME_TO_LIVE = new Integer(1);
        //how often to multicast messages in seconds
        INTERVAL = new Integer(60);
        DEBUG = false;
        LAZY_INIT = true;

        XML_VALIDATE = true;

        SEND_ALL = true;
        SEND_EVENTS = true;
        SEND_SVAR = false;
        LOGIN_REQUIRED = true;

        saveSettings();
    }

    /**
     * For ttl and interval, the multicast server is told only when the value differs, so a save
     * that echoes back unchanged values triggers nothing. A boolean key that is absent keeps its
     * current value. Values must be Integer or Boolean; any other type throws ClassCastException
     * out of this method.
     */
    public void updated(Dictionary cfgProps) throws ConfigurationException {
        dump("homebus updated config " + cfgProps);

        if(cfgProps == null){
            initDefaults();

        } else {
            Integer p = (Integer)cfgProps.get(TTL_KEY);
            // For example, when ttl goes from 1 to 4, TIME_TO_LIVE becomes 4 and the socket is set
            // to 4.
            if(p != null && !TIME_TO_LIVE.equals(p)){
                TIME_TO_LIVE = p;
                if(multicastServer != null){
                    multicastServer.setTTL(TIME_TO_LIVE.intValue());
                }
            }

            p = (Integer)cfgProps.get(INTERVAL_KEY);
            if(p != null && !INTERVAL.equals(p)){
                INTERVAL = p;
                if(multicastServer != null){
                    // Wakes the multicast thread so the new interval takes effect at once rather
                    // than after the old sleep.
                    multicastServer.changedInterval();
                }
            }

            DEBUG = cfgProps.get(DEBUG_KEY) != null ? ((Boolean)cfgProps.get(DEBUG_KEY)).booleanValue() : DEBUG;
            LAZY_INIT = cfgProps.get(LAZY_KEY) != null ? ((Boolean)cfgProps.get(LAZY_KEY)).booleanValue() : LAZY_INIT;
            XML_VALIDATE = cfgProps.get(VALIDATE_KEY) != null ? ((Boolean)cfgProps.get(VALIDATE_KEY)).booleanValue() : XML_VALIDATE;

            SEND_ALL = cfgProps.get(SEND_ALL_KEY) != null ? ((Boolean)cfgProps.get(SEND_ALL_KEY)).booleanValue() : SEND_ALL;
            SEND_EVENTS = cfgProps.get(SEND_EVENTS_KEY) != null ? ((Boolean)cfgProps.get(SEND_EVENTS_KEY)).booleanValue() : SEND_EVENTS;

            Boolean b = (Boolean)cfgProps.get(LOGIN_REQUIRED_KEY);
            if(b != null){
                LOGIN_REQUIRED = b.booleanValue();
            }

            b = (Boolean)cfgProps.get(SEND_SVAR_KEY);
            if(b != null){
                SEND_SVAR = b.booleanValue();
            }
        }
    }

    public void saveSettings(){
        // Without a ConfigurationAdmin nothing is saved, and the statics are the only copy.
        if(configAdmin == null) return;

        Hashtable cfgProps = new Hashtable(10, 1f);
        cfgProps.put(TTL_KEY, TIME_TO_LIVE);
        cfgProps.put(INTERVAL_KEY, INTERVAL);
        cfgProps.put(DEBUG_KEY, DEBUG ? Boolean.TRUE : Boolean.FALSE);
        cfgProps.put(LAZY_KEY, LAZY_INIT ? Boolean.TRUE : Boolean.FALSE);
        cfgProps.put(VALIDATE_KEY, XML_VALIDATE ? Boolean.TRUE : Boolean.FALSE);

        cfgProps.put(SEND_ALL_KEY, SEND_ALL ? Boolean.TRUE : Boolean.FALSE);
        cfgProps.put(SEND_EVENTS_KEY, SEND_EVENTS ? Boolean.TRUE : Boolean.FALSE);
        cfgProps.put(SEND_SVAR_KEY, SEND_SVAR ? Boolean.TRUE : Boolean.FALSE);
        cfgProps.put(LOGIN_REQUIRED_KEY, LOGIN_REQUIRED ? Boolean.TRUE : Boolean.FALSE);

        try {
            Configuration conf = configAdmin.getConfiguration(HOMEBUS_PID);
            // An I/O failure while saving is logged through error; the in-memory values stay as
            // they are.
            conf.update(cfgProps);
            dump("saved config properties");
        } catch (IOException ex) {
            error("error while saving config properties", ex);
        }

    }

    /**
     * The two outputs are independent: standard output is controlled by DEBUG, and the Log only by
     * its own debug flag.
     */
    public static void dump(String str) {
        if(DEBUG){
            System.out.println("Homebus:" + str);
        }

        if(log != null && log.getDebug()){
            log.debug("Homebus: " + str, null);
        }
    }

    public static void warning(String str) {
        if(log != null){
            log.warning("Homebus: " + str, null);
        }
    }

    /**
     * th must not be null, because its stack trace is always printed, even when no Log is set.
     */
    public static void error(String str, Throwable th) {
        if(log != null){
            log.error(str, th);
        }
        System.out.println("Homebus:" + str);
        th.printStackTrace();
    }

static Class managedServiceClass;

/**
 * Turns a missing class into NoClassDefFoundError, so register() needs no checked-exception
 * handling.
 */
static Class loadClass(String name)
{
	try
	{
		return Class.forName(name);
	}
	catch(ClassNotFoundException e)
	{
		throw new NoClassDefFoundError(e.getMessage());
	}
}

}
