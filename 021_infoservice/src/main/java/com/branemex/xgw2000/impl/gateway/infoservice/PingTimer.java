/*
 * Timer callback that mails a "ping" for each managed control unit registered with
 * device.type=ehs, through InfoServiceImpl.sendEmail. A call of type ONE_SHOT may add a daily
 * repeat of itself, then every call walks the devices, skipping hoods and devices whose info flag
 * is off. Mails are spaced by a 5 s wait, and each service reference is released after its device
 * is handled.
 */
package com.branemex.xgw2000.impl.gateway.infoservice;

import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.spi.ManagedControlUnit;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class PingTimer
    implements TimerListener {

  /**
   * Only a call with type ONE_SHOT schedules the daily repeat; a call with any other type just
   * processes devices.
   */
  static int    ONE_SHOT     = 0;
  static int    PERIODICAL   = 1;

  private BundleContext context;
  private InfoServiceImpl infoService;
  private Log   log;
  private Timer timer;

  /**
   * OSGi filter limiting the managed control units looked up to those with device.type=ehs.
   */
  static String FILTER       = "(device.type=ehs)";

  static Class  managedControlUnitClass;

  public PingTimer(BundleContext context, InfoServiceImpl infoService, Timer timer, Log log) {
    this.timer = timer;
    this.infoService = infoService;
    this.log = log;
    this.context = context;
  }

  public void setInfoService(InfoServiceImpl infoService) {
    this.infoService = infoService;
  }

  public void timer(int type) {

    // Checked before scheduling, so if the service is inactive at the one-shot call no daily
    // repeat is ever added.
    if (!infoService.isActive()) return;


    if (type == ONE_SHOT) {
      // The one-shot run adds a repeat every 24 * 60 * 60 * 1000 = 86400000 ms only when
      // branemex.reboot.hour is absent or 0. The property must be stored as an Integer object.
      Integer rebootHour = (Integer)System.getProperties().get("branemex.reboot.hour");
      if (rebootHour == null || rebootHour.intValue() == 0)
        timer.addNotifyListener(this, 5, 1, 24 * 60 * 60 * 1000, PERIODICAL);
    }

    processDevices();

  }

  private void processDevices() {
    if (!infoService.isActive()) return;


    // Failures listing services are swallowed without a log entry; per-device failures are caught
    // and logged inside the loop so one device does not stop the rest.
    try {

      ServiceReference[] sr = context.getServiceReferences(((managedControlUnitClass == null) ? (managedControlUnitClass = loadClass("org.mbs.services.cu.spi.ManagedControlUnit"))
                                                                                             : managedControlUnitClass).getName(),
                                                           FILTER
      );

      // getServiceReferences returns null, not an empty array, when nothing matches.
      if (sr != null) {
        for (int i = 0; i < sr.length; i++) {
          try {

            ManagedControlUnit cu = (ManagedControlUnit)context.getService(sr[i]);
            // String.valueOf yields "null" when the instance id is missing, and that text is then
            // used as the device key.
            String instanceId = String.valueOf(((ControlUnit)cu).queryStateVariable("instanceId"));
            int branemexID = GWUtils.getBranemexId(cu);
            boolean isHood = branemexID == 18;

            // send a ping only if status info is active
            if (!isHood && infoService.isActive(instanceId)) {
              log.info("[InfoService] Sending email for Info-Status ping for device: " + ((ControlUnit)cu).getId());
              infoService.sendEmail((ControlUnit)cu, "ping");
              // The 5000 ms wait on this object spaces out consecutive mails.
              synchronized (this) {
                try {
                  // Blocks the timer thread, so a run that mails n devices takes at least 5n
                  // seconds.
                  this.wait(5000);
                }
                catch (Throwable t) {
                }
              }
            }
          }
          catch (Throwable t) {
            log.error("[InfoService] Cannot send ping email: " + t.toString(), t);
          }
          finally {
            // Runs for every reference, including skipped hoods and failed devices, so each
            // getService is balanced.
            context.ungetService(sr[i]);
          }
        }
      }

    }
    catch (Throwable t) {
    }
  }

  /**
   * Same conversion as InfoServiceImpl.loadClass, letting the static class field be filled inline.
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
