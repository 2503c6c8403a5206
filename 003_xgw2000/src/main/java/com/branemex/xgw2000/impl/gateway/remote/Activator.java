package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.gateway.remote.status.BranemexStatusInfo;
import com.branemex.xgw2000.gateway.remote.status.BranemexStatusProvider;
import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.branemex.xgw2000.services.gateway.infoservice.InfoService;
import com.branemex.xgw2000.services.gateway.locale.LocaleService;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.resprovider.ResourceProvider;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.http.HttpService;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Activator of the remote bundle.
 * 
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer, BranemexStatusProvider, ManagedService {
  /**
   * Indicates whether this is the RWE release.
   */
  protected static final boolean RWE_RELEASE = Boolean.getBoolean("branemex.rwe.release");
  /**
   * The date format.
   */
  protected static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
  /**
   * The webadmin.
   */
  private static final String[] webadmin = { "webadmin" };
  /**
   * The initialSettings location.
   */
  private static final String initLocation = System.getProperty("branemex.init.file", "/dynamic/init");

  /**
   * The bundle context.
   */
  protected static BundleContext bc;
  /**
   *	The Activators navigation.
   */
  private XGWNavigationImpl navigation;
  /**
   *	The Activators authenticator.
   */
  private RemoteAuthenticatorImpl authenticator;
  /**
   *	The Activators XWGLogin.
   */
  private XGWLoginImpl login;
  /**
   *	The Activators XGWTimeDateTracker.
   */
  private XGWTimeDateTracker timedate;
  /**
   *	The Activators XGWLocaleTracker.
   */
  private XGWLocaleTracker locale;
  /**
   *	The Activators XGWNetworkTracker.
   */
  private XGWNetworkTracker network;
  /**
   *	The Activators XGWMiscSettingsTracker.
   */
  private XGWMiscSettingsTracker misc;
  /**
   *	The Activators XGWDeviceAdminTracker.
   */
  private XGWDeviceAdminTracker deviceAdmin;
  /**
   *	The Activators XGWInfoServiceTracker.
   */
  private XGWInfoServiceTracker infoService;
  /**
   *	The Activators XGWResourceTracker.
   */
  private XGWResourceTracker res;
  /**
   *	The Activators XGWSmartGridTracker.
   */
  private XGWSmartGridTracker smart;

  /**
   *	The Activators XGWBackendTracker.
   */
  private XGWBackendTracker backendTracker;

  /**
   *	The Activators ServiceTracker.
   */
  private ServiceTracker tracker;
  /**
   *	The Activators HttpService.
   */
  private HttpService httpService;
  /**
   *	The Activators Log.
   */
  protected static Log log;
  /**
   *	The Activators ResourceProvider.
   */
  protected static ResourceProvider resProvider;
  /**
   *	The Activators ServiceReference for LocaleService.
   */
  protected ServiceReference localeServiceRef;
  /**
   *	The Activators LocaleService.
   */
  protected static LocaleService localeService;
  /**
   *	The Activators ServiceReference for InfoService.
   */
  protected ServiceReference infoRef;
  /**
   *	The Activators InfoService.
   */
  protected static InfoService infoSrve;
  /**
   *	The Activators ServiceReference for ThreadPoolManager.
   */
  protected ServiceReference threadPoolRef;
  /**
   *	The Activators ThreadPoolManager.
   */
  protected static ThreadPoolManager threadPool;
  /**
   *	The Activators ServiceRegistration.
   */
  protected ServiceRegistration reg;

  /**
   * Cache the most used ints.
   */
  private static HashIntObjNS intCache = new HashIntObjNS(80);

  static {
    // getInteger depends on this range. Only -3 through 59 (63 values) are put into the cache.
    for (int i = -3; i < 60; i++) {
      intCache.put(i, new Integer(i));
    }
  }

  /**
   * Lazily loaded classes whose names are used for the filter and the registration.
   */
  static Class managedControlUnitClass;
  /**
   * These start out null and are filled on first use, inside the CU_FILTER initializer or in
   * start.
   */
  static Class httpServiceClass;
  static Class localeServiceClass;
  static Class infoServiceClass;
  static Class threadPoolManagerClass;
  static Class resourceProviderClass;
  static Class managedServiceClass;

  /**
   * Filter matching the EHS control units and the services used by this bundle.
   */
  private static final String CU_FILTER = new StringBuffer()
          .append("(|")
          .append("(&")
          .append("(").append("device.type=ehs)").append("(").append("objectClass=").append((managedControlUnitClass == null
                  ? (managedControlUnitClass = classForName("org.mbs.services.cu.spi.ManagedControlUnit"))
                  : managedControlUnitClass).getName()).append("))")
          .append("(").append("objectClass=").append((httpServiceClass == null
          ? (httpServiceClass = classForName("org.osgi.service.http.HttpService"))
          : httpServiceClass).getName()).append(")")
          .append("(").append("objectClass=").append((localeServiceClass == null
          ? (localeServiceClass = classForName("com.branemex.xgw2000.services.gateway.locale.LocaleService"))
          : localeServiceClass).getName()).append(")")
          .append("(").append("objectClass=").append((infoServiceClass == null
          ? (infoServiceClass = classForName("com.branemex.xgw2000.services.gateway.infoservice.InfoService"))
          : infoServiceClass).getName()).append(")")
          .append("(").append("objectClass=").append((threadPoolManagerClass == null
          ? (threadPoolManagerClass = classForName("com.zalnoren.util.threadpool.ThreadPoolManager"))
          : threadPoolManagerClass).getName()).append(")")
          .append("(").append("objectClass=").append((resourceProviderClass == null
          ? (resourceProviderClass = classForName("com.zalnoren.util.resprovider.ResourceProvider"))
          : resourceProviderClass).getName()).append(")")
          .append(")")
          .toString();

  /**
   * A list with the status info providers.
   */
  private static ArrayList statusInfoProviders = new ArrayList(10);

  /**
   * Creates activator.
   */
  public Activator() {
  }

  /**
   * Starts this bundle.
   * @param context Framework context.
   * @throws Exception
   */
  public void start(BundleContext context) throws Exception {
    // Static fields are shared by every caller of the static helpers. They must be set before the
    // tracker opens, because addingService reads bc and log.
    this.bc = context;
    this.log = new Log(context);
    navigation = new XGWNavigationImpl(bc);
    authenticator = new RemoteAuthenticatorImpl(bc);
    this.network = new XGWNetworkTracker(bc);
    this.login = new XGWLoginImpl(bc);

    this.timedate = new XGWTimeDateTracker(bc);
    this.misc = new XGWMiscSettingsTracker(bc);
    this.deviceAdmin = new XGWDeviceAdminTracker(bc);
    this.infoService = new XGWInfoServiceTracker(bc);
    this.locale = new XGWLocaleTracker(bc);
    this.res = new XGWResourceTracker(bc);
    this.smart = new XGWSmartGridTracker(bc);
    this.backendTracker = new XGWBackendTracker(bc);

    // One customizer handles everything: control units with device.type=ehs, and the HttpService,
    // LocaleService, InfoService, ThreadPoolManager and ResourceProvider services.
    tracker = new ServiceTracker(bc, bc.createFilter(CU_FILTER), this);
    // Opening calls addingService for services already registered, so every field used there must
    // be set before this line.
    tracker.open();
    Hashtable props = new Hashtable(3);
    // Configuration Admin delivers configuration for this PID through updated().
    props.put(Constants.SERVICE_PID, "branemex.remote.update.config");
    this.reg = bc.registerService((managedServiceClass == null
            ? (managedServiceClass = classForName("org.osgi.service.cm.ManagedService"))
            : managedServiceClass).getName(), this, props);
    // With priority Integer.MIN_VALUE this provider goes ahead of every provider with a higher
    // priority.
    Activator.addStatusInfoProvider(this);
  }

  /**
   * Stops this bundle.
   * @param context Framework context.
   * @throws Exception
   */
  public void stop(BundleContext context) throws Exception {
    // Unregistering first stops further updated() calls while the trackers are closing.
    reg.unregister();
    Activator.removeStatusInfoProvider(this);
    if (navigation != null) {
      navigation.close();
      navigation = null;
    }
    if (login != null) {
      login.close();
      login = null;
    }
    if (authenticator != null) {
      authenticator.close();
      authenticator = null;
    }
    if (timedate != null) {
      timedate.close();
      timedate = null;
    }
    if (network != null) {
      network.close();
      network = null;
    }
    if (locale != null) {
      locale.close();
      locale = null;
    }
    if (deviceAdmin != null) {
      deviceAdmin.close();
      deviceAdmin = null;
    }
    if (infoService != null) {
      infoService.close();
      infoService = null;
    }
    if (misc != null) {
      misc.close();
      misc = null;
    }
    if (res != null) {
      res.close();
      res = null;
    }
    if (smart != null) {
      smart.close();
      smart = null;
    }
    if (backendTracker != null) {
      backendTracker.close();
      backendTracker = null;
    }
    // Closing the tracker calls removedService for each service it still tracks, so it is done
    // last.
    tracker.close();
    tracker = null;
  }

  /**
   * Sets the initialized status to file.
   * @param initialized whether initialized or not.
   */
  public static void setInitilized(boolean initialized) {
    if (initialized) {
      try {
        // Only the existence of the file counts; the single zero byte written is never read.
        FileOutputStream fos = new FileOutputStream(initLocation);
        try {
          fos.write(0);
          fos.flush();
        } finally {
          fos.close();
        }
      } catch (Throwable t) {
        t.printStackTrace();
        throw new RuntimeException(t.toString());
      }
    } else {
      File f = new File(initLocation);
      if (f.exists()) {
        // The result of delete is ignored.
        f.delete();
      }
    }
  }

  /**
   * Returns whether the gateway is initialized or not.
   * @return whether the gateway is initialized or not.
   */
  public static boolean isInitialized() {
    // The path comes from the branemex.init.file system property and defaults to /dynamic/init.
    return new File(initLocation).exists();
  }

  /**
   * {@inheritDoc}
   */
  public Object addingService(ServiceReference reference) {
    Object service = bc.getService(reference);
    // For ResourceProvider, HttpService, LocaleService and InfoService the first one seen is kept.
    // Later ones are still tracked but not used.
    if (service instanceof ResourceProvider && resProvider == null) {
      resProvider = (ResourceProvider) service;
    } else if (service instanceof HttpService && httpService == null) {
      httpService = (HttpService) service;
      try {
        // If registration fails, the error is printed and httpService stays set.
        httpService.registerServlet("/upload", new UploadServletImpl(bc, log), null, null);
      } catch (Throwable t) {
        t.printStackTrace();
      }
    } else if (service instanceof LocaleService && localeService == null) {
      localeServiceRef = reference;
      localeService = (LocaleService) service;
    } else if (service instanceof InfoService && infoSrve == null) {
      infoRef = reference;
      infoSrve = (InfoService) service;
    }
    // Unlike the checks above, this one is not guarded: each ThreadPoolManager that arrives
    // replaces the previous one.
    if (service instanceof ThreadPoolManager) {
      threadPoolRef = reference;
      threadPool = (ThreadPoolManager) service;
    }
    // Returning a non-null object keeps the reference tracked, including control units that
    // matched no branch above.
    return service;
  }

  /**
   * {@inheritDoc}
   */
  public void modifiedService(ServiceReference reference, Object service) {
  }

  /**
   * {@inheritDoc}
   */
  public void removedService(ServiceReference reference, Object service) {
    String type = (String) reference.getProperty("device.type");
    if (type != null) {
      bc.ungetService(reference);
      return;
    }
    if (service instanceof ResourceProvider && resProvider == service) {
      resProvider = null;
    }
    if (service instanceof HttpService && httpService == service) {
      httpService.unregister("/upload");
      httpService = null;
    }
    if (service instanceof LocaleService && localeService == service) {
      localeServiceRef = null;
      localeService = null;
    }
    if (service instanceof InfoService && infoSrve == service) {
      infoRef = null;
      infoSrve = null;
    }
    if (service instanceof ThreadPoolManager && threadPool == service) {
      threadPoolRef = null;
      threadPool = null;
    }
    bc.ungetService(reference);
  }

  /**
   * Returns the integer object as object.
   * @param integer the integer.
   * @return the object.
   */
  public static Integer getInteger(int integer) {
    // Only values put in by the static block (-3 to 59) are stored in the cache.
    return (Integer) intCache.get(integer);
  }

  /**
   * Adds the provider with its priority.
   * @param provider the provider to add.
   */
  public static void addStatusInfoProvider(BranemexStatusProvider provider) {
    // Keeps the list in ascending priority. A provider goes before the first one with a strictly
    // greater priority, so equal priorities keep their insertion order. Example: adding a 5 to [0,
    // 5, 5, 9] puts it at index 3, ahead of the 9.
    for (int i = 0; i < statusInfoProviders.size(); i++) {
      BranemexStatusProvider current = (BranemexStatusProvider) statusInfoProviders.get(i);
      if (provider.getPriority() < current.getPriority()) {
        // every bigger priority
        statusInfoProviders.add(i, provider);
        return;
      }
    }
    // priority is max possible
    statusInfoProviders.add(provider);
  }

  /**
   * Removes the provider from the list.
   * @param provider the provider to remove.
   */
  public static void removeStatusInfoProvider(BranemexStatusProvider provider) {
    // Matched with equals; only the first occurrence is removed.
    statusInfoProviders.remove(provider);
  }

  /**
   * {@inheritDoc}
   */
  public int getPriority() {
    return Integer.MIN_VALUE;
  }

  /**
   * {@inheritDoc}
   */
  public BranemexStatusInfo getStatusInfo() {
    // getResource needs resProvider, so no status is produced without it. getAllStatusInfo skips
    // null results.
    if (resProvider == null) {
      return null;
    }
    String title = getResource("browser.title.message");
    Map[] data = new Map[3];
    data[0] = new HashMap(2);
    // Each entry is a single-pair map whose key is a localized label taken from the webadmin
    // resources.
    data[0].put(getResource("gw.release.version"), GWUtils.getReleaseVersion());
    data[1] = new HashMap(2);
    // status.1 is shown when connected to the internet, status.0 when not.
    data[1].put(getResource("gw.status"), CommonUtils.isConnectedToInternet() ? getResource("status.1") : getResource("status.0"));
    data[2] = new HashMap(2);
    data[2].put(getResource("label.type"), GWUtils.getDeviceCategory());
    return new BranemexStatusInfo(title, data);
  }

  /**
   * {@inheritDoc}
   */
  public String getRequiredRole() {
    // A null role makes this status visible to every user.
    return null;
  }

  /**
   * Returns all status info.
   * @param ua the userAdmin.
   * @param user the currently logged in user.
   * @return the status info.
   */
  public static BranemexStatusInfo[] getAllStatusInfo(UserAdmin ua, String user) {
    ArrayList statusInfo = new ArrayList(statusInfoProviders.size());
    for (int i = 0; i < statusInfoProviders.size(); i++) {
      BranemexStatusProvider provider = (BranemexStatusProvider) statusInfoProviders.get(i);
      String groupStr = provider.getRequiredRole();
      Group group; 
      // The provider is shown when it needs no role, when the role does not exist in UserAdmin, or
      // when the user is a member of it.
      if (groupStr == null
        || (group = (Group) ua.getRole(groupStr)) == null
        || XGWNavigationImpl.hasMember(group, user)) {
        try {
          BranemexStatusInfo info = provider.getStatusInfo();
          if (info != null) {
            statusInfo.add(info);
          }
        } catch (Throwable t) {
          // A failing provider is only printed and skipped, so the others still appear, in
          // priority order.
          t.printStackTrace();
        }
      }
    }
    // The array is sized to the entries collected and is empty when none qualify.
    BranemexStatusInfo[] toReturn = new BranemexStatusInfo[statusInfo.size()];
    statusInfo.toArray(toReturn);
    return toReturn;
  }

  /**
   * Returns the resource for the key.
   * @param key the key.
   * @return the resource.
   */
  public static String getResource(String key) {
    // Requires resProvider to be set. Callers check it first, as getStatusInfo does.
    return resProvider.getString(webadmin, key);
  }


  /**
   * {@inheritDoc}
   */
  public void updated(Dictionary props) throws ConfigurationException {
    // Configuration Admin passes null when no configuration exists for this PID.
    Settings.update(props);
  }

  /**
   * Loads the class with the given name.
   * @param className the fully qualified class name.
   * @return the loaded class.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // The unchecked error lets this be called from static field initializers. A missing class
      // stops Activator from initializing.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
