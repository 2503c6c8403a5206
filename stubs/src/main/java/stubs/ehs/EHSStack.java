// Stands in for the platform's EHS stack: device table, network/modem controller and "EHS Stack" unit.
package stubs.ehs;

import java.util.Enumeration;
import java.util.Hashtable;

import org.mbs.services.cu.StateVariableListener;
import org.mbs.services.cu.spi.CUAdminCallback;
import org.mbs.services.cu.spi.ManagedControlUnit;
import org.mbs.services.ehs.EHSDevice;
import org.mbs.services.ehs.EHSDeviceProperties;
import org.mbs.services.ehs.EHSException;
import org.mbs.services.ehs.EHSGroupMessagesListener;
import org.mbs.services.ehs.EHSMessage;
import org.mbs.services.ehs.EHSModemController;
import org.mbs.services.ehs.EHSNetworkController;
import org.mbs.services.ehs.mdriver.ConnectionManager;
import org.mbs.services.ehs.mdriver.EHSTableEventHandler;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Takes the first registered ConnectionManager (008), sets itself as its table event handler and
 * opens the connection. Enrolled devices become EHSDevice services; their messages go to the
 * attached device model, and those that answer no request also go to the
 * EHSGroupMessagesListener services. The unit "EHS Stack"/"EHS_Stack_CU" publishes ModemStatus
 * (Byte) and passes the action enrollAllDevices to the manager's device search.
 */
public class EHSStack implements EHSTableEventHandler, EHSNetworkController, EHSModemController,
	ManagedControlUnit, ServiceTrackerCustomizer
{
	static final String TYPE = "EHS Stack";
	static final String ID = "EHS_Stack_CU";
	static final String MODEM_STATUS = "ModemStatus";

	private static EHSStack stack;

	private final BundleContext bc;
	private final Hashtable devices = new Hashtable();
	private final ServiceTracker tracker;
	private final ServiceRegistration reg;
	private volatile ConnectionManager cm;
	private volatile CUAdminCallback callback;
	private Byte modemStatus = new Byte((byte) 5);

	private EHSStack(BundleContext bc)
	{
		this.bc = bc;
		Hashtable p = new Hashtable();
		p.put("mbs.control.type", TYPE);
		p.put("mbs.control.id", ID);
		reg = bc.registerService(new String[] {EHSNetworkController.class.getName(), ManagedControlUnit.class.getName()}, this, p);
		tracker = new ServiceTracker(bc, ConnectionManager.class.getName(), this);
		tracker.open();
	}

	public static void start(BundleContext bc)
	{
		stack = new EHSStack(bc);
	}

	public static void stop(BundleContext bc)
	{
		stack.tracker.close();
		stack.reg.unregister();
		stack = null;
	}

	/** Called by AbstractConnectionManager.fire*: publishes the manager's modem state. */
	public static void modemChanged(ConnectionManager manager)
	{
		EHSStack s = stack;
		if (s != null && s.cm == manager)
			s.setModemStatus(manager.getModemState());
	}

	private void setModemStatus(int state)
	{
		Byte value = new Byte((byte) state);
		synchronized (this)
		{
			if (value.equals(modemStatus))
				return;
			modemStatus = value;
		}
		CUAdminCallback cb = callback;
		if (cb != null)
			((StateVariableListener) cb).stateVariableChanged(TYPE, ID, MODEM_STATUS, value);
	}

	/* --- the connection manager --- */

	public Object addingService(ServiceReference ref)
	{
		if (cm != null)
			return null;
		ConnectionManager m = (ConnectionManager) bc.getService(ref);
		cm = m;
		m.setEHSTableEventHandler(this);
		try
		{
			m.openConnection();
		}
		catch (EHSException e)
		{
			e.printStackTrace();
		}
		setModemStatus(m.getModemState());
		return m;
	}

	public void modifiedService(ServiceReference ref, Object service)
	{
	}

	public void removedService(ServiceReference ref, Object service)
	{
		cm = null;
		synchronized (devices)
		{
			for (Enumeration e = devices.elements(); e.hasMoreElements();)
				((EHSDeviceImpl) e.nextElement()).unregister();
			devices.clear();
		}
		setModemStatus(5);
		bc.ungetService(ref);
	}

	private ConnectionManager manager() throws EHSException
	{
		ConnectionManager m = cm;
		if (m == null)
			throw new EHSException("No EHS connection manager", 1);
		return m;
	}

	void send(EHSDeviceImpl device, EHSMessage message) throws EHSException
	{
		manager().sendEHSDeviceCommand(device, message);
	}

	/* --- EHSTableEventHandler --- */

	public void notifyDevicesEnrolled(EHSDeviceProperties[] enrolled)
	{
		for (int i = 0; i < enrolled.length; i++)
		{
			EHSDeviceImpl d = new EHSDeviceImpl(this, enrolled[i]);
			Object old;
			synchronized (devices)
			{
				old = devices.put(new Integer(enrolled[i].getInstanceId()), d);
			}
			if (old != null)
				((EHSDeviceImpl) old).unregister();
			d.register(bc);
		}
	}

	public void notifyDeviceUnenrolled(EHSDeviceProperties device)
	{
		EHSDeviceImpl d;
		synchronized (devices)
		{
			d = (EHSDeviceImpl) devices.remove(new Integer(device.getInstanceId()));
		}
		if (d != null)
			d.unregister();
	}

	public void notifyDeviceEvent(EHSDeviceProperties device, EHSMessage message)
	{
		EHSDeviceImpl d = (EHSDeviceImpl) devices.get(new Integer(device.getInstanceId()));
		if (d != null && d.received(message))
			return;
		byte[] data = message.getData() == null ? new byte[0] : message.getData();
		byte[] group = new byte[7 + data.length];
		group[2] = (byte) (message.getMessageTopic() >> 8);
		group[3] = (byte) message.getMessageTopic();
		group[4] = message.getService();
		group[5] = message.getConfirmation();
		group[6] = (byte) data.length;
		System.arraycopy(data, 0, group, 7, data.length);
		try
		{
			ServiceReference[] refs = bc.getServiceReferences(EHSGroupMessagesListener.class.getName(), null);
			for (int i = 0; refs != null && i < refs.length; i++)
			{
				EHSGroupMessagesListener l = (EHSGroupMessagesListener) bc.getService(refs[i]);
				if (l != null)
					l.groupMessageReceived(group);
				bc.ungetService(refs[i]);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/* --- EHSNetworkController --- */

	public Enumeration getAvailableDevices()
	{
		return ((Hashtable) devices.clone()).elements();
	}

	public void unenrolDevice(EHSDevice device) throws EHSException
	{
		manager().removeDevice(device);
	}

	public void sendGroupCommand(int groupAddress, EHSMessage message) throws EHSException
	{
		manager().sendGroupCommand(groupAddress, message);
	}

	public EHSModemController getEHSModemController()
	{
		return this;
	}

	/* --- EHSModemController --- */

	public int getModemState()
	{
		ConnectionManager m = cm;
		return m == null ? 5 : m.getModemState();
	}

	public void resetModem(byte type) throws EHSException
	{
		manager().resetModem(type);
	}

	public void createHouseAddress() throws EHSException
	{
		manager().createHouseAddress();
	}

	public void distributeHouseAddress() throws EHSException
	{
		manager().distributeHouseAddress();
	}

	/* --- the "EHS Stack" control unit --- */

	public String getType()
	{
		return TYPE;
	}

	public String getId()
	{
		return ID;
	}

	public synchronized Object queryStateVariable(String name)
	{
		return MODEM_STATUS.equals(name) ? modemStatus : null;
	}

	public Object invokeAction(String action, Object args) throws Exception
	{
		if (!"enrollAllDevices".equals(action))
			throw new IllegalArgumentException("Unknown action " + action);
		manager().startDeviceSearchOperation(new short[0]);
		return null;
	}

	public void setControlUnitCallback(CUAdminCallback callback)
	{
		this.callback = callback;
	}
}
