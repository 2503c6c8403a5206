package com.branemex.xgw2000.impl.common.logging;

import com.zalnoren.mbs.services.log.RemoteLogReader;
import com.zalnoren.util.io.Remote;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.osgi.service.log.LogEntry;

public class RemoteLogReaderImpl implements RemoteLogReader, Remote {
  private static boolean DEBUG = Boolean.getBoolean("branemex.log.debug");
  private BasicLogQueue logQueue;

  public RemoteLogReaderImpl(BasicLogQueue logQueue) {
    this.logQueue = logQueue;
  }

  public Class[] remoteInterfaces() {
    // The class literal is resolved once by name and cached in the static field.
    return new Class[] {
        (class$com$zalnoren$mbs$services$log$RemoteLogReader == null ? (
         class$com$zalnoren$mbs$services$log$RemoteLogReader = class$(
            "com.zalnoren.mbs.services.log.RemoteLogReader")) :
         class$com$zalnoren$mbs$services$log$RemoteLogReader)};
  }

  /**
   * Returns all the log entries.
   * @return  an array containing all the log entries currently present
   */
  public LogEntry[] getLogs() {
    LogEntryImpl[] arr;
    // Taken under the queue lock, so the snapshot is not torn by concurrent adds.
    synchronized (LogQueue.synch) {
    arr = ((LogQueue)logQueue).getReverseLinearQueue();
    }
    return arr;
  }

  /**
   * Returns all the log entries whose bundle id is equal to the given one.
   * @param bundleId the Id of the bundle
   * @return  an array containing all the log entries with the given bundleId.
   */
  public LogEntry[] getLogsById(long bundleId) {
    return logQueue.getLogs(bundleId);
  }

  /* ************** Implementation of RemoteLogReader ******************* */

  public String[] getLogFileNames() throws IOException {
    synchronized(LogQueue.synch) {
    if (DEBUG) {
      System.out.println("[Branemex Log] Called: getLogFileNames()");
      System.out.println("[Branemex Log] logQueue.storage = " + ((LogQueue)logQueue).storage);
    }
    // Lists the file names in the bundle's data directory.
    return LogQueue.bc.getDataFile(".").list();
    }
  }

  public InputStream getLogFile(String name) throws IOException {
    synchronized(LogQueue.synch) {
    if (DEBUG) {
      System.out.println("[Branemex Log] Called: getLogFile = " + name);
    }
    //only plain file names inside the data directory are served
    if (name != null && (name.indexOf('/') != -1 || name.indexOf('\\') != -1
        || name.indexOf(File.separatorChar) != -1)) {
      throw new FileNotFoundException(name);
    }
    // Only names without path separators reach here. A null name is not rejected by the check
    // above.
    return new FileInputStream(LogQueue.bc.getDataFile(name));
    }
  }

  /* **********************    support for class literals   * ******************* */

  static Class class$com$zalnoren$mbs$services$log$RemoteLogReader;

  static Class class$(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // A missing interface surfaces as an Error rather than a checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
