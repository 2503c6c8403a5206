/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.ehs;

/**
 * An EHS message: topic, service, confirmation type and payload.
 */
public class EHSMessage {

	private final short topic;
	private final byte service;
	private final byte[] data;

	public EHSMessage(short topic, byte service, byte confirmation, byte[] data) {
		this.topic = topic;
		this.service = service;
		this.data = data;
	}

	public short getMessageTopic() {
		return topic;
	}

	public byte getService() {
		return service;
	}

	public byte[] getData() {
		return data;
	}
}
