/*
 * Tracks the NetworkService service and supplies an XGWNetworkImpl wrapping it as the handler for
 * the remote service XGWNetwork. The filter goes to the base XGWAbstractTracker through its
 * constructor, and the pid, service name, tracked-service count and remote method list go through
 * the overridden methods. The filter and service name are built in static initializers from class
 * names loaded by classForName and cached in static fields.
 */
package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.services.common.network.NetworkService;

import org.osgi.framework.BundleContext;

/**
 * <code>XGWNetworkTracker</code> tracks the 
 * <code>NetworkService</code> service and exports it as 
 * <code>XGWNetwork</code>.
 * 
 */
public class XGWNetworkTracker extends XGWAbstractTracker {
    /**
     * Builds "(|(objectClass=<NetworkService name>))". The cache field declared below has no
     * initializer, so the value set here during static initialization stays.
     */
    private static final String NETWORK_SERVICE_FILTER =
        "(|(objectClass=" +
            ((XGWNetworkTracker.networkServiceClass == null)
                ? (XGWNetworkTracker.networkServiceClass = classForName("com.branemex.xgw2000.services.common.network.NetworkService"))
                : XGWNetworkTracker.networkServiceClass)
                .getName()
            + "))";
    
    
    /**
     * Method names of XGWNetworkImpl that are handed to the base tracker as remotely callable. A
     * new remote method needs an entry here.
     */
    private static final String[] remoteMethods = new String[]{
        "getBaseIPAddress",
        "getBaseSubnetMask",
        "getDefaultGateway",
        "getDNSEntries",
        "getFriendlyName",
        "getHostName",
        "getIPAddress",
        "getMACAddress",
        "getSubnetMask",
        "getRealIPAddress",
        "isDHCPEnabled",
        "setDefaultGateway",
        "setDNSEntries",
        "setDHCPEnabled",
        "setFriendlyName",
        "setHostName",
        "setIPAddress",
        "setNetworkProperties",
        "setSubnetMask",
        "getNetworkProperties",
        "getRuntimeNetworkInfo",
        "getNetworkStatus"};
    
    
    /**
     * The pid for the service to be exported.
     */
    private static final String NETWORK_PID = "XGWNetwork";
    
    /**
     * The service name.
     */
    private static final String NETWORK_SERVICE_NAME =
        ((XGWNetworkTracker.networkClass == null)
            ? (XGWNetworkTracker.networkClass = classForName("com.branemex.xgw2000.gateway.remote.XGWNetwork"))
            : XGWNetworkTracker.networkClass)
            .getName();
    
    
    protected XGWNetworkTracker(BundleContext bc) {
        super(bc, NETWORK_SERVICE_FILTER);
    }
    
    
    protected Object getRemoteHandler(Object[] service) {
        // Only the first element is used, which matches the single tracked service. An empty array
        // would fail here.
        NetworkService networkServ = (NetworkService)service[0];
        return new XGWNetworkImpl(networkServ);
    }
    
    
    protected String getPid() {
        return NETWORK_PID;
    }


    protected String getServiceName() {
        return NETWORK_SERVICE_NAME;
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
            // Rethrowing as an Error lets this be called from the static field initializers above.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Lazily filled by the static initializers. Each class is loaded once.
     */
    static Class networkServiceClass;
    static Class networkClass;

}
