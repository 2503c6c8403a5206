/*
 * Tracks the ConfigurationAdmin service and supplies an XGWMiscSettingsImpl built on it as the
 * handler for the remote service XGWMiscSettings. The base XGWAbstractTracker gets the LDAP filter
 * through its constructor and the pid, service name, tracked-service count and remote method list
 * through the overridden methods. The filter and service name are built in static initializers
 * from class names loaded by classForName, and the loaded classes are cached in static fields.
 */
package com.branemex.xgw2000.impl.gateway.remote;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * <code>XGWMiscSettingsTracker</code> tracks the 
 * <code>ConfigurationAdmin</code> service and exports it as 
 * <code>XGWMiscSettings</code>.
 * 
 */
public class XGWMiscSettingsTracker extends XGWAbstractTracker {
    /**
     * Builds a filter of the form "(|(objectClass=<ConfigurationAdmin name>))". The cache field is
     * declared further down without an initializer, so the value assigned here during static
     * initialization is kept.
     */
    private static final String MISC_SERVICE_FILTER =
        "(|(objectClass=" + 
            ((XGWMiscSettingsTracker.configurationAdminClass == null)
                ? (XGWMiscSettingsTracker.configurationAdminClass = classForName("org.osgi.service.cm.ConfigurationAdmin"))
                : XGWMiscSettingsTracker.configurationAdminClass)
                .getName()
            + "))";

    /**
     * Method names of the exported service that are handed to the base tracker through
     * getRemoteMethods.
     */
    private static final String[] remoteMethods = new String[]{
        "getMiscSettings",
        "isActiveHomebusEventNotification",
        "isGatewayAutomaticReboot",
        "isHomebusLoginRequired",
        "isHomebusSendFullInformation",
        "isUPnPSupport",
        "restartGateway",
        "resetGateway",
        "setMiscSettings",
        "setActiveHomebusEventNotification",
        "setGatewayAutomaticReboot",
        "setHomebusLoginRequired",
        "setHomebusSendFullInformation",
        "setUPnPSupport",
        "isWindows"
    };
    
    /**
     * The pid for the service to be exported.
     */
    private static final String MISC_PID = "XGWMiscSettings";
    
    /**
     * The service name.
     */
    private static final String MISC_SERVICE_NAME =
        ((XGWMiscSettingsTracker.miscSettingsClass == null)
            ? (XGWMiscSettingsTracker.miscSettingsClass = classForName("com.branemex.xgw2000.gateway.remote.XGWMiscSettings"))
            : XGWMiscSettingsTracker.miscSettingsClass)
            .getName();

    
    protected XGWMiscSettingsTracker(BundleContext bc) {
        super(bc, MISC_SERVICE_FILTER);
    }

    
    /**
     * If several entries are ConfigurationAdmin instances, the last one wins. If none is, the
     * handler is still built with a null ConfigurationAdmin.
     */
    protected Object getRemoteHandler(Object[] services) {
        ConfigurationAdmin confAdmin = null;
        for(int i = 0; i < services.length; i++){
            if(services[i] instanceof ConfigurationAdmin){
                confAdmin = (ConfigurationAdmin)services[i];
            }
        }
        return new XGWMiscSettingsImpl(super.bc, confAdmin);
    }
    
    
    protected String getPid() {
        return MISC_PID;
    }


    protected String getServiceName() {
        return MISC_SERVICE_NAME;
    }
    
    
    /**
     * One tracked service, which matches the single objectClass in the filter.
     */
    protected int getTrackedServicesCount() {
        return 1;
    }

    
    protected String[] getRemoteMethods() {
        return remoteMethods;
    }


    /**
     * Loads a class by name, reporting a missing class 
     * as <code>NoClassDefFoundError</code>.
     * 
     * @param className the fully qualified class name
     * @return the loaded class
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // Rethrowing as an Error lets this be called from static field initializers, which
            // cannot throw checked exceptions.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Lazily filled by the initializers above. Each class is loaded once.
     */
    static Class configurationAdminClass;
    static Class miscSettingsClass;
}
