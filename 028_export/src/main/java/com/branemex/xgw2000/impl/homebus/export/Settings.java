package com.branemex.xgw2000.impl.homebus.export;

import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Settings information.
 *
 */
public class Settings
    implements ManagedService {

  public final static String HOMEBUS_PID = "branemex.export.pid" ;

  public static final String TTL_KEY         = "ttl" ; //$NON-NLS-1$
  public static final String INTERVAL_KEY    = "interval" ; //$NON-NLS-1$
  public static final String DEBUG_KEY       = "debug" ; //$NON-NLS-1$
  public static final String LAZY_KEY        = "lazy_init" ; //$NON-NLS-1$
  public static final String VALIDATE_KEY    = "xml_validate" ; //$NON-NLS-1$
  public static final String SEND_ALL_KEY    = "send_all" ; //$NON-NLS-1$
  public static final String SEND_EVENTS_KEY = "send_events" ; //$NON-NLS-1$

  /** TTL/hop-limit of the multicast message. */
  public static Integer TIME_TO_LIVE = null ;

  /**
   * The interval used by the multicast server.
   */
  public static Integer INTERVAL = null ;

  /** Debug flag, if set to true then debug messages are enabled. */
  public static boolean DEBUG        = false ;
  public static boolean LAZY_INIT    = true ;
  public static boolean XML_VALIDATE = true ;
  public static boolean SEND_ALL     = false ;
  public static boolean SEND_EVENTS  = true ;


  /** The associated service registration. */
  private ServiceRegistration configServReg ;


  private ConfigurationAdmin configAdmin;

  protected MulticastServer multicastServer ;

  private BundleContext bc ;

  private static Log log ;


  /**
   * Creates the settings and initializes them with the default values.
   *
   * @param bc  The bundle context.
   * @param log The log reference.
   */
  public Settings (BundleContext bc, Log log) {
    this.bc = bc ;
    Settings.log = log ;
    initDefaults () ;
    }

  public void register () {
    Hashtable dict = new Hashtable (2, 1.0f) ;
    dict.put (Constants.SERVICE_PID, HOMEBUS_PID) ;
    configServReg = bc.registerService ((ManagedService.class).getName (), this, dict) ;
    dump ("created configuration group " + HOMEBUS_PID) ; //$NON-NLS-1$
    }

  public void unregister () {
    if (configServReg!=null) {
      configServReg.unregister () ;
      configServReg = null ;
      }
    }

  /**
   * Unregisters the settings service and releases all references.
   */
  protected void destroy () {
    unregister () ;
    multicastServer = null ;
    configAdmin = null ;
    log = null ;
    bc = null ;
    }



  /**
   * Assigns the config admin service. If the service is available the settings are
   * registered as managed service, if set to null they are unregistered.
   *
   * @param configAdmin The config admin service.
   */
  protected void setConfigurationAdmin (ConfigurationAdmin configAdmin) {
    this.configAdmin = configAdmin ;
    dump ("set config admin "+configAdmin) ; //$NON-NLS-1$
    if (configAdmin!=null) {
      register () ;
      }
    else {
      unregister () ;
      }
    }


  private void initDefaults () {
    TIME_TO_LIVE = new Integer (1) ;
    INTERVAL     = new Integer (60) ;
    DEBUG        = false ;
    LAZY_INIT    = true ;
    XML_VALIDATE = true ;
    SEND_ALL     = true ;
    SEND_EVENTS  = true ;
    saveSettings () ;
    }

  public void updated (Dictionary props)
    throws ConfigurationException {

    dump ("homebus updated config " + props) ; //$NON-NLS-1$

    if (props==null) {
      initDefaults () ;
      }

    else {
      Integer p = (Integer) props.get (TTL_KEY) ;
      if (p!=null && !TIME_TO_LIVE.equals (p)) {
        TIME_TO_LIVE = p ;
        if (multicastServer!=null)
          multicastServer.setTTL (TIME_TO_LIVE) ;
        }

      p = (Integer) props.get (INTERVAL_KEY) ;
      if (p!=null && !INTERVAL.equals (p)) {
        INTERVAL = p ;
        if (multicastServer!=null)
          multicastServer.changedInterval () ;
        }

      DEBUG        = props.get (DEBUG_KEY)!=null ? ((Boolean) props.get (DEBUG_KEY)).booleanValue () : DEBUG ;
      LAZY_INIT    = props.get (LAZY_KEY)!=null ? ((Boolean) props.get (LAZY_KEY)).booleanValue () : LAZY_INIT ;
      XML_VALIDATE = props.get (VALIDATE_KEY)!=null ? ((Boolean) props.get (VALIDATE_KEY)).booleanValue () : XML_VALIDATE ;
      SEND_ALL     = props.get (SEND_ALL_KEY)!=null ? ((Boolean) props.get (SEND_ALL_KEY)).booleanValue () : SEND_ALL ;
      SEND_EVENTS  = props.get (SEND_EVENTS_KEY)!=null ? ((Boolean) props.get (SEND_EVENTS_KEY)).booleanValue () : SEND_EVENTS ;
      }
    }


  public void saveSettings () {
    if (configAdmin==null)
      return ;

    Hashtable props = new Hashtable (3, 1.0f) ;
    props.put (TTL_KEY, TIME_TO_LIVE) ;
    props.put (INTERVAL_KEY, INTERVAL) ;
    props.put (DEBUG_KEY, DEBUG ? Boolean.TRUE : Boolean.FALSE) ;
    props.put (LAZY_KEY, LAZY_INIT ? Boolean.TRUE : Boolean.FALSE) ;
    props.put (VALIDATE_KEY, XML_VALIDATE ? Boolean.TRUE : Boolean.FALSE) ;
    props.put (SEND_ALL_KEY, SEND_ALL ? Boolean.TRUE : Boolean.FALSE) ;
    props.put (SEND_EVENTS_KEY, SEND_EVENTS ? Boolean.TRUE : Boolean.FALSE) ;
    try {
      Configuration c = configAdmin.getConfiguration (HOMEBUS_PID) ;
      c.update (props) ;
      dump ("saved config properties") ;
      } catch (IOException e) {
      error ("error while saving config properties", e) ;
      }
    }


  /** Dumps a trace message to the standard output and to the log reference. */
  public static void dump (String message) {
    if (DEBUG)
      System.out.println ("Homebus:" + message) ; //$NON-NLS-1$
    if (log!=null && log.getDebug ())
      log.debug ("Homebus: " + message, null) ; //$NON-NLS-1$
    }


  /** Dumps a warning message to the log reference. */
  public static void warning (String message) {
    if (log!=null)
      log.warning ("Homebus: " + message, null) ; //$NON-NLS-1$
    }


  /** Dumps an error message to the standard output and to the log reference. */
  public static void error (String message, Throwable e) {
    if (log!=null)
      log.error (message, e) ;
    System.out.println ("Homebus:" + message) ; //$NON-NLS-1$
    e.printStackTrace () ;
    }

}
