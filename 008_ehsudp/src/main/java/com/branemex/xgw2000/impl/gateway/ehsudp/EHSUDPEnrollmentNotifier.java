package com.branemex.xgw2000.impl.gateway.ehsudp;

import org.mbs.services.ehs.EHSDeviceProperties;
import org.mbs.services.ehs.mdriver.EHSTableEventHandler;

/**
 * This runnable is used when a device is added. It invokes the
 * <code>notifyDevicesEnrolled()</code> method of the
 * <code>EHSTableEventHandler</code>, which is passed to it.
 */
public class EHSUDPEnrollmentNotifier implements Runnable
{
	/**
	 * The device, which was added.
	 */
	private EHSDeviceProperties device;
	/**
	 * The object which is to be notified.
	 */
	private EHSTableEventHandler ehsTable;

	/**
	 * Constructor. Initializes the object with the 
	 * added device.
	 *
	 * @param table the object which is to be notified.
	 * @param dev the device which was added.
	 */
	public EHSUDPEnrollmentNotifier(EHSTableEventHandler table, EHSDeviceProperties dev) 
	{
		device = dev;
		ehsTable = table;
	}

	/**
	 * The body of the <code>Runnable</code> implementation.
	 * Just notifies the Gateway for the devices added.
	 */
	public void run() 
	{
		// The handler takes an array, so the single device from the constructor is wrapped in a
		// one-element array.
		ehsTable.notifyDevicesEnrolled(new EHSDeviceProperties[]{device});
	}
}
