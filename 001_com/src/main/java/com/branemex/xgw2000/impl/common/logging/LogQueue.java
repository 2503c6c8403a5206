package com.branemex.xgw2000.impl.common.logging;

import com.zalnoren.mbs.framework.event.Queue;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import org.osgi.framework.BundleContext;

/**
 * Bounded in-memory queue of one log type. The newest storeCount entries are those not yet
 * written; they are handed in batches to TypifiedStorage. Shared state is guarded by the static
 * synch object, so all LogQueue instances share one lock.
 */
public class LogQueue extends Queue implements TimerListener {
  protected static BundleContext bc;

  protected TypifiedStorage storage;

  protected boolean closeEntered = false;
  protected boolean storing = false;
  protected LogEntryImpl[] logsToStore = null;
  protected int storeCount = 0;

  protected int type;
  protected final static Object synch = new Object();
  private int thresholdLevel = 4;
  private int maxEntryCount = 300;
  protected boolean toStore = true;
  boolean osgievents = false;
  private static long breakTimeout = 21000L;

  static {
    // A missing or non-numeric property makes parseLong throw; the catch then keeps the 21000
    // default.
    String timeout = System.getProperty("mbs.core.timeout");
    try {
      // Waits are 70% of the core timeout, e.g. 30000 gives 21000.
      breakTimeout = (long)(Long.parseLong(timeout) * 0.7);
    } catch (Throwable th) {
    }
  }

  public LogQueue(int type, BundleContext bc, int thresholdLevel,
      int maxEntryCount) {
    // The superclass capacity is fixed here; later configure calls only lower maxEntryCount and
    // trim.
    super(maxEntryCount);
    this.maxEntryCount = maxEntryCount;

    this.type = type;
    this.bc = bc;
    this.thresholdLevel = thresholdLevel;
    this.storage = new TypifiedStorage(type, this, bc, maxEntryCount);
  }

  /**
   * Configures the log service with the newly supplied configuration.
   *
   * @param  thresholdLevel   - integer value representing the filter level for
   * log messages.
   * @param  logCount         - integer value representing the maximum number
   * of log entries that will be stored in the log service.
   * @param  isToStore        - boolean indicating whether log entries need to
   * be persistently saved to persistent storage (true) or just stored in
   * memory (false).
   * @param  timeout          - integer representing how often (in seconds) the
   * stored log entries need to be stored in the persistent storage.
   * @param  storedLogCount   - integer value representing the maximum number
   * of log entries that will be stored in the persistent storage granule.
   */
  public void configure(int thresholdLevel, int logCount, boolean isToStore,
      int timeout, int storedLogCount) {
    // Only shrinking needs work. Pending entries are flushed first so the trimming below cannot
    // drop entries not yet stored.
    if (logCount < maxEntryCount) {
      if (storeCount > 0) {
        // A close during the wait makes configure return without applying any new setting.
        while (storing) {
          try {
            synchronized (synch) {
              synch.wait(); //if never notified this will block here
              if (closeEntered) {
                synch.notifyAll();
                return;
              }
            }
          } catch (InterruptedException ie) {
          }
        }
        if (storeCount > 0) {
          copyStorageQueue();
          run0();
        }
      }
      // Drops the oldest entries until at most logCount remain.
      while ((super.count > logCount)) {
        get();
      }
    }

    this.thresholdLevel = thresholdLevel;
    this.maxEntryCount = logCount;
    configureStorage(isToStore, timeout, storedLogCount);
  }

  /**
   * Turning storage on (re)creates it and schedules periodic stores. Turning it off flushes
   * pending entries and then closes storage.
   */
  protected void configureStorage(boolean isToStore, int timeout,
      int storedLogCount) {
    if (isToStore) {
      if (storage == null) {
        this.storage = new TypifiedStorage(this.type, this, LogQueue.bc,
            this.maxEntryCount);
      }
      storage.configure(storedLogCount);
      //Store logs once in a given period of time.
      if ((LogActivator.timer != null) && (timeout > 0)) {
        try {
          // Period in milliseconds, e.g. timeout 60 gives 60000.
          LogActivator.timer.addNotifyListener(this, 5, 1,
              timeout * 1000L, 0);
        } catch (NullPointerException npe) {
          //nothing to do -- just no beans about the timer service
        }
      }
    } else {
      if (storage != null) {
        while (storing) {
          try {
            synchronized (synch) {
              synch.wait(); //if never notified this will block here
              if (closeEntered) {
                synch.notifyAll();
                return;
              }
            }
          } catch (InterruptedException ie) {
          }
        }
        if (storeCount > 0) {
          copyStorageQueue();
          // toStore is cleared before run0, so run0 closes and drops storage after the final
          // write.
          this.toStore = isToStore;
          run0();
        }
        if (LogActivator.timer != null) {
          try {
            LogActivator.timer.removeListener(this, 0);
          } catch (NullPointerException npe) {
            //nothing to do -- just no beans about the timer service
          }
        }
        try {
          if (storage != null) {
            storage.close();
          }
          storage = null;
        } catch (IOException ioe) {
        }
      }
      this.toStore = isToStore;
    }
  }

  /**
   * Adds a new log entry to the log entries currently stored in memory. If
   * required the new log entry will be added on the persistent storage as well.
   *
   * @param  logEntry - the entry containing all needed information for a log
   * entry.
   * @throws IllegalStateException if the storage is already closed. The latter
   * could happen when somebody tries to log an event when the log service is
   * stopping or already stopped.
   */
  protected void addLogEntry(LogEntryImpl logEntry) {
    synchronized (synch) {

    if (closeEntered) {
      throw new IllegalStateException(
          "[Log Service] closing now, can not keep your log entry.");
    }

    //While a store is running and the queue is about to be full, wait once
    //for it to finish; if it is still running afterwards, drop the oldest entry.
    for (int i = 0; (storeCount == (maxEntryCount - 1)) && storing;) {
      try {
        if (i != 0) {
          get(); // remove the oldest not to be stored element
          storeCount--;
          break;
        } else {
          synch.wait(breakTimeout);
          if (closeEntered) {
            synch.notifyAll();
            throw new IllegalStateException(
                "[Log Service] closing now, can not keep your log entry.");
          }
        }
      } catch (InterruptedException ie) {
      }
      i++;
    }

    if (logEntry.getLevel() <= this.thresholdLevel) {
      // Entries above thresholdLevel are not queued, but they still reach the reader below.
      while (super.count >= maxEntryCount) {
        get();
      }
      put(logEntry);
      if (toStore) {
        storeCount++;
        // The pending count reached capacity, so the whole queue is snapshotted and written.
        if (storeCount == maxEntryCount) {
          copyStorageQueue();
          store();
        }
      }
    }
    }

    // Called outside synch, so listener dispatch never holds the queue lock.
    if (LogActivator.logReader != null) {
      LogActivator.logReader.notify(logEntry);
    }
  }

  /**
   * Gathers all the log entries stored in memory and in memory shared storage.
   *
   * @return  an array representing all the log entries.
   * @throws  IOException which is a wrapper to all of the IOExceptions
   * possibly thrown by java during the execution of the method.
   */
  protected LogEntryImpl[] getAllLogEntries() throws IOException {
    synchronized (synch) {
    if ((storage != null) && (storeCount > 0)) {
      // Result layout: pending in-memory entries newest first at 0..storeCount-1, then the stored
      // entries from index storeCount.
      int inStorage = storage.getCount(); //how many log entries in the shared
      //storage
      LogEntryImpl[] logs = new LogEntryImpl[inStorage + storeCount];
      logs = getReverseLinearQueue(logs, 0, storeCount); //logs in the memory

      storage.getLogs(logs, storeCount);
      return logs;
    } else if (storage != null) {
      return storage.getLogs(null, 0);
    } else {
      // Without storage only the in-memory entries are returned; with count 0 this is an empty
      // array.
      return getReverseLinearQueue(null, 0, 0);
    }
    }
  }

  protected InputStream getAllLogEntriesStream() throws IOException {
    synchronized (synch) {
    if (storage == null) {
      return null;
    } else {
      if (toStore && storeCount > 0) {
        copyStorageQueue();
        run0();
      }
      return storage.getAllLogEntriesStream();
    }
    }
  }

  /**
   * Shuts down everything in memory and persistent storage.
   */
  protected void close() {
    synchronized (synch) {

    // Set first, so addLogEntry and waiting configure calls stop accepting work.
    closeEntered = true;
    if (storage != null) {
      while (storing) {
        try {
          // wait releases synch, so run0 can clear storing and notify.
          synch.wait(); //if never notified this will block here
        } catch (InterruptedException ie) {
        }
      }
      if (toStore) {
        if (storeCount > 0) {
          if (LogActivator.log.getDebug()) {
            LogActivator.log.debug("Will store log entries", null);
          }
          copyStorageQueue();
          run0();
        }
      }
      if (LogActivator.timer != null) {
        try {
          LogActivator.timer.removeListener(this, 0);
        } catch (NullPointerException npe) {
          //nothing to do -- just no beans about the timer service
        }
      }
      try {
        storage.close();
      } catch (IOException ioe) {
      }
      storage = null;
    }
    clear();
    }
  }

  /**
   * Snapshots the newest storeCount entries, newest first, and resets the pending count. storing
   * stays true until run0 finishes.
   */
  protected void copyStorageQueue() {
    this.logsToStore = getReverseLinearQueue(null, 0, storeCount);
    storeCount = 0;
    if (logsToStore != null) {
      storing = true;
    }
  }

  /**
   * Writes the current batch. On any failure the batch is lost and only printed. The finally block
   * always clears storing and wakes waiters; with toStore false it also closes and drops storage.
   */
  protected void run0() {
    try {
      if (storage != null) {
        storage.store(logsToStore);
      }
    } catch (Throwable e) {
      System.out.println("[LogService] Error while storing logs!");
      e.printStackTrace();
    } finally {
      synchronized (synch) {
      storing = false;
      logsToStore = null;
      if (!toStore) {
        try {
          storage.close();
        } catch (IOException ioe) {
        }
        storage = null;
      }
      synch.notifyAll();
      }
    }
  }

  private void store() {
    if (LogActivator.threadPool != null) {
      try {
        // The storage object itself is the task handed to the pool.
        LogActivator.threadPool.execute(storage, "Log Storing Thread");
      } catch (NullPointerException npe) {
        //just run it in this thread
        run0();
      }
    } else {
      run0(); //no threadPool to handle storing
    }
  }

  /**
   * Periodic flush. It is skipped while another store runs or after close, and otherwise writes
   * synchronously.
   */
  public void timer(int event) {
    synchronized (synch) {
    if (toStore && !closeEntered) {
      if (storing) {
        return;
      } else if (storeCount > 0) {
        copyStorageQueue();
        if (logsToStore != null) {
          run0();
        }
      }
    }
    }
  }

  /** @return returns a enumeration of all the linear logs in memory. Logs in
   * non-persistent store logs queue are not included in the result.
   *
   */
  protected Enumeration getLog() {
    synchronized (synch) {
    return elements();
    }
  }

  /**
   * Fills in an array of objects with the log entries currently existing in
   * memory, from the oldest to the newest.
   *
   * @return the log entries in memory
   */
  public Object[] getLinearQueue() {
    // Unrolls the ring buffer oldest to newest. E.g. length 5, first 3, last 1: copies slots 3,4
    // then 0,1.
    Object[] queueL = new Object[super.count];
    if (super.count > 0) {
      if (super.first <= super.last) {
        System.arraycopy(super.queue, super.first, queueL, 0, super.count);
      } else {
        //copy to the end of queue
        System.arraycopy(super.queue, super.first, queueL, 0, super.queue.length -
          super.first);
        //copy from the beginning to the last
        System.arraycopy(super.queue, 0, queueL,
          (super.queue.length - super.first), (super.last + 1));
      }
    }
    return queueL;
  }

  public LogEntryImpl[] getReverseLinearQueue() {
    return getReverseLinearQueue(null, 0, size());
  }

  /**
   * Walks from last backwards and wraps to the array end, giving newest first. count is capped at
   * size() and is the end index in queueArr.
   */
  public LogEntryImpl[] getReverseLinearQueue(LogEntryImpl[] queueArr,
      int off, int count) {
    if (count >= size()) {
      count = size();
    }
    if (queueArr == null) {
      queueArr = new LogEntryImpl[count];
    }
    if (super.first <= super.last) {
      for (int j = off, i = super.last; j < count; ) {
        queueArr[j++] = (LogEntryImpl)super.queue[i--];
      }
    } else {
      int j = off;
      for (int i = super.last; (i >= 0) && (j < count); ) {
        queueArr[j++] = (LogEntryImpl)super.queue[i--];
      }
      for (int i = (super.queue.length - 1);
          (i >= super.first) && (j < count); ) {
        queueArr[j++] = (LogEntryImpl)super.queue[i--];
      }
    }
    return queueArr;
  }

  /** Creates Enumeration for of all elements in this queue without removing them
  from the queue. Allow the user to traverse the elements of this structure. No
  changed, added or removed elements could be possible during the process of
  traversing the elements!!
  @return Enumeration - Enumeration with all elements of this queue.
   */
  public Enumeration elements() {
    return new Enumerator(getLinearQueue());
  }

  /** The Enumeration interface implementer for the elements method.
   */
  class Enumerator implements Enumeration {
    Object[] o;
    int index = -1;

    public Enumerator(Object[] queue) {
      this.o = queue;
      // Enumerates from the end of the oldest-first array, so elements() yields newest first.
      index = this.o.length - 1;
    }

    public boolean hasMoreElements() {
      return (index >= 0);
    }

    public Object nextElement() {
      if (hasMoreElements()) {
        return o[index--];
      } else {
        throw new NoSuchElementException();
      }
    }
  }
}
