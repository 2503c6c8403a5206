/*
 * Builds the remote backend handler from two OSGi services picked by an object-class filter.
 * getRemoteHandler scans the matched services by type and passes them to an XGWBackendImpl,
 * published under the XGWBackend interface name with two remote method names.
 */
package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.gateway.remote.XGWBackend;
import com.branemex.xgw2000.services.common.init.InitializationService;

import org.mbs.services.cu.ControlUnitAdmin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class XGWBackendTracker extends XGWAbstractTracker {
	
    /**
     * Yields "(|(objectClass=<ControlUnitAdmin>)(objectClass=<InitializationService>))", so a
     * service registered under either interface matches.
     */
    private static final String BACKEND_SERVICE_FILTER = 
    		new StringBuffer()
    	    	.append("(|")
    	    	.append('(').append(Constants.OBJECTCLASS).append('=').append(ControlUnitAdmin.class.getName()).append(')')
    	    	.append('(').append(Constants.OBJECTCLASS).append('=').append(InitializationService.class.getName()).append(')')
    	    	.append(")")
        .toString();

	private static final String[] remoteMethods = new String[] {"getBackendProperties", "setBackendPermanentConnection"};

	private static final String BACKEND_SERVICE_PID = "XGWBackend";
	
	private static final String BACKEND_SERVICE_NAME = XGWBackend.class.getName();
	
	protected XGWBackendTracker(BundleContext bc) {
		super(bc, BACKEND_SERVICE_FILTER);
	}

	@Override
	protected Object getRemoteHandler(Object[] services) {
        ControlUnitAdmin cuAdmin = null;
        InitializationService initService = null;
		// Any type not found stays null in the handler, a later service of the same type replaces
		// an earlier one, and one object implementing both fills both fields.
		for (int i = 0;i < services.length;i++) {
    		if (services[i] instanceof ControlUnitAdmin) {
    			cuAdmin = (ControlUnitAdmin) services[i];
    		}
    		if(services[i] instanceof InitializationService){
    			initService = (InitializationService) services[i];
    		}
		}
        return new XGWBackendImpl(initService, cuAdmin);
	}
	
	@Override 
	protected String getPid() {
		return BACKEND_SERVICE_PID;
	}
	
	@Override
	protected String getServiceName() {
		return BACKEND_SERVICE_NAME;
	}
	
	@Override
	protected int getTrackedServicesCount() {
		// Equals the number of object classes in the filter above.
		return 2;
	}
	
	@Override
	protected String[] getRemoteMethods() {
		return remoteMethods;
	}
}
