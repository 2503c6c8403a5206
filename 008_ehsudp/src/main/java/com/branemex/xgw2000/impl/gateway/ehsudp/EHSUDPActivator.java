package com.branemex.xgw2000.impl.gateway.ehsudp;

import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The bundle activator.
 */
public class EHSUDPActivator implements BundleActivator, ServiceListener {
   /**
    * The log facility.
    */
   protected static Log log;

   private ServiceRegistration conManReg; // connection manager service registration

   EHSUDPConnectionManagerImpl conMan; // connection manager instance

   /**
    * The configuration
    */
   EHSUDPConfiguration config;

   /**
    * The timer service.
    */
   ServiceReference timerRef;
   Timer timer;


   /* --- implementation of BundleActivator interface --- */
   
   /** The bundle context */
   private BundleContext bc;
   
   /**
    * Called when the bundle is started so as this Bundle can initialize itself and start
    * running.
    * 
    * @param bc
    *           the execution context of the bundle being started
    */
   public void start(BundleContext bc) throws Exception {
      // The context is kept because serviceChanged and stop use it to get or release the timer
      // service.
      this.bc = bc;
      log = new Log(bc);
      Hashtable props = new Hashtable(2 + 1);
      // The PID ties this registration to the configuration that Configuration Admin passes to
      // EHSUDPConfiguration.updated.
      props.put(Constants.SERVICE_PID, EHSUDPConfiguration.PID);

      // get timer service (can be missing)
      timerRef = bc.getServiceReference(((timerClass == null) ? (timerClass = loadClass("com.zalnoren.util.timer.Timer"))
            : timerClass).getName());
      // Without a timer service at start, timer stays null until the listener below picks one up.
      if (timerRef != null)
      {
          timer = (Timer) bc.getService(timerRef);
      }
      
      // create the core services
      conMan = new EHSUDPConnectionManagerImpl(bc);
      // The configuration holds the connection manager so that updated can restart it.
      config = new EHSUDPConfiguration(conMan);
      
      // register services
      configReg = bc.registerService(((managedServiceClass == null) ? (managedServiceClass = loadClass("org.osgi.service.cm.ManagedService"))
            : managedServiceClass).getName(), config, props);
      conMan.start();
      // The manager is started before it is published as a ConnectionManager service.
      conManReg = bc.registerService(((connectionManagerClass == null) ? (connectionManagerClass = loadClass("org.mbs.services.ehs.mdriver.ConnectionManager"))
            : connectionManagerClass).getName(), conMan, null);
      
      // add the timer service
      conMan.addTimer(timer);
      
      // start the service listener
      bc.addServiceListener(this, "(objectClass=" + ((timerClass == null) ? (timerClass = loadClass("com.zalnoren.util.timer.Timer"))
            : timerClass).getName() + ')');
   }

   
   /**
    * Called when the bundle is stopped in order to cleanup after itself and to free
    * acquired resources by this Bundle.
    */
   public void stop(BundleContext bundleContext) throws Exception {
      // remove the timer service
      conMan.removeTimer(timer);
      
      // unregister services
      conManReg.unregister();
      conMan.stop();
      configReg.unregister();
      
      // clean up
      configReg = null;
      config = null;
      conMan = null;
      conManReg = null;
      
      // release the timer reference
      if(timerRef != null)
      {
          // Only released when a timer was obtained, either in start or in serviceChanged.
          bc.ungetService(timerRef);
          timerRef = null;
          timer = null;
      }
      
      // clean up trace
      log.close();
      log = null;
   }
   
   /* --- implementation of the ServiceListener service --- */

   /**
    * The configuration service registration.
    */
   private ServiceRegistration configReg;
   
   /**
    * Debug output goes to standard output rather than the log, and only EHSUDPConfiguration.debug
    * turns it on.
    */
   protected static void debug(String message)
   {
       if(EHSUDPConfiguration.debug)
       {
           System.out.print("[EHS via UDP]");
           System.out.println(message);
       }
   }
   
   protected static void info(String message)
   {
       log.info("[EHS via UDP] " + message);
   }
   
   protected static void error(String message, Throwable t)
   {
       log.error("[EHS via UDP] " + message, t);
   }
   
   /**
    * Only Timer events arrive here, because of the filter set in start. One timer is held at a
    * time, and further registrations are ignored while one is held.
    */
   public void serviceChanged(ServiceEvent event)
   {
      ServiceReference ref;

      ref = event.getServiceReference();
      switch (event.getType())
      {
         case ServiceEvent.REGISTERED:
            if (timerRef != null)
            {
               return;
            }
            timerRef = ref;
            timer = (Timer) bc.getService(timerRef);
            conMan.addTimer(timer);
            break;

         case ServiceEvent.UNREGISTERING:
            // Only the held timer is released, so a later REGISTERED event can supply a
            // replacement.
            if (timerRef != null && timerRef.equals(ref))
            {
               bc.ungetService(timerRef);
               conMan.removeTimer(timer);
               timerRef = null;
               timer = null;
            }
            break;
      }
   }

   
   /* --- dynamic class loading --- */
   
   /**
    * Loads a class by name.
    * 
    * @param className
    *           the class name
    * @return the class
    */
   static Class loadClass(String className)
   {
      // A missing class becomes NoClassDefFoundError, an Error, so start fails with it instead of
      // a checked exception.
      try
      {
         // Return the classs object associated with the given class name
         return Class.forName(className);
      }
      catch (ClassNotFoundException ex)
      {
         // Error
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }

   /**
    * Each class is loaded on first use and then reused by later lookups.
    */
   static Class timerClass;
   static Class managedServiceClass;
   static Class connectionManagerClass;

}
