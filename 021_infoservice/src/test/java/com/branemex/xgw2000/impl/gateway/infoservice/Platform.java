/*
 * Builds an OSGi BundleContext as a dynamic proxy that answers by method name over two maps. The
 * tests fill services by class name, and registered collects whatever the bundle registers. A
 * service reference is a proxy whose handler prints as the service name. getService turns a
 * reference back into that name through Proxy.getInvocationHandler and looks it up in services.
 * MemoryDB gives the bundle a database held in a map keyed by the slash-joined path.
 */
package com.branemex.xgw2000.impl.gateway.infoservice;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.io.Externalizable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Test fixture: a bundle context over a map of services (name -> object), with the services it
 * is given, and a database in memory. What the bundle registers is kept in {@link #registered}.
 */
class Platform {

	final Map services = new HashMap();
	/**
	 * Keyed by the first argument of registerService as passed.
	 */
	final Map registered = new HashMap();
	final BundleContext bc = (BundleContext) proxy(BundleContext.class, (p, m, a) -> {
		switch (m.getName()) {
		// Every method of the bundle proxy answers this same string.
		case "getBundle": return proxy(org.osgi.framework.Bundle.class, (p2, m2, a2) -> "021_infoservice");
		case "createFilter": return FrameworkUtil.createFilter((String) a[0]);
		case "registerService":
			registered.put(a[0], a[1]);
			return proxy(org.osgi.framework.ServiceRegistration.class, (p2, m2, a2) -> null);
		// A reference exists only for a name present in services; otherwise the lookup answers
		// null.
		case "getServiceReference": return services.containsKey(a[0]) ? reference((String) a[0]) : null;
		// Works for references built by reference, whose handler text is the service name.
		case "getService": return a[0] == null ? null : services.get(Proxy.getInvocationHandler(a[0]).toString());
		case "getServiceReferences": return references((String) a[0], (String) a[1]);
		case "ungetService": return Boolean.TRUE;
		default: return null;
		}
	});

	/** A service reference naming the service; its handler's text is the name. */
	static ServiceReference reference(String name) {
		return (ServiceReference) proxy(ServiceReference.class, new InvocationHandler() {
			public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) {
				switch (m.getName()) {
				// Any property, objectClass included, reads as a one-element array holding the
				// name.
				case "getProperty": return new String[] {name};
				// hashCode and equals go by name, so two references made for the same name count
				// as equal, for instance as map keys.
				case "hashCode": return name.hashCode();
				case "equals": return Proxy.isProxyClass(a[0].getClass()) && name.equals(Proxy.getInvocationHandler(a[0]).toString());
				default: return null;
				}
			}
			public String toString() {
				return name;
			}
		});
	}

	/**
	 * Each service is matched on its name and on the filter applied to an objectClass property
	 * alone; an empty result is null rather than an empty array, as OSGi's getServiceReferences
	 * answers.
	 */
	ServiceReference[] references(String name, String filter) throws Exception {
		List found = new ArrayList();
		for (Object key : services.keySet()) {
			Hashtable props = new Hashtable();
			props.put("objectClass", new String[] {(String) key});
			if ((name == null || name.equals(key)) && (filter == null || FrameworkUtil.createFilter(filter).match(props))) {
				found.add(reference((String) key));
			}
		}
		return found.isEmpty() ? null : (ServiceReference[]) found.toArray(new ServiceReference[0]);
	}

	static Object proxy(Class type, InvocationHandler handler) {
		return Proxy.newProxyInstance(Platform.class.getClassLoader(), new Class[] {type}, handler);
	}

	/** Keeps each value by its path; an Externalizable is kept as the bytes it writes. */
	static class MemoryDB implements DB {
		final Map values = new HashMap();

		public Object getValue(String[] path) {
			return values.get(String.join("/", path));
		}

		/**
		 * With nothing stored at the path the given object is left as it was.
		 */
		public void getValue(String[] path, Externalizable value) throws IOException {
			byte[] bytes = (byte[]) values.get(String.join("/", path));
			try {
				if (bytes != null) value.readObject(new ByteArrayInputStream(bytes));
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		/**
		 * The type byte is not used. An Externalizable is stored as the bytes it writes, so
		 * getValue(String[]) later returns a byte[], and only the two-argument getValue reads it
		 * back into an object.
		 */
		public void setValue(String[] path, Object value, byte type) throws IOException {
			if (value instanceof Externalizable) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					((Externalizable) value).writeObject(out);
				} catch (Exception e) {
					throw new IOException(e);
				}
				value = out.toByteArray();
			}
			values.put(String.join("/", path), value);
		}

		public void delete(String[] path) {
			values.remove(String.join("/", path));
		}

		public DBNode getNode(String[] path) {
			throw new UnsupportedOperationException();
		}

		public boolean isPresent(String[] path) {
			return values.containsKey(String.join("/", path));
		}

		/**
		 * Nothing to flush: the map is all the storage there is.
		 */
		public void save() {
		}
	}
}
