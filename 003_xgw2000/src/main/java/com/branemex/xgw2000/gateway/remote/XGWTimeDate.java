package com.branemex.xgw2000.gateway.remote;

import java.util.Map;

/**
 * This interface provides remote time and date services.
 */
public interface XGWTimeDate {

  /**
   * Returns whether the host is setup for 12 or 24 hours a day.
   * @return  The setting for time-format.
   */
  boolean is12hFormat();

  /**
   * Sets the time format. The format can be 12h or 24h depending on the paramater.
   * @param format The setting for time-format: true means 12h and false means 24h.
   * @throws Exception if an error occurs.
   */
  void set12hFormat(boolean format) throws Exception;

  /**
   * Sets the year, the month and the day of the device. The method sets the date
   * without checking the integers values, so if the values are not correct
   * the setting may fail, or even worse it may set the date wrong without
   * throwing exception, so the user should check the parameters.
   * @param year The year.
   * @param month The month.
   * @param day The day.
   * @throws Exception if an error occurs.
   */
  void setDate(int year, int month, int day) throws Exception;

  /**
   * Returns the previously set date in array.
   * @return The set Date.
   */
  Map getDate();

  /**
   * Sets the time of the device. The method sets the time
   * without checking the integers values, so if the values are not correct
   * the setting may fail, or even worse it may set the time wrong without
   * throwing exception, so the user should check the parameters.
   * @param hour The hour.
   * @param minute The minute.
   * @param second The second.
   * @throws Exception if an error occurs.
   */
  void setTime(int hour, int minute, int second) throws Exception;

  /**
   * Returns the time as map.
   * @return The time.
   */
  Map getTime();

  /**
   * Sets the timezone offset - the difference between GMT time and local time, in number of milliseconds.
   * @param offset The offset to be set.
   * @throws Exception if an error occurs.
   */
  void setTimezoneOffset(int offset) throws Exception;

  /**
   * Returns the timezone offset between GMT and local time
   * @return The timezone offset.
   */
  int getTimezoneOffset();

  /**
   * Synchronizes the current time from the net.
   * @throws Exception if an error occurs.
   */
  void syncNetTime() throws Exception;

  /**
   * Send the current time to connected appliances from the locale.
   * @throws Exception if an error occurs.
   */
  void sendCurrentTime() throws Exception;

  /**
   * Sends an homebus command activating time master to the Gateway.
   * @throws Exception if an error occurs.
   */
  void activateTimeMaster() throws Exception;

  /**
   * Test whether the gateway is connected to internet.
   * @return The servers internet connectivity.
   */
  boolean isConnectedToInternet();

  /**
   * Returns whether the hosts timemaster roll is on of off.
   * @return The timemaster property value.
   */
  boolean isTimeMaster();

  /**
   * sets whether time master functionality should be enabled or disabled.
   * @param set set Time master.
   * @throws Exception if an error occurs.
   */
  void setTimeMaster(boolean set) throws Exception;

  /**
   * Returns the URL to the NTP server.
   * @return The url to the NTP server.
   */
  String getNTPServer();

  /**
   * Sets the Network Time Protocol server address. The format is "x.x.x.x".
   * It is possible to use domain names.
   * @param address The server address, which will be checked and accepted or rejected.
   * @return whether address was correct and set.
   */
  boolean setNTPServer(String address);

  /**
   * Returns the host IP names of time-servers.
   * @return The NTP Server list.
   */
  String[] getNTPServerList();

  /**
   * Returns the current gateway timedate.
   * @return current timedate.
   */
  Map getTimeDateInfo();
}
