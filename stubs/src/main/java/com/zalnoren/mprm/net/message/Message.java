// Stands in for the platform: a message over a backend Connection.
package com.zalnoren.mprm.net.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Message {

	public String getType();

	/** The payload of a received message. */
	public DataInputStream getInput();

	/** Where the payload of a message to send is written. */
	public DataOutputStream getOutput();

	/** Sends the message; returns the reply, or null. */
	public Message send() throws IOException;
}
