/*
 * Hands out a Connection, which may fail with IOException, and takes it back again to close it.
 */
package com.branemex.xgw2000.services.common.connection;

import com.zalnoren.mprm.net.message.Connection;

import java.io.IOException;

public interface DialOutConnection {
	
	Connection getConnection() throws IOException;
	
	void closeConnection(Connection connection);

}
