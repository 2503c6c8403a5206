package com.branemex.xgw2000.services.gateway.driver.oven;

import com.branemex.xgw2000.services.gateway.driver.BranemexDeviceDriver;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.ExtendedIdentification;
import org.osgi.framework.BundleContext;

/**
 * Driver for Branemex ovens.
 */
public class BranemexOvenDriver extends BranemexDeviceDriver {
	
	/** Cached oven model class. */
	static Class branemexOvenModelClass;
	
	/** Cached oven controller class. */
	static Class branemexOvenControllerClass;
	
	/**
	 * Instantiates a new branemex oven driver.
	 *
	 * @param bc the bundle context
	 * @param deviceType the device type
	 * @param driverId the driver id
	 * @throws Exception the exception
	 */
	public BranemexOvenDriver(BundleContext bc, String deviceType, String driverId) throws Exception {
		// Each class is looked up by name once, and later drivers reuse the cached value. A
		// missing class fails construction with NoClassDefFoundError.
		this(bc, 
				(branemexOvenModelClass == null ? (branemexOvenModelClass = loadClass("com.branemex.xgw2000.services.gateway.driver.oven.BranemexOvenModel")) : branemexOvenModelClass),
				(branemexOvenControllerClass == null ? (branemexOvenControllerClass = loadClass("com.branemex.xgw2000.services.gateway.driver.oven.BranemexOvenController")) : branemexOvenControllerClass),
				deviceType, driverId);
	}

	/**
	 * Instantiates a new branemex oven driver.
	 *
	 * @param bc the bundle context
	 * @param modelClass the model class
	 * @param ctrlClass the ctrl class
	 * @param deviceType the device type
	 * @param driverId the driver id
	 * @throws Exception the exception
	 */
	public BranemexOvenDriver(BundleContext bc, Class modelClass, Class ctrlClass, String deviceType, String driverId) throws Exception {
		super(bc, modelClass, ctrlClass, deviceType, driverId);
	}

	/**
	 * Gets the appliance type.
	 *
	 * @param ehs the ehs
	 * @return the appliance type
	 */
	protected static int getApplianceType(EHSDevice ehs) {
		// get the device type from the id document
		int devType = 0;
		// This returns 0 when there is no identification document, no id 36, or fewer than three
		// bytes.
		ExtendedIdentification idDoc = ehs.getEHSDeviceProperties()
				.getExtendedIdentification();
		// Byte 0 of id 36 is ignored. Byte 1 is the low byte and byte 2 the high byte, so 0x34,
		// 0x12 gives 0x1234 = 4660. Masking with 0xff stops negative bytes from sign-extending.
		byte[] data = null;
		// id 36 holds the CU type
		if (idDoc != null && (data = idDoc.getId((byte) 36)) != null && data.length > 2) {
			// calculate integer value of CU type
			devType = (data[1] & 0xff) | ((data[2] & 0xff) << 8);
		}
		return devType;
	}
	
	/**
	 * Loads the class with the specified className.
	 *
	 * @param className the name of the class to load.
	 * @return the loaded class.
	 */
	static Class loadClass(String className){
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e){
			// This is an unchecked error, so the call can be used inside the this(...) arguments
			// and never returns null.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	
}
