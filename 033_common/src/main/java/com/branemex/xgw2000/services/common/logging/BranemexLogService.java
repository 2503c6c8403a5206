package com.branemex.xgw2000.services.common.logging;

import java.io.IOException;
import java.io.InputStream;

import org.osgi.service.log.LogService;

/**
 * The gateway log: the OSGi log with typed entries (0 system, 1 user, 2 customer) kept in
 * persistent queues.
 */
public interface BranemexLogService extends LogService {

	public BranemexLogEntry[] getAllLogEntries(int type) throws IOException;

	public InputStream getAllLogEntriesStream(int type) throws IOException;

	public int getStorageVersion();

	public void log(int type, int level, String sourceID, int eventID, String message, String[] resValues);

	public void log(int type, int level, String sourceID, int eventID, String message, String[] resValues, Throwable exception);
}
