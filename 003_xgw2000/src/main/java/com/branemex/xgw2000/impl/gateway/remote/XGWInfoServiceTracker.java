package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.services.gateway.infoservice.InfoService;
import com.zalnoren.util.resprovider.ResourceProvider;

import org.mbs.services.cu.ControlUnitAdmin;
import org.osgi.framework.BundleContext;

/**
 * Tracks the {@link XGWInfoService} services and manages the implementation of
 * this services. 
 */
public class XGWInfoServiceTracker extends XGWAbstractTracker {

    /**
     * Service filter for tracked services.
     * Services: <ul><li> {@link ControlUnitAdmin}<li>
     * {@link InfoService}<li> {@link ResourceProvider}</ul>
     */
    private final static String INFO_SERVICE_SERVICE_FILTER
        = new StringBuffer().append('(')
                            .append('|')
                            .append('(')
                            .append("objectClass")
                            .append('=')
                            .append(((XGWInfoServiceTracker.controlUnitAdminClass == null) ? XGWInfoServiceTracker.controlUnitAdminClass = classForName("org.mbs.services.cu.ControlUnitAdmin") : XGWInfoServiceTracker.controlUnitAdminClass).getName())
                            .append(')')
                            .append('(')
                            .append("objectClass")
                            .append('=')
                            .append(((XGWInfoServiceTracker.infoServiceClass == null) ? XGWInfoServiceTracker.infoServiceClass = classForName("com.branemex.xgw2000.services.gateway.infoservice.InfoService") : XGWInfoServiceTracker.infoServiceClass).getName())
                            .append(')')
                            .append('(')
                            .append("objectClass")
                            .append('=')
                            .append(((XGWInfoServiceTracker.resourceProviderClass == null) ? XGWInfoServiceTracker.resourceProviderClass = classForName("com.zalnoren.util.resprovider.ResourceProvider") : XGWInfoServiceTracker.resourceProviderClass).getName())
                            .append(')')
                            .append(')').toString();                           

    /**
     * A set of remoted methods. This for setting the remote 
     * properties for the remote service.
     */
    private final static String remoteMethods[] = { "getDeviceList", "getDeviceInfo", "activate", "deactivate",
            "isActive", "activateDevice", "deactivateDevice", "isActiveDevice", "getRegistrationURL", "sendEMail",
            "getFabricationNumber" };

    /**
     * PID for {@link XGWInfoService} configuration.
     */
    private final static String INFO_SERVICE_PID = "XGWInfoService";

    /**
     * Interface name of the {@link XGWInfoService}. This name is used to
     * register the remote service with this interface.
     */
    private final static String INFO_SERVICE_NAME = ((XGWInfoServiceTracker.xgwInfoServiceClass == null) ? XGWInfoServiceTracker.xgwInfoServiceClass = classForName("com.branemex.xgw2000.gateway.remote.XGWInfoService") : XGWInfoServiceTracker.xgwInfoServiceClass).getName();

    /**
     * Constructs a new {@link XGWInfoServiceTracker}
     * 
     * @param bc
     *            a valid bundle context instance.
     */
    protected XGWInfoServiceTracker(BundleContext bc) {
        // Passes an OR filter that matches any service whose objectClass is one of the three
        // interface names below.
        super(bc, INFO_SERVICE_SERVICE_FILTER);
    }

    /**
     * Creates new instance of the {@link XGWInfoService} service 
     * implementation. The tracked services as passed in the method parameters. 
     * 
     * @param services
     *            an array of tracked services.
     * @return Object new instance of the {@link XGWInfoService} implementation. 
     * @see com.branemex.xgw2000.impl.gateway.remote.XGWAbstractTracker#getRemoteHandler(java.lang.Object[])
     */
    protected Object getRemoteHandler(Object[] services) {
        // A slot stays null when no service of its type is in the array, and is handed on as null
        // to XGWInfoServiceImpl.
        ControlUnitAdmin cuAdmin = null;
        ResourceProvider resProv = null;
        InfoService infoServ = null;

        // With two services of one type, the later one wins. The checks run in order, so a service
        // that implements more than one of these interfaces fills only the first slot it matches.
        for (int i = 0; i < services.length; i++) {
            if (services[i] instanceof ControlUnitAdmin) {
                cuAdmin = (ControlUnitAdmin) services[i];
            } else if (services[i] instanceof ResourceProvider) {
                resProv = (ResourceProvider) services[i];
            } else if (services[i] instanceof InfoService) {
                infoServ = (InfoService) services[i];
            }
        }
        return new XGWInfoServiceImpl(super.bc, cuAdmin, resProv, infoServ);
    }

    /* (non-Javadoc)
     * @see com.branemex.xgw2000.impl.gateway.remote.XGWAbstractTracker#getPid()
     */
    protected String getPid() {
        return INFO_SERVICE_PID;
    }

    /* (non-Javadoc)
     * @see com.branemex.xgw2000.impl.gateway.remote.XGWAbstractTracker#getServiceName()
     */
    protected String getServiceName() {
        return INFO_SERVICE_NAME;
    }

    /* (non-Javadoc)
     * @see com.branemex.xgw2000.impl.gateway.remote.XGWAbstractTracker#getTrackedServicesCount()
     */
    protected int getTrackedServicesCount() {
        // Matches the three interface names in the filter.
        return 3;
    }

    /* (non-Javadoc)
     * @see com.branemex.xgw2000.impl.gateway.remote.XGWAbstractTracker#getRemoteMethods()
     */
    protected String[] getRemoteMethods() {
        // Returns the shared static array itself, so changes made by a caller affect every later
        // call.
        return remoteMethods;
    }
    
    // Class cache fields
    
    static Class controlUnitAdminClass;
    /**
     * These fields must keep no initializer. They are declared after the constants that fill them,
     * and an initializer would run later and clear them.
     */
    static Class infoServiceClass;
    static Class resourceProviderClass;
    static Class xgwInfoServiceClass;
    /**
     * Helper method for class loading.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Being an Error, this escapes the static initializers unchanged and leaves the class
            // uninitialized.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
