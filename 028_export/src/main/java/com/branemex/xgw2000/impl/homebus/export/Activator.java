/*
 * Bundle activator that builds the export module's shared objects on start and tears them down on
 * stop. start gives a single Utils instance to HomebusAdmin and the XML parser, creates the
 * servlet and settings, then opens a service tracker. The tracker's callbacks push
 * ConfigurationAdmin, MetaDataManager and ResourceProvider into Settings, Utils, HomebusAdmin and
 * the parser as those services appear and disappear. The static log, cuServer and resourceProvider
 * fields are shared across the package; for example, BundleListenerImpl sends through cuServer
 * after every bundle event.
 */
package com.branemex.xgw2000.impl.homebus.export;

import com.zalnoren.util.ref.Log;
import com.zalnoren.util.resprovider.ResourceProvider;

import org.mbs.services.metatype.MetaDataManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator
implements BundleActivator, ServiceTrackerCustomizer {
    private BundleContext bc;
    private Servlet servlet;
    private HomebusAdmin hbAdmin;
    private DefinitionXMLParser xmlParser;
    private MulticastServer multicastServer;
    protected static CUServer cuServer;
    private Settings settings;
    private ServiceTracker serviceTracker;
    private Utils utils;
    private BundleListenerImpl bundleListener;
    protected static Log log;
    protected static ResourceProvider resourceProvider;

    public void start(BundleContext bc) throws Exception {
        long t1 = System.currentTimeMillis();
        this.bc = bc;
        log = new Log(bc);
        this.utils = new Utils();
        this.hbAdmin = new HomebusAdmin(bc, this.utils);
        this.xmlParser = new DefinitionXMLParser(this.utils);
        this.servlet = new Servlet(bc, this.hbAdmin);
        this.settings = new Settings(bc, log);
        // An OR filter matches any of the three service interfaces. The tracker is opened only
        // after settings, utils, hbAdmin and xmlParser exist, because open() calls addingService
        // at once for services already registered, and that method writes into those objects.
        Filter filter = bc.createFilter("(|(objectClass=" + ConfigurationAdmin.class.getName() + ")" + "(" + "objectClass" + "=" + MetaDataManager.class.getName() + ")" + "(" + "objectClass" + "=" + ResourceProvider.class.getName() + ")" + ")");
        this.serviceTracker = new ServiceTracker(bc, filter, this);
        this.serviceTracker.open();
        this.multicastServer = new MulticastServer(bc);
        // Created before the bundle listener, because the listener registers for events in its
        // constructor and bundleChanged calls Activator.cuServer.sendData on every event.
        cuServer = new CUServer(bc);
        this.settings.multicastServer = this.multicastServer;
        this.bundleListener = new BundleListenerImpl(bc);
        long t2 = System.currentTimeMillis();
        log.warning("Homebus Admin bundle started for " + (t2 - t1) + "ms", null);
    }

    /**
     * The listener is removed first so that no bundle event reaches cuServer after it is nulled.
     * The tracker is closed, which runs removedService for each tracked service, before settings,
     * utils and hbAdmin are destroyed.
     */
    public void stop(BundleContext context) throws Exception {
        long t1 = System.currentTimeMillis();
        this.bundleListener.destroy();
        this.bundleListener = null;
        this.multicastServer.destroy();
        this.multicastServer = null;
        cuServer.destroy();
        cuServer = null;
        this.serviceTracker.close();
        this.serviceTracker = null;
        this.settings.destroy();
        this.settings = null;
        this.servlet.destroy();
        this.servlet = null;
        this.xmlParser.destroy();
        this.xmlParser = null;
        this.hbAdmin.destroy();
        this.hbAdmin = null;
        this.utils = null;
        long t2 = System.currentTimeMillis();
        // The log is checked for null so that a second stop, or a stop after a failed start, does
        // not fail on the already-cleared static log.
        if (log != null) {
            log.warning("Homebus Admin bundle stopped for " + (t2 - t1) + "ms", null);
            log.close();
            log = null;
        }
        this.bc = null;
    }

    /**
     * Each matching service is fetched once and dispatched by its runtime type. The returned
     * object is what the tracker later hands to removedService.
     */
    public Object addingService(ServiceReference reference) {
        Object service = this.bc.getService(reference);
        if (service instanceof ConfigurationAdmin) {
            this.settings.setConfigurationAdmin((ConfigurationAdmin)service);
        } else if (service instanceof MetaDataManager) {
            this.utils.setMetaDataManager((MetaDataManager)service);
        } else if (service instanceof ResourceProvider) {
            this.setResourceProvider((ResourceProvider)service);
        }
        return service;
    }

    public void modifiedService(ServiceReference reference, Object service) {
    }

    public void removedService(ServiceReference reference, Object service) {
        if (service instanceof ConfigurationAdmin) {
            this.settings.setConfigurationAdmin(null);
        } else if (service instanceof MetaDataManager) {
            this.utils.setMetaDataManager(null);
        } else if (service instanceof ResourceProvider) {
            this.setResourceProvider(null);
        }
    }

    /**
     * The static field is always updated. The null checks let this run while the admin and parser
     * are being torn down.
     */
    private void setResourceProvider(ResourceProvider service) {
        resourceProvider = service;
        if (this.hbAdmin != null) {
            this.hbAdmin.setResourceProvider(service);
        }
        if (this.xmlParser != null) {
            this.xmlParser.setResourceProvider(service);
        }
    }

    public static void dump(String message) {
        Settings.dump(message);
    }
}
