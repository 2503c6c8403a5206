package com.branemex.xgw2000.gateway.remote;

import java.util.Map;

/**
 * Interface used for getting and adding remote devices.
 */
public interface XGWDeviceAdmin {

  /**
   * Returns the status of the modem.
   * @return the modems status if the property Modem IF exist otherwise returns -2. 0 means ok and others different than zero means not okay.
   * @throws Exception if problems are occurred.
   */
  int getModemStatus() throws Exception;

  /**
   * Notification from the simple gateway about the initial connection
   * @param liServiceId The fabrication number of all devices connected to the gateway.
   * @return true, if the signon was successful
   */
  boolean deviceListUpdated(String[] liServiceId) throws Exception;

  /**
   * Returns remote device list.
   * @return an array, which contains data about the remote devices.
   * @throws Exception if impossible to collect information.
   */
  Map[] getDeviceList() throws Exception;

  /**
   * Returns device information.
   * @param id the device ID.
   * @param property the property, which information to be received.
   * @return the property, which have been received.
   * @exception Exception if impossible to collect information.
   */
  Map getDeviceInfo(String id, String property) throws Exception;

  /**
   * Set device information.
   * @param id the ID of the device to be set information.
   * @param property the property to be set information.
   * @param data the new data of the property.
   * @exception Exception if impossible to set information.
   */
  void setDeviceInfo(String id, String property, Map data) throws Exception;

  /**
   * Initial installation of the gateway. Anlegen auf Hauptrechner oder Homebus
   * @throws Exception if installation is impossible.
   */
  void initialInstallation() throws Exception;

  /**
   * Returns whether the gateway is initialized.
   * @return true, if the gateway is initialized.
   */
  boolean isInitialized();

  /**
   * Sets the current initialization status.
   * @param initialized the new state of the initialization status.
   */
  void setInitialized(boolean initialized);

  /**
   * Sign in at Branemex.
   * @throws Exception if there is any problem with signing on.
   */
  void signOnToBranemex() throws Exception;

  /**
   * Sign on devices. Telling the system about new devices in Branemex registry.
   * @throws Exception if any problem occurs.
   */
  void signOnAppliance() throws Exception;

  /**
   * Notification from the simple gateway for the initial connection
   * @throws Exception if an any connection problem occurs.
   */
  void simpleSignOnAppliance() throws Exception;

  /**
   * Updates the list of appliances. After calling this method the primary rc will fire deviceAdded event for each added device.
   * @throws Exception if an any connection problem occurs.
   */
  void updateAppliancesList() throws Exception;

  /**
   * Restores the factory settings.
   * @throws Exception if an error occurs.
   */
  void restoreFactorySettings() throws Exception;

  /**
   * Returns system information of the gateway.
   * @return the system information.
   */
  Map getSystemInfo();
}
