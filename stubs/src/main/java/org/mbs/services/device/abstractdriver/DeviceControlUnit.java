// Stands in for the platform's device framework (org.mbs.services.device.abstractdriver).
package org.mbs.services.device.abstractdriver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.mbs.services.cu.generator.ServiceObject;
import org.mbs.services.cu.spi.CUAdminCallback;
import org.mbs.services.cu.spi.ManagedControlUnit;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The control unit of an attached device: state from the model, actions to the controller's
 * _cu_&lt;action&gt; methods; registered as a ManagedControlUnit with mbs.control.type and
 * mbs.control.id added to the driver's properties.
 */
public class DeviceControlUnit implements ManagedControlUnit, ServiceObject
{
	protected final AbstractDeviceModel model;
	protected final AbstractDeviceController controller;
	protected final Object stateGraph;
	private ServiceRegistration reg;

	public DeviceControlUnit(AbstractDeviceModel model, AbstractDeviceController controller, Object stateGraph)
	{
		this.model = model;
		this.controller = controller;
		this.stateGraph = stateGraph;
		controller.model = model;
	}

	public String getType()
	{
		return model.getType();
	}

	public String getId()
	{
		return model.getId();
	}

	public Object queryStateVariable(String varId)
	{
		return model.queryStateVariable(varId);
	}

	public void setControlUnitCallback(CUAdminCallback callback)
	{
		model.setControlUnitCallback(callback);
	}

	/** Calls _cu_&lt;action&gt; with the argument (or Object[] of arguments) unwrapped into its parameter types. */
	public Object invokeAction(String action, Object args) throws Exception
	{
		Object[] a = args == null ? new Object[0] : args instanceof Object[] ? (Object[]) args : new Object[] {args};
		Method[] methods = controller.getClass().getMethods();
		for (int i = 0; i < methods.length; i++)
		{
			Class[] types = methods[i].getParameterTypes();
			if (methods[i].getName().equals("_cu_" + action) && types.length == a.length)
			{
				Object[] v = new Object[a.length];
				for (int j = 0; j < a.length; j++)
					v[j] = unwrap(a[j], types[j]);
				try
				{
					return methods[i].invoke(controller, v);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new IllegalArgumentException("No action " + action + " with " + a.length + " arguments on " + getType());
	}

	private static Object unwrap(Object o, Class t)
	{
		if (o == null || (!t.isPrimitive() && t.isInstance(o)))
			return o;
		if (t == boolean.class || t == Boolean.class)
			return Boolean.valueOf(o.toString());
		if (t == String.class)
			return o.toString();
		Number n = o instanceof Number ? (Number) o : Double.valueOf(o.toString());
		if (t == int.class || t == Integer.class)
			return new Integer(n.intValue());
		if (t == long.class || t == Long.class)
			return new Long(n.longValue());
		if (t == byte.class || t == Byte.class)
			return new Byte(n.byteValue());
		if (t == short.class || t == Short.class)
			return new Short(n.shortValue());
		return new Double(n.doubleValue());
	}

	public void registerService(BundleContext bc, Dictionary props)
	{
		Hashtable p = new Hashtable();
		for (Enumeration e = props == null ? new Hashtable().keys() : props.keys(); e.hasMoreElements();)
		{
			Object k = e.nextElement();
			p.put(k, props.get(k));
		}
		p.put(TYPE, getType());
		p.put(ID, getId());
		reg = bc.registerService(ManagedControlUnit.class.getName(), this, p);
	}

	public void unregisterService()
	{
		try
		{
			if (reg != null)
				reg.unregister();
		}
		catch (IllegalStateException e)
		{
			// already gone with its bundle
		}
		reg = null;
	}
}
