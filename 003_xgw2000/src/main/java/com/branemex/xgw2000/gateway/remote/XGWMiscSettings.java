package com.branemex.xgw2000.gateway.remote;

import java.util.Map;

/**
 * Interface for misc settings.
 */
public interface XGWMiscSettings {
  /**
   * HOMEBUS Login required.
   */
  String HOMEBUS_LOGIN_REQUIRED = "Login";

  /**
   * Homebus send full information.
   */
  String HOMEBUS_SEND_FULL_INFORMATION = "FullInfo";

  /**
   * Homebus active event notification.
   */
  String HOMEBUS_ACTIVE_EVENT_NOTIFICATION = "Notification";

  /**
   * UPnP
   */
  String UPNP_SUPPORT = "UPnP";

  /**
   * Gateway auto reboot.
   */
  String GATEWAY_AUTOMATIC_REBOOT = "Reboot";

  /**
   * Password Required.
   */
  String PASSWORD = "Password";

  /**
   * Checks whether homebus login is required.
   * @return true, if homebus login is required, otherwise false.
   */
  boolean isHomebusLoginRequired();

  /**
   * Sets the homebus login requirement.
   * @param hbReq the new homebus login requirement.
   */
  void setHomebusLoginRequired(boolean hbReq);
  /**
   * Checks whether homebus sending of full information is required.
   * @return true, if homebus sending of full information is required, otherwise false.
   */
  boolean isHomebusSendFullInformation();

  /**
   * Sets the homebus sending of full information requirement.
   * @param hbFinf the new homebus sending of full information requirement.
   */
  void setHomebusSendFullInformation(boolean hbFinf);
  /**
   * Checks whether active event notification is required.
   * @return true, if event notification is required, otherwise false.
   */
  boolean isActiveHomebusEventNotification();
  /**
   * Sets the requirement for active event notification.
   * @param hbEvl the new requirement for active event notification.
   */
  void setActiveHomebusEventNotification(boolean hbEvl);
  /**
   * Checks whether UPnP is supported.
   * @return true, if UPnP is supported, otherwise false.
   */
  boolean isUPnPSupport();
  /**
   * Sets whether UPnP is supported or not.
   * @param upnp the flag that sets UPnP.
   */
  void setUPnPSupport(boolean upnp);
  /**
   * Checks whether automatic gateway reboot is required.
   * @return true, if automatic gateway reboot is required, otherwise false.
   */
  boolean isGatewayAutomaticReboot();
  /**
   * Sets the requirement of gateway automatic reboot.
   * @param agr the new flag containing the requirement of gateway automatic reboot.
   */
  void setGatewayAutomaticReboot(boolean agr);
  /**
   * Returns the misc settings.
   * @return the map containing misc settings.
   */
  Map getMiscSettings();

  /**
   * Sets misc settings.
   * @param misc the map containing the misc settings.
   */
  void setMiscSettings(Map misc);

  /**
   * Restarts gateway.
   * @throws Exception if error occurs.
   */
  void restartGateway() throws Exception;

  /**
   * Resets gateway.
   * @throws Exception if error occurs.
   */
  void resetGateway() throws Exception;

  /**
   * Checks if the current OS is Windows or not.
   * @return true, if the OS is Windows, otherwise false.
   */
  boolean isWindows();
}
