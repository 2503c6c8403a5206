// Stands in for the platform's EHS transport service (org.mbs.services.ehs.mdriver).
package org.mbs.services.ehs.mdriver;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.EHSMessage;

/**
 * A modem driver through which the EHS stack reaches the bus (008 registers one).
 */
public interface ConnectionManager
{
	void setEHSTableEventHandler(EHSTableEventHandler handler);

	void openConnection() throws EHSException;

	void closeConnection();

	boolean isConnected();

	void sendEHSDeviceCommand(EHSDevice device, EHSMessage message) throws EHSException;

	void sendGroupCommand(int groupId, EHSMessage message) throws EHSException;

	void removeDevice(EHSDevice device) throws EHSException;

	void startDeviceSearchOperation(short[] deviceTypes) throws EHSException;

	byte getModemState();

	void resetModem(byte type) throws EHSException;

	void createHouseAddress() throws EHSException;

	void distributeHouseAddress() throws EHSException;
}
