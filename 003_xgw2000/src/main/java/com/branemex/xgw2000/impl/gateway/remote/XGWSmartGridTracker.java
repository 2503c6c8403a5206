package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.gateway.remote.XGWSmartGrid;
import com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig;
import com.branemex.xgw2000.services.gateway.smartgrid.SmartGridService;
import com.zalnoren.util.resprovider.ResourceProvider;

import org.osgi.framework.BundleContext;

/**
 * The tracker for SmartGridService, SmartGridConfig and ResourceProvider objects.
 * It is used to create a XGWSmartGrid instance handler based on their
 * availability in the framework.
 * 
 */
public class XGWSmartGridTracker extends XGWAbstractTracker {

	/**
	 * The LDAP filter for the services.
	 */
    private static final String SMART_GRID_SERVICE_FILTER = "(|(objectClass=" + SmartGridService.class.getName() +
                    ")(objectClass=" + SmartGridConfig.class.getName() +
	                ")(objectClass=" + ResourceProvider.class.getName() +
                    "))";
    /**
     * The name of the method(s) published by this service.
     */
    private static final String[] remoteMethods = {"getAvailableTariffPlans",
        											"getCurrentTariffPlan",
        											"setCurrentTariffPlan",
        											"getAllExceptionDays",
        											"addExceptionDay",
        											"removeExceptionDay",
        											"isSmartGridActive",
        											"setSmartGridActive",
        											"getActivityPeriods",
        											"addActivityPeriod",
        											"removeActivityPeriod",
        											"getManualModeTariffPeriods",
        											"setManualModeTariffPlan",
        											"getManualModeTariffPlan",
        											"addManualModeTariffPeriod",
        											"removeManualModeTariffPeriod",
        											"setActivityPeriod",
        											"getCustomModeTariffPlan",
        											"getCustomModeTariffPeriods",
        											"isManualMode",
        											"getCurrentDevices",
        											"getSmartStartDeviceLogs"
        									};
    /**
     * The Persistent ID of the published service.
     */
    private static final String SMART_GRID__PID = "XGWSmartGrid";
    /**
     * The name of the service published by this Tracker.
     */
    private static final String SMART_GRID_SERVICE_NAME = XGWSmartGrid.class.getName();

    /**
     * Create a new XGWSmartGridTracker that tracks the SmartGridService,
     * SmartGridConfig and ResourceProvider locally available services and
     * provides a unified service frontend for them.
     * 
     * @param bc the context of the bundle this instance will be called from
     */
    protected XGWSmartGridTracker(BundleContext bc) {
        // The filter matches any of the three service types. Each term corresponds to one type
        // that getRemoteHandler looks for.
        super(bc, SMART_GRID_SERVICE_FILTER);
    }

    /**
     * Create an instance of the XGWSmartGridImpl class that 
     * will be the handler for this XGWSmartGridTracker instance.
     * 
     * @param services the tracked SmartGridService, SmartGridConfig and
     *        ResourceProvider local services
     */
    protected Object getRemoteHandler(Object[] services) {
    	SmartGridConfig conf = null;
    	SmartGridService smartGridServ = null;
    	ResourceProvider resProv = null;
    	// Services are matched by type, so array order does not matter. SmartGridConfig is tested
    	// first, so an object implementing it and another type is taken only as the config. A type
    	// absent from the array stays null and is passed on as null.
    	for (int i = 0; i < services.length; i++) {
    		if (services[i] instanceof SmartGridConfig)
    			conf = (SmartGridConfig)services[i];
            else if (services[i] instanceof SmartGridService)
            	smartGridServ = (SmartGridService)services[i];
            else if (services[i] instanceof ResourceProvider)
            	resProv = (ResourceProvider)services[i];
    	}
        // The parent tracker's bundle context is passed on to the handler.
        return new XGWSmartGridImpl(super.bc, smartGridServ, conf, resProv);
    }

	/**
	 * Get the persistent ID of this service.
	 * 
	 * @return specific String relevant only for this service.
	 */
    protected String getPid(){
    	return SMART_GRID__PID;
    }

    /**
	 * Get complete name of the service this tracker creates
	 * customized remote service for.
	 */
    protected String getServiceName(){
    	return SMART_GRID_SERVICE_NAME;
	}

    /**
	 * Get the number of services this tracker is tied to. These services
	 * will be retrieved when needed from the XGWAbstractTracker parent class 
	 * and will be available in the array passed to getRemoteHandler method.
	 * 
	 * @return the number of tracked services this tracker is interested of.
	 */
    protected int getTrackedServicesCount(){
    	// Kept equal to the three object classes in the filter and the three types sorted in
    	// getRemoteHandler.
    	return 3;
    }

    /**
	 * Get the implemented remote methods.
	 * 
	 * @return all implemented public methods.
	 */
    protected String[] getRemoteMethods(){
    	// Each name must match a public method of XGWSmartGridImpl. Only listed methods are
    	// published, so a new method there needs an entry here.
    	return remoteMethods;
    }
    
}
