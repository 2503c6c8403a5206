package com.branemex.xgw2000.gateway.remote;

import java.util.Map;

/**
 * Interface used for getting, modifing and activating remote devices. For getting devices.
 */
public interface XGWInfoService {

  /**
   * Activates the info Service.
   * @return the available devices.
   * @throws Exception if any problems are occured.
   */
  Map[] activate() throws Exception;

  /**
   * Deactivates the service.
   */
  void deactivate();

  /**
   * States whether the info Service is active.
   * @return true if the service is active.
   */
  boolean isActive();

  /**
   * Returns remote device list.
   * @return an array, which contains data about the remote devices.
   * @throws Exception if impossible to collect information.
   */
  Map[] getDeviceList() throws Exception;

  /**
   * Returns device information.
   * @param id the devices serial number.
   * @param property the property, which information to be received.
   * @return the property, which have been received.
   * @exception Exception if impossible to collect information.
   */
  Map getDeviceInfo(String id, String property) throws Exception;

  /**
   * Activates the data of the device to be pushed to infoSrv.
   * @param id the serial number of the device.
   * @param property the property to pe pushed data of.
   */
  void activateDevice(String id, String property);

  /**
   * Deactivates the data of the device to be pushed to infoSrv.
   * @param id the serial number of the device.
   * @param property the property to pe pushed data of.
   */
  void deactivateDevice(String id, String property);

  /**
   * States whether the devices data is pushing to infoSrv.
   * @param id the serial number of the device.
   * @param property the property to pe pushed data of.
   * @return true if is active false otherwise.
   */
  boolean isActiveDevice(String id, String property);

  /**
   * Returns the registration url.
   * @return the registration url.
   */
  String getRegistrationURL();

  /**
   * Sends an email.
   * @param address the address where to send.
   * @param content the content.
   * @return success.
   */
  boolean sendEMail(String address, String content);

  /**
   * Returns the fabrication number.
   * @param mac the serial number of the device.
   * @param property the property.
   * @return the fabrication number.
   */
  String getFabricationNumber(String mac, String property);
}
