package com.zalnoren.mbs.services.log;

import java.util.Enumeration;

/**
 * This interface provides filtering abilities of logs. 
 * It should be implemented by those who want to provide logs. 
 */
public interface LogFilter {

  /**
   * Gets all logs with ids matching the given one. Number which
   * matches bits in id parameter indicates log matching for example.
   * Logs are returned ordered by id.
   *
   * @param id the log id.
   * @return an enumeration with Properties objects
   * containing logs. Each of them contains the following properties:</br>
   * <i>"logid</i> long</br>
   * <i>"time"</i> long - point of time the log was issued(returned by System.currentTimeMillis())
   * <i>"bundleid"</i> Long - the id of the bundle that is source of the log 
   * <i>"bundlename"</i> String - the name of the bundle that is source of the log 
   * <i>"servicename"</i> String - the name of the service that is source of the log 
   * <i>"msg"</i> String - containing the message
   * <i>"ex"</i> exception - the exception information 
   */
  Enumeration getLogsById(long id);

  /**
   * Gets all logs between two specified points of time. Last log has maximum
   * time and all other are decreasing in order.
   * Logs are returned ordered by id.
   *
   * @param l    the start point of time.
   * @param r       the end point of time.
   * @return an enumeration with Properties objects
   * containing logs. Each of them contains the following properties:</br>
   * <i>"logid</i> long</br>
   * <i>"time"</i> long - point of time the log was issued(returned by System.currentTimeMillis())
   * <i>"bundleid"</i> Long - the id of the bundle that is source of the log 
   * <i>"bundlename"</i> String - the name of the bundle that is source of the log 
   * <i>"servicename"</i> String - the name of the service that is source of the log 
   * <i>"msg"</i> String - containing the message
   * <i>"ex"</i> exception - the exception information 
   */
  Enumeration getLogsByTime(long l, long r);
}
