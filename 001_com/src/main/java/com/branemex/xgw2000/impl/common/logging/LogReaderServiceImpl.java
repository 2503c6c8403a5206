/*
 * A single instance built with the bundle context and queue acts as the factory, while getService
 * creates a bare reader for each requesting bundle and adds it to the shared static reader list.
 * Each reader keeps its own listener list, and the static counter holds the total number of
 * listeners across all readers. notify gathers every listener under the reader-list lock, starts
 * or stops the dispatcher depending on whether any listener exists, and queues one event per
 * listener after releasing the lock. close sets the reader list to null, after which the listener
 * and unget methods return at once.
 */
package com.branemex.xgw2000.impl.common.logging;

import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;

/**
 * Service factory for the LogReaderService. Every requesting bundle gets its
 * own reader; the registered LogListeners are notified about new log entries
 * through a dispatcher thread.
 */

public class LogReaderServiceImpl implements LogReaderService, ServiceFactory {

  /**
   * Per-reader listeners, created on the first add; null means this reader has none.
   */
  private Vector listeners;
  /**
   * Sum of all readers' listener counts; notify sizes its array from it, so every add or remove
   * must adjust it by exactly one.
   */
  protected static int counter = 0;
  private static Vector logReaders;
  private static BasicLogQueue logQueue;
  protected static LogEntryDispatcher eventDispatcher;
  protected static BundleContext bc;

  /**
   * Resets the counter and replaces the static reader list and queue, so a second instance built
   * this way drops all readers registered before it.
   */
  public LogReaderServiceImpl(BundleContext bCtx, BasicLogQueue logQueue) {
    counter = 0;
    bc = bCtx;
    this.logReaders = new Vector(0,2);
    this.logQueue = logQueue;
  }

  public LogReaderServiceImpl() {

  }

  public static void close() {
    synchronized (logReaders) {

      counter = 0;
      logReaders = null;
    }
    if (eventDispatcher != null) {
      eventDispatcher.stopIt();
      eventDispatcher = null;
    }
  }

  /**
   * Only readers handed out by getService and still listed may add listeners. isListenerPresent
   * searches every reader, so a listener is counted once overall: if reader A has L and reader B
   * adds L, B's call is ignored and counter stays 1.
   */
  public void addLogListener(LogListener l) {
    if (logReaders == null) {
      return;
    }
    synchronized (logReaders) {

    if ((logReaders.size() == 0) || (!logReaders.contains(this))) {
      return;
    }

    if (!isListenerPresent(l)) {
      if (listeners == null) {
        listeners = new Vector(10, 1);
      }
      listeners.addElement(l);
      this.counter++;
    }

    }
  }

  public void removeLogListener(LogListener l) {
    if (logReaders == null) {
      return;
    }
    synchronized (logReaders) {
    if ((logReaders.size() == 0) || (!logReaders.contains(this))) {
      return;
    }

    if ((listeners != null) && listeners.removeElement(l)) {
      this.counter--;
    }

    }
  }

  /**
   * Drops the object from every reader and decrements counter once for each list it was removed
   * from.
   */
  protected void removeListener(Object o) {
    if (logReaders == null) {
      return;
    }
    synchronized (logReaders) {
    int size = logReaders.size();
    if (size == 0) {
      return;
    }
    for (int i = 0; i < size; i++) {
      LogReaderServiceImpl lr = (LogReaderServiceImpl)logReaders
          .elementAt(i);
      if ((lr.listeners != null) && lr.listeners.removeElement(o)) {
        counter--;
      }
    }

    }
  }

  public Enumeration getLog() {
    return ((LogQueue)logQueue).getLog();
  }

  public Object getService(Bundle bundle,
      ServiceRegistration serviceRegistration) {
    LogReaderService logReader = new LogReaderServiceImpl();
    synchronized (logReaders) {
      logReaders.addElement(logReader);
    }
    return logReader;
  }

  /**
   * Subtracts the released reader's whole listener count, keeping counter equal to the listeners
   * still reachable.
   */
  public void ungetService(Bundle bundle,
      ServiceRegistration serviceRegistration, Object service) {
    if (logReaders == null) {
      return;
    }
    synchronized (logReaders) {
    if (logReaders.size() == 0) {
      return;
    }
    if (logReaders.removeElement(service)) {
      if (((LogReaderServiceImpl)service).listeners != null) {
        counter -= ((LogReaderServiceImpl)service).listeners.size();
      }
    }

    }
  }

  /**
   * Example: readers holding 2 and 1 listeners give counter 3, a 3-slot array and three {entry,
   * listener} events.
   */
  protected void notify(LogEntryImpl logEntry) {

    Object[] list;
    synchronized (logReaders) {

    if (counter == 0) {
      if (eventDispatcher != null) {
        eventDispatcher.stopIt();
        eventDispatcher = null;
      }
      return;
    } else if (eventDispatcher == null) {
      eventDispatcher = new LogEntryDispatcher(this);
      eventDispatcher.start();
    }
    int off = 0;
    list = new Object[counter];
    int size = logReaders.size();
    for (int i = 0; (i < size) && (off < counter); i++) {
      LogReaderServiceImpl logReader = (LogReaderServiceImpl)logReaders
          .elementAt(i);
      if (logReader.listeners != null) {
        for (int j = 0; j < logReader.listeners.size(); j++) {
          list[off++] = logReader.listeners.elementAt(j);
        }
      }
    }

    }

    // Read into a local because close or another notify can null the static field once the lock is
    // released.
    LogEntryDispatcher eventDispatcherTmp = eventDispatcher;
    if (eventDispatcherTmp != null) {
      for (int i = 0; i < list.length; i++) {
        eventDispatcherTmp.addEvent(new Object[] {logEntry, list[i]});
      }
    }
  }

  /**
   * Callers hold the logReaders lock while it walks the readers.
   */
  protected static boolean isListenerPresent(Object listener) {
    for (int i = 0; i < logReaders.size(); i++) {
      LogReaderServiceImpl logReader = (LogReaderServiceImpl)logReaders
          .elementAt(i);
      if ((logReader.listeners != null) && logReader.listeners.contains(listener)) {
        return true;
      }
    }
    return false;
  }
}
