package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.gateway.remote.XGWResource;
import com.zalnoren.util.resprovider.ResourceProvider;

import org.osgi.framework.BundleContext;

/**
 * The tracker for ResourceProvider objects.
 * It is used to create a XGWResource instance handler on their service availability.
 * 
 */
public class XGWResourceTracker extends XGWAbstractTracker {

	/**
	 * The LDAP filter for the ResourceProvider service.
	 */
    private static final String RES_SERVICE_FILTER = "(|(objectClass=" + ResourceProvider.class.getName() + "))";
    /**
     * The names of the methods published by this service.
     */
    private static final String[] remoteMethods = {"getResources"};
    /**
     * The PID of the XGWResource service.
     */
    private static final String RES_PID = "XGWResource";
    /**
     * The name of the XGWResource service.
     */
    private static final String RES_SERVICE_NAME = XGWResource.class.getName();


    /**
     * Create a new XGWResourceTracker that tracks the ResourceProvider
     * objects and provides a unified service frontend for them.
     * 
     * @param bc the context of the bundle this instance will be called from
     */
    protected XGWResourceTracker(BundleContext bc) {
        // The filter matches any ResourceProvider registration, which is the one service
        // getRemoteHandler needs.
        super(bc, RES_SERVICE_FILTER);
    }

    /**
     * Build an instance of the XGWResourceImpl class that 
     * will be a handler for this instance of Tracker.
     * 
     * @param services the tracked services; the first one is the ResourceProvider
     */
    protected Object getRemoteHandler(Object[] services) {
    	// Only the first tracked service is used. getTrackedServicesCount returns 1, so the array
    	// holds just the ResourceProvider.
    	ResourceProvider resProvider = (ResourceProvider)services[0];
        return new XGWResourceImpl(resProvider);
    }

    
	/**
	 * Get the persistent ID of this service.
	 * 
	 * @return specific String relevant only for this service.
	 */
    protected String getPid(){
    	return RES_PID;
    }

    /**
	 * Get complete name of the service this tracker creates
	 * customized remote service for.
	 */
    protected String getServiceName(){
    	return RES_SERVICE_NAME;
	}

    /**
	 * Get the number of services this tracker is tied to. These services
	 * will be retrieved when needed from the XGWAbstractTracker parent class 
	 * and will be available in the array passed to getRemoteHandler method.
	 * 
	 * @return the number of tracked services this tracker is interested of.
	 */
    protected int getTrackedServicesCount(){
    	// Kept in step with the single term in the filter and with services[0] in
    	// getRemoteHandler.
    	return 1;
    }

    /**
	 * Get the implemented remote methods.
	 * 
	 * @return all implemented public methods.
	 */
    protected String[] getRemoteMethods(){
    	// Each name must match a public method of XGWResourceImpl, and only these are published.
    	return remoteMethods;
    }

	/**
	 * Checks whether the services exported by this Tracker
	 * need authentication.
	 *
	 * @return true or false
	 */
	protected boolean needsAuthentication(){
		// Resource lookups are exported without authentication.
		return false;
	}
}
