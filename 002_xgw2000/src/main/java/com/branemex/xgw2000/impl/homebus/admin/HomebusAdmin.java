package com.branemex.xgw2000.impl.homebus.admin;

import com.branemex.xgw2000.homebus.AbstractHomebusAppliance;
import com.branemex.xgw2000.homebus.HomebusProvider;
import com.branemex.xgw2000.services.gateway.utils.DeviceOrder;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.ControlUnitAdmin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks the running Homebus control units and keeps the list of appliances 
 * created for them by the registered appliance factories.
 * 
 */
public class HomebusAdmin implements ServiceTrackerCustomizer, HomebusProvider {

    /**
     * A CU type -> factory map. 
     */
    private Hashtable factories = new Hashtable(10);
    
	/**
     * The bundle context
     */
    private BundleContext context; 
    /**
     * The service tracker
     */
    private ServiceTracker tracker;
    /**
     * The service tracker for CUs
     */
    private ServiceTracker cuTracker;
    /**
     * The admin interface of the Homebus CU service.
     */
    private ControlUnitAdmin controlUnitAdmin;
    protected ResourceProvider resourceProvider;
    /**
     * The list of discovered appliances
     */
    private Vector appliances; 
    /**
     * Time of last change in the list of appliances.
     */
    private long lastChange;
    /**
     * Utilities handed to each appliance.
     */
    private Utils utils;
    /**
     * Self destruction flag. 
     */
    private boolean destroyed = false;
    /**
     * SINGLETON
     */
    private static HomebusAdmin anInstance;
    /**
     * The service registration of the Homebus provider
     */
    private ServiceRegistration serviceReg;

	/**
	 * Get the singleton 
	 */
	public static HomebusAdmin getInstance() {
		return anInstance;
	}
	
    /**
     * Opens the service trackers and registers this instance as Homebus provider.
     * 
     * @param bc The bundle context
     * @param utils The utilities handed to the appliances
     * 
     */
    protected HomebusAdmin(BundleContext bc, Utils utils) {
    	// Set before the trackers open, because open() delivers already registered services
    	// synchronously to addingService, so getInstance() already returns this instance during
    	// construction.
    	anInstance = this;
    	
        context = bc;
        this.utils = utils;
			
		try {
            String cuaClassName = ControlUnitAdmin.class.getName();
            String myFilter = "(objectClass=" + cuaClassName + ")";
	        // Both trackers use this instance as customizer; addingService and removedService tell
	        // their services apart with instanceof.
	        tracker = new ServiceTracker(context, context.createFilter(myFilter), this);
	    	tracker.open();

            // Only managed control units with device.type "ehs" reach addAppliance through this
            // tracker.
            String cuFilter = "(&(device.type=ehs)(objectClass=org.mbs.services.cu.spi.ManagedControlUnit))";            
            cuTracker = new ServiceTracker(context, context.createFilter(cuFilter), this);
            cuTracker.open();

            // Registered last, so the provider is published only after both trackers are open.
            serviceReg = context.registerService(
                    HomebusProvider.class.getName(), this, null);

	    }
	    catch (Throwable t) {
	    	t.printStackTrace();
	    }						

    }

    /**
     * This method is supposed to be used by another bundle in order to provide 
     * an appliance factory for a CU type.
     * 
     * @param type
     * @param factory
     */
    public void addAppliancesFactory(String type, ApplianceFactory factory) {
    	// Only one factory per CU type; a second one for the same type is rejected rather than
    	// replacing the first.
    	if(factories.get(type)!=null) {
    		throw new IllegalArgumentException("HomebusAdmin: Already defined factory for "+type);
    	}
        factories.put(type, factory);
        dump("added factory for type "+type+" "+factory);
        // already available cu
        try {
	        // Picks up CUs already running when the factory arrives, since addAppliance skipped
	        // them while no factory existed. Until the admin service is tracked, controlUnitAdmin
	        // is null; the exception is caught below and later CUs still arrive through the CU
	        // tracker.
	        String[] cuIDs = controlUnitAdmin.findControlUnits(type, null, null);
	        if (cuIDs != null) {
			    for (int i = 0; i < cuIDs.length; i ++) {
					ControlUnit cu = controlUnitAdmin.getControlUnit(type, cuIDs[i]);
					addAppliance(cu);
			    }
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * This method is supposed to be used by another bundle in order to 
     * unregister a provided appliance factory.
     * @param type
     * @param factory
     */
    public void removeAppliancesFactory(String type, ApplianceFactory factory) {
    	// Compared by identity, so only the exact registered factory instance removes the type and
    	// its appliances.
    	if(factory==factories.get(type)) {
	        factories.remove(type);
	        removeAppliance(type);
	        dump("removed factory for CU "+type);
    	}
    	else {
    		dump("not removed duplicated factory for CU "+type);
    	}
    }

    /**
     * Add new appliance to the list.
     * 
     * Unsynchronised method.
     */
    public void addAppliance(ControlUnit controlUnit) {
    	// Late tracker callbacks after destroy() add nothing.
    	if (destroyed) {
    		return;
    	}
       String controlUnitType = controlUnit.getType(); 
       try {    
           dump("found CU of type: " + controlUnitType); 
    	   
    	   ApplianceFactory factory = (ApplianceFactory) factories.get(controlUnitType);    	   
    	   dump("Factory: "+factory);    	   
    	   
    	   if (factory!=null) {
    	       HomebusAppliance homebusApp = factory.createDevice(controlUnit);
           dump("new appliance: " + homebusApp);
    	       homebusApp.setDeviceStateListener(this);
    	       homebusApp.setUtils(utils);
               homebusApp.setResourceProvider(resourceProvider);
    	       // Created lazily; every reader treats a null list as empty.
    	       synchronized (this) {
    	       if (appliances == null) {
    	    	   appliances = new Vector();
    	    	   dump("create app list");
    	       }
    		       appliances.addElement(homebusApp);
    		       lastChange = System.currentTimeMillis();
    		       dump("add app "+homebusApp+" at "+lastChange);
    	       }
    		   // Sent only on success, after the appliance is in the list.
    		   Activator.cuServer.sendData("new");
    	   }
       } catch (Throwable t) {
    	   	// A failure in the factory or setup leaves the appliance out of the list; a failure in
    	   	// sendData leaves it in.
    	   	Settings.error(
    	       "[Homebus] Cannot load definition for: " + controlUnitType + 
    	       ", reason: " + t.toString(), t
    	       );
       }
    }
    
    public synchronized boolean removeAppliance(ControlUnit removedCU) {
       if (appliances == null) {
    	   return false;
       }

       boolean removed = false;
       // Walks backwards so removeElementAt does not shift entries not yet visited.
       for(int i = appliances.size() - 1; i>=0; i--) {
	       HomebusAppliance app = (HomebusAppliance) appliances.elementAt(i);
	       // Identity match against the service object the tracker handed to addingService.
	       if (app.controlUnit == removedCU) {
	    	   lastChange = System.currentTimeMillis();
	    	   dump("removed app "+app+" at "+lastChange);
    		   appliances.removeElementAt(i);
	    	   app.destroy();
	    	   removed = true;
    		   // Sent once per removed appliance; removal by type sends nothing.
    		   Activator.cuServer.sendData("removed");
	       }
       }
       return removed;
    }

    public synchronized boolean removeAppliance(String cuType) {
       if (appliances == null) {
    	   return false;
       }

       boolean removed = false;
       for(int i = appliances.size() - 1; i>=0; i--) {
	       HomebusAppliance app = (HomebusAppliance) appliances.elementAt(i);
	       if (cuType.equals(app.getType())) {
	    	   lastChange = System.currentTimeMillis();
	    	   dump("removed app "+app+" at "+lastChange);
    		   appliances.removeElementAt(i);
	    	   app.destroy();
	    	   removed = true;
	       }
       }

       return removed;
    }
    
    // ----------- methods of ServiceTrackerCustomizer
    public Object addingService(ServiceReference reference) {
    	Object service = context.getService(reference);
    	
    	if(service instanceof ControlUnitAdmin) { // the CU admin service has been registered
    		controlUnitAdmin = (ControlUnitAdmin)service;
    	}
    	else if(service instanceof ControlUnit) { // a control unit has been registered
    		addAppliance((ControlUnit)service);
    	}
    	// Returning the service keeps it tracked and hands it back to removedService.
    	return service;
    }

    public void modifiedService(ServiceReference reference, Object service) {
    }

    public void removedService(ServiceReference reference, Object service) {
    	if(service instanceof ControlUnitAdmin) { // the CU admin service has been unregistered
    		controlUnitAdmin = null;
    	}
    	else if(service instanceof ControlUnit) { // a control unit has been unregistered
    		removeAppliance((ControlUnit)service);
    	}
    	context.ungetService(reference);
    }

    /**
     * Generate an XML with the list of registered appliances
     * 
     * @return An XML-string
     */
    public String getAppliancesList(
            String host, int port, String alias, Locale locale, boolean details) {

    	StringBuffer theList = new StringBuffer();
        theList.append("<DEVICES>");   
        
        // With no appliances the result is just "<DEVICES></DEVICES>".
        if (appliances != null && appliances.size() > 0) {
	        {
	        	// Insertion sort: each appliance goes before the first sorted entry for which
	        	// compareApplication returns true, otherwise at the end.
	        	Vector sorted = new Vector(appliances.size() + 4);
	        	sorted.addElement(appliances.elementAt(0));
	        	for(int i = 1; i < appliances.size(); i++) {
	        		HomebusAppliance homebusApp = (HomebusAppliance) appliances.elementAt(i);
	        		boolean added = false;
	        		// check if can be inserted in between
	        		for(int j = 0; j < sorted.size(); j++) {
	        			HomebusAppliance current = (HomebusAppliance) sorted.elementAt(j);
	        			if(DeviceOrder.compareApplication(
			           	    		homebusApp.controlUnit, current.controlUnit)) {
	        				added = true;
	        				sorted.insertElementAt(homebusApp, j);
	        				break;
	        			}
	        		}
    				if(!added) {
        				sorted.addElement(homebusApp);
    				}
	        	}
	        	for(int i = 0; i < sorted.size(); i++) {
	        		HomebusAppliance homebusApp = (HomebusAppliance) sorted.elementAt(i);
			        // A failing appliance is logged and skipped; the others are still listed.
			        try {
			            String toAdd = homebusApp.getApplianceState(host, port, alias, 
			            				locale, details);
			            theList.append(toAdd);
			        }
			        catch (Exception exc) {
			        	if (Activator.log != null) {
					        Activator.log.error("[Homebus] Cannot list the " +
					        		"device with CU Type: " + homebusApp.controlUnit.getType(), 
					        		exc);
			        	}
			        }
		        }
	        }
        }
        theList.append("</DEVICES>");
        
        return theList.toString();
    }
    
    /**
     * Get the appliance with given parameters.
     * 
     * @return An instance of the HomebusAppliance with the given CU Type & ID or 
     * null if such instance could not be found.
     */
    public AbstractHomebusAppliance getAppliance(String cuType, String cuID) {
        if (appliances == null) {
     	   return null;
        }
        for(int i = 0; i < appliances.size(); i++) {
     	   HomebusAppliance app  = (HomebusAppliance) appliances.elementAt(i);
           // cuType and cuID must not be null.
           if (cuType.equals(app.getType()) && cuID.equals(app.getId())) {
        	   return app;
           }
        }
        return null;
    }
    
    public void destroy() {
        // Unregistered first so no new caller gets the provider during teardown.
        serviceReg.unregister();

    	// Set before closing the trackers, so no callback during close adds appliances; close()
    	// still reports removals to removedService.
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
    	// Only changes at least one second after time count: lastChange 5000 gives true for time
    	// 4000, false for 4500.
    	return lastChange - time >= 1000;
    }
    
    public void deviceStateChanged(
    		DefinitionAppliance appliance) {
    	// Lets isModifiedSince report state changes as well as list changes.
    	lastChange = System.currentTimeMillis();
    	dump("changed device state of "+appliance+" at "+lastChange);
    }
    
    public static void dump(String message) {
    	Settings.dump("Admin: "+message);
    }
    
    /**
     * Update the resource provider.
     * 
     * @param service Resource provider.
     */
	public void setResourceProvider(ResourceProvider service) {
		// Kept for appliances created later and pushed to the existing ones below.
		resourceProvider = service;
		
        if (appliances == null) {
     	   return;
        }
        for(int i = 0; i < appliances.size(); i++) {
     	   HomebusAppliance app  = (HomebusAppliance) appliances.elementAt(i);
     	   app.setResourceProvider(service);
        }
    		
	}

}
