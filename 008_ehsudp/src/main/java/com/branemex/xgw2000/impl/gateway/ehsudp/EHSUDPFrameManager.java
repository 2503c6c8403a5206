package com.branemex.xgw2000.impl.gateway.ehsudp;

import java.io.IOException;
import java.net.InetAddress;

import org.mbs.services.ehs.EHSDeviceProperties;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.EHSMessage;

/**
 * This object has the functionality of analizing the frames received by other clients (devices)
 * in the network, parsing the frame into EHSMessage object and sending frames.
 * 
 * We handle the following type of objects:<br>
 * Management Objects<br>
 * 0x0001 Connection Established and House Address.<br>
 * 0x0002 Gateway Opened the connection.<br>
 * 0x0003 The connection with the device is closed.<br>
 * 0x0004 Identification.<br>
 * 0x0005 Identification inquiry.<br>
 * 0xFFFE House address acquisition.<br>
 * 0xFFFF House address check.<br>
 * 
 */
public class EHSUDPFrameManager implements EHSUDPConstants
{
	/**
	 * The connection manager.
	 */
	EHSUDPConnectionManagerImpl conMan;
	
	/**
	 * Per instance. It guards patch-and-send on the shared static frames below. It is a different
	 * lock from EHSUDPEnrollment.sync.
	 */
	private Object sync = new Object();
	
	/**
	 * Text forms of this host's addresses, used to drop frames this host sent itself. It stays
	 * null if the lookup failed, and then nothing is dropped.
	 */
	static String[] addresses;
	
	/**
	 * Source of the unique code for each new device. It starts at 0 and is cast to int.
	 */
	long uid = 0;
	
	/**
	 * Management frame for house address confirmation.
	 */
	public static byte[] MNGM_CONF_FRAME =
	{
		(byte)0x02,	(byte)0x00,	(byte)0x00,	(byte)0x00,
		(byte)0x01, (byte)0x02, (byte)0x00, (byte)0x00
	};
	
	/**
	 * Management frame for house address distribution.
	 */
	public static byte[] MNGM_HA_DISTRIBUTE_FRAME =
	{
		(byte)0x02,	(byte)0x00,	(byte)0x00,	(byte)0x00,
		(byte)0xFE, (byte)0x02, (byte)0x00, (byte)0x00
	};
	
	/**
	 * EHS command for inquiring for the basic ID.
	 */
	public static byte[] EHS_BASIC_IDENT_CMD =
	{
		0x01, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x0E, (byte)0x8D,
		0x40, 0x00
	};
	
	/**
	 * EHS command for inquiring for the extended ID. The basic ID is already
	 * read.
	 */
	public static byte[] EHS_EXT_IDENT_CMD =
	{
		0x01, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x0E, (byte)0x8C,
		0x40, 0x01, 0x24
	};
	
	/**
	 * Management message for inquiring for devices identification.
	 */
	public static byte[] MNGM_IDENT_INQ = 
	{
		0x02, 0x00, 0x00, 0x00, 
		0x05, 0x0C, 0x00, 0x00, 
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00,
		0x00, 0x00
	};
	
	/**
	 * Runs once when the class is loaded, before any frame can be checked.
	 */
	static
	{
		initLocalAddresses();
	}
	
	/**
	 * The constructor of the object.
	 *
	 * @param conMan The connection manager.
	 */
	public EHSUDPFrameManager(EHSUDPConnectionManagerImpl conMan)
	{
		this.conMan = conMan;
	}
	
	private static void initLocalAddresses()
	{
		try
		{
			InetAddress local = InetAddress.getLocalHost();
			// All addresses bound to the local host name, so frames from any local interface are
			// recognized.
			InetAddress[] locals = InetAddress.getAllByName(local.getHostName());
			addresses = new String[locals.length];
			for(int i = 0; i < locals.length; i++)
			{
				addresses[i] = locals[i].getHostAddress();
			}// for
		}
		catch(Throwable t)
		{
			EHSUDPActivator.error(new StringBuffer("Cannot initilize the local IP addresses. Resaon: ").
				append(t.toString()).toString(), t);
		}
	}
	
	/**
	 * Invoked when new frame is received. The frames can be only EHS frames and
	 * Management Frames. 
	 * All frames are recived from the Control Channel. The frame must be checked for
	 * its type and according to it appropriate action is to be done.
	 * @param address The address of the sender.
	 * @param frame The data received in the frame.
	 */
	public void frameReceived(String address, byte[] frame)
	{
		if(frame == null || frame.length == 0)
		{
			EHSUDPActivator.error("No data in the frame received.", null);
			return;
		}
		
		// Frames from this host, such as its own broadcasts, are dropped before dispatch.
		if(checkLocalAddress(address))
			return;
		// Byte 0 selects the kind: 0x01 for EHS and 0x02 for management.
		switch(getFrameType(frame[0]))
		{
		case 1: ehsFrameReceived(address, frame); break;
		case 2: managementMessageReceived(address, frame); break;
		default: unknownFrameReceived(address, frame); break;
		}// switch
	}// frameReceived
	
	/** Returns the type of the frame:
	 *  1 - EHS frame
	 *  2 - Management Frame
	 *  -1 - unknown frame
	 */
	private int getFrameType(byte b)
	{
		switch(b)
		{
		case 0x01: return 1;// EHS Frame
		case 0x02: return 2;// Management message
		default : return -1;
		}// switch
	}
	
	private void managementMessageReceived(String address, byte[] frame)
	{
		if(EHSUDPConfiguration.debug)
			EHSUDPActivator.debug(new StringBuffer().
			append("[Broadcast Server] Management object received from address ")
			.append(address).toString());
		
		/* frames of length 7 with 7 in the third byte are ignored */
		if(frame.length == 7 && frame[2] == 7)
		{
			return;
		}// if length == 7

		/* handles the other frames */
		try
		{
			
			if(EHSUDPConfiguration.debug)
				EHSUDPActivator.debug(new StringBuffer().
					append("[Broadcast Server] Management object received from address ")
					.append(address).append(" is ").append(frame[4]&0xFF).toString());
			
			// Byte 4 is the object number, masked to 0..255 so the cases 0xFE and 0xFF can match.
			switch(frame[4]&0xFF)
			{
			case 0x01: mngmConnectionEstablished(address, frame); break; // Connection established
			case 0x02: mngmConnectionStart(address, frame); break; // Connection start
			case 0x03: mngmDisconnect(address, frame); break; // Disconnect
			case 0x04: mngmIdentification(address, frame); break; // Identification
			// Object 5 with 7 in byte 1 is handled as identification, not as an inquiry.
			case 0x05:
				// here we take into account that the lenght of the frame is not recognized
				if(frame[1] == 7)
					mngmIdentification(address, frame); // here we have long frame and no screen code f0 0d f0 13
				else
					mngmIdentificationInquiry(address, frame); // Identification inquiry
				break;
			case 0xFE: mngmHouseAddressAcquisition(address, frame); break; // Request for house address
			case 0xFF: mngmHouseAddressCheck(address, frame); break; // Request for house address check
			default: mngmUnknown(address, frame); break; 
			}// switch
		}
		catch(Throwable t)
		{
			// Handler exceptions, including EHSException codes 9 and 7, are logged here and not
			// rethrown.
			EHSUDPActivator.error(new StringBuffer().
				append("Unexpected error has occurred: ")
				.append(t.toString()).toString(), t);
		}
	}
	
	private void mngmHouseAddressAcquisition(String address, byte[] frame)
		throws java.io.IOException
	{
		// the message received is giving the Gateway an opportunity to read it's HA
		if(frame.length == 8) // receive the HA
		{
			// An 8-byte frame carries this gateway's house address in its last two bytes. For
			// example, ..., 0x12, 0x34 gives 0x1234.
			int ha = ((0xFF & frame[frame.length - 2])<<8) +  (0xFF & frame[frame.length - 1]);
			if(EHSUDPConfiguration.debug)
				EHSUDPActivator.debug(new StringBuffer().
				append("HA frame received: [")
				.append(EHSUDPUtils.byteArrayToString(frame)).append(']').toString());
			conMan.houseAddressReceived(ha);
			return;
		}
		
		// else -> are we to distribute HA?
		if(!EHSUDPConfiguration.alwaysResponse && conMan.getHAState() != 2)
		{
			EHSUDPActivator.info(new StringBuffer().
				append("The Gateway is not started in distribution mode. Will not add device with address: ").
				append(address).toString());
			return;
		}// if
		
		if(EHSUDPConfiguration.debug)
			EHSUDPActivator.debug(new StringBuffer().
			append("Sending house address to device: ").append(address).toString());
		// else - must send house address to the device
		if(conMan.getModemState() != 3)
		{
			// A modem state other than 3 is rejected with code 9, which is caught and logged by
			// managementMessageReceived.
			throw new EHSException("[EHS via UDP] The connection is not established.", 9);
		}
		int houseAddress = conMan.getHouseAddress();
		synchronized(sync)
		{
			// The frame is 8 bytes long, so the house address goes into indexes 6-7, high byte
			// first.
			MNGM_HA_DISTRIBUTE_FRAME[MNGM_HA_DISTRIBUTE_FRAME.length - 2] = (byte)(houseAddress>>8);
			MNGM_HA_DISTRIBUTE_FRAME[MNGM_HA_DISTRIBUTE_FRAME.length - 1] = (byte)(houseAddress&0xFF);
			conMan.broadcast.sendMessage(MNGM_HA_DISTRIBUTE_FRAME);
		}
	}
	
	private void mngmUnknown(String address, byte[] frame)
	{
		EHSUDPActivator.error(new StringBuffer().
			append("Unknown management object is received from address ")
			.append(address).append(". EHS Data is [")
			.append(EHSUDPUtils.byteArrayToString(frame)).append("].").toString(), null);
	}
	
	private void mngmHouseAddressCheck(String address, byte[] frame)
		throws java.io.IOException
	{
		// A non-null creator means this gateway is still choosing an address. A check for its
		// current candidate makes it pick a new one. Otherwise, a check for the address in use is
		// broadcast back unchanged.
		EHSUDPHACreation creator = conMan.haCreator;
		int ha = ((0xFF & frame[frame.length - 2])<<8) +  (0xFF & frame[frame.length - 1]);
		if(creator != null) // check for conflict in HA
		{
			if(creator.currentHA == ha)
			{
				if(EHSUDPConfiguration.debug)
					EHSUDPActivator.debug(new StringBuffer().
						append("House address ").append(Integer.toString(ha, 16).toUpperCase()).
						append("is not free. Generating new one.").toString());
				creator.generateHA();
				creator.reset();
			}
		}// if creator
		else
		{
			// check for the current house address
			int currentHA = conMan.getHouseAddress();
			if(ha == currentHA)
			{
				if(EHSUDPConfiguration.debug)
					EHSUDPActivator.debug(new StringBuffer().
						append("House address ").append(Integer.toString(ha, 16).toUpperCase()).
						append(" is kept for this Gateway. Sending message for forcing new generation.").
						toString());
				conMan.broadcast.sendMessage(frame);
			}
		}// else creator
	}
	
	private void mngmIdentificationInquiry(String address, byte[] frame)
	{
		// not used
	}
	
	private void mngmIdentification(String address, byte[] frame)
		throws java.io.IOException
	{
		if(conMan.getModemState() != 3)
		{
			throw new EHSException("[EHS via UDP] The connection is not established.", 9);
		}

		// MAC at offset 6 and descriptor at 22. The net address is bytes 25-26 in a 27-byte frame
		// and bytes 27-28 otherwise. For example, 0x12, 0x34 gives 4660.
		byte[] macAddr = EHSUDPUtils.getMACAddr(frame, 6);
		int dd = EHSUDPUtils.getDeviceDescriptor(frame, 22);
		int netAddr = -1;
		
		if(frame.length == 27) // no screen code
			netAddr = (frame[25]&0xFF)*256 +  (frame[26]&0xFF);
		else
			netAddr = (frame[27]&0xFF)*256 +  (frame[28]&0xFF);
		
		if(EHSUDPConfiguration.debug)
			EHSUDPActivator.debug(new StringBuffer().
				append("[Broadcast Server] Management object received from address ")
				.append(address).append(" with net address ").append(netAddr).toString());

		// Identification for a different house address is ignored.
		if(netAddr != conMan.getHouseAddress())
			return;

		
		// A known MAC only updates the entry. An unknown one is registered for enrollment and sent
		// the confirmation frame.
		if(conMan.deviceTable.hasDevice(macAddr))
		{
			conMan.deviceTable.checkDevice(macAddr, dd, address, EHSUDPConfiguration.port);
		}//
		else
		{
			EHSUDPDevice device = new EHSUDPDevice(address, dd, macAddr, conMan);
			int devId = EHSUDPDeviceTable.getNextDeviceId();
			// The device ID is narrowed to byte and the descriptor to short.
			EHSDeviceProperties devProps = new EHSDeviceProperties((byte)devId, (short)dd);
			devProps.setDeviceType(address);
			devProps.setUniqueCode((int)(uid++));
			device.setEHSDeviceProperties(devProps);
			conMan.deviceTable.addForEnrollment(address, device);
			
			int houseAddress = conMan.getHouseAddress();
			synchronized(sync)
			{
				MNGM_CONF_FRAME[MNGM_CONF_FRAME.length - 2] = (byte)(houseAddress>>8);
				MNGM_CONF_FRAME[MNGM_CONF_FRAME.length - 1] = (byte)(houseAddress&0xFF);
				device.sendMessage(MNGM_CONF_FRAME);
	
			}
		}// else if has device
	}
	
	private void mngmDisconnect(String address, byte[] frame)
		throws EHSException
	{
		// Acted on only when disconnectHandling is set. An unknown sender raises code 7, which is
		// logged by the caller.
		if(EHSUDPConfiguration.disconnectHandling)
		{
			EHSUDPDevice device = conMan.deviceTable.getDevice(address);
			if(device == null)
			{
				throw new EHSException(new StringBuffer().
					append("Device with address ").append(address)
					.append(" is not connected to this system. Ignoring disconnect message.").
					toString(), 7);
			}
			device.close();
			conMan.deviceTable.deviceRemoved(address);
		}// if disconnect handling
		else
		{
			if(EHSUDPConfiguration.debug)
				EHSUDPActivator.debug(new StringBuffer().
					append("[Broadcast Server] Ignoring Management object for diconnecting from address ")
					.append(address).toString());
		}
	}
	
	private void mngmConnectionStart(String address, byte[] frame)
		throws java.io.IOException
	{
		if(!EHSUDPConfiguration.alwaysResponse && conMan.getHAState() != 2)
		{
			EHSUDPActivator.error(new StringBuffer().
				append("The Gateway is not started in distribution mode. Will not add device with address: ").
				append(address).toString(), null);
			return;
		}// if
	
		EHSUDPActivator.info(new StringBuffer().
			append("Must register device with address: ").append(address).toString());
		
		if(conMan.getModemState() != 3)
			throw new EHSException("The connection is not established.", 9);
		// Connection-start frames carry the MAC at 13 and the descriptor at 10, unlike
		// identification frames.
		byte[] macAddr = EHSUDPUtils.getMACAddr(frame, 13);
		int dd = EHSUDPUtils.getDeviceDescriptor(frame, 10);
		
		// Looked up first by MAC, then among pending enrollments by IP address, so a device
		// already being enrolled is not created twice.
		EHSUDPDevice device = conMan.deviceTable.getDevice(macAddr);
		if(device == null)
		{
			EHSUDPEnrollment enrollment = conMan.deviceTable.getEnrollment(address);
			if(enrollment != null)
				device = enrollment.device;
		}
		if(device == null)
		{
			device = new EHSUDPDevice(address, dd, macAddr, conMan);
			int devId = EHSUDPDeviceTable.getNextDeviceId();
			EHSDeviceProperties devProps = new EHSDeviceProperties((byte)devId, (short)dd);
			devProps.setDeviceType(address);
			devProps.setUniqueCode((int)(uid++));
			device.setEHSDeviceProperties(devProps);
			conMan.deviceTable.addForEnrollment(address, device);
			
			int houseAddress = conMan.getHouseAddress();
			synchronized(sync)
			{
				MNGM_CONF_FRAME[MNGM_CONF_FRAME.length - 2] = (byte)(houseAddress>>8);
				MNGM_CONF_FRAME[MNGM_CONF_FRAME.length - 1] = (byte)(houseAddress&0xFF);
				device.sendMessage(MNGM_CONF_FRAME);
			}
		}//
		else
		{
			// A known device is updated and sent the confirmation frame again.
			conMan.deviceTable.checkDevice(macAddr, dd, address, EHSUDPConfiguration.port);
			int houseAddress = conMan.getHouseAddress();
			synchronized(sync)
			{
				MNGM_CONF_FRAME[MNGM_CONF_FRAME.length - 2] = (byte)(houseAddress>>8);
				MNGM_CONF_FRAME[MNGM_CONF_FRAME.length - 1] = (byte)(houseAddress&0xFF);
				device.sendMessage(MNGM_CONF_FRAME);
			}
		}
	}
	
	private void mngmConnectionEstablished(String address, byte[] frame)
	{
		// not used
	}
	
	private void ehsFrameReceived(String address, byte[] frame)
	{
		// A sender not in the table gets its frame routed to its pending enrollment, if any.
		// Otherwise the frame is logged and dropped.
		EHSUDPDevice device = conMan.deviceTable.getDevice(address);
		if(device == null)
		{
			EHSUDPEnrollment enrollment = conMan.deviceTable.getEnrollment(address);
			if(enrollment == null)
			{
				EHSUDPActivator.error(new StringBuffer().
					append("Unknown device with address ").append(address).
					append(" has send frame: [").
					append(EHSUDPUtils.byteArrayToString(frame)).
					append(']').toString(), null);
			}
			else 
			{
				enrollment.dataReceived(frame);
			}
			return;
		}// if device == null
		
		EHSMessage mess = createMessage(frame);
		if(mess == null)
		{
			EHSUDPActivator.error(new StringBuffer().
				append("Malformed frame received from address ").append(address).
				append(": [").append(EHSUDPUtils.byteArrayToString(frame)).
				append(']').toString(), null);
			return;
		}
		if(EHSUDPConfiguration.debug)
			EHSUDPActivator.debug(new StringBuffer().
				append("Notifying Device ").append(device).
				append(" with frame [")
				.append(EHSUDPUtils.byteArrayToString(frame)).append(']').toString());
		
		conMan.ehsTableEventHandler.notifyDeviceEvent(device.getEHSDeviceProperties(), mess);
	}
	
	private void unknownFrameReceived(String address, byte[] frame)
	{
		EHSUDPActivator.error(new StringBuffer().
			append("Unknown frame received from address ")
			.append(address).append(": [").
			append(EHSUDPUtils.byteArrayToString(frame)).
			append(']').toString(), null);
	}
	
/********************************************************************************************
 *******************************UTILS********************************************************
 ********************************************************************************************/
	

	 /**
	 * Creates a message from a frame received.
	 *
	 * @param frame The frame received.
	 * @return The message created.
	 */
	public static EHSMessage createMessage(byte[] frame)
	{
		// Layout: bytes 6-7 topic, 8 service, 9 payload length, then the payload from 10. Returns
		// null when the frame is shorter than 10 plus the length. The message type is always set
		// to 4.
		if(frame == null || frame.length < 10)
			return null;
		int len = frame[9] & 0xFF;
		if(frame.length < 10 + len)
			return null;
		short topic = (short)(((frame[6]<<8)&0xFF00) + (frame[7] & 0xFF));
		byte[] data = new byte[len];
		if(len > 0)
			System.arraycopy(frame, 10, data, 0, len);
		EHSMessage message = new EHSMessage(topic, frame[8], (byte)0, data);
		message.setMessageType((byte)4);
		return message;
	}
	
	/**
	 * This method creates the raw EHS frame of a message.
	 *
	 * @param address The house address.
	 * @param session The session ID.
	 * @param message The EHS message.
	 * @return The raw byte frame of the message
	 */
	public static byte[] parseMessage(int address, int session, EHSMessage message)
	{
		// Builds the layout read by createMessage. For example, topic 0x0E8D, service 0x40 and 2
		// data bytes give a 12-byte frame.
		int len = (message.getData()==null)? 0 : message.getData().length;
		int size = 10 + len;
		byte[] data = new byte[size];
		data[0] = 0x01;
		data[1] = (byte)((address>>8)&0xFF);
		data[2] = (byte)((address)&0xFF);
		data[3] = (byte)0x00;
		data[4] = (byte)((session>>8)&0xFF);
		data[5] = (byte)(session&0xFF);
		
		int ehsObject = message.getMessageTopic()&0xFFFF;
		data[6] = (byte)((ehsObject>>8)&0xFF);
		data[7] = (byte)(ehsObject&0xFF);
		data[8] = (byte)(message.getService());
		data[9] = (byte)len;
		if(len > 0)
			System.arraycopy(message.getData(), 0, data, 10, len);
		return data;
	}
	
	public void sendIndenInquiry(EHSUDPDevice device, int session) throws IOException
	{
		byte[] mac = device.macAddr;
		synchronized(sync)
		{
			// The session goes into bytes 2-3 here, not 4-5 as in EHS frames.
			MNGM_IDENT_INQ[2] = (byte)((session>>8)&0xFF);
			MNGM_IDENT_INQ[3] = (byte)(session&0xFF);
			
			// Fills bytes 6-17 exactly, so macAddr needs at least 12 bytes.
			System.arraycopy(mac, 0, MNGM_IDENT_INQ, 6, 12);
			conMan.broadcast.sendMessage(MNGM_IDENT_INQ);
		}// sync
	}
	
	
	/**
	 * Exact string match against getHostAddress text.
	 */
	public static boolean checkLocalAddress(String addr)
	{
		if(addresses != null)
			for(int i = 0; i < addresses.length; i++)
				if(addresses[i].equals(addr))
					return true;
		return false;
	}
}
