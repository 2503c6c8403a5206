/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.cu.generator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.mbs.services.cu.spi.CUAdminCallback;
import org.mbs.services.cu.spi.ManagedControlUnit;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * A control unit made of a model (its state variables) and a controller (its actions): action X
 * calls the controller's public method _cu_X, or the model's when there is no controller.
 */
public class DefaultControlUnit implements ManagedControlUnit, ServiceObject {

	protected DefaultControlUnitModel model;
	protected Object controller;
	private ServiceRegistration reg;

	public DefaultControlUnit(DefaultControlUnitModel model, Object controller) {
		this.model = model;
		this.controller = controller;
	}

	public DefaultControlUnitModel getModel() {
		return model;
	}

	public String getId() {
		return model.getId();
	}

	public String getType() {
		return model.getType();
	}

	public Object queryStateVariable(String varId) {
		return model.queryStateVariable(varId);
	}

	public Object invokeAction(String actionId, Object args) throws Exception {
		return invoke(controller != null ? controller : model, actionId, args);
	}

	public void setControlUnitCallback(CUAdminCallback callback) {
		model.setControlUnitCallback(callback);
	}

	/** Registers this unit as a ManagedControlUnit with the given properties plus its type and id. */
	public synchronized void registerService(BundleContext bc, Dictionary props) {
		unregisterService();
		Hashtable all = new Hashtable();
		for (Enumeration e = props == null ? null : props.keys(); e != null && e.hasMoreElements();) {
			Object key = e.nextElement();
			all.put(key, props.get(key));
		}
		all.put(TYPE, getType());
		all.put(ID, getId());
		reg = bc.registerService(ManagedControlUnit.class.getName(), this, all);
	}

	public synchronized void unregisterService() {
		if (reg != null) {
			try {
				reg.unregister();
			} catch (IllegalStateException gone) {
				// the registering bundle has stopped
			}
			reg = null;
		}
	}

	/**
	 * Calls target's public method "_cu_" + action. An Object[] gives one argument per element, null
	 * gives none (or a single null), anything else is the one argument. Each argument is converted
	 * to the parameter type (a Number or its text to any number type, "true" to boolean, any value
	 * to String). An exception thrown by the method is thrown on.
	 */
	public static Object invoke(Object target, String action, Object args) throws Exception {
		Method[] methods = target.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			Class[] types = methods[i].getParameterTypes();
			if (!methods[i].getName().equals("_cu_" + action)) {
				continue;
			}
			Object[] values = args instanceof Object[] && !(types.length == 1 && types[0].isInstance(args)) ? (Object[]) args
					: args == null && types.length == 0 ? new Object[0] : new Object[] { args };
			if (values.length != types.length) {
				continue;
			}
			Object[] converted = new Object[values.length];
			for (int j = 0; j < values.length; j++) {
				converted[j] = convert(values[j], types[j]);
			}
			try {
				return methods[i].invoke(target, converted);
			} catch (InvocationTargetException e) {
				Throwable t = e.getTargetException();
				throw t instanceof Exception ? (Exception) t : new Exception(t);
			}
		}
		throw new IllegalArgumentException("Unknown action: " + action);
	}

	private static Object convert(Object value, Class type) {
		if (value == null || type.isInstance(value)) {
			return value;
		}
		if (type == String.class) {
			return value.toString();
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(value.toString());
		}
		if (!type.isPrimitive() && !Number.class.isAssignableFrom(type)) {
			return value;
		}
		Number n = value instanceof Number ? (Number) value : Double.valueOf(value.toString());
		if (type == long.class || type == Long.class) {
			return new Long(n.longValue());
		} else if (type == int.class || type == Integer.class) {
			return new Integer(n.intValue());
		} else if (type == short.class || type == Short.class) {
			return new Short(n.shortValue());
		} else if (type == byte.class || type == Byte.class) {
			return new Byte(n.byteValue());
		} else if (type == double.class || type == Double.class) {
			return new Double(n.doubleValue());
		} else if (type == float.class || type == Float.class) {
			return new Float(n.floatValue());
		}
		return value;
	}
}
