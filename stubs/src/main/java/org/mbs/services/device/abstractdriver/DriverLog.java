// Stands in for the platform's driver log (the type of AbstractDeviceDriver.log, unnamed in the code).
package org.mbs.services.device.abstractdriver;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Driver logging by driver id over java.util.logging; level 1 is error/info, higher levels are
 * debug detail.
 */
public class DriverLog
{
	private static Level level(int level)
	{
		return level <= 1 ? Level.INFO : Level.FINE;
	}

	public boolean getLevel(int level)
	{
		return Logger.getLogger("drivers").isLoggable(level(level));
	}

	public void logError(String driverId, int level, String message, Throwable t)
	{
		Logger.getLogger("drivers." + driverId).log(Level.SEVERE, message, t);
	}

	public void logInfo(String driverId, int level, String message)
	{
		Logger.getLogger("drivers." + driverId).log(level(level), message);
	}

	public void logDebug(String driverId, int level, String message, Throwable t)
	{
		Logger.getLogger("drivers." + driverId).log(Level.FINE, message, t);
	}
}
