/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.ehs.driver;

/**
 * The EHS device model: here only the device status constant 004 reads.
 */
public abstract class EHSDeviceModel {

	public static final Integer DEVICE_STATUS_INITIALIZING = new Integer(1);
}
