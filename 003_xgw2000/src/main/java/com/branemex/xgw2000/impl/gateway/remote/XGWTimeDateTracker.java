/*
 * Publishes the XGWTimeDate remote service once a ControlUnitAdmin is available. The base tracker
 * watches for that service, and getRemoteHandler wraps it, together with a new BranemexTimeService
 * tracker, in an XGWTimeDateImpl. The pid, the service name and the names of the remotely callable
 * methods are given to the base class through the protected getters.
 */
package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.gateway.remote.XGWTimeDate;
import com.branemex.xgw2000.services.common.time.BranemexTimeService;

import org.mbs.services.cu.ControlUnitAdmin;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class XGWTimeDateTracker extends XGWAbstractTracker {
    
    private static final String TIME_PID = "XGWTimeDate";
    private static final String TIME_SERVICE_NAME = XGWTimeDate.class.getName();
    /**
     * An OR filter with a single term, so it matches only ControlUnitAdmin, the one service that
     * getTrackedServicesCount declares.
     */
    private static final String TIME_SERVICE_FILTER = "(|(objectClass="+ControlUnitAdmin.class.getName()+"))";
    
    /**
     * Every name here matches a public method of XGWTimeDateImpl.
     */
    private static final String[] remoteMethods = new String[] {
        "is12hFormat", "set12hFormat",
        "setDate", "setTime",
        "getDate", "getTime",
        "getCurrentTime", "setTimezoneOffset",
        "getTimezoneOffset", "syncNetTime",
        "sendCurrentTime", "activateTimeMaster",
        "isConnectedToInternet", "isTimeMaster",
        "setTimeMaster", "getNTPServer",
        "getNTPServerList", "setNTPServer",
        "getTimeDateInfo"
    };    

    /**
     * Refers only to the tracker made for the latest handler; each call to getRemoteHandler
     * replaces it.
     */
    private ServiceTracker mTimerTracker;
    
	protected XGWTimeDateTracker(BundleContext bc) {
        super(bc, TIME_SERVICE_FILTER);
    }

    protected Object getRemoteHandler(Object[] services) {
        // services[0] is the ControlUnitAdmin, because it is the only service tracked.
        ControlUnitAdmin cuAdmin = (ControlUnitAdmin)services[0];
        // A new BranemexTimeService tracker is created for each handler, and the handler opens it.
        mTimerTracker = new ServiceTracker(super.bc, BranemexTimeService.class.getName(), null);
        return new XGWTimeDateImpl(cuAdmin, mTimerTracker);
    }

    protected String getPid() {
        return TIME_PID;
    }

    protected String getServiceName() {
        return TIME_SERVICE_NAME;
    }
    
    protected int getTrackedServicesCount() {
        return 1;
    }

    protected String[] getRemoteMethods() {
        return remoteMethods;
    }
	protected Object clone() throws CloneNotSupportedException 
	{
		// Closes the most recently created time-service tracker before delegating to the
		// superclass clone.
		if(null != mTimerTracker)
		{
			mTimerTracker.close();
		}
		return super.clone();
	}
}
