/*
 * Builds the model and the controller for each EHS oven device this driver handles. getModel reads
 * the device's appliance type code, maps it to a type string through getDriverType, and passes
 * that string with a generated control-unit id to OvenH5000Model. getController wraps the same
 * device in OvenH5000Controller. Both methods cast the device to EHSDevice.
 */
package com.branemex.xgw2000.impl.gateway.homeapp.ovh5000;

import com.branemex.xgw2000.services.gateway.driver.oven.BranemexOvenDriver;

import org.mbs.services.device.abstractdriver.AbstractDeviceController;
import org.mbs.services.device.abstractdriver.AbstractDeviceModel;
import org.mbs.services.ehs.EHSDevice;
import org.osgi.framework.BundleContext;

public class OvenH5000DeviceDriver
	extends BranemexOvenDriver
{
	static final String TYPE = "OV_H5000";
	static final String TYPE_BM = "OV_H5000_BM";

	// XXX: 添加ST_X5000到驱动程序
	static final String TYPE_STX = "ST_X5000";
	static final String TYPE_STXC = "ST_X5000C";
	
	static final String DRIVER_ID = "com.branemex.xgw2000.impl.gateway.drivers.ovh5000.pid";

	/**
	 * Any code other than the three named ones falls back to TYPE, which is also the type the
	 * constructor passes to the superclass; for example, 0x0F yields ST_X5000.
	 */
	static final String getDriverType(int applianceTypeEHSCode)
	{
		switch (applianceTypeEHSCode)
		{
			case BM_OVEN_APPLIANCE_TYPE:
				return TYPE_BM;
			case STX_OVEN_APPLIANCE_TYPE:
				return TYPE_STX;
			case STXC_OVEN_APPLIANCE_TYPE:
				return TYPE_STXC;
		}
		return TYPE;
	}
	
	private final static int BM_OVEN_APPLIANCE_TYPE = 0x0D;
	private final static int STX_OVEN_APPLIANCE_TYPE = 0x0F;
	private final static int STXC_OVEN_APPLIANCE_TYPE = 0x1F;

	public OvenH5000DeviceDriver(BundleContext bc) throws Exception
	{
		super(bc, TYPE, DRIVER_ID);
	}

	@Override
	protected AbstractDeviceModel getModel(Object device)
	{
		EHSDevice ehs = (EHSDevice)device;
		return new OvenH5000Model(this, ehs, getDriverType(getApplianceType(ehs)), generateControlUnitID(device));
	}

	@Override
	protected AbstractDeviceController getController(Object device)
	{
		return new OvenH5000Controller(this, (EHSDevice)device);
	}
}
