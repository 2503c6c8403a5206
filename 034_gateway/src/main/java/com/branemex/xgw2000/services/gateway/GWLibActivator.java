/*
 * Sets up shared static state at bundle start. This covers the bundle context for this class and
 * GWUtils, the Bundle-Version and Bundle-Category headers, and a ServiceTracker that keeps
 * smartGridService pointed at a current SmartGridService. It also loads a Properties store from
 * the bundle's data file. Values per control unit are read and written through static methods
 * keyed by type, id and name, and each write rewrites the whole file. All store access
 * synchronizes on the store object.
 */
package com.branemex.xgw2000.services.gateway;

import com.branemex.xgw2000.services.gateway.smartgrid.SmartGridService;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Activator of the GW library bundle: gives the utilities the bundle context, the release
 * version and category of the gateway (the bundle's Bundle-Version and Bundle-Category), the
 * current SmartGridService and a store of values per control unit that survives restarts.
 */
public class GWLibActivator implements BundleActivator {

	public static BundleContext bc;
	public static String version;
	public static String category;
	public static SmartGridService smartGridService;

	private static final Properties store = new Properties();
	/**
	 * Null when the framework offers no data file; the store then lives only in memory and every
	 * save reports false.
	 */
	private static File storeFile;
	private ServiceTracker smartGridTracker;

	public void start(BundleContext bc) throws Exception {
		GWLibActivator.bc = bc;
		GWUtils.bc = bc;
		version = (String)bc.getBundle().getHeaders().get("Bundle-Version");
		category = (String)bc.getBundle().getHeaders().get("Bundle-Category");
		storeFile = bc.getDataFile("store.properties");
		synchronized (store) {
			// Cleared before loading, so a restart within the same class loader starts from the
			// file alone.
			store.clear();
			if (storeFile != null && storeFile.exists()) {
				FileInputStream in = new FileInputStream(storeFile);
				try {
					store.load(in);
				} finally {
					in.close();
				}
			}
		}
		smartGridTracker = new ServiceTracker(bc, SmartGridService.class.getName(), null) {
			public Object addingService(ServiceReference reference) {
				// The newest added service replaces any earlier one.
				Object service = super.addingService(reference);
				smartGridService = (SmartGridService)service;
				return service;
			}

			public void removedService(ServiceReference reference, Object service) {
				super.removedService(reference, service);
				// Falls back to a service the tracker still holds, or null once none is left.
				smartGridService = (SmartGridService)getService();
			}
		};
		smartGridTracker.open();
	}

	public void stop(BundleContext bc) throws Exception {
		// version, category and the store keep their values after stop.
		smartGridTracker.close();
		smartGridService = null;
		GWUtils.bc = null;
		GWLibActivator.bc = null;
	}

	/**
	 * The gateway's hash for the backend, made from the gateway id.
	 */
	public static String getGatewayHashcode() {
		// Example: gateway id 1 gives "1", whose hash 49 prints as "31"; a negative hash prints as
		// eight hex digits.
		return Integer.toHexString(String.valueOf(GWUtils.getGatewayId()).hashCode());
	}

	public static String readString(String cuType, String cuId, String name) {
		synchronized (store) {
			return store.getProperty(key(cuType, cuId, name));
		}
	}

	public static boolean storeString(String cuType, String cuId, String name, String value) {
		// The in-memory change stands even when saving fails; the return value reports only the
		// file write.
		synchronized (store) {
			if (value == null) {
				store.remove(key(cuType, cuId, name));
			} else {
				store.setProperty(key(cuType, cuId, name), value);
			}
			return save();
		}
	}

	public static Integer readInt(String cuType, String cuId, String name) {
		String value = readString(cuType, cuId, name);
		// A stored value that is not a decimal integer makes Integer.valueOf throw
		// NumberFormatException.
		return value == null ? null : Integer.valueOf(value);
	}

	public static boolean storeInt(String cuType, String cuId, String name, int value) {
		return storeString(cuType, cuId, name, String.valueOf(value));
	}

	public static void removeStored(String cuType, String cuId, String name) {
		storeString(cuType, cuId, name, null);
	}

	private static String key(String cuType, String cuId, String name) {
		// Example: type WM, id wm1 and name x give "WM/wm1/x".
		return cuType + '/' + cuId + '/' + name;
	}

	/**
	 * Runs with the store lock held by storeString; an IOException is reported as false.
	 */
	private static boolean save() {
		if (storeFile == null) {
			return false;
		}
		try {
			FileOutputStream out = new FileOutputStream(storeFile);
			try {
				store.store(out, null);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
