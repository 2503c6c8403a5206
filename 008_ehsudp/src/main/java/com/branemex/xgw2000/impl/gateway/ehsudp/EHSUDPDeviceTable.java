package com.branemex.xgw2000.impl.gateway.ehsudp;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.mbs.services.ehs.EHSDeviceProperties;

/**
 * Keeps three views of enrolled devices: address to device (cache), instance ID to device, and MAC
 * string to address. It also keeps address to enrollment in progress. Adds and removals must
 * update every view together.
 */
public class EHSUDPDeviceTable implements TimerListener
{
	/** MAC address - address hash table */
	private Hashtable macToAddress;
	
	/** current created devices hash */
	private Hashtable cache;
	
	/** device id - device hash */
	private HashIntObjNS idToDevice;
	
	/** devices that are in enrollment process */
	private Hashtable enrollmentHash;
	
	/** connection manager implementation */
	private EHSUDPConnectionManagerImpl conMan;
	
	/** device id */
	static int deviceId = 0;
	
	
	
	/**
	 * Constructs the device table
	 * @param conMan the connection manager implementation
	 */
	public EHSUDPDeviceTable(EHSUDPConnectionManagerImpl conMan)
	{
		//store the connection manager implementation
		this.conMan = conMan;
		
		//creates new tables
		macToAddress = new Hashtable(5);
		cache = new Hashtable(5);
		idToDevice = new HashIntObjNS(5);
		enrollmentHash = new Hashtable(5);
	}//EHSUDPDeviceTable
	
	
	
	/**
	 * Starts the enrollment of a device
	 * @param address the device's address
	 * @param device the device to be enrolled
	 */
	public void addForEnrollment(String address, EHSUDPDevice device)
	{
		// A second enrollment for the same address replaces the first one's entry in the hash.
		EHSUDPEnrollment enrollment = 
			new EHSUDPEnrollment(device, this, conMan);
		// Stored before start() so an enrollment that finishes or fails quickly finds its entry to
		// remove. Storing it afterwards could leave a stale entry behind.
		enrollmentHash.put(address, enrollment);
		enrollment.start();
	}//addForEnrollment
	
	
	
	/**
	 * Retrieves the device enrollment that is in progress
	 * from the given address
	 * @param address the device's address
	 * @return the enrollment object
	 */
	public EHSUDPEnrollment getEnrollment(String address)
	{
		return (EHSUDPEnrollment) enrollmentHash.get(address);
	}//getEnrollment
	
	
	
	/**
	 * Notifies the device table for added device
	 * @param address the device's address
	 * @param device the added device
	 */
	public void deviceAdded(String address, EHSUDPDevice device)
	{
		//remove the device from the enrollment hash
		enrollmentHash.remove(address);
		
		//add the device in the table
		cache.put(address, device);
		// The device's properties must be set before this call, because the instance ID is read
		// from them.
		idToDevice.put(
				device.getEHSDeviceProperties().getInstanceId(), 
				device);
		String mac = EHSUDPUtils.macAddrsToString(device.macAddr);
		macToAddress.put(mac, address);
		
		//notify the connection manager for device added event
		conMan.notifyDeviceAdded(device);
		
		//log
		EHSUDPActivator.info("[Device Table] Device is added in the " +
				"device table: "+device.toString());
	}//deviceAdded
	
	
	
	/**
	 * Called by the enrollment process when an error occurs
	 * @param address the address of the same device
	 */
	protected void enrollmentDeviceError(String address)
	{
		//remove the enrollment
		enrollmentHash.remove(address);
	}//enrollmentDeviceError
	
	
	
	/**
	 * Removes the device with the specified 
	 * address from the device table
	 * @param address the device's address
	 */
	public void deviceRemoved(String address)
	{
		//remove the device
		EHSUDPDevice device = (EHSUDPDevice) cache.remove(address);
		
		//if the is such device, remove it from
		//the id to device hash table
		if (device != null)
		{
			// Removes by address string. The int overload below removes by instance ID, and both
			// update all three views.
			idToDevice.remove(
					device.getEHSDeviceProperties().getInstanceId());
			String mac = EHSUDPUtils.macAddrsToString(device.macAddr);
			macToAddress.remove(mac);
			
			//log
			EHSUDPActivator.info("[Device Table] Device is " +
					"removed from the device table: "+device.toString());
			
			//notify the connection manager
			conMan.notifyDeviceRemoved(device);
		}//end if
	}//deviceRemoved
	
	
	
	/**
	 * Removes the device with the specified 
	 * instance ID from the device table
	 * @param id the device's instance ID
	 */
	public void deviceRemoved(int id)
	{
		//remove the device
		EHSUDPDevice device = (EHSUDPDevice) idToDevice.remove(id);
		
		//if the is such device, remove it from
		//the address hash table
		if (device != null)
		{
			cache.remove(device.address);
			String mac = EHSUDPUtils.macAddrsToString(device.macAddr);
			macToAddress.remove(mac);
			
			//log
			EHSUDPActivator.info("[Device Table] Device is " +
					"removed from the device table: "+device.toString());
			
			//notify the connection manager
			conMan.notifyDeviceRemoved(device);
		}//end if
	}//deviceRemoved
	

	
	/**
	 * Check if the device exists in the table, 
	 * compares its address through device's MAC 
	 * and if necessary changes the IP address
	 * @param macAddr the device's MAC address
	 * @param dd the device's device descriptor
	 * @param address the device's address
	 * @param port the device's port
	 */
	public void checkDevice(byte[] macAddr, int dd, 
			String address, int port)
	{
		//retrieve the MAC addess in string representation
		String mac = EHSUDPUtils.macAddrsToString(macAddr);
		
		//check if the device is in the enrollment 
		//process and ignore it if so
		Object enrollment = enrollmentHash.get(address);
		// Reports from an address under enrollment are ignored until deviceAdded or
		// enrollmentDeviceError removes the entry.
		if (enrollment != null) return;
		
		//check if this device address already exists in the devices hash table
		String cachedAddr = (String) macToAddress.get(mac);
		if (cachedAddr == null)
		{
			// An unknown MAC is an unchecked exception here, not a silent return. hasDevice
			// performs the same lookup without throwing.
			throw new IllegalArgumentException("[EHS via UDP] No device "+
					"exists with MAC addr: "+mac);
		}//end if
		
		//get the device the device from the cache
		EHSUDPDevice device = (EHSUDPDevice) cache.get(cachedAddr);
		
		//in case we have no device
		if (device == null)
		{
			//remove the cache
			macToAddress.remove(mac);
			
			// A MAC that maps to an address with no cached device is dropped, which brings the two
			// tables back in step.
			EHSUDPActivator.error("[Device Table] Bad MAC address "
					+mac+". Removeing it from the cache.", null);
			return;
		}//end if
		
		//check if the same address is already registered
		if (device.address.equals(address))
		{
			//address equals
			//check the device decriptor
			if (device.dd != dd)
			{
				EHSUDPActivator.info("[Device Table] Device Descriptor of device: "
						+device.toString()+" is changed to "+dd+". " +
						"Preregistering the device.");
				
				//change the device descriptor
				device.dd = dd;
				// The new properties keep the old instance ID, so the idToDevice entry stays
				// valid. The descriptor is cast to short, so 0x12345 becomes 0x2345.
				EHSDeviceProperties devProps = 
					new EHSDeviceProperties(device.
							getEHSDeviceProperties().
							getInstanceId(), (short) dd);
				devProps.setDeviceType(address);
				device.setEHSDeviceProperties(devProps);
				
				//remove the device and add it again 
				//as has changed its device descriptor
				conMan.notifyDeviceRemoved(device);
				// Removal is reported synchronously and the add on a new thread, so the handler
				// gets the removal before the re-add.
				conMan.notifyDeviceAdded(device);
			}//end if
		}
		else
        {
			//address is changed
			EHSUDPActivator.info("[Device Table] Device address of device: "
					+device.toString()+" is changed from "+device.address
					+" to "+address+'.');
			
			//change the address of the devices
			device.setNewAddress(address);
			// The device must be re-keyed under its new address in both the cache and the MAC map.
			// idToDevice needs no change because it holds the same object.
			cache.remove(cachedAddr);
			cache.put(address, device);
			macToAddress.put(mac, address);
			
			//debug
			if (EHSUDPConfiguration.debug)
				EHSUDPActivator.debug("[Device Table] Adding new device: "
						+device.toString()+". Address is " +
								address+" with MAC "+mac);
				
			//check the device descriptor
			if (device.dd != dd)
			{
				EHSUDPActivator.info("[Device Table] Device Descriptor of device: "
						+device.toString()+" is changed to "+dd+". " +
						"Preregistering the device.");
				
				//change the device descriptor
				device.dd = dd;
				// Same descriptor refresh as in the unchanged-address case, applied after the move
				// to the new address.
				EHSDeviceProperties devProps = 
					new EHSDeviceProperties(device.
							getEHSDeviceProperties().
							getInstanceId(), (short) dd);
				devProps.setDeviceType(address);
				device.setEHSDeviceProperties(devProps);
				
				//remove the device and add it again 
				//as has changed its device descriptor
				conMan.notifyDeviceRemoved(device);
				conMan.notifyDeviceAdded(device);
			}//end if
        }//end if
	}//checkDevice
	
	
	
	/**
	 * Retrieves the device with 
	 * the specified address
	 * @param address the device's address
	 * @return the device, null if no device exists
	 */
	public EHSUDPDevice getDevice(String address)
	{
		return (EHSUDPDevice) cache.get(address);
	}//getDevice
	
	
	
	/**
	 * Retrieves the device with the 
	 * specified MAC address
	 * @param macAddr the device's MAC address
	 * @return the device, null if no device exists
	 */
	public EHSUDPDevice getDevice(byte[] macAddr)
	{
		//get the address of the device with the given MAC address
		String address = (String) macToAddress.get(
				EHSUDPUtils.macAddrsToString(macAddr));
		
		//return the cached device
		return address == null ? null : (EHSUDPDevice) cache.get(address);
	}//getDevice
	

	
	/**
	 * Retrieves the device with the specified ID
	 * @param id the device's ID
	 * @return the device, null if no device exists
	 */
	public EHSUDPDevice getDevice(int id)
	{
		return (EHSUDPDevice) idToDevice.get(id);
	}//getDevice
	
	
	
	/**
	 * Retrieves the next device id to be used
	 * @return the device id
	 */
	public static int getNextDeviceId()
	{
		// Post-increment, so the first call returns 0. After Integer.MAX_VALUE the counter wraps
		// to Integer.MIN_VALUE. The counter is static and shared by every table.
		return deviceId++;
	}//getNextDeviceId
	
	
	
	/**
	 * Queries if the device with the given MAC 
	 * address is in the device table or not
	 * @param macAddr the MAC address of the device
	 * @return if the device exists or not
	 */
	public boolean hasDevice(byte[] macAddr)
	{
		//retrieve the MAC addess in string representation
		String mac = EHSUDPUtils.macAddrsToString(macAddr);
		
		//check if this device address already exists in the devices hash table
		return (macToAddress.get(mac) != null);
	}//hasDevice
	
	
	
	/**
	 * Removes all devices from the address and id tables
	 */
	public void clear()
	{
		//notify for all removed devices
		for (Enumeration en = cache.keys(); en.hasMoreElements();)
		{
			//remove the device by its key
			final EHSUDPDevice device = (EHSUDPDevice) cache.remove(en.nextElement());
			
			//notify the connection manager
			conMan.notifyDeviceRemoved(device);
			
			//get the device id and remove the device
			//from the id to device hash table
			int id = device.getEHSDeviceProperties().getInstanceId();
			// enrollmentHash is left as it is, so enrollments in progress still complete through
			// deviceAdded or enrollmentDeviceError.
			idToDevice.remove(id);
		}//end for
		
		//remove all MAC to address mappings
		macToAddress.clear();
	}//clear
	
	
	
	/**
	 * Timer notification
	 * @param id the timer's ID
	 */
	public void timer(int id)
	{
		// Nothing to poll, so no inquiry is sent and no session ID is used.
		if (cache.size() == 0)
			return;
		
		//check if the modem is available
		if (conMan.getModemState() != 3)
			return;
		
		EHSUDPActivator.info("Sending device inent inquiry message.");
		
		//let's send messages to all created devices
		for (Enumeration en = cache.elements(); en.hasMoreElements();)
		{
			//get the device
			EHSUDPDevice device = (EHSUDPDevice) en.nextElement();
			
			//send the identification inquiry message
			try
			{
				// Each inquiry takes a fresh session ID, which wraps from 0xFFFF back to 0. A
				// failure for one device is logged and the loop continues with the rest.
				conMan.frameManager.sendIndenInquiry(device, conMan.getSessionID());
			}
			catch (IOException e)
			{
				EHSUDPActivator.error("Cannot send message: "+e.toString(), e);
			}//end try catch
		}//end for
	}//timer
}//EHSUDPDeviceTable
