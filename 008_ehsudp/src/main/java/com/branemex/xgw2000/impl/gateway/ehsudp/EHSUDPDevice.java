package com.branemex.xgw2000.impl.gateway.ehsudp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.mbs.services.ehs.EHSDeviceProperties;

/**
 * One UDP endpoint. A single DatagramPacket is reused for every send and guarded by sync. The port
 * always comes from the configuration.
 */
public class EHSUDPDevice
{
	/** address */
	protected String address;
	
	/** port */
	protected int port;
	
	/** device descriptor */
	protected int dd;
	
	/** MAC address */
	protected byte[] macAddr;
	
	/** synchronization object */
	protected Object sync = new Object();
	
	/** acative datagram packet */
	protected DatagramPacket packet;
	
	/** EHS Device properties */
	protected EHSDeviceProperties devProps;
	
	/** connection manager implemenation */
	protected EHSUDPConnectionManagerImpl conMan;
	
	
	/**
	 * Constructs EHSUDPDevice
	 * @param address the device's address
	 * @param dd the device's device descriptor
	 * @param macAddr the device's MAC address
	 * @param conMan
	 */
	public EHSUDPDevice(String address, int dd, byte[] macAddr, 
			EHSUDPConnectionManagerImpl conMan)
	{
		this.address = address;
		this.dd = dd;
		this.macAddr = macAddr;
		this.port = EHSUDPConfiguration.port;
		this.conMan = conMan;
		
		//initialize the datagram packet
		initPacket();
		
		//log
		EHSUDPActivator.info("Device created: "+toString());
	}//EHSUDPDevice
	
	
	
	/**
	 * Initializes the datagram packet 
	 * for communication with the device
	 */
	private void initPacket()
	{
		//create the data buffer
		byte[] arr = 
			new byte[1024];
		
		//create new datagram packet
		packet = new DatagramPacket(arr, arr.length);
		
		//translate the address into InetAddress
		try
		{
			// If resolution fails, the error is only logged. The device is still created, but its
			// packet has no destination address.
			InetAddress inet =  InetAddress.getByName(address);
			
			//setup the adress of the datagram packet
			packet.setAddress(inet);
			
			//settup the port of the datagram packet
			packet.setPort(port);
		}
		catch (Throwable th)
		{
			EHSUDPActivator.error("Cannot create the datagram " +
					"packet for the communication with the " +
					"device: "+th.toString(), th);
		}//end try catch
	}//initPacket
	
	
	
	/**
	 * Closes the device (all associated resources)
	 */
	public void close()
	{
		// The packet is only created in the constructor, so a closed device stays closed. Every
		// later sendMessage throws IOException.
		synchronized(sync)
		{
			packet = null;
		}//end synchronized
	}//close
	
	
	
	/**
	 * Sends a message to a device
	 * @param message the message to send
	 * @throws IOException if the message cannot be sent
	 */
	public void sendMessage(byte[] message) throws IOException
	{
		//log
		if (EHSUDPConfiguration.debug)
			EHSUDPActivator.debug("Data sending to address "+this.address+":["
					+EHSUDPUtils.byteArrayToString(message)+']');
		
		//try to send the bytes to the device
		synchronized(sync)
		{
			//check if there is a packet
			if (packet == null)
			{
				throw new IOException("[EHS via UDP] Device is removed. " +
						"Cannot send packet to it.");
			}//end if
			
			//setup the data
			packet.setData(message, 0, message.length);
			// Data, length and the send happen under one lock. A concurrent send or setNewAddress
			// therefore cannot change the packet between setup and send.
			packet.setLength(message.length);
			
			//send the packet
			conMan.broadcast.sendPacket(packet);
		}//end synchronized
	}//sendMessage
	
	
	
	/**
	 * Compares the given object to the current one
	 * @param obj the object to compare with
	 * @return if the objects are equal or not
	 */
	public boolean equals(Object obj)
	{
		//check if each of the attributes
		//of the devices are equal
		if ((obj == null) || !(obj instanceof EHSUDPDevice))
			return false;
		
		//cast the object
		EHSUDPDevice device = (EHSUDPDevice) obj;
		
		//perform checking
		return (address.equals(device.address)
				&& (port == device.port)
				&& (dd == device.dd)
				&& (EHSUDPUtils.compare(macAddr, device.macAddr)));
	}//equals
	
	
	
	/**
	 * Sets the EHS Device properties
	 * @param devProps the device properties
	 */
	public void setEHSDeviceProperties(EHSDeviceProperties devProps)
	{
		this.devProps = devProps;
	}//setEHSDeviceProperties
	
	
	
	/**
	 * Retrieves the EHS device properties
	 * @return the device properties
	 */
	public EHSDeviceProperties getEHSDeviceProperties()
	{
		//return the device properties
		return devProps;
	}//getEHSDeviceProperties
	
	
	
	/**
	 * Changes the address of the device
	 * @param address the new address of the device
	 */
	protected void setNewAddress(String address)
	{
		String oldAddr = this.address;
		
		//change the address
		synchronized (sync)
		{	
			// The field takes the new name even if it cannot be resolved. In that case the packet
			// keeps its previous destination.
			this.address = address;
			
			InetAddress inet = null;
			try
			{
				inet = InetAddress.getByName(address);
			}
			catch (UnknownHostException e)
			{
				EHSUDPActivator.error("Cannot change the address from " +
						oldAddr +" to "+address+". " +
						"Reason: " + e.toString(), e);
			}//end try catch
			
			//check the new address
			if (inet != null)
			{
				//setup the new address in the packet
				packet.setAddress(inet);
			}//end if
			
			//setup the new port
			packet.setPort(port);
		}//end synchronized
		
		//log
		EHSUDPActivator.info("Changed the address from " +
				oldAddr +" to "+address+'.');
	}//setNewAddress
	
	
	
	/**
	 * Prints the device into a readable string
	 * @return the string representation of the device
	 */
	public String toString()
	{
		// Also used in log lines and in the enrollment notifier thread name.
		return "IP: "+address+"; DD: "+dd
		+"; MAC: "+EHSUDPUtils.macAddrsToString(macAddr);
	}//toString
}//EHSUDPDevice
