/*
 * Wires the backend services together. Start creates the dial-out connection service and publishes
 * it as DialOutConnection, then builds the callback service. It then builds the initialization
 * service from both and sets it as the init listener of each. Stop takes them down in order:
 * dial-out first, then its registration, then the callback and initialization services.
 */
package com.branemex.xgw2000.impl.common.services;

import com.branemex.xgw2000.impl.common.services.callback.CallbackServiceImpl;
import com.branemex.xgw2000.impl.common.services.connection.DialOutConnectionService;
import com.branemex.xgw2000.impl.common.services.init.InitializationServiceImpl;
import com.branemex.xgw2000.services.common.connection.DialOutConnection;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class GwBackendServicesActivator implements BundleActivator {

	private ServiceRegistration dialOutServReg;
	private DialOutConnectionService dialOutService;
	private CallbackServiceImpl callbackService;
	private InitializationServiceImpl initService;
	
	public void start(BundleContext bc) throws Exception {
		dialOutService = new DialOutConnectionService(bc);
		dialOutServReg = bc.registerService(DialOutConnection.class.getName(), dialOutService, null);
		callbackService = new CallbackServiceImpl(bc);
		// The initialization service needs both earlier services, so it is built last. The
		// listeners are set only after that, so neither service can notify it until these two
		// setter calls have run.
		initService = new InitializationServiceImpl(bc, dialOutService, callbackService);
		dialOutService.setInitListener(initService);
		callbackService.setInitListener(initService);
	}

	public void stop(BundleContext bc) throws Exception {
		if (dialOutService != null) {
			try {
				// A failure while stopping dial-out is swallowed, so the unregistration and the
				// closing of the other services still run.
				dialOutService.stop();
			} catch (Exception ex) {
			}
			dialOutService = null;
		}
		if (dialOutServReg != null) {
			dialOutServReg.unregister();
			dialOutServReg = null;
		}
		callbackService.close();
		callbackService = null;
		initService.close();
		initService = null;
	}

}
