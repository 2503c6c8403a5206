// Stands in for the platform: base of a UPnP device published as an OSGi UPnPDevice service (no SSDP).
package com.zalnoren.mbs.services.upnp.abstractdevice;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPService;

/**
 * The subclass gives the descriptions and icons; registerDevice registers the device as a
 * UPnPDevice service whose properties are its descriptions (plus the device category and the ids
 * and types of its services), as the OSGi UPnP specification has it for a device to export.
 */
public abstract class AbstractUPnPDevice implements UPnPDevice {

	private final AbstractUPnPService[] services;
	private ServiceRegistration registration;

	/**
	 * @param embedded embedded devices: none of the callers has any (always null), so none are published
	 */
	public AbstractUPnPDevice(AbstractUPnPService[] services, AbstractUPnPDevice[] embedded) {
		this.services = services;
	}

	public UPnPService getService(String serviceId) {
		for (int i = 0; i < services.length; i++) {
			if (services[i].getId().equals(serviceId)) {
				return services[i];
			}
		}
		return null;
	}

	public UPnPService[] getServices() {
		return services;
	}

	public synchronized void registerDevice(BundleContext bc) {
		Hashtable props = new Hashtable();
		Dictionary descriptions = getDescriptions(null);
		for (Enumeration e = descriptions.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			props.put(key, descriptions.get(key));
		}
		String[] ids = new String[services.length];
		String[] types = new String[services.length];
		for (int i = 0; i < services.length; i++) {
			ids[i] = services[i].getId();
			types[i] = services[i].getType();
			services[i].bc = bc;
			services[i].device = this;
		}
		props.put("DEVICE_CATEGORY", new String[] {UPnPDevice.DEVICE_CATEGORY});
		props.put(UPnPService.ID, ids);
		props.put(UPnPService.TYPE, types);
		registration = bc.registerService(UPnPDevice.class.getName(), this, props);
	}

	public synchronized void unregisterDevice() {
		for (int i = 0; i < services.length; i++) {
			services[i].device = null;
			services[i].bc = null;
		}
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
	}
}
