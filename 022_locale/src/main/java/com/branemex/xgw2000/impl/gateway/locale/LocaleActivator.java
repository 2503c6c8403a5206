/*
 * Starts and stops the locale bundle by creating a LocaleServiceImpl with a LocaleEventDispatcher
 * and feeding it the language codes from each bundle's Resource-Locale manifest header. The
 * service is registered as both a ManagedService and a LocaleService, alongside a
 * PluggableCommands console group. ConfigurationAdmin, ThreadPoolManager and ResourceProvider are
 * injected through one ServiceTracker as they appear and set back to null as they go.
 * bundleChanged keeps the language set current as bundles are installed, updated or uninstalled,
 * and bundleLangs records which code came from which bundle id.
 */
package com.branemex.xgw2000.impl.gateway.locale;

import com.zalnoren.util.ref.Log;
import com.zalnoren.util.resprovider.ResourceProvider;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class LocaleActivator implements BundleActivator, ServiceTrackerCustomizer,
                           SynchronousBundleListener {

  private BundleContext bc;
  private LocaleServiceImpl localeServ;
  private LocaleEventDispatcher eventDispatcher;
  private ServiceTracker listenersTracker;
  private Log log;
  private ServiceRegistration localeServReg;
  private ServiceRegistration commandsServReg;
  private ServiceRegistration configServReg;
  private ServiceTracker serviceTracker;
  /**
   * Maps a bundle id (as Long) to the language code its manifest declared, so uninstall or update
   * removes exactly the code that bundle added.
   */
  private final Hashtable bundleLangs = new Hashtable();

  public void start(BundleContext bc) throws Exception {
    this.bc = bc;
    this.log = new Log(bc);

    eventDispatcher = new LocaleEventDispatcher(bc, log);
    // The dispatcher is this tracker's customizer, so each registered LocaleListener lands in its
    // listener list; the class is resolved once and cached in a static field.
    Filter listenersFilter = bc.createFilter("(objectClass=" + (localeListenerClass == null ? (localeListenerClass = classForName("com.branemex.xgw2000.services.gateway.locale.LocaleListener")) : localeListenerClass).getName() + ")");
    listenersTracker = new ServiceTracker(bc, listenersFilter, eventDispatcher);
    listenersTracker.open();

    this.localeServ = new LocaleServiceImpl(log, eventDispatcher);

    // Bundles already present are scanned first; after the listener is added, INSTALLED, UPDATED
    // and UNINSTALLED events keep the language set in step.
    processAllBundles(bc);
    bc.addBundleListener(this);

    Hashtable dict = new Hashtable(2, 1F);
    // The pid links this registration to the configuration that ConfigurationAdmin hands to
    // localeServ as a ManagedService.
    dict.put("service.pid", "branemex.locale.pid");
    configServReg = this.bc.registerService((managedServiceClass == null ? (managedServiceClass = classForName("org.osgi.service.cm.ManagedService")) : managedServiceClass).getName(), localeServ, dict);

    // One OR filter matches any of the three dependency types, and addingService tells them apart
    // with instanceof.
    Filter filter = bc.createFilter("(|(objectClass=" + (configurationAdminClass == null ? (configurationAdminClass = classForName("org.osgi.service.cm.ConfigurationAdmin")) : configurationAdminClass).getName() + ")" +
                          "(" + Constants.OBJECTCLASS + "=" + (threadPoolManagerClass == null ? (threadPoolManagerClass = classForName("com.zalnoren.util.threadpool.ThreadPoolManager")) : threadPoolManagerClass).getName() + ")" +
                          "(" + Constants.OBJECTCLASS + "=" + (resourceProviderClass == null ? (resourceProviderClass = classForName("com.zalnoren.util.resprovider.ResourceProvider")) : resourceProviderClass).getName() + "))");
    serviceTracker = new ServiceTracker(bc, filter, this);
    serviceTracker.open();

    // LocaleService is registered after the bundle scan, so it already holds the languages of
    // installed bundles when first published.
    localeServReg = bc.registerService((localeServiceClass == null ? (localeServiceClass = classForName("com.branemex.xgw2000.services.gateway.locale.LocaleService")) : localeServiceClass).getName(),localeServ, null);

    LocaleCommands commands = new LocaleCommands(localeServ);
    // The commands are published with their group name and help text as service properties.
    dict = new Hashtable(6, 0.75F);
    dict.put("description", commands.getGroupHelpMessage());
    dict.put("group", commands.getGroupName());

    commandsServReg = bc.registerService((pluggableCommandsClass == null ? (pluggableCommandsClass = classForName("com.zalnoren.util.pcommands.PluggableCommands")) : pluggableCommandsClass).getName(),commands, dict);
  }

  public void stop(BundleContext bc) throws Exception {
    // Closing a tracker calls removedService for everything it tracks, which resets the injected
    // dependencies and ungets each listener before the registrations below are withdrawn.
    listenersTracker.close();
    serviceTracker.close();
    bc.removeBundleListener(this);
    clearLanguages();

    if (commandsServReg != null) {
      commandsServReg.unregister();
      commandsServReg = null;
    }

    if (configServReg != null) {
      configServReg.unregister();
      configServReg = null;
    }

    if (localeServReg != null) {
      localeServReg.unregister();
      localeServReg = null;
    }

    if (log != null) {
      log.close();
      log = null;
    }

    bc = null;
  }

  /**
   * Gets the service and passes it to the setter matching its type; the returned object is what
   * the tracker later hands to removedService.
   */
  public Object addingService(ServiceReference reference) {
    Object service = bc.getService(reference);
    if (service instanceof ResourceProvider) {
      localeServ.setResProvider((ResourceProvider) service);
    } else if (service instanceof ConfigurationAdmin) {
      localeServ.setConfigAdmin((ConfigurationAdmin) service);
    } else if (service instanceof ThreadPoolManager) {
      eventDispatcher.setThreadPoolManager((ThreadPoolManager) service);
    }

    return service;
  }

  public void modifiedService(ServiceReference reference, Object service) {
    // no action needed
  }

  public void removedService(ServiceReference reference, Object service) {
    // Releases the reference taken by getService in addingService, then resets the matching
    // dependency to null.
    bc.ungetService(reference);
    if (service instanceof ResourceProvider) {
      localeServ.setResProvider(null);
    } else if (service instanceof ConfigurationAdmin) {
      localeServ.setConfigAdmin(null);
    } else if (service instanceof ThreadPoolManager) {
      eventDispatcher.setThreadPoolManager(null);
    }
  }

  public void bundleChanged(BundleEvent event) {
    Bundle bundle = event.getBundle();
    switch (event.getType()) {
      case BundleEvent.INSTALLED:
        processBundle(bundle);
        break;
      case BundleEvent.UNINSTALLED:
        removeBundle(bundle);
        break;
      // An update may change the manifest, so the old code is dropped before the new header is
      // read.
      case BundleEvent.UPDATED:
        removeBundle(bundle);
        processBundle(bundle);
        break;
    }
  }

  /*
   * Looks for bundles in the current system and registers all that
   * specifies Resource-Locale.
   */
  private void processAllBundles(BundleContext bc) {
    Bundle[] allBundles = bc.getBundles();
    for (int i = 0; i < allBundles.length; i++) {
      // skip uninstalled bundles
      if (allBundles[i].getState() != Bundle.UNINSTALLED) {
        processBundle(allBundles[i]);
      }
    }
  }

  /*
   * Retrieves the Resource-Locale for the given bundle and adds it to the
   * languages supported by the LocaleService
   */
  private void processBundle(Bundle bundle) {
    String langCode = getLocaleFromManifest(bundle);
    if (langCode != null) {
      // A repeated bundle id overwrites the earlier code in the map.
      bundleLangs.put(new Long(bundle.getBundleId()), langCode);
      localeServ.addLanguage(langCode);
    }
  }

  /*
   * Removes the Resource-Locale for the given bundle from the
   * languages supported by the LocaleService
   */
  private void removeBundle(Bundle bundle) {
    // Bundles that never declared a language have no entry, so the null result leaves the service
    // untouched.
    String langCode = (String) bundleLangs.remove(new Long(bundle.getBundleId()));
    if (langCode != null) {
      localeServ.removeLanguage(langCode);
    }
  }

  /**
   * Removes all the previously added language codes
   */
  private void clearLanguages() {
    bundleLangs.clear();
    localeServ.clearLanguages();
  }

  /**
   * Returns null when the Resource-Locale header is absent, which processBundle treats as no
   * language.
   */
  private String getLocaleFromManifest(Bundle bundle) {
    Dictionary manifestHeaders = bundle.getHeaders();

    return (String) manifestHeaders.get("Resource-Locale");
  }


  /**
   * Resolves the class names used in start, turning a missing class into NoClassDefFoundError so
   * callers need no checked exception.
   */
  static Class classForName(String className) {
     try {
       return Class.forName(className);
     } catch (ClassNotFoundException e) {
       throw new NoClassDefFoundError(e.getMessage());
     }
  }


  /**
   * Caches for classForName, each filled on first use in start and reused afterwards.
   */
  static Class localeListenerClass;
  static Class managedServiceClass;
  static Class configurationAdminClass;
  static Class threadPoolManagerClass;
  static Class resourceProviderClass;
  static Class localeServiceClass;
  static Class pluggableCommandsClass;

}
