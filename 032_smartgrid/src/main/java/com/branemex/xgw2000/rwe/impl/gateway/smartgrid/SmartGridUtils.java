/*
 * Wraps the tariff DB so tariff code can read, write, test and delete entries by path without
 * handling IOExceptions itself. Failures are logged, except that existence checks simply answer
 * false, and setDB swaps the underlying DB at runtime.
 */
package com.branemex.xgw2000.rwe.impl.gateway.smartgrid;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class SmartGridUtils implements ManagedService {

  private DB db;
  private Log log;

  protected SmartGridUtils(DB db, Log log) {
    this.db = db;
    this.log = log;
  }
  
  /**
   * The old DB is saved before being replaced. A save failure is logged, and the swap always
   * happens.
   */
  protected void setDB(DB db) {
    if(this.db != null) {
      try {
        this.db.save();
      } catch (Throwable th){ // log if can't save, the swap still happens
        log.error("[RWESmartGrid] Failed to save db before replacing it", th);
      }
    }
    this.db = db;
  }

  /**
   * Configuration is accepted and ignored.
   */
  public void updated(Dictionary props) throws ConfigurationException {
  }

  protected void setExternalizableValue(String[] path, Object data, byte type) {

    try {
      // A write failure is only logged; the caller isn't told.
      db.setValue(path, data, type);
    } catch (IOException e) {
      log.error("[RWESmartGrid] Exception while setting value in db", e);
    }

  }

  protected boolean getExternalizableValue(String[] path, Externalizable obj) {

    try { 
      db.getValue(path, obj);
      // True once getValue returns; any Exception is logged and yields false.
      return true;
    } catch (Exception e) {
      log.error("[RWESmartGrid] Exception while reading value from the DB", e);
    }
    return false;
  }

  protected boolean isPresent (String[] name) {
    try {
      return db.isPresent(name);
    } catch (IOException io) {
      // A read error counts as absent.
      return false;
    }
  }

  protected void delete (String[] name) {
    try {
      // Checking first makes deleting a missing path do nothing.
      if (db.isPresent(name)) {
        db.delete(name);
      }
    } catch (IOException ioe) {
      log.error("[RWESmartGrid] Failed to delete node in db ", ioe);
    } 
  }

}
