// Stands in for the platform: the ControlUnitAdmin service, the registry of all control units.
package stubs.cu;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.ControlUnitAdmin;
import org.mbs.services.cu.ControlUnitListener;
import org.mbs.services.cu.StateVariableListener;
import org.mbs.services.cu.generator.DefaultControlUnit;
import org.mbs.services.cu.spi.CUAdminCallback;
import org.mbs.services.cu.spi.ManagedControlUnit;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

import stubs.ThreadPoolImpl;

/**
 * Tracks every ManagedControlUnit service under its mbs.control.type and mbs.control.id
 * properties and hands each a callback; a change reported through the callback reaches, in
 * order on one event thread, every StateVariableListener service whose mbs.control.event.filter
 * (an LDAP filter over mbs.control.type, mbs.control.id and mbs.control.var.id; none = all)
 * matches. A listener registered with mbs.control.event.sv_on_register first gets the current
 * values of the matching variables: a DefaultControlUnit's model values, for other units the last
 * value each variable reported. ControlUnitListener services hear of units added and removed.
 */
public class ControlUnitAdminImpl implements ControlUnitAdmin {

	public static final String VAR_ID = "mbs.control.var.id";
	public static final String SV_ON_REGISTER = "mbs.control.event.sv_on_register";

	private static ControlUnitAdminImpl admin;
	private static ServiceTracker[] trackers;
	private static ServiceRegistration registration;

	/** The units (Callback), in the order they came. */
	private final Vector units = new Vector();
	/** The state-variable listeners (Listener). */
	private final Vector listeners = new Vector();
	private final ExecutorService events = Executors.newSingleThreadExecutor(ThreadPoolImpl.daemons("CU events"));
	private ServiceTracker unitListeners;

	public static void start(final BundleContext bc) {
		admin = new ControlUnitAdminImpl();
		admin.unitListeners = new ServiceTracker(bc, ControlUnitListener.class.getName(), null);
		trackers = new ServiceTracker[] { admin.unitListeners,
				new ServiceTracker(bc, ManagedControlUnit.class.getName(), null) {
					public Object addingService(ServiceReference ref) {
						return admin.addUnit((ManagedControlUnit) bc.getService(ref),
								(String) ref.getProperty(ManagedControlUnit.TYPE), (String) ref.getProperty(ManagedControlUnit.ID));
					}

					public void removedService(ServiceReference ref, Object unit) {
						admin.removeUnit((Callback) unit);
						bc.ungetService(ref);
					}
				}, new ServiceTracker(bc, StateVariableListener.class.getName(), null) {
					public Object addingService(ServiceReference ref) {
						try {
							return admin.addListener((StateVariableListener) bc.getService(ref),
									(String) ref.getProperty(StateVariableListener.FILTER), ref.getProperty(SV_ON_REGISTER) != null);
						} catch (InvalidSyntaxException e) {
							report("Bad " + StateVariableListener.FILTER + " of " + ref, e);
							bc.ungetService(ref);
							return null;
						}
					}

					public void removedService(ServiceReference ref, Object listener) {
						admin.listeners.remove(listener);
						bc.ungetService(ref);
					}
				} };
		for (int i = 0; i < trackers.length; i++) {
			trackers[i].open();
		}
		registration = bc.registerService(ControlUnitAdmin.class.getName(), admin, null);
	}

	public static void stop() {
		registration.unregister();
		for (int i = trackers.length - 1; i >= 0; i--) {
			trackers[i].close();
		}
		admin.events.shutdownNow();
		admin = null;
	}

	public String[] findControlUnits(String cuType, String parentType, String parentId) {
		ArrayList ids = new ArrayList();
		Object[] all = units.toArray();
		for (int i = 0; i < all.length; i++) {
			if (((Callback) all[i]).type.equals(cuType)) {
				ids.add(((Callback) all[i]).id);
			}
		}
		return (String[]) ids.toArray(new String[ids.size()]);
	}

	public ControlUnit getControlUnit(String cuType, String cuId) {
		Callback unit = find(cuType, cuId);
		return unit == null ? null : unit.unit;
	}

	public Object queryStateVariable(String cuType, String cuId, String varId) {
		return get(cuType, cuId).queryStateVariable(varId);
	}

	public Object invokeAction(String cuType, String cuId, String actionId, Object args) throws Exception {
		return get(cuType, cuId).invokeAction(actionId, args);
	}

	/** Takes a unit in and hands it its callback. */
	public Callback addUnit(ManagedControlUnit unit, String type, String id) {
		Callback callback = new Callback(unit, type, id);
		units.add(callback);
		unit.setControlUnitCallback(callback);
		unitEvent(ControlUnitListener.CONTROL_UNIT_ADDED, type, id);
		return callback;
	}

	/** After this the unit's reports reach no listener. */
	public void removeUnit(Callback unit) {
		units.remove(unit);
		unitEvent(ControlUnitListener.CONTROL_UNIT_REMOVED, unit.type, unit.id);
	}

	/** Takes a listener in; with onRegister it gets the current values of the matching variables. */
	public Object addListener(StateVariableListener listener, String filter, boolean onRegister) throws InvalidSyntaxException {
		Listener entry = new Listener(listener, filter == null ? null : FrameworkUtil.createFilter(filter));
		listeners.add(entry);
		Object[] all = onRegister ? units.toArray() : new Object[0];
		for (int i = 0; i < all.length; i++) {
			Callback unit = (Callback) all[i];
			Dictionary values = unit.unit instanceof DefaultControlUnit
					? ((DefaultControlUnit) unit.unit).getModel().getStateVariableValues() : unit.values;
			for (Enumeration e = values.keys(); e.hasMoreElements();) {
				String varId = (String) e.nextElement();
				entry.deliver(unit.type, unit.id, varId, values.get(varId));
			}
		}
		return entry;
	}

	private Callback find(String cuType, String cuId) {
		Object[] all = units.toArray();
		for (int i = 0; i < all.length; i++) {
			Callback unit = (Callback) all[i];
			if (unit.type.equals(cuType) && unit.id.equals(cuId)) {
				return unit;
			}
		}
		return null;
	}

	private ManagedControlUnit get(String cuType, String cuId) {
		Callback unit = find(cuType, cuId);
		if (unit == null) {
			throw new IllegalArgumentException("No control unit " + cuType + "/" + cuId);
		}
		return unit.unit;
	}

	private void unitEvent(final int event, final String type, final String id) {
		final Object[] all = unitListeners == null ? null : unitListeners.getServices();
		for (int i = 0; all != null && i < all.length; i++) {
			final ControlUnitListener listener = (ControlUnitListener) all[i];
			events.execute(new Runnable() {
				public void run() {
					try {
						listener.controlUnitEvent(event, type, id);
					} catch (Throwable t) {
						report(listener + " failed on a control unit event", t);
					}
				}
			});
		}
	}

	static void report(String message, Throwable t) {
		System.out.println("[ControlUnitAdmin] " + message);
		t.printStackTrace(System.out);
	}

	/** One unit's entry and the callback handed to it. */
	public class Callback implements CUAdminCallback, StateVariableListener {
		final ManagedControlUnit unit;
		final String type;
		final String id;
		/** The last value each variable reported. */
		final Hashtable values = new Hashtable();

		Callback(ManagedControlUnit unit, String type, String id) {
			this.unit = unit;
			this.type = type;
			this.id = id;
		}

		public void stateVariableChanged(String cuType, String cuId, String varId, Object value) {
			if (!units.contains(this)) {
				return;
			}
			if (value == null) {
				values.remove(varId);
			} else {
				values.put(varId, value);
			}
			Object[] all = listeners.toArray();
			for (int i = 0; i < all.length; i++) {
				((Listener) all[i]).deliver(type, id, varId, value);
			}
		}
	}

	/** A state-variable listener and its filter. */
	private class Listener {
		final StateVariableListener listener;
		final Filter filter;

		Listener(StateVariableListener listener, Filter filter) {
			this.listener = listener;
			this.filter = filter;
		}

		/** Queues the change for the listener if its filter matches. */
		void deliver(final String type, final String id, final String varId, final Object value) {
			Hashtable props = new Hashtable();
			props.put(ManagedControlUnit.TYPE, type);
			props.put(ManagedControlUnit.ID, id);
			props.put(VAR_ID, varId);
			if (filter != null && !filter.match(props)) {
				return;
			}
			events.execute(new Runnable() {
				public void run() {
					try {
						if (listeners.contains(Listener.this)) {
							listener.stateVariableChanged(type, id, varId, value);
						}
					} catch (Throwable t) {
						report(listener + " failed on " + type + "/" + id + "/" + varId, t);
					}
				}
			});
		}
	}
}
