package com.zalnoren.mbs.services.log;

import java.io.IOException;
import java.io.InputStream;

import org.osgi.service.log.LogEntry;

/**
 * This interface provides reading log operations. 
 */
public interface RemoteLogReader {

  /**
   * Gets all OSGi logs for bundle. Last log has maximum
   * time and all others are decreasing in order.
   * @return an array of LogEntry objects - sorted OSGi logs.
   */
  public LogEntry[] getLogs();

  /**
   * Gets all OSGi logs for bundle matching given logid. Logs are returned sorted.
   * @param logID log id.
   * @return an array of LogEntry objects - sorted OSGi logs.
   */
  public LogEntry[] getLogsById(long logID);

  /**
   * Gets names of files where previous user logs have been saved. Every time 
   * user logs are active, they are saved in a separate file.  
   * @return a String array containing the files names.
   * @exception IOException if file cannot be accessed.
   */
  public String[] getLogFileNames() throws IOException;

  /**
  * Gets an input stream of log file.
  * @param fileName the name of the log file.
  * @return InputStream for reading.
  */
  public InputStream getLogFile(String fileName) throws java.io.IOException;
}
