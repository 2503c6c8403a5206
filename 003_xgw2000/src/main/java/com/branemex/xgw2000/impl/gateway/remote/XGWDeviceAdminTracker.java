package com.branemex.xgw2000.impl.gateway.remote;

import com.zalnoren.util.resprovider.ResourceProvider;

import org.mbs.services.cu.ControlUnitAdmin;
import org.mbs.services.ehs.EHSNetworkController;
import org.osgi.framework.BundleContext;

/**
 * Tracks the {@link XGWDeviceAdmin} services and manages the implementation of
 * this services.
 * 
 */
public class XGWDeviceAdminTracker extends XGWAbstractTracker {

    /**
     * Service filter for tracked services.
     * Services: 
     * <ul>
     * <li>{@link ControlUnitAdmin}
     * <li>{@link EHSNetworkController}
     * <li>InfoService
     * <li>{@link ResourceProvider}
     * </ul>
     */
    private final static String DEVICE_ADMIN_SERVICE_FILTER
        = new StringBuffer().append('(')
                            .append('|')
                            .append('(')
                            .append("objectClass")
                            .append('=')
                            .append(((XGWDeviceAdminTracker.ehsNetworkControllerClass == null) ? XGWDeviceAdminTracker.ehsNetworkControllerClass = classForName("org.mbs.services.ehs.EHSNetworkController") : XGWDeviceAdminTracker.ehsNetworkControllerClass).getName())
                            .append(')')
                            .append('(')
                            .append("objectClass")
                            .append('=')
                            .append(((XGWDeviceAdminTracker.controlUnitAdminClass == null) ? XGWDeviceAdminTracker.controlUnitAdminClass = classForName("org.mbs.services.cu.ControlUnitAdmin") : XGWDeviceAdminTracker.controlUnitAdminClass).getName())
                            .append(')')
                            .append('(')
                            .append("objectClass")
                            .append('=')
                            .append(((XGWDeviceAdminTracker.infoServiceClass == null) ? XGWDeviceAdminTracker.infoServiceClass = classForName("com.branemex.xgw2000.services.gateway.infoservice.InfoService") : XGWDeviceAdminTracker.infoServiceClass).getName())
                            .append(')')
                            .append('(')
                            .append("objectClass")
                            .append('=')
                            .append(((XGWDeviceAdminTracker.resourceProviderClass == null) ? XGWDeviceAdminTracker.resourceProviderClass = classForName("com.zalnoren.util.resprovider.ResourceProvider") : XGWDeviceAdminTracker.resourceProviderClass).getName())
                            .append(')')
                            .append(')').toString();                           

    
    /**
     * A set of remoted methods. This for setting the remote properties 
     * for the remote service.
     */
    private final static String remoteMethods[] = { "getDeviceList", "getModemStatus", "getDeviceInfo",
            "setDeviceInfo", "signOnToBranemex", "signOnAppliance", "simpleSignOnAppliance", "initialInstallation",
            "restoreFactorySettings", "isInitialized", "setInitialized", "getSystemInfo", "updateAppliancesList",
            "deviceListUpdated" };

    /**
     * PID for {@link XGWDeviceAdmin} configuration.
     */
    private final static String DEVICE_ADMIN_PID = "XGWDeviceAdmin";

    /**
     * Interface name of the {@link XGWDeviceAdmin}. This name is used to
     * register the remote service with this interface.
     */
    private final static String DEVICE_ADMIN_SERVICE_NAME = ((XGWDeviceAdminTracker.xgwDeviceAdminClass == null) ? XGWDeviceAdminTracker.xgwDeviceAdminClass = classForName("com.branemex.xgw2000.gateway.remote.XGWDeviceAdmin") : XGWDeviceAdminTracker.xgwDeviceAdminClass).getName();
    
    /**
     * Constructs a new {@link XGWDeviceAdminTracker}
     * 
     * @param bc
     *            a valid bundle context object.
     */
    protected XGWDeviceAdminTracker(BundleContext bc) {
        // Passes an OR filter that matches any service whose objectClass is one of four interface
        // names, so one filter covers every dependency of this tracker.
        super(bc, DEVICE_ADMIN_SERVICE_FILTER);
    }

    /**
     * Creates new instance of the {@link XGWDeviceAdmin} service 
     * implementation. The tracked services as passed in the method parameters. 
     * 
     * @param services
     *            an array of tracked services.
     * @return Object an instance of the {@link XGWDeviceAdmin} implementation.
     * @see com.branemex.xgw2000.impl.gateway.remote.XGWAbstractTracker#getRemoteHandler(java.lang.Object[])
     */
    protected Object getRemoteHandler(Object[] services) {
        // A slot stays null when no service of its type is in the array, and is handed on as null
        // to XGWDeviceAdminImpl.
        EHSNetworkController ehsContr = null;
        ControlUnitAdmin cuAdmin = null;
        ResourceProvider resProv = null;

        // With two services of one type, the later one in the array wins. The checks run in order,
        // so a service that implements more than one of these interfaces fills only the first slot
        // it matches.
        for (int i = 0; i < services.length; i++) {
            if (services[i] instanceof ControlUnitAdmin) {
                cuAdmin = (ControlUnitAdmin) services[i];
            } else if (services[i] instanceof EHSNetworkController) {
                ehsContr = (EHSNetworkController) services[i];
            } else if (services[i] instanceof ResourceProvider) {
                resProv = (ResourceProvider) services[i];
            }
        }
        // The InfoService named in the filter is not picked out here and never reaches the
        // implementation.
        return new XGWDeviceAdminImpl(super.bc, ehsContr, cuAdmin, resProv);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.branemex.xgw2000.impl.gateway.remote.XGWAbstractTracker#getPid()
     */
    protected String getPid() {
        return DEVICE_ADMIN_PID;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.branemex.xgw2000.impl.gateway.remote.XGWAbstractTracker#getServiceName()
     */
    protected String getServiceName() {
        return DEVICE_ADMIN_SERVICE_NAME;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.branemex.xgw2000.impl.gateway.remote.XGWAbstractTracker#getTrackedServicesCount
     * ()
     */
    protected int getTrackedServicesCount() {
        return 4;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.branemex.xgw2000.impl.gateway.remote.XGWAbstractTracker#getRemoteMethods
     * ()
     */
    protected String[] getRemoteMethods() {
        // Returns the shared static array itself, so a caller that changes it changes it for every
        // later call.
        return remoteMethods;
    }
    
    // Class cache fields
    
    static Class controlUnitAdminClass;
    /**
     * These cache fields must keep no initializer. They are declared after the constants whose
     * initializers fill them, and an explicit initializer would run later and reset them.
     */
    static Class ehsNetworkControllerClass;
    static Class infoServiceClass;
    static Class resourceProviderClass;
    static Class xgwDeviceAdminClass;
    /**
     * Helper method for class loading.
     */
    static Class classForName(String className) {
        try {
            // Class.forName with one argument loads through the class loader of this class.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error so it can escape a static initializer.
            // Being an Error, it propagates as is and this class fails to initialize.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
