// Stands in for the platform's EHS device-table callback (org.mbs.services.ehs.mdriver).
package org.mbs.services.ehs.mdriver;

import org.mbs.services.ehs.EHSDeviceProperties;
import org.mbs.services.ehs.EHSMessage;

/**
 * What a connection manager reports to the EHS stack.
 */
public interface EHSTableEventHandler
{
	void notifyDevicesEnrolled(EHSDeviceProperties[] devices);

	void notifyDeviceUnenrolled(EHSDeviceProperties device);

	void notifyDeviceEvent(EHSDeviceProperties device, EHSMessage message);
}
