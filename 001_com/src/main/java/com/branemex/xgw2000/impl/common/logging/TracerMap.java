/*
 * getMap builds a new map on each call from integer codes to texts naming count and timing points:
 * 1 to 6 cover writing, backups and flushing, 0 names the activator, 99 to 114 cover start-up
 * steps, and 200 and 201 cover debug setup. getStarts always returns null.
 */
package com.branemex.xgw2000.impl.common.logging;

import com.zalnoren.util.hash.HashIntObjNS;

public class TracerMap {

  public static HashIntObjNS getMap(){
    // The initial capacity matches the 22 entries added below; insertion order, such as 113 after
    // 114, does not affect lookup.
    HashIntObjNS map = new HashIntObjNS(22);
    map.put(1, "Count of Log Entries written");
    map.put(2, "Time for writing StackTrace");
    map.put(3, "Backup made of");
    map.put(4, "Time used to delete old backup files");
    map.put(5, "Time to open log file");
    map.put(6, "Time for flushing buffer");
    map.put( 0, "Log Activator");
    map.put(99, "[BEGIN - start method] Creating Log instance took ");
    map.put(100, "Getting ResourceManager service took ");
    map.put(101, "Adding ServiceListener for DBManager, Timer && Threadpool services took ");
    map.put(102, "Creating LogStack took ");
    map.put(104, "Creating LogServiceFactory took ");
    map.put(107, "Registering LogService took ");
    map.put(108, "Registering LogReaderService took ");
    map.put(109, "Registering LogFilter took ");
    map.put(110, "Registering LogPlugable took ");
    map.put(111, "Registering RemoteLogReader took ");
    map.put(112, "Registering ManagedService took ");
    map.put(114, "Getting Timer && ThreadPool took ");
    map.put(113, "[END - start method] LogActivator.start() method executed for ");
    map.put(200, "Parsing and setting debug properties took ");
    map.put(201, "Setting tracer map took ");
    return map;
  }

  public static HashIntObjNS getStarts() {
    return null;
  }
}
