/*
 * Reads and writes gateway settings for the remote XGWMiscSettings calls. Three homebus flags are
 * Boolean properties of the Configuration Admin configuration with pid branemex.homebus.pid.
 * Automatic reboot is the Integer rebootHour in the configuration with pid branemex.led.manager.
 * UPnP support is whether the bundle whose Bundle-Name header is "UPnP Driver Bundle" is ACTIVE,
 * and that bundle's id is cached in a static field shared by all instances. getMiscSettings and
 * setMiscSettings carry these five values under short keys, and the restart and reset calls pass
 * command strings to CommonUtils.
 */
package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.gateway.remote.XGWMiscSettings;
import com.branemex.xgw2000.services.common.utils.CommonUtils;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Implementation of @see com.branemex.xgw2000.gateway.remote.XGWMiscSettings
 * 
 */
public class XGWMiscSettingsImpl implements XGWMiscSettings {

    private static final String HOMEBUS_LOGIN_REQUIRED_PROPERTY = "login_required";
    private static final String HOMEBUS_SEND_FULL_INFORMATION_PROPERTY = "send_all";
    private static final String HOMEBUS_ACTIVE_EVENT_NOTIFICATION_PROPERTY = "send_events";

    private static final String GATEWAY_AUTOMATIC_REBOOT_PROPERTY = "rebootHour";

    private static final String BRANEMEX_HOMEBUS_PID = "branemex.homebus.pid";

    private static final String BRANEMEX_LED_PID = "branemex.led.manager";

    /**
     * -1 means not found yet. initUPnP scans the bundles again on each call until one matches,
     * then returns at once.
     */
    private static long upnpId = -1;

    /**
     * Created by getMiscSettings on its first call and reused, so callers share the same map
     * object.
     */
    private HashMap miscSettings;
    private BundleContext bc;

    private ConfigurationAdmin confAdmin;

    public XGWMiscSettingsImpl(BundleContext bc, ConfigurationAdmin conf) {
        this.bc = bc;
        this.confAdmin = conf;
        this.miscSettings = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.branemex.xgw2000.gateway.remote.XGWMiscSettings#isHomebusLoginRequired()
     */
    public boolean isHomebusLoginRequired() {
        // A missing configuration, dictionary or property, or any failure during lookup, reads as
        // false.
        return getBooleanConfigurationProperty(this.confAdmin, BRANEMEX_HOMEBUS_PID, HOMEBUS_LOGIN_REQUIRED_PROPERTY);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.branemex.xgw2000.gateway.remote.XGWMiscSettings#setHomebusLoginRequired(boolean)
     */
    public void setHomebusLoginRequired(boolean isRequired) {
        // The flag is stored as a Boolean, the type getBooleanConfigurationProperty casts to when
        // it reads the value back.
        setConfigurationProperty(this.confAdmin, BRANEMEX_HOMEBUS_PID, HOMEBUS_LOGIN_REQUIRED_PROPERTY,
            isRequired ? Boolean.TRUE : Boolean.FALSE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.branemex.xgw2000.gateway.remote.XGWMiscSettings#isHomebusSendFullInformation()
     */
    public boolean isHomebusSendFullInformation() {
        return getBooleanConfigurationProperty(this.confAdmin, BRANEMEX_HOMEBUS_PID, HOMEBUS_SEND_FULL_INFORMATION_PROPERTY);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.branemex.xgw2000.gateway.remote.XGWMiscSettings#setHomebusSendFullInformation(boolean)
     */
    public void setHomebusSendFullInformation(boolean isSend) {
        setConfigurationProperty(this.confAdmin, BRANEMEX_HOMEBUS_PID, HOMEBUS_SEND_FULL_INFORMATION_PROPERTY,
            isSend ? Boolean.TRUE : Boolean.FALSE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.branemex.xgw2000.gateway.remote.XGWMiscSettings#isActiveHomebusEventNotification()
     */
    public boolean isActiveHomebusEventNotification() {
        return getBooleanConfigurationProperty(this.confAdmin, BRANEMEX_HOMEBUS_PID,
            HOMEBUS_ACTIVE_EVENT_NOTIFICATION_PROPERTY);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.branemex.xgw2000.gateway.remote.XGWMiscSettings#setActiveHomebusEventNotification(boolean)
     */
    public void setActiveHomebusEventNotification(boolean isActive) {
        setConfigurationProperty(this.confAdmin, BRANEMEX_HOMEBUS_PID, HOMEBUS_ACTIVE_EVENT_NOTIFICATION_PROPERTY,
            isActive ? Boolean.TRUE : Boolean.FALSE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.branemex.xgw2000.gateway.remote.XGWMiscSettings#isUPnPSupport()
     */
    public boolean isUPnPSupport() {
        // Any failure prints a stack trace and reports false. This includes getBundle returning
        // null for an id that no longer resolves, which makes getState throw.
        boolean upnpSupport = false;
        try {
            initUPnP();
            if (upnpId > -1) {
                Bundle b = bc.getBundle(upnpId);
                upnpSupport = b.getState() == Bundle.ACTIVE;
            }
        } catch (Throwable th) {
            th.printStackTrace();
            upnpSupport = false;
        }

        return upnpSupport;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.branemex.xgw2000.gateway.remote.XGWMiscSettings#setUPnPSupport(boolean)
     */
    public void setUPnPSupport(boolean isSupported) {
        // Exceptions from starting or stopping the bundle are rethrown as a RuntimeException that
        // carries only their text.
        try {
            changeUPnPSupport(isSupported);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.branemex.xgw2000.gateway.remote.XGWMiscSettings#isGatewayAutomaticReboot()
     */
    public boolean isGatewayAutomaticReboot() {
        // Reboot counts as enabled for any rebootHour above zero. A missing value reads as 0, that
        // is, disabled.
        return getIntegerConfigurationProperty(this.confAdmin, BRANEMEX_LED_PID, GATEWAY_AUTOMATIC_REBOOT_PROPERTY) > 0;
    }
    
    /**
     * Works like the Boolean reader but writes no log entry when no configuration exists. A value
     * that is not an Integer causes a ClassCastException, which is caught and gives 0.
     */
    private int getIntegerConfigurationProperty(ConfigurationAdmin confAdmin, String pid, String name) {
        int result = 0;
        try {
            // Only the first configuration whose service.pid matches is consulted.
            Configuration[] conf = confAdmin.listConfigurations("(service.pid=" + pid + ")");
            if (conf != null && conf.length > 0) {
                Dictionary props = conf[0].getProperties();
                if (props != null) {
                    Integer tmp = (Integer) props.get(name);
                    if (tmp != null) {
                        result = tmp.intValue();
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
            result = 0;
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.branemex.xgw2000.gateway.remote.XGWMiscSettings#setGatewayAutomaticReboot(boolean)
     */
    public void setGatewayAutomaticReboot(boolean isReboot) {
        // Enabling stores 3 and disabling stores 0, so reading back afterwards gives true for 3
        // and false for 0.
        setConfigurationProperty(this.confAdmin, BRANEMEX_LED_PID, GATEWAY_AUTOMATIC_REBOOT_PROPERTY, isReboot ? 
        	Activator.getInteger(3) : Activator.getInteger(0));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.branemex.xgw2000.gateway.remote.XGWMiscSettings#getMiscSettings()
     */
    public Map getMiscSettings() {
        if (this.miscSettings == null) {
            // Sized for the five entries put below.
            this.miscSettings = new HashMap(5, 1.0f);
        }

        // Each getter below runs its own configuration or bundle lookup, so one call makes five
        // separate lookups.
        Boolean isHomebusLoginRequired = isHomebusLoginRequired() ? Boolean.TRUE : Boolean.FALSE;
        this.miscSettings.put("Login", isHomebusLoginRequired);

        Boolean isHomebusSendFullInformation = isHomebusSendFullInformation() ? Boolean.TRUE : Boolean.FALSE;
        this.miscSettings.put("FullInfo", isHomebusSendFullInformation);

        Boolean isActiveHomebusEventNotification = isActiveHomebusEventNotification() ? Boolean.TRUE : Boolean.FALSE;
        this.miscSettings.put("Notification", isActiveHomebusEventNotification);

        Boolean isUPnPSupport = isUPnPSupport() ? Boolean.TRUE : Boolean.FALSE;
        this.miscSettings.put("UPnP", isUPnPSupport);

        Boolean isGatewayAutomaticReboot = isGatewayAutomaticReboot() ? Boolean.TRUE : Boolean.FALSE;
        this.miscSettings.put("Reboot", isGatewayAutomaticReboot);

        return this.miscSettings;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.branemex.xgw2000.gateway.remote.XGWMiscSettings#setMiscSettings(java.util.Map)
     */
    public void setMiscSettings(Map settings) {

        // Keys that are absent or mapped to null are left untouched; for example, a map holding
        // only "UPnP" to TRUE just starts the UPnP bundle. Settings are applied in this fixed
        // order, and a RuntimeException from one setter stops the ones after it.
        Boolean isHomebusLoginRequired = (Boolean) settings.get("Login");
        if (isHomebusLoginRequired != null) {
            setHomebusLoginRequired(isHomebusLoginRequired.booleanValue());
        }

        Boolean isHomebusSendFull = (Boolean) settings.get("FullInfo");
        if (isHomebusSendFull != null) {
            setHomebusSendFullInformation(isHomebusSendFull.booleanValue());
        }

        Boolean isHomebusActiveEvent = (Boolean) settings.get("Notification");
        if (isHomebusActiveEvent != null) {
            setActiveHomebusEventNotification(isHomebusActiveEvent.booleanValue());
        }

        Boolean isUPNPSupport = (Boolean) settings.get("UPnP");
        if (isUPNPSupport != null) {
            setUPnPSupport(isUPNPSupport.booleanValue());
        }

        Boolean isGatewayAutomationReboot = (Boolean) settings.get("Reboot");
        if (isGatewayAutomationReboot != null) {
            setGatewayAutomaticReboot(isGatewayAutomationReboot.booleanValue());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.branemex.xgw2000.gateway.remote.XGWMiscSettings#restartGateway()
     */
    public void restartGateway() throws Exception {
        // Passes the command, ending in a newline, with null as the first argument.
        CommonUtils.executeCommad(null, "restart\n");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.branemex.xgw2000.gateway.remote.XGWMiscSettings#resetGateway()
     */
    public void resetGateway() throws Exception {
        // Same call as restartGateway, with the reset script path as the command.
        CommonUtils.executeCommad(null, "/static/userreset.sh\n");
    }

    /**
     * A missing configuration is logged through logNoManagedService, while a missing dictionary or
     * property just gives false.
     */
    private boolean getBooleanConfigurationProperty(ConfigurationAdmin confAdmin, String pid, String name) {
        boolean result = false;
        try {
            Configuration[] conf = confAdmin.listConfigurations("(service.pid=" + pid + ")");
            if (conf != null && conf.length > 0) {
                Dictionary props = conf[0].getProperties();
                if (props != null) {
                    Boolean tmp = (Boolean) props.get(name);
                    if (tmp != null) {
                        result = tmp.booleanValue();
                    }
                }
            } else {
                logNoManagedService(pid);
            }
        } catch (Throwable th) {
            th.printStackTrace();
            result = false;
        }

        return result;

    }

    /**
     * Writes by putting the value into the first matching configuration's dictionary and passing
     * it to update. If no configuration exists, it only writes a log line. Any failure is printed
     * and rethrown as a RuntimeException.
     */
    private boolean setConfigurationProperty(ConfigurationAdmin confAdmin, String pid, String name, Object value) {
        boolean set = false;
        try {
            Configuration[] conf = confAdmin.listConfigurations("(service.pid=" + pid + ")");
            if (conf != null && conf.length > 0) {
                Dictionary props = conf[0].getProperties();
                if (props != null) {
                    props.put(name, value);
                    conf[0].update(props);
                } else {
                    set = false;
                }
            } else {
                logNoManagedService(pid);
            }
        } catch (Throwable th) {
            th.printStackTrace();
            throw new RuntimeException(th.toString());
        }

        return set;
    }

    /**
     * Scans the installed bundles for the Bundle-Name header, and the first match wins. Once
     * found, the id stays cached for the life of the class.
     */
    private void initUPnP() {
        if (upnpId > -1) {
            return;
        }

        Bundle[] bundles = bc.getBundles();
        for (int i = 0; i < bundles.length; i++) {
            String name = (String) bundles[i].getHeaders().get("Bundle-Name");
            if (name != null && name.equals("UPnP Driver Bundle")) {
                upnpId = bundles[i].getBundleId();
                break;
            }
        }
    }

    /**
     * Starts or stops the bundle only when its state differs from the request. If no UPnP bundle
     * is found, nothing happens and no error is raised.
     */
    private void changeUPnPSupport(boolean supported) throws Exception {
        initUPnP();
        if (upnpId > -1) {
            Bundle b = bc.getBundle(upnpId);
            // Every state other than ACTIVE counts as off.
            boolean current = b.getState() == Bundle.ACTIVE;
            if (current != supported) {
                if (supported) {
                    b.start();
                } else {
                    b.stop();
                }
            }
        }
    }
    
    public boolean isWindows() {
    	// Delegates to RemoteHandlerUtils.
    	return RemoteHandlerUtils.isWindows();
    }

    private void logNoManagedService(String pid) {
        // Info-level log line naming the pid that has no configuration.
        Activator.log.info("No managed service with ID: " + pid);
    }
}
