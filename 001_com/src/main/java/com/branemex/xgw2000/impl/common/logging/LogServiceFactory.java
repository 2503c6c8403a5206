/*
 * A factory instance built with the queue stores it in a static field that every instance shares,
 * and getService returns a new instance per requesting bundle that reads that bundle's headers.
 * Each log call builds an entry from the bundle, its version, its resource types and the current
 * time. Standard OSGi log calls go to addSystemLogEntry, and typed calls go to addLogEntry after
 * the type is checked. Reads select by type: 0 uses the system queue through LogQueue, 1 the user
 * queue and 2 the customer queue.
 */
package com.branemex.xgw2000.impl.common.logging;

import com.branemex.xgw2000.services.common.logging.BranemexLogEntry;
import com.branemex.xgw2000.services.common.logging.BranemexLogService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;

public class LogServiceFactory implements ServiceFactory, LogService, BranemexLogService {

  private static BasicLogQueue logQueue;

  //This is needed for the Branemex services.
  private Bundle bundle;
  /**
   * Null when the bundle has no such header.
   */
  private String bundleVersion; //the bundle version as defined in the
                                //Manifest.mf file.
  private String[] resTypes;

  /**
   * The queue is static, so this assignment changes the queue for every existing instance.
   */
  public LogServiceFactory(BasicLogQueue logQueue) {
    this.logQueue = logQueue;
  }

  public LogServiceFactory(Bundle bundle) {
    this.bundle = bundle;
    Dictionary d = bundle.getHeaders();
    bundleVersion = (String)d.get("Bundle-Version");
    // Split on commas, for example "a,b" gives {"a","b"}; StringTokenizer skips empty tokens, so
    // "a,,b" gives two tokens and the array size from countTokens still matches.
    String resType = (String)d.get("Resource-Type");
    if (resType != null) {
      StringTokenizer st = new StringTokenizer(resType, ",");
      int count = st.countTokens();
      resTypes = new String[count];
      int i = 0;
      while (st.hasMoreTokens()) {
        resTypes[i++] = st.nextToken();
      }
    }
  }

  public Object getService(Bundle bundle, ServiceRegistration
      serviceRegistration) {
    // One instance per requesting bundle, so its entries carry that bundle and its headers.
    return (Object)(new LogServiceFactory(bundle));
  }

  /**
   * Nothing is held per bundle, so there is nothing to release.
   */
  public void ungetService(Bundle bundle, ServiceRegistration
      serviceRegistration, Object service) {
  }

  public void log(int level, String message) {
    log(null, level, message, null);
  }

  public void log(int level, String message, Throwable exception) {
    log(null, level, message, exception);
  }

  public void log(ServiceReference sr, int level, String message) {
    log(sr, level, message, null);
  }

  /**
   * On the factory instance itself, bundle, version and resource types are null, so entries logged
   * through it carry none of them.
   */
  public void log(ServiceReference sr, int level, String message, Throwable
    exception) {
    LogEntryImpl le = new LogEntryImpl(bundle, exception, level, message,
        sr, System.currentTimeMillis(), bundleVersion, resTypes);
    logQueue.addSystemLogEntry(le);
  }

  //----------------------------- Branemex services methods ----------------------

  public BranemexLogEntry[] getAllLogEntries(int type) throws IOException {
    // Any type other than 0, 1 or 2 falls through to the exception.
    switch (type) {
      case 0:
        return ((LogQueue)logQueue).getAllLogEntries();
      case 1:
        return logQueue.user.getAllLogEntries();
      case 2:
        return logQueue.customer.getAllLogEntries();
    }
    throw new IllegalArgumentException("Type not supported: " + type + "!");
  }

  public InputStream getAllLogEntriesStream(int type) throws IOException {
    switch (type) {
      case 0:
        return ((LogQueue)logQueue).getAllLogEntriesStream();
      case 1:
        return logQueue.user.getAllLogEntriesStream();
      case 2:
        return logQueue.customer.getAllLogEntriesStream();
    }
    throw new IllegalArgumentException("Type not supported: " + type + "!");
  }

  public int getStorageVersion() {
    return 1;
  }

  public void log(int type, int level, String sourceID, int eventID,
    String message, String[] resValue) {
    log(type, level, sourceID, eventID, message, resValue, null);
  }

  public void log(int type, int level, String sourceID, int eventID,
    String message, String[] resValue, Throwable exception) {
    // Checked before the entry is built, so an unsupported type never reaches the queue.
    if (type != 0 && type != 1 && type != 2) {
      throw new IllegalArgumentException("Type not supported: " + type + "!");
    }
    LogEntryImpl le = new LogEntryImpl(bundle, exception, level, message,
        System.currentTimeMillis(), type, sourceID, eventID, resValue,
        bundleVersion, resTypes);
    logQueue.addLogEntry(le);
  }
}
