/*
 * Keeps one HomebusAppliance for each control unit whose type has a registered ApplianceFactory,
 * and renders them as a DEVICES list for clients. The object is the customizer for two service
 * trackers: one supplies the ControlUnitAdmin, the other reports ehs managed control units, which
 * addAppliance turns into appliances through the factory map. Registering a factory also asks the
 * admin for units of that type that already exist. Every add, removal or device state change
 * stamps lastChange, which clients compare through isModifiedSince. destroy closes both trackers
 * and empties the shared state.
 */
package com.branemex.xgw2000.impl.homebus.export;

import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.ControlUnitAdmin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class HomebusAdmin implements ServiceTrackerCustomizer {
	
	/**
	 * Factories keyed by control-unit type; addAppliancesFactory keeps at most one per type.
	 */
	private Hashtable/*<String, ApplianceFactory>*/ factories = new Hashtable/*<String, ApplianceFactory>*/(10);
	private BundleContext context;
	private ServiceTracker tracker;
	private ServiceTracker cuTracker;
	private ControlUnitAdmin controlUnitAdmin;
	protected ResourceProvider resourceProvider;
	private Vector/*<HomebusAppliance>*/ appliances = new Vector/*<HomebusAppliance>*/();
	/**
	 * Milliseconds timestamp of the last list or device-state change; it stays 0 until the first
	 * change.
	 */
	private long lastChange;
	private Utils utils;
	private boolean destroyed = false;
	
	/**
	 * Set by the constructor and cleared by destroy, so getInstance returns null before
	 * construction and after destroy.
	 */
	private static HomebusAdmin anInstance;
	
	/**Get the instance of this class.<br>
	 * Note: there is no protection against multiple instances of this class.
	 * Only one instance is expected.
	 * @return the one instance of this class or null if it has not been created (good heavens...)*/
	public static HomebusAdmin getInstance() {
		return anInstance;
	}

	/**Constructor.<br>
	 * Note: there is no protection against multiple instances of this class.
	 * Only one instance is expected.*/
	protected HomebusAdmin(BundleContext bc, Utils utils) {
		anInstance = this;
		this.context = bc;
		this.utils = utils;
		try {
			String cuaClassName = org.mbs.services.cu.ControlUnitAdmin.class.getName();
			String myFilter = "(objectClass=" + cuaClassName + ")";
			tracker = new ServiceTracker(context, 
				context.createFilter(myFilter), this);
			// Opening the tracker calls addingService at once for admins already registered, so
			// controlUnitAdmin can be set before the constructor returns.
			tracker.open();

			// Matches only services with device.type ehs that are registered as
			// ManagedControlUnit; addingService handles them when they are ControlUnit instances.
			String cuFilter = "(&(device.type=ehs)(objectClass=org.mbs.services.cu.spi.ManagedControlUnit))";
			cuTracker = new ServiceTracker(context, 
					context.createFilter(cuFilter),
					this);
			cuTracker.open();
		} catch (Throwable t) {
			// A failure here, such as a bad filter, is only printed and can leave a tracker null;
			// destroy checks for that.
			t.printStackTrace();
		}
	}
	
	public void addAppliancesFactory(final String type, final ApplianceFactory factory) {
		// Registering again for a type throws, even when it is the same factory object.
		if (factories.get(type) != null) {
			throw new IllegalArgumentException("HomebusAdmin: Already defined factory for " + type);
		}
		factories.put(type, factory);
		dump("added factory for type " + type + " " + factory);

		try {
			// Units that were tracked before this factory existed were skipped by addAppliance, so
			// they are fetched here. If the admin is not tracked yet, the call throws and the
			// exception is only printed.
			String[] cuIDs = controlUnitAdmin.findControlUnits(type, null, null);
			if (cuIDs != null) {
				for (int i = 0; i < cuIDs.length; i++) {
					ControlUnit cu = controlUnitAdmin.getControlUnit(type, cuIDs[i]);
					addAppliance(cu);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void removeAppliancesFactory(String type, ApplianceFactory factory) {
		// Only the exact registered instance is removed; a different factory for the same type
		// leaves the map and the appliances alone.
		if (factory == factories.get(type)) {
			factories.remove(type);
			// Drops every appliance of this type; unlike removal by unit, this path sends nothing
			// to cuServer.
			removeAppliance(type);
			dump("removed factory for CU " + type);
		} else {
			dump("not removed duplicated factory for CU " + type);
		}
	}
	
	public void addAppliance(final ControlUnit controlUnit) {
		// After destroy, units reported late by the tracker are ignored.
		if (destroyed) {
			return;
		}
		final String controlUnitType = controlUnit.getType();
		try {
			dump("found CU of type: " + controlUnitType);
			ApplianceFactory factory = (ApplianceFactory) factories.get(controlUnitType);
			dump("Factory: "+factory);
			// Units with no factory for their type are skipped without a message.
			if (factory != null) {
				HomebusAppliance homebusApp = factory.createDevice(controlUnit);
				dump("new appliance: "+homebusApp);
				homebusApp.setDeviceStateListener(this);
				homebusApp.setUtils(utils);
				homebusApp.setResourceProvider(resourceProvider);
				appliances.addElement(homebusApp);
				lastChange = System.currentTimeMillis();
				dump("add app " + homebusApp + " at " + lastChange);
				// Clients are told "new" once for each appliance added.
				Activator.cuServer.sendData("new");
			}
			
		} catch (Throwable t) {
			// Any failure in the factory or the setup is logged, and the appliance is not added.
			Settings.error("[Homebus] Cannot load definition for: " + controlUnitType + ", reason: " + t.toString(), t);
		}
	}
	
	public boolean removeAppliance(final ControlUnit removedCU) {
		if (appliances == null) return false;
		boolean removed = false;
		// Walks backwards so removeElementAt never shifts an element not yet visited; with size 3,
		// removing index 2 leaves indices 0 and 1 in place.
		for (int i = appliances.size() - 1; i >= 0; --i) {
			HomebusAppliance app = (HomebusAppliance) appliances.elementAt(i);
			// Compares by identity with the object the tracker delivered, not by equals.
			if (app.controlUnit == removedCU) {
				lastChange = System.currentTimeMillis();
				dump("removed app " + app + " at " + lastChange);
				appliances.removeElementAt(i);
				app.destroy();
				removed = true;
				Activator.cuServer.sendData("removed");
			}
		}
		return removed;
	}
	
	public boolean removeAppliance(final String cuType) {
		if (appliances == null) return false;
		boolean removed = false;
		for (int i = appliances.size() - 1; i >= 0; --i) {
			HomebusAppliance app = (HomebusAppliance) appliances.elementAt(i);
			if (cuType.equals(app.getType())) {
				lastChange = System.currentTimeMillis();
				dump("removed app " + app + " at " + lastChange);
				appliances.removeElementAt(i);
				app.destroy();
				removed = true;
			}
		}
		return removed;
	}

	public Object addingService(ServiceReference reference) {
		// The returned service becomes the tracked object that is later passed to removedService.
		final Object service = context.getService(reference);
		if (service instanceof ControlUnitAdmin) {
			controlUnitAdmin = (ControlUnitAdmin) service;
		} else if (service instanceof ControlUnit) { 
			addAppliance((ControlUnit) service);
		}
		return service;
	}

	/**
	 * Property changes on tracked services are ignored.
	 */
	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof ControlUnitAdmin) {
			controlUnitAdmin = null;
		} else if (service instanceof ControlUnit) { 
			removeAppliance((ControlUnit) service);
		} 
		// Balances the getService call in addingService.
		context.ungetService(reference);
	}

	public String getAppliancesList(String host, int port, String alias, Locale locale) {		
		// Construct the list of appliances to be passed to the client.
		StringBuffer theList = new StringBuffer();		
		// A failing appliance is logged and left out, so the others still appear; with no
		// appliances the result is "<DEVICES></DEVICES>".
		theList.append("<DEVICES>");
		if (appliances != null) {
			for (int i = 0; i < appliances.size(); i++) {
				final HomebusAppliance homebusApp = (HomebusAppliance) appliances.elementAt(i);
				try {
					String toAdd = homebusApp.getApplianceState(host, port, alias, locale);
					theList.append(toAdd);
				} catch (Exception exc) {
					if (Activator.log != null)
					Activator.log.error("[Homebus] Cannot list the device with CU Type: " + homebusApp.controlUnit.getType(), exc);
				}
			}
		}		
		theList.append("</DEVICES>");
		return theList.toString();
	}

	/**Get the Homebus device corresponding to the given CU type and CU id.
	 * @param cuType the CU type
	 * @param cuID the CU id
	 * @return the Homebus appliance or null if no appliance is found with the given data.*/
	public HomebusAppliance getAppliance(final String cuType, final String cuID) {
		if (appliances == null) return null;
		for (int i = 0; i < appliances.size(); i++) {
			final HomebusAppliance app = (HomebusAppliance) appliances.elementAt(i);
			// Linear scan that returns the first appliance matching both type and id.
			if (cuType.equals(app.getType()) && cuID.equals(app.getId())) {
				return app;
			}
		}
		return null; //no such appliance
	}

	
	public void destroy() {
		destroyed = true;
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
		if (cuTracker != null) {
			cuTracker.close();
			cuTracker = null;
		}
		controlUnitAdmin = null;
		if (appliances != null) {
			appliances.removeAllElements();
			dump("remove app list ");
		}
		factories.clear();
		utils = null;
		context = null;
		anInstance = null;
	}
	public long getLastModified() {
		return lastChange;
	}
	
	public boolean isModifiedSince(long time) {
		// True only when lastChange is at least 1000 ms after time. With lastChange 5000, a time
		// of 4200 gives 800 and false, while 4000 gives true.
		return (lastChange - time) >= 1000;
	}

	public void deviceStateChanged(DefinitionAppliance appliance) {
		// Only stamps the time for polling clients; unlike add and unit removal, nothing is sent
		// to cuServer.
		lastChange = System.currentTimeMillis();
		dump("changed device state of " + appliance + " at " + lastChange);		
	}
	
	public static void dump(String message) {
		//just forward to global trace
		Settings.dump("Admin: " + message);
	}

	/**Set the new resource provider to the admin and the devices.<br>
	 * @param service the new set resource provider
	 */
	public void setResourceProvider(ResourceProvider service) {
		 // Stored so that later addAppliance calls pass it on, and also pushed to the appliances
		 // that already exist.
		 resourceProvider = service;
		 if (appliances == null) return;
		 for (int i = 0; i < appliances.size(); ++i) {
			 HomebusAppliance app = (HomebusAppliance) appliances.elementAt(i);
			 app.setResourceProvider(service);
		 }
	}

}
