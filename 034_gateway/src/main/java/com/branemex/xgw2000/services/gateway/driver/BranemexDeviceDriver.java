/*
 * Builds control unit identifiers and control units for appliances, and registers each unit as an
 * OSGi service with a device type, vendor and, when known, software version. Which control unit
 * class is used depends on whether the bus works with tokens. Static helpers read a software
 * version from extended identification data and match an integer against a single value or a range
 * in text form.
 */
package com.branemex.xgw2000.services.gateway.driver;

import java.util.Dictionary;
import java.util.Hashtable;

import org.mbs.services.cu.generator.DefaultControlUnitModel;
import org.mbs.services.cu.generator.ServiceObject;
import org.mbs.services.device.abstractdriver.AbstractDeviceController;
import org.mbs.services.device.abstractdriver.AbstractDeviceDriver;
import org.mbs.services.device.abstractdriver.AbstractDeviceModel;
import org.mbs.services.device.abstractdriver.DeviceControlUnit;
import org.mbs.services.device.abstractdriver.TokenDeviceControlUnit;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSDeviceProperties;
import org.mbs.services.ehs.ExtendedIdentification;
import org.mbs.services.ehs.ceced.CecedDeviceDriver;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;

public class BranemexDeviceDriver extends CecedDeviceDriver {

    public BranemexDeviceDriver(BundleContext bc, Class modelClass, Class deviceClass, String eventName, String driverProperty)
    throws Exception{
        super(bc, modelClass, deviceClass, eventName, driverProperty);
    }
    
    /**
     * Returns an id suitable to identifying the control unit for the device.
     * @param device The device to generate the ID for
     * @return an identifier for the control unit for the device
     */
    @Override
    public String generateControlUnitID(Object device) {
        EHSDeviceProperties dp = ((EHSDevice) device).getEHSDeviceProperties();
        // When the device has no unique id, the low byte of its instance id is used instead:
        // instance id 0x1234 gives uid 52, so the id is the device type followed by ".52".
        int uid = (int) dp.getDeviceUId();
        if (uid == 0) {
            //no unique id, use the last byte of the instance id
            uid = dp.getInstanceId() & 0xFF;
        }
        return new StringBuffer().append(getDeviceType()).append(".").append(uid).toString();
        
    }

    /**
     * Creates a control unit
     * @param service The device to create the control unit for
     * @return a newly created control unit
     */
    protected DeviceControlUnit createDeviceCU(Object service) {
        AbstractDeviceModel model = (AbstractDeviceModel) getModel(service);
        AbstractDeviceController controller = (AbstractDeviceController) getController(service);
        // differentiate device control units if running over tokenized BUS
        DeviceControlUnit target = useTokenDevices?
            new TokenDeviceControlUnit(model, controller, stateGraph)
            : new DeviceControlUnit(model, controller, stateGraph);

        // register the new cu in the OSGi framework...
        Dictionary pl = new Hashtable(2);
        pl.put("device.type", "ehs");
        pl.put("vendor", "branemex");
        // A Branemex model supplies the version from its field; other models are read through the
        // softwareVersion state variable, which must be an Integer. In both cases a value of -1 or
        // null leaves the property out.
        if (model instanceof BranemexDeviceModel) {
        	int sVersion = ((BranemexDeviceModel) model).softwareVersion;
        	if (sVersion != -1) pl.put("softwareVersion",String.valueOf(sVersion));
        } else {
        	Integer sVersion = (Integer) ((DefaultControlUnitModel) model).queryStateVariable("softwareVersion");
        	if (sVersion != null) {
	        	if (sVersion.intValue() != -1) pl.put("softwareVersion",sVersion.toString());
        	}
        }
        ((ServiceObject) target).registerService(bc, pl);

        if (log != null && log.getLevel(2)){
            new StringBuffer()
                    .append(target.getClass().getName())
                    .append(" by driver ").append(getDriverID()).toString();
            
        }
        return target;
    }
	
	/**
	 * Identification entry 8 with at least two bytes gives the version little-endian from bytes 0
	 * and 1, so {0x10, 0x02} gives 0x0210, which is 528. Entry 36 with at least five bytes is
	 * tried only when entry 8 fails, and uses bytes 3 and 4. Otherwise the result is -1.
	 */
	public final static int getSoftwareVersion(ExtendedIdentification ei) {
		if (ei != null) {
			byte[] data = ei.getId((byte) 8);
			if (data != null && data.length > 1) {
				return ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
			} else {
				data = ei.getId((byte) 36);
				if (data != null && data.length > 4) {
					return ((data[4] & 0xFF) << 8) | (data[3] & 0xFF);
				}
			}
		}
		return -1;
	}
	
	/**
	 * Integer.decode also accepts hex ("0x", "#") and octal (leading 0). A match that does not
	 * decode is split at its first '-' into inclusive bounds, so "10-20" matches 15. Text with no
	 * '-' rethrows the decode error, and a null match returns false.
	 */
	public static boolean matchInteger(int integer, String match) {
		if (match == null) return false;
		try {
			return Integer.decode(match).intValue() == integer;
		} catch (NumberFormatException nfe) {
			int mark = match.indexOf('-');
			if (mark == -1) throw nfe;
			int low = Integer.decode(match.substring(0, mark).trim()).intValue();
			int high = Integer.decode(match.substring(mark + 1).trim()).intValue();
			return integer >= low && integer <= high;	
		}
	}

    public final String getBundleActivatorClass() {
        // Reads the Bundle-Activator manifest header of the bundle this driver's context belongs
        // to.
        return (String) bc.getBundle().getHeaders().get("Bundle-Activator");
    }
    
    public void updated(Dictionary config) throws ConfigurationException {
        super.updated(config);
    }


}
