package com.branemex.xgw2000.impl.homebus.tool;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * This class defines the bundle activator which tracks the HttpService and
 * registers the static resources with it
 *
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {

    private BundleContext bc;
    private HttpService httpSrv;
    private ServiceTracker tracker;
    private HTTPContextImpl context;

    /**
     * Start method, called when the OSGi container starts the bundle.
     *
     * @param bc
     *            Reference to the OSGi framework
     * @throws Exception
     *             On unexpected error
     */
    public void start(BundleContext bc) throws Exception {
        // Set before the tracker opens, because open() can call addingService at once for an
        // HttpService that is already registered, and that callback reads bc.
        this.bc = bc;
        this.context = new HTTPContextImpl(bc.getBundle());

        try {
            String filter = "(objectClass=" + HttpService.class.getName() + ")";
            // This object is the customizer, so the tracker calls back into addingService and
            // removedService.
            this.tracker = new ServiceTracker(bc, bc.createFilter(filter), this);
            this.tracker.open();
        } catch (InvalidSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop method, called when the OSGi container stops the bundle.
     *
     * @param bc
     *            Reference to the OSGi framework.
     * @throws Exception
     *             On unexpected error.
     */
    public void stop(BundleContext bc) throws Exception {
        // The tracker stays null if the filter failed to parse.
        if (null != this.tracker) {
            this.tracker.close();
            this.tracker = null;
        }
        // Must run before httpSrv is cleared, since unregisterServlet does nothing once httpSrv is
        // null.
        unregisterServlet();
        this.httpSrv = null;

        this.context.destroy();
        this.context = null;
        bc = null;
    }

    /**
     * Register the static resources with the HttpService
     */
    private void registerServlet() {
        // Register to HTTP Service
        try {
            this.httpSrv.registerResources(HTTPContextImpl.ALIAS, HTTPContextImpl.BUNDLE_PATH, this.context);
        } catch (NamespaceException e) {
            e.printStackTrace();
        }
    }

    private void unregisterServlet() {
        if (this.httpSrv != null)
            this.httpSrv.unregister(HTTPContextImpl.ALIAS);
    }

    /**
     * Service tracker call back called when a new HttpService is registered
     */
    public Object addingService(ServiceReference sr) {
        // After stop, bc is null; returning null tells the tracker not to track the service.
        Object serv = (bc == null) ? null : bc.getService(sr);
        if (serv instanceof HttpService) {
            this.httpSrv = (HttpService) serv;
            registerServlet();
        }

        return serv;
    }

    /**
     * Service tracker call back called when the a HttpService is modeified
     */
    public void modifiedService(ServiceReference reference, Object service) {

    }

    /**
     * Service tracker call back called when the a HttpService is removed.
     */
    public void removedService(ServiceReference reference, Object service) {
        // Unregisters the alias from the removed service before dropping the reference, then releases it.
        if (service == this.httpSrv) {
            unregisterServlet();
            this.httpSrv = null;
        }
        if (this.bc != null)
            this.bc.ungetService(reference);
    }

}
