/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.ehs;

/**
 * An appliance on the EHS bus.
 */
public interface EHSDevice {

	public EHSDeviceProperties getEHSDeviceProperties();

	/** Sends a message to the device; with expectReply the stack pairs the device's answer with it. */
	public void sendRequest(EHSMessage message, boolean expectReply) throws EHSException;
}
