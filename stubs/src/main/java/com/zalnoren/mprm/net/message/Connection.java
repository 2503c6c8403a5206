// Stands in for the platform: a connection to the remote management backend (no implementation yet).
package com.zalnoren.mprm.net.message;

import java.io.IOException;

public interface Connection {

	public boolean isClosed();

	/**
	 * A new request of the given message type, to be written to and sent; reply true asks for an
	 * answer (both callers pass true and read the result of send()).
	 */
	public Message createMessage(String type, boolean reply) throws IOException;
}
