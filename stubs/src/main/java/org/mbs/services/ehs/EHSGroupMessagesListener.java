/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.ehs;

/**
 * Whiteboard listener for EHS group (broadcast) messages.
 */
public interface EHSGroupMessagesListener {

	public void groupMessageReceived(byte[] message);
}
