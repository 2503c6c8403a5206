package com.branemex.xgw2000.impl.gateway.infoservice;

import com.branemex.xgw2000.services.common.network.NetworkService;
import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.branemex.xgw2000.services.gateway.infoservice.MailSenderListener;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The registration start up class for the Info Service. Declares the required services.
 * Tracks the DBManager, ThreadPoolManager, Timer, NetworkService and MailSenderListener services.
 */
public class InfoServiceActivator implements BundleActivator, ServiceTrackerCustomizer
{
  /** The custom DB of the info service. */
  private DB db;
  
  /** The DB manger registered in the service registry. */
  private DBManager dbMan;
  
  /** The autotracker of the threadpool, timer, network service, mail sender listeners and DB manager. */
  private ServiceTracker tracker;
  
  /** The DB manger service reference. */
  private ServiceReference dbRef;
  
  /** The bundle context. */
  private BundleContext bc;
  
  /** The service registration handler of InfoService. */
  private ServiceRegistration infoSerReg;
  
  /** The logging methods to be used. */      
  private Log log;
  
  /** The threadpool manger registered in the service registry. */
  private ThreadPoolManager threadPool;
  
  /** The network service registered in the service registry. */
  private NetworkService netService;
  
  /** The threadpool managaer service reference. */
  private ServiceReference threadPoolRef;
  
  /** The network service reference. */
  private ServiceReference netServiceRef;
    
  /** The class implementing the ManagedService interface, responsible for configuration update. */
  private EmailConfig emailConfig;
  
  /** The implementation of the info service. */
  private InfoServiceImpl infoServImpl;

  /** The timer service reference. */
  private ServiceReference timerRef;

  /** The timer manager. */
  private Timer timer;

  /** The timer to activate the ping operation from the xgw. */
  private PingTimer pingTimer;
  
  /** The time of day, in minutes, when the daily ping must be made. */
  private static int pingHour = -1;

  /** Stores the mac address of the GW */
  protected static String MAC_ADDR = System.getProperty("prm.platform.capability.MAC.address","WI:ND:OW:SS:IM:00").replace('-', ':');
  
  /** The flag which is used to print additional debug messages. */
  protected static final boolean debug = Boolean.getBoolean("branemex.gateway.infoservice.debug");

  /** The vector keeping all listeners. */
  private Vector listeners = new Vector(2,2);
  
  /** The vector keeping all listeners references. */
  private Vector listenersRefs = new Vector(2,2);
  
  /** The flag which is used to print all sent and received messages. */
  protected static final boolean print = Boolean.getBoolean("branemex.gateway.infoservice.print");

  /** Filter needed for receiving notifications for registered services for DBManager, ThreadPoolManager, 
   * Timer, NetworkService and MailSenderListener. 
   */
  private final static String FILTER =     
    "(|" +
      "(objectClass=" + ((InfoServiceActivator.dbManagerClass == null) ? (InfoServiceActivator.dbManagerClass = classForName("com.zalnoren.mbs.services.db.DBManager")) : InfoServiceActivator.dbManagerClass).getName() + ")" +
      "(objectClass=" + ((InfoServiceActivator.threadPoolManagerClass == null) ? (InfoServiceActivator.threadPoolManagerClass = classForName("com.zalnoren.util.threadpool.ThreadPoolManager")) : InfoServiceActivator.threadPoolManagerClass).getName() + ")" +
      "(objectClass=" + ((InfoServiceActivator.timerClass == null) ? (InfoServiceActivator.timerClass = classForName("com.zalnoren.util.timer.Timer")) : InfoServiceActivator.timerClass).getName() + ")" +
      "(objectClass=" + ((InfoServiceActivator.networkServiceClass == null) ? (InfoServiceActivator.networkServiceClass = classForName("com.branemex.xgw2000.services.common.network.NetworkService")) : InfoServiceActivator.networkServiceClass).getName() + ")" +
      "(objectClass=" + ((InfoServiceActivator.mailSenderListenerClass == null) ? (InfoServiceActivator.mailSenderListenerClass = classForName("com.branemex.xgw2000.services.gateway.infoservice.MailSenderListener")) : InfoServiceActivator.mailSenderListenerClass).getName() + ")"+
    ")";
  
  /** 
   * Starts the implementation of Info Service. Registers ManagedService for Configuration 
   * and auto tracker for DBManager, ThreadPoolManager, NetworkService, Timer and MailSenderListener services. 
   * 
   * @param bc the bundle context
   */
  public void start(BundleContext bc)  throws Exception
  {
    // bc must be set before the tracker opens, because addingService calls bc.getService.
    this.bc = bc;
    
    log = new Log(bc);
    
    // Configuration Admin may call updated(), and so setPingHour, at any time after this.
    // setPingHour logs, so log is created first. timer may still be null then; only pingHour is
    // kept until the Timer is tracked.
    emailConfig = new EmailConfig(this, bc, log);
    
    // open() calls addingService synchronously for services already registered. The fields passed
    // to the constructor below are therefore filled if those services exist, and null otherwise.
    tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
    tracker.open();
		
    // Passes the service fields as they are now; a service that is not registered yet is passed as
    // null.
    infoServImpl = new InfoServiceImpl(log, netService, emailConfig, db, bc, threadPool, timer, this);
    infoSerReg = bc.registerService(((infoServiceClass == null) ? (infoServiceClass = classForName("com.branemex.xgw2000.services.gateway.infoservice.InfoService")) : infoServiceClass).getName(), infoServImpl, null);    
    
    // A PingTimer created during tracker.open() got a null infoServImpl, because it did not exist
    // yet, so it is set here.
    if (pingTimer != null) {
      pingTimer.setInfoService(infoServImpl);
    }
  }
  
  /** Stops the auto tracker, unregisters the InfoService and the ManagedService and releases the used services.
   * @param bc the bundle context
   */
  public void stop(BundleContext bc)  throws Exception
  {
    ServiceReference ref;
    
    // listeners and listenersRefs are filled in step, so index i gives the reference for the same
    // listener.
    for(int i = 0; i < listenersRefs.size(); i++) {
      ref = (ServiceReference)listenersRefs.elementAt(i);
      bc.ungetService(ref);
    }
    listeners.removeAllElements();
    listenersRefs.removeAllElements();
    
    infoServImpl.cleanUp();
    
    if(infoSerReg != null)
    {
      infoSerReg.unregister();
      infoSerReg = null;      
    }
    
    if(tracker != null)
    {
      // close() calls removedService for every tracked service, which already releases and nulls
      // most fields. The blocks below act only on what is still set.
      tracker.close();
      tracker = null;
    }
    
    if (emailConfig != null)
    {
      emailConfig.cleanConfiguration();
      emailConfig = null;
    }
    
    if (dbMan != null)
    {
      bc.ungetService(dbRef);
      // also delete all reference to this service to assure no usage of this service
      dbRef = null;
      dbMan = null;
    }
    
    if(netService != null){
      bc.ungetService(netServiceRef);
      // also delete all reference to this service to assure no usage of this service
      netServiceRef = null;
      netService = null;
    }
    
    if(threadPool != null){
      bc.ungetService(threadPoolRef);
      // also delete all reference to this service to assure no usage of this service
      threadPoolRef = null;
      threadPool = null;
    }
    
    if(timer != null){
      bc.ungetService(timerRef);
    	 // The ping timer may be registered as one-shot or as periodical, so both are removed.
    	 if( pingTimer != null ) {
	       timer.removeListener(pingTimer, PingTimer.ONE_SHOT);
        timer.removeListener(pingTimer, PingTimer.PERIODICAL);
	      pingTimer = null;
       }
      // also delete all reference to this service to assure no usage of this service
      timerRef = null;
      timer = null;
    }
  }
  
  /**
   * Sends notification to all listeners about mail status
   * @param branemexId the id passed to the listeners
   * @param status the return status for the email action
   */
  protected void sendNotification(int branemexId, int status)
  {
    MailSenderListener listener;
    for(int i = 0; i < listeners.size(); i++) {
    	// Each listener is called in its own try block, so one that throws does not stop the
    	// others being notified.
    	try {
    		listener = (MailSenderListener)listeners.elementAt(i);
    		listener.mailStatusNotification(branemexId, status);
    	} catch(Throwable th) {
        log.error("[InfoService] Error while notifying mail sent status: " + th, th);
      }
    }
  }
  
  /** 
   * Services sensed by the auto tracker can be DB Manager, ThreadPoolManager, Timer, 
   * NetworkService or MailSenderListener.
   * @param serRef - service reference of the sensed service.
   * @return the instance of the service object. 
   */
  public synchronized Object addingService(ServiceReference serRef)
  {
    // The object returned at the end is what the tracker keeps and later passes to removedService.
    Object obj = bc.getService(serRef);
    
    // Only the first DBManager is stored. Later matches fall through to the final return.
    if((obj instanceof DBManager) && (dbMan == null))
    {
      dbRef = serRef;
      dbMan = (DBManager)obj;
      // DB location: ./infoservice in the working directory when branemex.country.file is set.
      // Otherwise it is under mbs.storage.root when branemex.edema is true, else
      // /dynamic/infoservice.
      boolean isWindows = System.getProperty("branemex.country.file") != null;
		  boolean isEdema = Boolean.getBoolean("branemex.edema");
      try
      {
        db = dbMan.getCustomDB("infoservice", isWindows ? new File("./infoservice") : (isEdema ? new File(System.getProperty("mbs.storage.root"), "infoservice"): new File("/dynamic/infoservice")));
      }
      catch (IOException e)
      {
        // On failure db stays null while dbMan is still kept.
        log.error("[InfoService] Cannot get custom db!", e);
      }
      return dbMan;
    }
    else
      if ((obj instanceof ThreadPoolManager)  && (threadPool == null))
      {
        threadPoolRef = serRef;
        threadPool = (ThreadPoolManager)obj;
      }
      else
        if((obj instanceof NetworkService) && (netService == null))
        {
          netServiceRef = serRef;
          netService = (NetworkService)obj;
        }
        else
          if ((obj instanceof Timer)&&(timer == null)) { 
            timerRef = serRef;
            timer = (Timer)obj;
            
            // A ping is scheduled only when a time is configured. The first firing is one-shot,
            // with the delay from calculatePingTime(). During start() infoServImpl may still be
            // null here.
            if(pingHour > -1) {
              pingTimer = new PingTimer(bc, infoServImpl, timer, log);
              // add the generic notify listener to the timer
              timer.addNotifyListener(pingTimer, 
                  5, 
                  0, 
                  calculatePingTime(), 
                  PingTimer.ONE_SHOT);
            }              
            
          }
          // MailSenderListener receive notifications about mail sent status
          else
            if (obj instanceof MailSenderListener) {
            // Any number of MailSenderListeners are collected. The object and its reference are
            // appended together to keep both vectors aligned.
            listeners.addElement(obj);
            listenersRefs.addElement(serRef);          
          }
    return obj;
  }
  
  /** Releases the removed service and deletes the stored references to it.
   * @param serRef - service reference of the removed service.
   * @param obj - the instance of the service object.
   */
  public synchronized void removedService(ServiceReference serRef, Object obj)
  {
    if((obj instanceof DBManager) && (obj == dbMan))
    {
      bc.ungetService(dbRef);
      dbRef = null;
      dbMan = null;
    }
    
    else
      if((obj instanceof NetworkService) && (obj == netService)){
        bc.ungetService(netServiceRef);
        // also delete all reference to this service to assure no usage of this service
        netServiceRef = null;
        netService = null;
      }
      else
        if((obj instanceof ThreadPoolManager) && (obj == threadPool))
        {
          bc.ungetService(threadPoolRef);
          // also delete all reference to this service to assure no usage of this service
          threadPoolRef = null;
          threadPool = null;
        }
        else
          if((obj instanceof Timer) && (obj == timer))
          {
            // The ping timer is removed before the Timer service is released.
            if( pingTimer != null ) {
              timer.removeListener(pingTimer, PingTimer.ONE_SHOT);
              timer.removeListener(pingTimer, PingTimer.PERIODICAL);
              pingTimer = null;
            }
            bc.ungetService(timerRef);
            // also delete all reference to this service to assure no usage of this service
            timerRef = null;
            timer = null;        
          }
          else 
            if (obj instanceof MailSenderListener) {
              bc.ungetService(serRef);
              listeners.removeElement(obj);
              listenersRefs.removeElement(serRef);
            }
            else
            {
              // Services that are not stored in a field are only released.
              bc.ungetService(serRef);
            }
    
  }
  
  public void modifiedService(ServiceReference serRef, Object service)
  {
    //not used
  }
  
  /**
   * Set the ping timer
   * @param hour - the hour when to ping the instance.
   * @param minutes - the minutes for the time of the ping.
   */
  protected synchronized void setPingHour(int hour, int minutes) {
    
    log.info("[InfoService] Must set ping hour at " + hour + ":" + minutes);
    
    // A -1 in either value disables the ping and cancels any scheduled ping timer.
    if(hour == -1 ||
       minutes == -1) {
      
      pingHour = -1;
      
      // cancel the planned timer
      if(timer != null &&
         pingTimer != null) {
        timer.removeListener(pingTimer, PingTimer.ONE_SHOT);
        timer.removeListener(pingTimer, PingTimer.PERIODICAL);
        pingTimer = null;
      }
      
    } else {
      
      // Stored as minutes since midnight. For example, 7:30 gives 450. There is no range check.
      pingHour = hour * 60 + minutes;
      
      // With the Timer tracked, the ping is (re)scheduled here. Otherwise scheduling happens
      // when the Timer service is tracked.
      if(timer != null) {
        
        if(pingTimer != null) {
          timer.removeListener(pingTimer, PingTimer.ONE_SHOT);
          timer.removeListener(pingTimer, PingTimer.PERIODICAL);
        }
        
        pingTimer = null;

        // A fresh one-shot is scheduled so the delay is recomputed for the new time.
        if(timer != null) {
          pingTimer = new PingTimer(bc, infoServImpl, timer, log);
          timer.addNotifyListener(pingTimer, 
              5,
              0, 
              calculatePingTime(), 
              PingTimer.ONE_SHOT);
        }
      }
    }
  }
  
  /**
   * Calculate the time for the ping timer
   */
  private long calculatePingTime() {
    
    // The system property must hold an Integer object for this cast to succeed.
    Integer rebootHour = (Integer)System.getProperties().get("branemex.reboot.hour");
    int rebootCompensateTime;
    
    // A non-zero reboot hour moves the ping 30 minutes earlier, but only for ping hours 2 and 3.
    if(rebootHour != null &&
       rebootHour.intValue() != 0) {
      // 30 minutes in msec
        rebootCompensateTime = -30*60*1000;
    } else {
         // no compensation time
        rebootCompensateTime= 0;
    }
    // the compensation only applies to ping times between 2:00 and 3:59
    if(pingHour/60 != 2 && pingHour/60 != 3) {
      rebootCompensateTime = 0;
    }
    
    // This is the current time of day in ms: the current time plus CommonUtils.getOffset(),
    // taken modulo one day.
    long time = (System.currentTimeMillis() + CommonUtils.getOffset()) % (24*60*60*1000);
    
    // This is the ping time of day in ms. For example, 450 min gives 27,000,000.
    long timeToReboot = pingHour*60*1000;
    
    // normal case the ping time is after actual
    if(timeToReboot + rebootCompensateTime > time) {
        log.info("[InfoService] Adding notify listener after " + (timeToReboot-time+rebootCompensateTime));
        return timeToReboot-time+rebootCompensateTime;
    } else {
        // the ping time is on the next day
        long v = (24*60*60*1000) - time + timeToReboot + rebootCompensateTime;
        log.info("[InfoService] Adding notify listener after " + v);
        return v;
    }
  }

  /** Transfers a String class name into a Class object
   * @param className - the String representation
   * @return Class - the Class represented
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    } catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * These fields have no initializer, so the values stored while FILTER is built earlier in static
   * initialization are kept. Adding "= null" would reset them.
   */
  static Class dbManagerClass;
  static Class threadPoolManagerClass;
  static Class timerClass;
  static Class networkServiceClass;
  static Class mailSenderListenerClass;
  static Class infoServiceClass;
}
