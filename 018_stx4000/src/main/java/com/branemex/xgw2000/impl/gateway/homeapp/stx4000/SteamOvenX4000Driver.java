/*
 * Provides the oven driver that builds one BranemexOvenModel per EHS device. It reads a software
 * version from the device's extended identification and picks between two model type strings on
 * that value. The constructor only forwards its arguments to the superclass.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.stx4000;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceDriver;
import com.branemex.xgw2000.services.gateway.driver.oven.BranemexOvenDriver;
import com.branemex.xgw2000.services.gateway.driver.oven.BranemexOvenModel;

import org.mbs.services.device.abstractdriver.AbstractDeviceModel;
import org.mbs.services.ehs.EHSDevice;
import org.osgi.framework.BundleContext;

public class SteamOvenX4000Driver extends BranemexOvenDriver {

	/**
	 * Matched exactly, not as a range, against the version read in getModel.
	 */
	static public int SOFTWARE_VERSION_COMBI1 = 1201;
	static public int SOFTWARE_VERSION_COMBI2 = 1263;

	public SteamOvenX4000Driver(
					BundleContext bc, 
					Class driverModelClass, 
					Class driverControllerClass, 
					String model, 
					String driverPid
			) throws Exception {
				super(bc, driverModelClass, driverControllerClass, model, driverPid);
	}
	
	/**
	 * The cast requires the device to be an EHSDevice; any other object throws ClassCastException
	 * here.
	 */
	protected AbstractDeviceModel getModel(Object device) {

		EHSDevice ehsDevice = (EHSDevice)device;
		int ebusDeviceVersion = BranemexDeviceDriver.getSoftwareVersion(ehsDevice.getEHSDeviceProperties().getExtendedIdentification());
		
		// Combi software versions are reported with the combi model type
		BranemexOvenModel driverModel = null;
		// For example, version 1201 or 1263 yields TYPEC and 1200 yields TYPE; both branches use
		// the same control unit ID.
		if (ebusDeviceVersion== SOFTWARE_VERSION_COMBI1||ebusDeviceVersion== SOFTWARE_VERSION_COMBI2) 
			driverModel = new BranemexOvenModel(this, ehsDevice, SteamOvenX4000DriverActivator.TYPEC, generateControlUnitID(device));
		else
			driverModel = new BranemexOvenModel(this, ehsDevice, SteamOvenX4000DriverActivator.TYPE, generateControlUnitID(device));
		return driverModel;
	}
}
