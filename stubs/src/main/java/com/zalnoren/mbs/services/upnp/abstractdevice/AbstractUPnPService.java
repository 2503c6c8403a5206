// Stands in for the platform: base of a UPnP service whose events reach the UPnPEventListener services.
package com.zalnoren.mbs.services.upnp.abstractdevice;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPEventListener;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;

/**
 * The subclass gives the id, type and version. generateEvent sets the variables' current values
 * and hands the changed values to every UPnPEventListener whose UPnP filter matches the device and
 * this service (OSGi UPnP specification); exporting the events to the network is the host's.
 */
public abstract class AbstractUPnPService implements UPnPService {

	private final StateVariable[] variables;
	private final UPnPAction[] actions;
	/** Set while the device is registered. */
	volatile BundleContext bc;
	volatile AbstractUPnPDevice device;

	public AbstractUPnPService(StateVariable[] variables, UPnPAction[] actions) {
		this.variables = variables;
		this.actions = actions;
	}

	public UPnPAction getAction(String name) {
		for (int i = 0; actions != null && i < actions.length; i++) {
			if (actions[i].getName().equals(name)) {
				return actions[i];
			}
		}
		return null;
	}

	public UPnPAction[] getActions() {
		return actions;
	}

	public UPnPStateVariable[] getStateVariables() {
		return variables;
	}

	public UPnPStateVariable getStateVariable(String name) {
		for (int i = 0; i < variables.length; i++) {
			if (variables[i].getName().equals(name)) {
				return variables[i];
			}
		}
		return null;
	}

	/**
	 * @param events state variable name -> new value
	 */
	public void generateEvent(Hashtable events) {
		for (Enumeration e = events.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			StateVariable variable = (StateVariable) getStateVariable(name);
			if (variable != null) {
				variable.setCurrentValue(events.get(name));
			}
		}
		BundleContext bc = this.bc;
		AbstractUPnPDevice device = this.device;
		if (bc == null || device == null) {
			return;
		}
		ServiceReference[] refs;
		try {
			refs = bc.getServiceReferences(UPnPEventListener.class.getName(), null);
		} catch (InvalidSyntaxException cannotHappen) {
			return;
		}
		Dictionary descriptions = device.getDescriptions(null);
		String udn = (String) descriptions.get(UPnPDevice.UDN);
		Hashtable keys = new Hashtable();
		keys.put(UPnPDevice.UDN, udn);
		keys.put(UPnPDevice.TYPE, descriptions.get(UPnPDevice.TYPE));
		keys.put(UPnPService.ID, getId());
		keys.put(UPnPService.TYPE, getType());
		for (int i = 0; refs != null && i < refs.length; i++) {
			Filter filter = (Filter) refs[i].getProperty(UPnPEventListener.UPNP_FILTER);
			if (filter == null || filter.match(keys)) {
				UPnPEventListener listener = (UPnPEventListener) bc.getService(refs[i]);
				if (listener != null) {
					try {
						listener.notifyUPnPEvent(udn, getId(), new Hashtable(events));
					} catch (RuntimeException ex) {
						System.out.println("[UPnP] event listener failed: " + ex);
					} finally {
						bc.ungetService(refs[i]);
					}
				}
			}
		}
	}
}
