// Stands in for the platform's device framework (org.mbs.services.device.abstractdriver).
package org.mbs.services.device.abstractdriver;

import java.util.Dictionary;
import java.util.Hashtable;

import com.zalnoren.mbs.services.db.DB;

import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.driver.EHSDeviceDriver;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * A device driver, registered as a ManagedService under its PID. Its configuration key
 * <code>deviceDescriptors</code> (String or String[] of "n" or "low-high", decimal or 0x hex)
 * names the EHS device descriptors it serves: for each EHSDevice service whose descriptor matches,
 * it creates model, controller and control unit, and starts the model's initialization; when the
 * device goes, the unit is unregistered and the model released.
 */
public abstract class AbstractDeviceDriver implements ManagedService, ServiceTrackerCustomizer
{
	public static final String DESCRIPTORS = "deviceDescriptors";

	public static DriverLog log = new DriverLog();

	/** The drivers' persistent store, opened by the database service. */
	public static DB storage;

	protected BundleContext bc;
	protected boolean useTokenDevices;
	protected Object stateGraph;

	private final Class modelClass;
	private final Class controllerClass;
	private final String deviceType;
	private final String driverId;
	private ServiceRegistration reg;
	private ServiceTracker tracker;
	private String[] descriptors = new String[0];

	protected AbstractDeviceDriver(BundleContext bc, Class modelClass, Class controllerClass, String deviceType, String driverId)
	{
		this.bc = bc;
		this.modelClass = modelClass;
		this.controllerClass = controllerClass;
		this.deviceType = deviceType;
		this.driverId = driverId;
	}

	public String getDriverID()
	{
		return driverId;
	}

	public String getDeviceType()
	{
		return deviceType;
	}

	public BundleContext getBundleContext()
	{
		return bc;
	}

	public String generateControlUnitID(Object device)
	{
		return deviceType + "." + (((EHSDevice) device).getEHSDeviceProperties().getInstanceId() & 0xFF);
	}

	protected AbstractDeviceModel getModel(Object device)
	{
		return (AbstractDeviceModel) create(modelClass, new Class[] {EHSDeviceDriver.class, EHSDevice.class, String.class, String.class},
			new Object[] {this, device, deviceType, generateControlUnitID(device)});
	}

	protected AbstractDeviceController getController(Object device)
	{
		return (AbstractDeviceController) create(controllerClass, new Class[] {EHSDeviceDriver.class, EHSDevice.class},
			new Object[] {this, device});
	}

	private static Object create(Class c, Class[] types, Object[] args)
	{
		try
		{
			return c.getConstructor(types).newInstance(args);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot create " + c.getName() + ": " + e, e);
		}
	}

	protected DeviceControlUnit createDeviceCU(Object device)
	{
		AbstractDeviceModel model = getModel(device);
		AbstractDeviceController controller = getController(device);
		DeviceControlUnit cu = useTokenDevices ? new TokenDeviceControlUnit(model, controller, stateGraph)
			: new DeviceControlUnit(model, controller, stateGraph);
		cu.registerService(bc, null);
		return cu;
	}

	void open()
	{
		Hashtable p = new Hashtable();
		p.put(Constants.SERVICE_PID, driverId);
		reg = bc.registerService(ManagedService.class.getName(), this, p);
	}

	synchronized void close()
	{
		reg.unregister();
		if (tracker != null)
			tracker.close();
		tracker = null;
	}

	/** A new configuration detaches every device and attaches the matching ones again. */
	public synchronized void updated(Dictionary config) throws ConfigurationException
	{
		Object d = config == null ? null : config.get(DESCRIPTORS);
		descriptors = d instanceof String[] ? (String[]) d : d == null ? new String[0] : new String[] {d.toString()};
		if (tracker != null)
			tracker.close();
		tracker = new ServiceTracker(bc, EHSDevice.class.getName(), this);
		tracker.open();
	}

	boolean matches(int descriptor)
	{
		for (int i = 0; i < descriptors.length; i++)
		{
			String s = descriptors[i].trim();
			int dash = s.indexOf('-', 1);
			int low = Integer.decode(dash < 0 ? s : s.substring(0, dash).trim()).intValue();
			int high = dash < 0 ? low : Integer.decode(s.substring(dash + 1).trim()).intValue();
			if (descriptor >= low && descriptor <= high)
				return true;
		}
		return false;
	}

	public Object addingService(ServiceReference ref)
	{
		EHSDevice device = (EHSDevice) bc.getService(ref);
		if (device == null || !matches(device.getEHSDeviceProperties().getDeviceDescriptor() & 0xFFFF))
		{
			bc.ungetService(ref);
			return null;
		}
		try
		{
			DeviceControlUnit cu = createDeviceCU(device);
			cu.model.startInitialization();
			return cu;
		}
		catch (RuntimeException e)
		{
			log.logError(driverId, 1, "Cannot attach " + deviceType + " to device " + ref, e);
			bc.ungetService(ref);
			return null;
		}
	}

	public void modifiedService(ServiceReference ref, Object cu)
	{
	}

	public void removedService(ServiceReference ref, Object cu)
	{
		((DeviceControlUnit) cu).unregisterService();
		((DeviceControlUnit) cu).model.release();
		bc.ungetService(ref);
	}
}
