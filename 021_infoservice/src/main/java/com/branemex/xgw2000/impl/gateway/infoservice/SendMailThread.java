/*
 * run is the only entry point. It gathers the unit's instanceId and fabrication number, the
 * gateway's MAC address and the info service's technical type into a key=value text. It then tries
 * the send up to InfoServiceImpl.REPEAT_REQUEST_REMOTE_FAIL times and hands the final status to
 * the activator's sendNotification. The constructors just keep the values run needs.
 */
package com.branemex.xgw2000.impl.gateway.infoservice;

import com.branemex.xgw2000.services.common.network.NetworkService;
import com.branemex.xgw2000.services.gateway.infoservice.InfoService;
import com.branemex.xgw2000.services.gateway.infoservice.MailSenderListener;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.zalnoren.mbs.services.mailclient.MailClient;
import com.zalnoren.mbs.services.mailclient.MailException;
import com.zalnoren.util.ref.Log;

import java.util.Hashtable;

import org.mbs.services.cu.ControlUnit;
import org.osgi.framework.BundleContext;

/**
 * Sends one mail about a control unit to the recipient of the e-mail configuration, on a pool
 * thread. A failure mail that was sent is added to the fault history of the device. The outcome
 * is reported to the MailSenderListeners.
 */
public class SendMailThread
    implements Runnable {

  private ControlUnit     cu;
  private MailClient      mailClient;
  /**
   * The e-mail configuration is passed whole to sendMail, and its "recipient" entry gives the
   * address.
   */
  private Hashtable       config;
  private Log             log;
  private InfoServiceImpl infoService;
  /**
   * The trigger name goes into the subject and the text, and only
   * InfoService.FAILURE_EVENT_TRIGGER leads to a kept fault.
   */
  private String          eventTrigger;
  /**
   * The fault number goes into the text; null is written as InfoService.NO_FAULT and is kept as
   * the bare marker "F".
   */
  private String          errorNumber;

  public SendMailThread(BundleContext bc, ControlUnit cu, MailClient mailClient, Hashtable config, Log log,
                        NetworkService netService, InfoServiceImpl infoService, String eventTrigger)
  {
    // This constructor is for mails without a fault number.
    this(bc, cu, mailClient, config, log, netService, infoService, eventTrigger, null);
  }

  public SendMailThread(BundleContext bc, ControlUnit cu, MailClient mailClient, Hashtable config, Log log,
                        NetworkService netService, InfoServiceImpl infoService, String eventTrigger, String errorNumber)
  {
    this.cu = cu;
    this.mailClient = mailClient;
    this.config = config;
    this.log = log;
    this.infoService = infoService;
    this.eventTrigger = eventTrigger;
    this.errorNumber = errorNumber;
  }

  public void run() {
    // The ID is taken before the try, so the notification at the end has it even if building the
    // mail fails.
    int branemexID = GWUtils.getBranemexId(cu);
    // The status starts as failed, so any exception before or during sending is reported as a
    // failure.
    int status = MailSenderListener.MAIL_SENT_STATUS_FAIL;
    try {
      String instanceId = String.valueOf(cu.queryStateVariable("instanceId"));
      // Appliances without a fabricationNumber state variable keep theirs in the info service.
      Object fabrication = cu.queryStateVariable("fabricationNumber");
      // The instance ID, as text, is the key for every lookup in the info service.
      if (fabrication == null) fabrication = infoService.getFabrication(instanceId);
      String subject = "[InfoService] " + eventTrigger + " " + InfoServiceActivator.MAC_ADDR;
      // Each line is key=value and ends in CRLF.
      String text = "gateway=" + InfoServiceActivator.MAC_ADDR + "\r\n"
                    + "trigger=" + eventTrigger + "\r\n"
                    + "fault=" + ((errorNumber == null) ? InfoService.NO_FAULT : errorNumber) + "\r\n"
                    + "branemexId=" + branemexID + "\r\n"
                    + "type=" + cu.getType() + "\r\n"
                    + "id=" + cu.getId() + "\r\n"
                    + "instanceId=" + instanceId + "\r\n"
                    + "technicalType=" + infoService.getTechnicalType(instanceId) + "\r\n"
                    + "fabrication=" + fabrication + "\r\n";
      if (InfoServiceActivator.print) log.info("[InfoService] Sending mail: " + subject + "\r\n" + text);

      // The loop stops at the first successful send; with a repeat count of 0 or less nothing is
      // sent and the status stays failed.
      for (int i = 0; (i < InfoServiceImpl.REPEAT_REQUEST_REMOTE_FAIL) && (status != MailSenderListener.MAIL_SENT_STATUS_OK); i++) {
        try {
          mailClient.sendMail(config, (String)config.get("recipient"), subject, text);
          status = MailSenderListener.MAIL_SENT_STATUS_OK;
        }
        catch (MailException e) {
          // A MailException ends only this attempt; any other exception skips the remaining
          // attempts and reaches the outer catch.
          log.warning("[InfoService] Cannot send the " + eventTrigger + " mail (attempt " + (i + 1) + "): " + e, e);
        }
      }

      // Only a sent failure is kept. The first character of a kept fault is a marker that the
      // fault history shows without it.
      if ((status == MailSenderListener.MAIL_SENT_STATUS_OK) && InfoService.FAILURE_EVENT_TRIGGER.equals(eventTrigger)) {
        infoService.addTransmittedFault(instanceId, System.currentTimeMillis(), "F" + ((errorNumber == null) ? "" : errorNumber));
      }
    }
    catch (Throwable t) {
      log.error("[InfoService] Error while sending the " + eventTrigger + " mail: " + t, t);
    }
    // This call is outside the try, so it also runs after a caught error, and then reports the
    // failed status.
    infoService.activator.sendNotification(branemexID, status);
  }
}
