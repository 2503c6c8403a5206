/*
 * Delivers locale changes to every tracked LocaleListener on a background thread, coalescing
 * bursts so that only the newest event is delivered once a run finishes. postEvent records the
 * latest Locale and flag under sync and starts a Dispatcher only when none is running.
 * notifiyListeners reads that pair and calls each listener while holding the listeners lock. It
 * then repeats if a newer event arrived meanwhile.
 */
package com.branemex.xgw2000.impl.gateway.locale;

import com.branemex.xgw2000.services.gateway.locale.LocaleListener;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Locale;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class LocaleEventDispatcher implements ServiceTrackerCustomizer {
  private Object sync = new Object();
  private Locale event;
  /**
   * Bit mask of LocaleServiceImpl.UPDATE_COUNTRY and UPDATE_LANGUAGE that selects which listener
   * callbacks are made.
   */
  private int flag;
  private BundleContext bc;
  private Log log;
  private ThreadPoolManager thpm;
  /**
   * True while a Dispatcher run is in progress; read and written only under sync.
   */
  private boolean isNotifing = false;

  public LocaleEventDispatcher(BundleContext bc, Log log) {
    this.bc = bc;
    this.log = log;
  }

  public void setThreadPoolManager(ThreadPoolManager thpm) {
    this.thpm = thpm;
  }

  Vector listeners;

  public Object addingService(ServiceReference reference) {
    Object service = bc.getService(reference);

    if (listeners == null) {
      listeners = new Vector();
    }

    synchronized(listeners){
      listeners.addElement(service);
    }

    return service;
  }

  public void modifiedService(ServiceReference reference, Object service) {
  }

  public void removedService(ServiceReference reference, Object service) {
    if (listeners == null) {
      return;
    }

    synchronized(listeners){
      listeners.removeElement(service);
    }
    bc.ungetService(reference);
  }

  public void postEvent(Locale event, int flag){
    try{
      if (listeners == null) {
        return;
      }
      synchronized(sync){ // a running dispatcher picks up the latest event
        // A non-null event equal to the stored one is dropped, even if its flag differs.
        if ( event != null && event.equals(this.event) ){
          return;
        }
        this.event = event;
        this.flag = flag;
        // A run in progress picks up this newer event on its final check, so no second thread is
        // started.
        if ( isNotifing ){
          return;
        }
        isNotifing = true;
      }
      // Without a pool the run still happens, on a dedicated new thread.
      if (thpm == null) {
        log.warning("[LocaleService] ThreadPoolManager unavailable! Using new thread", null);
        new Thread(new Dispatcher(),"LocaleService Event Dispatcher").start();
        return;
      }
      thpm.execute(new Dispatcher(), "LocaleService Event Dispatcher");
    } catch(Throwable t){
      System.out.println("LOCALE SERVICE BUG cannot send event: ");
      t.printStackTrace();
    }
  }

  class Dispatcher implements Runnable {

    public void run() {
      notifiyListeners();
    }

  } // dispatcher
  private void notifiyListeners(){
    LocaleListener listener = null;

    Locale event;
    int flag;
    synchronized( sync ){
      event = this.event;
      flag = this.flag;
    }
    synchronized( listeners ){
      for ( int i = 0, size = listeners.size(); i < size; i++ ) {
        listener = (LocaleListener) listeners.elementAt(i);
        try {
          if ( (flag & LocaleServiceImpl.UPDATE_COUNTRY) != 0 ){
            listener.countryChanged(event);
          }
          if ( (flag & LocaleServiceImpl.UPDATE_LANGUAGE) != 0 ){
            listener.languageChanged(event);
          } else if ( (flag & LocaleServiceImpl.UPDATE_COUNTRY) == 0 ){
            System.out.println("SKIPPED Locale event with flag: "+flag+", event: "+event);
          }
        } catch (Throwable e) {
          e.printStackTrace();
          log.error("[LocaleService] Unexcpected error: "+e, e);
        }
      }
    }

    synchronized(sync){
      // Example: while "de" is being delivered, postEvent("fr") stores fr and returns, so
      // this.event is fr rather than de, isNotifing stays true and the method recurses to deliver
      // fr.
      if ( event == null || event.equals( this.event ) ){
        isNotifing = false;
        return;
      }
    }
    // will go for one more run in same thread
    notifiyListeners();
  } // notfiy

}
