/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.ehs;

/**
 * An appliance on the EHS bus.
 */
public interface EHSDevice {

	public EHSDeviceProperties getEHSDeviceProperties();
}
