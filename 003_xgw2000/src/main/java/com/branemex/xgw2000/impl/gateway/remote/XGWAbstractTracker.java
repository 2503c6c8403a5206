package com.branemex.xgw2000.impl.gateway.remote;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The XGWAbstractTracker tracks the required services and registers a remote handler once all of them are available.
 */
public abstract class XGWAbstractTracker implements ServiceTrackerCustomizer {

	/**
	 * Value for exporting all service interfaces.
	 */
	private static final String[] STAR = new String[] {"*"};

	/**
	 * Current Bundle Context.
	 */
	protected BundleContext bc;

	/**
	 * Indicates if an RemoteHandler was already registered.
	 */
	private boolean isRegistered;

	/**
	 * Reference to the ServiceTracker which tracks the required services.
	 */
	private ServiceTracker tracker;

	/**
	 * Service Registration.
	 */
	private ServiceRegistration servReg;

	/**
	 * Stores the tracked services.
	 */
	private Object[] requiredServices;

	/**
	 * Stores the number of the tracked services.
	 */
	private int tracked;

	/**
	 * Synchronization lock.
	 */
	private Object lock;

	/**
	 * The constructor.
	 * @param bc the current bundle context
	 * @param filter LDAP filter selecting the tracked services
	 */
	protected XGWAbstractTracker(BundleContext bc, String filter) {
		this.bc = bc;
		this.isRegistered = false;
		this.requiredServices = null;
		this.tracked = 0;

		lock = new Object();

		try {
			tracker = new ServiceTracker(bc, bc.createFilter(filter), this);
		} catch (InvalidSyntaxException e) {
		}

		tracker.open();
	}

	protected abstract Object getRemoteHandler(Object[] service);

	/**
	 * Register the RemoteHandler as a service.
	 * @param remHandlerImpl the RemoteHandler to register
	 */
	private void registerRemoteHandler(Object remHandlerImpl) {
		// Set the correct service's properties.
		String pid = getPid();
		Hashtable props = new Hashtable(4, 1);
		if (needsAuthentication()) {
			props.put("service.secure.custom", RemoteAuthenticatorImpl.AUTHENTICATOR_PID);
		}
		props.put("service.pid", pid);
		props.put("service.exported.interfaces", STAR);
		props.put("remote.exported.methods", createExportedMethodsArray(pid, getRemoteMethods()));

		// Register the remote handler.
		servReg = bc.registerService(getServiceName(), remHandlerImpl, props);
	}

	protected abstract String getPid();
	protected abstract String getServiceName();

	protected abstract int getTrackedServicesCount();

	protected abstract String[] getRemoteMethods();
	protected boolean needsAuthentication() {
		return true;
	}
	
	/**
	 * Builds the exported method entries in the form name/method.
	 */
	private static String[] createExportedMethodsArray(String serviceName, String[] exportedMethods) {
		int methodsNumber = exportedMethods.length;
		
		String[] expMethodsArr = new String[methodsNumber];
	
		for (int i=0; i<methodsNumber; i++) {
			String methodString = new StringBuffer().append(serviceName).append('/').append(exportedMethods[i]).toString();
			expMethodsArr[i] = methodString;
		}
		
		return expMethodsArr;
	}	

	/**
	 * Closes the tracker.
	 */
	public final void close() {
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService(ServiceReference reference) {
		// Stores the tracked service instance.
		Object service = bc.getService(reference);

		int trackedServCount = getTrackedServicesCount();

		synchronized (lock) {
			if (this.requiredServices == null) {
				int arrayLen = trackedServCount;
				this.requiredServices = new Object[arrayLen];

				// Set all elements to null.
				for (int i = 0; i < this.requiredServices.length; i++) {
					requiredServices[i] = null;
				}
			}
			Object remoteHandler = null;
			for (int i = 0; i < trackedServCount; i++) {
				if (requiredServices[i] == null) {
					requiredServices[i] = service;
					// Set the number of tracked services.
					tracked ++;
					break;
				}
			}
			// If all services are tracked - register RemoteHandler.
			if (tracked == trackedServCount) {
				remoteHandler = getRemoteHandler(requiredServices);
				if (!isRegistered) {
					registerRemoteHandler(remoteHandler);
					isRegistered = true;
				}
			}
		}
		return service;
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference reference, Object service) {
		// Nothing to do.
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void removedService(ServiceReference reference, Object service) {
		synchronized (lock) {
			for (int i = 0; i < getTrackedServicesCount(); i++) {
				if (requiredServices[i] == service) {
					requiredServices[i] = null;
					// Unget tracked service.
					bc.ungetService(reference);
					// Unregister if service was previous registered.
					if (isRegistered) {
						servReg.unregister();
						servReg = null;
						isRegistered = false;
					}
					//Set number of tracked services.
					tracked --;
					break;
				}
			}
		}
	}
}
