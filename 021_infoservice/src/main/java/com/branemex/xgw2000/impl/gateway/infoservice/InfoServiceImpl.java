/*
 * Watches a fixed set of appliance state variables and turns certain values into notification
 * emails, while keeping per-device data in the DB under "InfoService" paths: activation flags,
 * technical type, fabrication and a bounded list of transmitted faults. The constructor fetches
 * the control unit admin, builds the mail client from the mail client factory and user admin, and
 * only then registers itself as a state variable listener. Each change either mails at once
 * through sendEmail or schedules a CoolingTimerListener on the shared timer. sendEmail checks the
 * global and per-device flags and hands a SendMailThread to the thread pool. cleanUp unregisters
 * the listener and releases the services obtained.
 */
package com.branemex.xgw2000.impl.gateway.infoservice;

import com.branemex.xgw2000.services.common.network.NetworkService;
import com.branemex.xgw2000.services.gateway.infoservice.InfoService;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.mailclient.MailClient;
import com.zalnoren.mbs.services.mailclient.MailClientFactory;
import com.zalnoren.mbs.services.mailclient.MailException;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.ControlUnitAdmin;
import org.mbs.services.cu.StateVariableListener;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

public class InfoServiceImpl
    implements InfoService,
               StateVariableListener {

  /**
   * Upper bound on stored faults per device, read once at class load from the integer system
   * property branemex.fault.cache, defaulting to 7.
   */
  public static int               MAX_FAULTS_TO_KEEP                          = Integer.getInteger("branemex.fault.cache",
                                                                                                   7
                                                                                                  )
      .intValue();
  public static final String[]    INFO_SERVICE_GENERAL_PATH                   = {
      "InfoService", "Availability"
  };
  /**
   * Slot 1 of these path arrays stands for the instance id. Each per-device call uses a copy
   * holding its own id, as calls for different devices can run at once.
   */
  public static final String[]    INFO_SERVICE_DEVICE_PATH                    = {
      "InfoService", null
  };
  public static final String[]    INFO_SERVICE_FAULTS_PATH                    = {
      "InfoService", null, "faults"
  };
  public static final String[]    INFO_SERVICE_TECH_PATH                      = {
      "InfoService", null, "technical"
  };
  public static final String[]    INFO_SERVICE_FABRICATION_PATH               = {
      "InfoService", null, "fabrication"
  };

  public static final int         REPEAT_REQUEST_REMOTE_FAIL                  = 5;

  /** A copy of one of the paths above with the instance id in slot 1. */
  private static String[] devicePath(String[] path, String instanceId) {
    // Cloning leaves the shared static array with null in slot 1; e.g.
    // devicePath(INFO_SERVICE_FAULTS_PATH, "7") gives {"InfoService", "7", "faults"}.
    String[] copy = (String[]) path.clone();
    copy[1] = instanceId;
    return copy;
  }

  private DB                      db;
  private Log                     log;
  private EmailConfig             emailConfig;

  private NetworkService          netService;

  private BundleContext           bc;
  private ServiceRegistration     stateVarReg;
  private ServiceReference        cuAdminRef;
  private ControlUnitAdmin        cuAdmin;
  private ServiceReference        mailClientFactoryRef;
  private MailClientFactory       mailClientFactory;

  private ServiceReference        userAdminRef;
  private UserAdmin               userAdmin;

  private MailClient              mailClient;

  private ThreadPoolManager       threadPoolMan;

  private Timer                   timer;
  protected InfoServiceActivator  activator;

  /**
   * Matched against member names of the "administration" group in createMailAccount to choose the
   * account given to the mail client factory.
   */
  private static String           BRANEMEX_USER                                  = "xgw2000";
  
  /**
   * LDAP OR filter over ten variable ids, sent as the event filter when the listener is
   * registered; stateVariableChanged has one branch per id, so an id added here without a branch
   * is delivered but ignored.
   */
  private String                  FILTER                                      = "(|"
                                                                                  + "(mbs.control.var.id=deviceState)"
                                                                                  + "(mbs.control.var.id=freezerStatus)"
                                                                                  + "(mbs.control.var.id=powerFail)"
                                                                                  + "(mbs.control.var.id=fridgeStatus)"
                                                                                  + "(mbs.control.var.id=mSprayArmBlockedIndication)"
                                                                                  + "(mbs.control.var.id=bSprayArmBlockedIndication)"
                                                                                  + "(mbs.control.var.id=fridgeDoorStatus)"
                                                                                  + "(mbs.control.var.id=freezerDoorStatus)"
                                                                                  + "(mbs.control.var.id=fridgeTemperatureStatus)"
                                                                                  + "(mbs.control.var.id=freezerTemperatureStatus)"
                                                                                  + ")";

  // Class literals
  static Class                    stateVariableListenerClass;
  /**
   * Set lazily by loadClass on first use and reused afterwards, so Class.forName runs once per
   * class.
   */
  static Class                    controlUnitAdminClass;
  static Class                    mailClientFactoryClass;
  static Class                    userAdminClass;

  /**
   * The listener is registered after the control unit admin is fetched and after the mail client
   * is created.
   */
  public InfoServiceImpl(Log log, NetworkService netService, EmailConfig emailConfig, DB db, final BundleContext bc,
                         ThreadPoolManager threadPoolMan, Timer timer, InfoServiceActivator activator)
  {
    this.log = log;
    this.emailConfig = emailConfig;
    this.db = db;
    this.bc = bc;
    this.threadPoolMan = threadPoolMan;
    this.netService = netService;
    this.timer = timer;
    this.activator = activator;

    // Notify me when any of the watched state variables changes
    Hashtable hash = new Hashtable(4);
    // Registration property that makes the control unit framework deliver only changes matching
    // FILTER.
    hash.put("mbs.control.event.filter", FILTER);


    cuAdminRef = bc.getServiceReference(((controlUnitAdminClass == null) ? (controlUnitAdminClass = loadClass("org.mbs.services.cu.ControlUnitAdmin"))
                                                                        : controlUnitAdminClass).getName());
    cuAdmin = (ControlUnitAdmin)bc.getService(cuAdminRef);

    createMailAccount();

    // Registration comes last because callbacks may start at once, and stateVariableChanged needs
    // cuAdmin while sendEmail passes on mailClient.
    stateVarReg = bc.registerService(((stateVariableListenerClass == null) ? (stateVariableListenerClass = loadClass("org.mbs.services.cu.StateVariableListener"))
                                                                          : stateVariableListenerClass).getName(), this, hash);
  }

  public void activate() {
    // setValue writes only when the stored flag differs, so repeated activate calls cause no DB
    // write.
    setValue(INFO_SERVICE_GENERAL_PATH, true);
  }

  public void deactivate() {
    setValue(INFO_SERVICE_GENERAL_PATH, false);
  }

  public boolean isActive() {
    // The system property branemex.rwe.release set to true disables the service regardless of the
    // stored flag. With dbActive false, a missing general entry reads as inactive until activate()
    // stores true.
    return !Boolean.getBoolean("branemex.rwe.release") && isAlive(INFO_SERVICE_GENERAL_PATH, false);
  }

  public void activate(String instaceID) {
    // Per-device flag at {"InfoService", id}; addTransmittedFault and sendEmail read it through
    // isActive(String).
    setValue(devicePath(INFO_SERVICE_DEVICE_PATH, instaceID), true);

  }

  public void deactivate(String instaceID) {
    setValue(devicePath(INFO_SERVICE_DEVICE_PATH, instaceID), false);
  }

  public boolean isActive(String instaceID) {
    // With dbActive true a missing flag is stored as TRUE and reported active, so devices are on
    // by default and this read can write to the DB.
    return isAlive(devicePath(INFO_SERVICE_DEVICE_PATH, instaceID), true);
  }

  public Dictionary getEmailConfiguration() {
    return emailConfig.dic;
  }

  public String getRegistrationURL() {
    return emailConfig.regUrl;
  }

  public boolean isRegistered() {
    return false;
  }

  public void setRegistered(boolean registered) {

  }

  /** @see InfoService#getTechnicalType(String) */
  public String getTechnicalType(String instanceId) {
    String[] path = devicePath(INFO_SERVICE_TECH_PATH, instanceId);
    try {
      // A missing entry, a DB error or a stored non-String value all give "", so callers never
      // receive null.
      String tmp = (String)db.getValue(path);
      if (tmp == null) return "";
      return tmp;
    }
    catch (Throwable e) {
      return "";
    }

  }

  /** @see InfoService#setTechnicalType(String, String) */
  public void setTechnicalType(String instanceId, String techType) {
    String[] path = devicePath(INFO_SERVICE_TECH_PATH, instanceId);
    try {
      // A null, empty or whitespace-only type deletes the entry, so getTechnicalType then returns
      // ""; DB errors are swallowed and the caller gets no sign of them.
      if ((techType != null) && (techType.trim().length() != 0)) db.setValue(path, techType, (byte) 2);
      else db.delete(path);
    }
    catch (Throwable e) {
    }
  }

  /** @see InfoService#getFabrication(String) */
  public String getFabrication(String instanceId) {
    String[] path = devicePath(INFO_SERVICE_FABRICATION_PATH, instanceId);
    try {
      String tmp = (String)db.getValue(path);
      if (tmp == null) return "";
      return tmp;
    }
    catch (Throwable e) {
      return "";
    }

  }

  /** @see InfoService#setFabrication(String, String) */
  public void setFabrication(String instanceId, String fabrication) {
    String[] path = devicePath(INFO_SERVICE_FABRICATION_PATH, instanceId);
    try {
      // Same rule as setTechnicalType: blank or null removes the entry, and failures are ignored.
      if ((fabrication != null) && (fabrication.trim().length() != 0)) db.setValue(path, fabrication,
                                                                                   (byte) 2
      );
      else db.delete(path);
    }
    catch (Throwable e) {
    }

  }

  public void addTransmittedFault(String instanceId, long whenSent, String value) {
    // The fault will be added only if the device info service is active on a given device. By default
    // it is set active, but if the user deactivates it then no new faults will be stored.
    if (!isActive(instanceId)) return;

    String[] faultsPath = devicePath(INFO_SERVICE_FAULTS_PATH, instanceId);
    ExternalizableDictionary dic = null;
    // A null fault is stored as the text "NULL".
    if (value == null) value = "NULL";

    try {
      // The dictionary exists before the read, so if getValue throws, the new fault is still added
      // to whatever it holds; dic stays null only if the constructor throws.
      dic = new ExternalizableDictionary(7);
      db.getValue(faultsPath, dic);
    }
    catch (Throwable t) {
    }

    if (dic == null) {
      dic = new ExternalizableDictionary(7);
      dic.put(String.valueOf(whenSent), value);
    }
    else {
      // Keys are whenSent as decimal strings, so a second fault with the same timestamp goes under
      // an existing key.
      if (dic.size() < MAX_FAULTS_TO_KEEP) {
        dic.put(String.valueOf(whenSent), value);
      }
      else {
        // Eviction picks the smallest key by String.compareTo, character by character: with keys
        // "1700", "1800", "1900" and a limit of 3, "1700" is removed and the new key added,
        // keeping 3; "999" compares above "1000". One key is removed per add, so a stored count
        // already above the limit stays there.
        Enumeration keys = dic.keys();
        String lowest = (String)keys.nextElement();

        while (keys.hasMoreElements()) {
          String currKey = (String)keys.nextElement();
          if (lowest.compareTo(currKey) > 0) lowest = currKey;
        }

        dic.remove(lowest);
        dic.put(String.valueOf(whenSent), value);
      }

    }

    try {
      // The whole dictionary is rewritten on each call; if the write fails the new fault is only
      // logged and lost.
      db.setValue(faultsPath, dic, (byte) 20);
    }
    catch (Throwable t) {
      log.error("[InfoService] Cannot store the transmitted faults to the DB.", t);
    }
  }

  public Dictionary getTransmittedFaults(String instanceId) {
    String[] path = devicePath(INFO_SERVICE_FAULTS_PATH, instanceId);
    try {
      ExternalizableDictionary dic = new ExternalizableDictionary(7);
      // Any failure returns null, unlike the string getters, which return "".
      db.getValue(path, dic);
      return dic;
    }
    catch (Throwable t) {
      return null;
    }
  }

  public void sendEmail(ControlUnit cu, String eventTrigger) {
    // A Branemex id of 18 marks a hood.
    int branemexID = GWUtils.getBranemexId(cu);
    boolean isHood = branemexID == 18;
    if (isHood) return; // don't send mail for hoods
    // The per-device check may write TRUE for a new device; mail is built and sent on a pool
    // thread, so this returns without waiting, and mailClient is null when createMailAccount could
    // not obtain one.
    if (!isActive() || !isActive(cu.queryStateVariable("instanceId").toString())) return;

    try {
      threadPoolMan.execute(new SendMailThread(bc, cu, mailClient, emailConfig.dic, log, netService, this, eventTrigger),
                            "email thread"
      );
    }
    catch (Throwable e) {
      log.error("[InfoService] Error in sending mail process: " + e, e);
    }
  }

  /**
   * Same checks as the two-argument form, adding errorNumber for the mail.
   */
  public void sendEmail(ControlUnit cu, String eventTrigger, String errorNumber) {
    int branemexID = GWUtils.getBranemexId(cu);
    boolean isHood = branemexID == 18;

    if (isHood) return; // don't send mail for hoods
    if (!isActive() || !isActive(cu.queryStateVariable("instanceId").toString())) return;

    try {
      threadPoolMan.execute(new SendMailThread(bc, cu, mailClient, emailConfig.dic, log, netService, this, eventTrigger,
                                               errorNumber
      ), "email thread");
    }
    catch (Throwable e) {
      log.error("[InfoService] Error in sending mail process: " + e, e);
    }
  }

  /** @see StateVariableListener#stateVariableChanged(String, String, String, Object) */
  public void stateVariableChanged(String controlUnitType, String controlUnitId, String variableId, Object newValue) {

    // The global flag is checked before any control unit lookup, so nothing happens for any
    // variable while the service is inactive.
    if (!isActive()) return;

    // Only the first matching branch runs. deviceState is cast to Integer, the others to Byte or
    // Boolean; a value of another type throws ClassCastException out of this listener.
    if ("deviceState".equals(variableId) && ((Integer)newValue).intValue() == 8) {
      ControlUnit cu = cuAdmin.getControlUnit(controlUnitType, controlUnitId);
      sendEmail(cu, "failure");
    }
    else if (variableId.equals("freezerStatus") && ((Byte)newValue).intValue() == 8) {
      ControlUnit cu = cuAdmin.getControlUnit(controlUnitType, controlUnitId);
      sendEmail(cu, "failure");
    }
    else if (variableId.equals("powerFail") && ((Byte)newValue).intValue() == 1) {
      ControlUnit cu = cuAdmin.getControlUnit(controlUnitType, controlUnitId);
      // The fixed error numbers "120", "174" and "175" are passed as errorNumber; the other
      // failure branches use the overload without one.
      sendEmail(cu, "failure", "120");
    }
    else if (variableId.equals("fridgeStatus") && ((Byte)newValue).intValue() == 8) {
      ControlUnit cu = cuAdmin.getControlUnit(controlUnitType, controlUnitId);
      sendEmail(cu, "failure");
    }
    else if (variableId.equals("mSprayArmBlockedIndication") && ((Boolean)newValue).booleanValue()) {
      // MSA
      ControlUnit cu = cuAdmin.getControlUnit(controlUnitType, controlUnitId);
      sendEmail(cu, "failure", "174");
    }
    else if (variableId.equals("bSprayArmBlockedIndication") && ((Boolean)newValue).booleanValue()) {
      // BSA
      ControlUnit cu = cuAdmin.getControlUnit(controlUnitType, controlUnitId);
      sendEmail(cu, "failure", "175");
    }
    else if (variableId.equals("fridgeDoorStatus") && ((Byte)newValue).intValue() == 2) {
      ControlUnit cu = cuAdmin.getControlUnit(controlUnitType, controlUnitId);
      // Door and temperature changes send nothing here: each matching change adds a new
      // CoolingTimerListener to the timer with 15 * 60 * 1000 = 900000 ms, so repeated changes add
      // repeated listeners.
      timer.addNotifyListener(new CoolingTimerListener(this, log, cu, variableId), 5, 0, 15 * 60 * 1000, 0);
    }
    else if (variableId.equals("freezerDoorStatus") && ((Byte)newValue).intValue() == 2) {
      ControlUnit cu = cuAdmin.getControlUnit(controlUnitType, controlUnitId);
      timer.addNotifyListener(new CoolingTimerListener(this, log, cu, variableId), 5, 0, 15 * 60 * 1000, 0);
    }
    else if (variableId.equals("fridgeTemperatureStatus") && ((Byte)newValue).intValue() == 1) {
      ControlUnit cu = cuAdmin.getControlUnit(controlUnitType, controlUnitId);
      timer.addNotifyListener(new CoolingTimerListener(this, log, cu, variableId), 5, 0, 15 * 60 * 1000, 0);
    }
    else if (variableId.equals("freezerTemperatureStatus") && ((Byte)newValue).intValue() == 1) {
      ControlUnit cu = cuAdmin.getControlUnit(controlUnitType, controlUnitId);
      timer.addNotifyListener(new CoolingTimerListener(this, log, cu, variableId), 5, 0, 15 * 60 * 1000, 0);
    }

  }

  /**
   * The stored flag is read first and the write skipped when it already matches; a read failure,
   * including a non-Boolean stored value, is logged and the write is still tried, and a write
   * failure is only logged.
   */
  private void setValue(String[] alias, boolean isAlive) {
    Boolean value = null;
    try {
      value = (Boolean)db.getValue(alias);
    }
    catch (Exception e) {
      log.error("[InfoService] Exception while getting value from db", e);
    }

    if (value != null) {
      if (value.booleanValue() == isAlive) return;
    }

    try {
      db.setValue(alias, isAlive ? Boolean.TRUE : Boolean.FALSE, (byte) 10);
    }
    catch (IOException e) {
      log.error("[InfoService] Exception while setting value from db", e);
    }
  }

  /**
   * Returns the stored Boolean. When it is missing, dbActive true stores TRUE and returns true,
   * while dbActive false returns false without writing; a failure other than IOException, such as
   * a non-Boolean value, propagates.
   */
  private boolean isAlive(String[] alias, boolean dbActive) {
    Boolean value = null;
    try {
      value = (Boolean)db.getValue(alias);
    }
    catch (IOException e) {
      // value does not exist so just write to the db and return true
      if (dbActive) {
        try {
          db.setValue(alias, Boolean.TRUE, (byte) 10);
          value = Boolean.TRUE;
        }
        catch (Throwable t) {
        }
      }
    }

    // Covers an absent entry read back as null without an exception, and retries the write if the
    // one in the catch failed.
    if (dbActive && (value == null)) {
      // value does not exist so just write to the db and return true
      try {
        db.setValue(alias, Boolean.TRUE, (byte) 10);
        value = Boolean.TRUE;
      }
      catch (Throwable t) {
      }
    }

    // Reached with null when dbActive is false and the entry is missing, or when every write of
    // TRUE failed.
    if (value == null) return false;
    return value.booleanValue();
  }

  private void createMailAccount() {

    mailClientFactoryRef = bc.getServiceReference(((mailClientFactoryClass == null) ? (mailClientFactoryClass = loadClass("com.zalnoren.mbs.services.mailclient.MailClientFactory"))
                                                                                   : mailClientFactoryClass).getName());
    // Both services are optional; a missing reference leaves the field null.
    if (mailClientFactoryRef != null) mailClientFactory = (MailClientFactory)bc.getService(mailClientFactoryRef);

    userAdminRef = bc.getServiceReference(((userAdminClass == null) ? (userAdminClass = loadClass("org.osgi.service.useradmin.UserAdmin"))
                                                                   : userAdminClass).getName());
    if (userAdminRef != null) userAdmin = (UserAdmin)bc.getService(userAdminRef);
    // If either service is missing, mailClient stays null with nothing logged, and sendEmail still
    // passes that null to SendMailThread.
    if ((userAdmin == null) || (mailClientFactory == null)) return;

    // The mail account is the member of the "administration" group named BRANEMEX_USER. If no such
    // member exists, branemexUser stays null and null is passed to getMailClient.
    Group admins = (Group)userAdmin.getRole("administration");
    Role[] roles = admins.getMembers();
    User branemexUser = null;
    for (int i = 0; i < roles.length; ++i) {
      if (BRANEMEX_USER.equals(roles[i].getName())) {
        branemexUser = (User)roles[i];
        break;
      }
    }

    try {
      // A MailException is logged and leaves mailClient null.
      mailClient = mailClientFactory.getMailClient(branemexUser);
    }
    catch (MailException e) {
      log.error("[InfoService] Cannot get mail client!", e);
    }
  }

  /**
   * Releases only services whose field is set; stateVarReg is cleared so a second call does not
   * unregister again, while the other fields keep their values.
   */
  public void cleanUp() {
    if (stateVarReg != null) {
      stateVarReg.unregister();
      stateVarReg = null;
    }

    if (cuAdmin != null) {
      bc.ungetService(cuAdminRef);
    }

    if (userAdmin != null) {
      bc.ungetService(userAdminRef);
    }

    if (mailClientFactory != null) {
      bc.ungetService(mailClientFactoryRef);
    }
  }


  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the static
   * class fields can be filled inline inside expressions.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
