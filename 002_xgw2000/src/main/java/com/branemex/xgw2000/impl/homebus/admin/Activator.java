/*
 * Starts and stops the Homebus admin bundle. start builds the HTTP context, shared utilities,
 * admin, XML parser, servlet and settings, then tracks five framework services and hands each one
 * to the component that uses it as it appears or disappears. Some state lives in static fields so
 * other classes can reach it without a reference: the log, the resource provider, the smart grid
 * service and the CU server. The bundle listener is created last because its event handler sends
 * through the static CU server. stop destroys the listener first, destroys the CU server after the
 * admin, and nulls each field after its destroy call.
 */
package com.branemex.xgw2000.impl.homebus.admin;

import com.branemex.xgw2000.services.gateway.smartgrid.SmartGridService;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.resprovider.ResourceProvider;

import org.mbs.services.metatype.MetaDataManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer {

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
  protected static SmartGridService smartGridService;
  private AppApplicationContext httpContext;

  /*
   * (non-Javadoc)
   *
   * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
   */
  public void start(BundleContext bc) throws Exception {
    long t1 = System.currentTimeMillis();
    this.bc = bc;
    Activator.log = new Log(bc);

    this.httpContext = new AppApplicationContext(getClass());
    this.httpContext.setRealm("Basic realm=\"Branemex@home Homebus\"");

    this.utils = new Utils();
    this.hbAdmin = new HomebusAdmin(bc, this.utils);
    this.xmlParser = new DefinitionXMLParser(this.utils);
    this.servlet = new Servlet(bc, this.hbAdmin, this.httpContext);
    this.settings = new Settings(bc, Activator.log);
    // Builds one OR filter that matches any of the five service classes by objectClass, such as
    // (|(objectClass=A)(objectClass=B)...); each class name comes from a Class object that is
    // loaded on first use and cached in a static field.
    Filter filter = bc.createFilter("(|" + "(objectClass="
        + (configurationAdminClass == null ? (configurationAdminClass = loadClass("org.osgi.service.cm.ConfigurationAdmin")) : configurationAdminClass).getName() + ")" + "("
        + Constants.OBJECTCLASS + "="
        + (metaDataManagerClass == null ? (metaDataManagerClass = loadClass("org.mbs.services.metatype.MetaDataManager")) : metaDataManagerClass).getName() + ")" + "("
        + Constants.OBJECTCLASS + "="
        + (resourceProviderClass == null ? (resourceProviderClass = loadClass("com.zalnoren.util.resprovider.ResourceProvider")) : resourceProviderClass).getName() + ")" + "("
        + Constants.OBJECTCLASS + "="
        + (smartGridServiceClass == null ? (smartGridServiceClass = loadClass("com.branemex.xgw2000.services.gateway.smartgrid.SmartGridService")) : smartGridServiceClass).getName()
        + ")" + "(" + Constants.OBJECTCLASS + "="
        + (simpleLoginClass == null ? (simpleLoginClass = loadClass("com.zalnoren.mbs.services.useradmin.SimpleLogin")) : simpleLoginClass).getName() + ")" + ")");

    // open() calls addingService at once for services that are already registered, so settings,
    // utils and the HTTP context must exist before this line.
    this.serviceTracker = new ServiceTracker(bc, filter, this);
    this.serviceTracker.open();
    this.multicastServer = new MulticastServer(bc);
    cuServer = new CUServer(bc);
    this.settings.multicastServer = this.multicastServer;
    // Created after cuServer because the listener receives bundle events from its constructor on,
    // and its handler sends through Activator.cuServer.
    this.bundleListener = new BundleListenerImpl(bc);
    long t2 = System.currentTimeMillis();
    Activator.log.warning("Homebus Admin bundle started for " + (t2 - t1) + "ms", null);
  }

  /*
   * (non-Javadoc)
   *
   * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
   */
  public void stop(BundleContext bcx) throws Exception {
    long t1 = System.currentTimeMillis();

    // The listener goes first, so no later bundle event can try to send through a CU server that
    // is being shut down.
    this.bundleListener.destroy();
    this.bundleListener = null;
    this.multicastServer.destroy();
    this.multicastServer = null;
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
    // After the admin: closing its trackers removes the appliances, which sends "removed".
    cuServer.destroy();
    cuServer = null;
    this.utils = null;
    this.httpContext = null;
    long t2 = System.currentTimeMillis();
    if (Activator.log != null) {
      Activator.log.warning("Homebus Admin bundle stopped for " + (t2 - t1) + "ms", null);
      Activator.log.close();
      Activator.log = null;
    }
    this.bc = null;
  }

  /**
   * Routes the service to its consumer by the first type it matches in this else-if chain.
   * Returning the object makes the tracker keep it and pass the same object to removedService.
   */
  public Object addingService(ServiceReference reference) {
    Object service = this.bc.getService(reference);
    if (service instanceof ConfigurationAdmin) {
      this.settings.setConfigurationAdmin((ConfigurationAdmin) service);
    } else if (service instanceof MetaDataManager) {
      this.utils.setMetaDataManager((MetaDataManager) service);
    } else if (service instanceof ResourceProvider) {
      setResourceProvider((ResourceProvider) service);
    } else if (service instanceof SimpleLogin) {
      this.httpContext.setSimpleLogin((SimpleLogin) service);
    } else if (service instanceof SmartGridService) {
      smartGridService = (SmartGridService) service;
    }
    return service;
  }

  /**
   * Property changes of a tracked service are ignored, and consumers keep the same object.
   */
  public void modifiedService(ServiceReference reference, Object service) {

  }

  /**
   * Mirrors addingService and clears the same slot, so consumers stop using a departed service.
   */
  public void removedService(ServiceReference reference, Object service) {
    if (service instanceof ConfigurationAdmin) {
      this.settings.setConfigurationAdmin(null);
    } else if (service instanceof MetaDataManager) {
      this.utils.setMetaDataManager(null);
    } else if (service instanceof ResourceProvider) {
      setResourceProvider(null);
    } else if (service instanceof SimpleLogin) {
      this.httpContext.setSimpleLogin(null);
    } else if (service instanceof SmartGridService) {
      Activator.smartGridService = null;
    }
  }

  /**
   * Sets the ResourceProvider to this driver.
   *
   * @param rp
   *            the ResourceProvider object
   */
  private void setResourceProvider(ResourceProvider rp) {
    // Stored statically and also pushed to the admin and the parser; the null checks skip either
    // one that is not set.
    Activator.resourceProvider = rp;
    if (this.hbAdmin != null) {
      this.hbAdmin.setResourceProvider(rp);
    }
    if (this.xmlParser != null) {
      this.xmlParser.setResourceProvider(rp);
    }
  }

  public static void dump(String message) {
    Settings.dump(message);
  }

  static Class configurationAdminClass;
  static Class metaDataManagerClass;
  static Class resourceProviderClass;
  static Class smartGridServiceClass;
  static Class simpleLoginClass;

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, so a missing service class fails start
   * with an Error.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
