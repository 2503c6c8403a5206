// Stands in for the platform's EHS message (org.mbs.services.ehs), written from its callers.
package org.mbs.services.ehs;

/**
 * An EHS message: topic (EHS object), service, confirmation type and payload.
 */
public class EHSMessage
{
	private final short topic;
	private final byte service;
	private final byte confirmation;
	private final byte[] data;
	private byte messageType;

	public EHSMessage(short topic, byte service, byte confirmation, byte[] data)
	{
		this.topic = topic;
		this.service = service;
		this.confirmation = confirmation;
		this.data = data;
	}

	public short getMessageTopic()
	{
		return topic;
	}

	public byte getService()
	{
		return service;
	}

	public byte getConfirmation()
	{
		return confirmation;
	}

	public byte[] getData()
	{
		return data;
	}

	public byte getMessageType()
	{
		return messageType;
	}

	public void setMessageType(byte messageType)
	{
		this.messageType = messageType;
	}
}
