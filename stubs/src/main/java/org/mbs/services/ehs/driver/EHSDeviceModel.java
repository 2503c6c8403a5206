// Stands in for the platform's EHS device framework (org.mbs.services.ehs.driver).
package org.mbs.services.ehs.driver;

import java.util.Hashtable;

import org.mbs.services.device.abstractdriver.AbstractDeviceModel;
import org.mbs.services.ehs.EHSDevice;

/**
 * Model of an EHS device; deviceStatus is initializing until init() has run, then online.
 */
public abstract class EHSDeviceModel extends AbstractDeviceModel
{
	public static final Byte BYTE_ZERO = new Byte((byte) 0);
	public static final Short SHORT_ZERO = new Short((short) 0);
	public static final Integer DEVICE_STATUS_OFFLINE = new Integer(0);
	public static final Integer DEVICE_STATUS_ONLINE = new Integer(1);
	public static final Integer DEVICE_STATUS_INITIALIZING = new Integer(2);

	protected EHSDevice ehsDevice;
	protected EHSDeviceDriver driver;

	protected EHSDeviceModel(EHSDeviceDriver driver, EHSDevice device, String type, String id)
	{
		super(type, id);
		this.driver = driver;
		this.ehsDevice = device;
	}

	protected Hashtable getModelInitValues(Hashtable values)
	{
		values.put("deviceStatus", DEVICE_STATUS_INITIALIZING);
		return values;
	}

	protected void initialized()
	{
		updateSV("deviceStatus", DEVICE_STATUS_ONLINE);
	}
}
