package com.branemex.xgw2000.services.common.logging;

import org.osgi.service.log.LogEntry;

/**
 * A log entry of the gateway log: an OSGi entry with its log type (0 system, 1 user, 2 customer),
 * source, event id and the resource values of its message.
 */
public interface BranemexLogEntry extends LogEntry {

	public int getType();

	public String getSourceID();

	public int getEventID();

	public String[] getResValues();

	public String[] getResTypes();

	public String getBundleVersion();

	public String getTimeString();
}
