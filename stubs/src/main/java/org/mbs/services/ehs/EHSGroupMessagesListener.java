// Stands in for the platform's EHS group-message whiteboard interface (org.mbs.services.ehs).
package org.mbs.services.ehs;

/**
 * Receives EHS group messages as {group, 0, topicHi, topicLo, service, confirmation, length, data...}.
 */
public interface EHSGroupMessagesListener
{
	void groupMessageReceived(byte[] message);
}
