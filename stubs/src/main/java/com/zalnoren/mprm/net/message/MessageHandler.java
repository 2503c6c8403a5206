// Stands in for the platform: handles backend messages of the types named by its
// service property mprm.message.type.
package com.zalnoren.mprm.net.message;

public interface MessageHandler {

	public void processMessage(Connection connection, Message message, Packet packet);

	public void openChannel(Connection connection, Channel channel);
}
