/*
 * Switches a gateway between online and offline mode from Configuration Admin settings and, while
 * offline, sets the gateway clock from group messages. The bundle registers itself as a
 * ManagedService under PID; each configuration update carrying an isOffline Boolean flips the
 * mode. Going offline also registers the same object as an EHS group-message listener, and going
 * online unregisters it. The current mode is copied into a JVM system property, which is removed
 * on stop.
 */
package com.branemex.xgw2000.impl.gateway.gwconf;

import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Hashtable;

import org.mbs.services.cu.ControlUnitAdmin;
import org.mbs.services.ehs.EHSGroupMessagesListener;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class BranemexGWConfActivator implements BundleActivator, EHSGroupMessagesListener, ManagedService
{
  private BundleContext bc;
  private ServiceRegistration managedServiceReg;
  private ServiceRegistration groupReg;
  private Log log;
  
  /**
   * Changed only by updated, or read by start when that method runs; both are synchronized on this
   * activator.
   */
  private boolean isOffline = false;
  
  public static String PID = "branemex.gateway.conf.pid";
  public static String IS_OFFLINE_PROP = "isOffline";
  public static String SYSTEM_PROP = "branemex.isoffline";
  
  // class loading
  static Class managedServiceClass;
  static Class ehsGroupMessagesListenerClass;
  static Class controlUnitAdminClass;

  public synchronized void start(BundleContext bc) throws Exception
  {
    this.bc = bc;
    this.log = new Log(bc);
    
    Hashtable props = new Hashtable(3);
    props.put("service.pid", PID);
    
    // start is synchronized, as is updated, so a configuration callback arriving right after this
    // registration waits until start has finished.
    managedServiceReg = bc.registerService((managedServiceClass == null ? (managedServiceClass = loadClass("org.osgi.service.cm.ManagedService")) : managedServiceClass).getName(), this, props);
    // The listener and the system property are set up here only when isOffline already holds true.
    if(isOffline){
      groupReg = bc.registerService((ehsGroupMessagesListenerClass == null ? (ehsGroupMessagesListenerClass = loadClass("org.mbs.services.ehs.EHSGroupMessagesListener")) : ehsGroupMessagesListenerClass).getName(), this, null);
    
      System.getProperties().put(SYSTEM_PROP, (isOffline ? "true" : "false"));
    }
    
    log.info("[Gateway Admin] Setting the Gateway to " + (isOffline ? "OFFLINE" : "ONLINE") + " mode.");
  }

  public void stop(BundleContext context) throws Exception
  {
    // Clears the mode flag before the services are withdrawn, so the system property is absent
    // whenever the bundle is stopped.
    System.getProperties().remove(SYSTEM_PROP);
    
    managedServiceReg.unregister();
    managedServiceReg = null;
    
    // groupReg is null unless offline mode registered the listener.
    if(groupReg != null){
      groupReg.unregister();
      groupReg = null;
    }
    
    log.close();
    log = null;
  }
  
  public void groupMessageReceived(byte[] group_message)
  {
    // Only 10-byte messages whose bytes 2 and 3 are 0x11 and 0xC0 are handled; any other message
    // is ignored.
    if(group_message.length == 10 && (((group_message[2] & 0xff) == 0x11) && ((group_message[3] & 0xff) == 0xc0)))
    {
      // set the time
      ServiceReference cuRef = bc.getServiceReference((controlUnitAdminClass == null ? (controlUnitAdminClass = loadClass("org.mbs.services.cu.ControlUnitAdmin")) : controlUnitAdminClass).getName());
      if(cuRef != null) {
        ControlUnitAdmin cuAdmin = (ControlUnitAdmin)bc.getService(cuRef);
        try{
            // The last three bytes hold hour, minute and second in that order, e.g. bytes 7, 8, 9
            // = 30, 15, 12 set 12:15:30.
            cuAdmin.invokeAction("TIME_MANAGER",
                   "com.branemex.xgw2000.impl.common.gwadmin.timemngr.pid",
                   "setTime",
                   new Object[]{
                      new Byte(group_message[group_message.length - 1]),      // h
                      new Byte(group_message[group_message.length - 2]),      // m
                      new Byte(group_message[group_message.length - 3])});   // s
            log.info("[Gateway Admin] Gateway time is set to " + group_message[group_message.length - 1] + ":" + group_message[group_message.length - 2] + ":" + group_message[group_message.length - 3]);
        } catch(Exception e){
          log.error("[Gateway Admin] Cannot set the Gateway time: " + e.toString(), e);
        } finally {
          // Released in finally so the service reference is returned whether invokeAction succeeds
          // or throws.
          bc.ungetService(cuRef);
        }
      } else {
        log.error("[Gateway Admin] Cannot set the time of the Gateway - the CU Admin service is missing.", null);
      }
    }
  }
  
  public synchronized void updated(Dictionary props) throws ConfigurationException
  {
    // props is null while no configuration exists for the PID
    Boolean b = props == null ? null : (Boolean)props.get(IS_OFFLINE_PROP);
    // A missing key, or a null props, leaves the mode unchanged.
    if(b != null) {
      boolean tmpB = b.booleanValue();
      // Repeating the current value does nothing, so the listener is never registered twice.
      if(tmpB != isOffline) {
        isOffline = tmpB;
        if(isOffline){
          groupReg = bc.registerService(((ehsGroupMessagesListenerClass == null ? (ehsGroupMessagesListenerClass = loadClass("org.mbs.services.ehs.EHSGroupMessagesListener")) : ehsGroupMessagesListenerClass)).getName(), this, null);
        } else {
          groupReg.unregister();
          groupReg = null;
        }
        
        log.info("[Gateway Admin] Setting the Gateway to " + (isOffline ? "OFFLINE" : "ONLINE") + " mode.");

        System.getProperties().put(SYSTEM_PROP, (isOffline ? "true" : "false"));
      }
    }
  }
  
  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError, letting callers use it
   * inline without a try block.
   */
  static Class loadClass(String className){
    try{
      return Class.forName(className);
    }catch(ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
