package com.branemex.xgw2000.services.common.logging;

import org.osgi.service.log.LogListener;

/**
 * A log listener that is handed the gateway's own entries.
 */
public interface BranemexLogListener extends LogListener {

	public void logged(BranemexLogEntry entry);
}
