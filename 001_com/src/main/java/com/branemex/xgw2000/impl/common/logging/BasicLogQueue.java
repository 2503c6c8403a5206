package com.branemex.xgw2000.impl.common.logging;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogService;

/**
 * This class is used to handle the actual log records. It extends
 * <code>LogQueue</code>
 */
public class BasicLogQueue extends LogQueue implements BundleListener, FrameworkListener, ServiceListener {
	/**
	 * Secondary queues for entry types 1 (user) and 2 (customer); this instance itself is the type
	 * 0 (system) queue.
	 */
	protected LogQueue user;
	protected LogQueue customer;
	public static int MAX_LOG_COUNT_SYSTEM = 1000;
	public static int MAX_LOG_COUNT_CS = 100;
	public static int MAX_LOG_COUNT_USER = 100;


	/**
	 * Creates a new <code>BasicLogQueue</code> instance together with the
	 * user and customer queues.
	 * @param bc The bundle context used to register the listeners
	 */
	public BasicLogQueue(BundleContext bc) throws Exception {
		// queue types: 0 = system, 1 = user, 2 = customer
		super(0, bc,6,MAX_LOG_COUNT_SYSTEM);
		user = new LogQueue(1,bc,6,MAX_LOG_COUNT_USER);
		customer = new LogQueue(2,bc,6,MAX_LOG_COUNT_CS);
		bc.addServiceListener(this);
		bc.addBundleListener(this);
		bc.addFrameworkListener(this);
	}

	public LogQueue getLogQueue(int type)
	{
		if (type < 0 || type > 2)
			throw new IllegalArgumentException("Type "+type+" not in range [0-2]");
		// Maps 0 to this queue, 1 to user and 2 to customer; the check above rejects anything else
		// before the mapping.
		return (type==0)?this:(type==1)?user:customer;
	}

	protected void configure(Dictionary props) throws ConfigurationException{
		// Every key must be present with exactly this wrapper type; a missing key or wrong type
		// throws NullPointerException or ClassCastException here, outside the try, so it is not
		// turned into a ConfigurationException.
		int thLevel = ((Integer) props.get("thresholdlevel")).intValue();
		boolean tStore =((Boolean) props.get("tostore")).booleanValue();
		int lCount = ((Integer) props.get("logcount")).intValue();
		int storedLogCount = ((Integer) props.get("storedlogcount")).intValue();
		int timeout = ((Integer) props.get("storetimeout")).intValue();
		// osgievents is always set on this system queue, whichever queue type the dictionary
		// names.
		super.osgievents = ((Boolean) props.get("osgievents")).booleanValue();
		int type = ((Integer) props.get("type")).intValue();
		LogQueue lq = null;

		switch (type)
		{
			case 1:
				lq = user;
				break;
			case 2:
				lq = customer;
				break;
			// Any unknown type configures the system queue.
			case 0:
			default:
				lq = this;
		}

		// Any failure inside the queue's configure is rethrown as a ConfigurationException
		// carrying the original message.
		try {
			synchronized (synch) {
				lq.configure(thLevel, lCount, tStore, timeout, storedLogCount);
				
			}
		}catch (Throwable t) {throw new ConfigurationException("",t.getMessage());}
	}

	/**
	 * Always stores in the system queue, bypassing the type dispatch in addLogEntry; the OSGi
	 * event listeners below use it.
	 */
	protected void addSystemLogEntry(LogEntryImpl logEntry){
	    super.addLogEntry(logEntry);
	}
	/**
	 * Adds a new record to the queue of log records
	 * @param logEntry The actual record itself which represents a message about
	 * an event that has happened
	 */
	protected void addLogEntry(LogEntryImpl logEntry){

		// An entry whose type is not 0, 1 or 2 is dropped without error.
		switch (logEntry.getType())
		{
			case 0:
				super.addLogEntry(logEntry);
			break;

			case 1:
				user.addLogEntry(logEntry);
			break;
			
			case 2:
				customer.addLogEntry(logEntry);
			break;
		}
	}

	/**
	 * Removes all records from the log
	 */
	public 	void clearCommand()
	{
	    synchronized (synch) {
	        // Only when storing is on, close has not started, no store is running and storeCount
	        // is positive, copyStorageQueue and run0 are called; they run before clear so they
	        // still see the records that clear removes.
	        if(super.toStore && !super.closeEntered && !super.storing && super.storeCount > 0){
	            super.copyStorageQueue();
	            super.run0();
	        }
	        super.clear();
	    }
	}

	protected void close()
	{

		// The listeners are removed before the queues close, so no further OSGi events arrive
		// while closing.
		LogQueue.bc.removeServiceListener(this);
		LogQueue.bc.removeBundleListener(this);
		LogQueue.bc.removeFrameworkListener(this);
		super.close();
		user.close();
		customer.close();
	}

	/**
	 * ServiceListener method
	 * 
	 * @param sEv The event describing the event that has happened
	 */
	public void serviceChanged(ServiceEvent sEv){

		// OSGi events are recorded only when osgievents is configured true.
		if (! super.osgievents) return;
		int level = LogService.LOG_INFO;           // info

		ServiceReference sRef = sEv.getServiceReference();
		String[] classes =
				(String[])sRef.getProperty(Constants.OBJECTCLASS);
		StringBuffer type = new StringBuffer(80);

		type.append("Service: ");
		appendClasses(classes, type);
		type.append(" (bundle: ").append(
				sRef.getBundle().getBundleId()).append("):   ");

		switch(sEv.getType()) {
		case ServiceEvent.REGISTERED :
			type.append("REGISTERED");
			break;
		case ServiceEvent.UNREGISTERING :
			type.append("UNREGISTERING");
			break;
		case ServiceEvent.MODIFIED :
			type.append("MODIFIED");
			// MODIFIED is logged at LOG_DEBUG; REGISTERED and UNREGISTERING stay at LOG_INFO.
			level = LogService.LOG_DEBUG;  // debug
			break;
		}

		if (! super.closeEntered) {
			LogEntryImpl le = new LogEntryImpl(sEv.getServiceReference()
					.getBundle(), null, level, type.toString(),
					sEv.getServiceReference(),System.currentTimeMillis());
			le.osgi = true;
			// An IllegalStateException while adding is ignored so the framework's listener
			// callback never fails because of logging.
			try{
				addSystemLogEntry(le);
			}catch (IllegalStateException ise){}
		}
	}

	
	private void appendClasses(String[] classes, StringBuffer type) {
	
		if (classes == null || classes.length == 0)
			return;

		type.append(classes[0]);

		for (int i = 1; i < classes.length; i++)
			type.append(", ").append(classes[i]);
	}

	/**
	 * BundleListener method
	 * 
	 * @param bEv The event describing the event that has happened
	 */
	public void bundleChanged(BundleEvent bEv){

		if (! super.osgievents) return;

		String type = "Bundle "+bEv.getBundle().getBundleId()+" : ";
		switch (bEv.getType()) {
		case BundleEvent.INSTALLED      :
			type += "INSTALLED";
			break;
		case BundleEvent.STARTED        :
			type += "STARTED";
			break;
		case BundleEvent.STARTING       :
			type += "STARTING";
			break;
		case BundleEvent.STOPPING       :
			type += "STOPPING";
			break;
		case BundleEvent.STOPPED        :
			type += "STOPPED";
			break;
		case BundleEvent.UNINSTALLED    :
			type += "UNINSTALLED";
			break;
		case BundleEvent.UPDATED        :
			type += "UPDATED";
			break;
		case BundleEvent.RESOLVED       :
			type += "RESOLVED";
			break;
		case BundleEvent.UNRESOLVED     :
			type += "UNRESOLVED";
			break;
		}

		if (type != null && !super.closeEntered) {
			LogEntryImpl le;
			le = new LogEntryImpl(bEv.getBundle(), null, LogService.LOG_INFO, type,
					null,System.currentTimeMillis());
			le.osgi = true;
			try{
				addSystemLogEntry(le);
			}catch (IllegalStateException ise){}
		}
	}

	/**
	 * FrameworkListener method
	 * 
	 * @param fEv The event describing the event that has happened
	 */
	public void frameworkEvent(FrameworkEvent fEv){

		if (! super.osgievents) return;
		try {
			LogEntryImpl le = null;
			switch (fEv.getType()) {

			// Only ERROR carries the event's throwable and LOG_ERROR; every other listed type,
			// WARNING included, is logged at LOG_INFO.
			case FrameworkEvent.STARTED          :
				le = new LogEntryImpl(fEv.getBundle(), null,
						LogService.LOG_INFO, "FrameworkEvent STARTED", null,
						System.currentTimeMillis());
				break;
			case FrameworkEvent.ERROR            :
				le = new LogEntryImpl(fEv.getBundle(), fEv.getThrowable(),
						LogService.LOG_ERROR, "FrameworkEvent ERROR", null,
						System.currentTimeMillis());
				break;
			case FrameworkEvent.STARTLEVEL_CHANGED:
				le = new LogEntryImpl(fEv.getBundle(), null,
						LogService.LOG_INFO, "FrameworkEvent STARTLEVEL CHANGED", null,
						System.currentTimeMillis());
				break;
			case FrameworkEvent.PACKAGES_REFRESHED            :
				le = new LogEntryImpl(fEv.getBundle(), null,
						LogService.LOG_INFO, "FrameworkEvent PACKAGES REFRESHED", null,
						System.currentTimeMillis());
				break;
			case FrameworkEvent.INFO             :
				le = new LogEntryImpl(fEv.getBundle(), null,
						LogService.LOG_INFO, "FrameworkEvent INFO", null,
						System.currentTimeMillis());
				break;
			case FrameworkEvent.WARNING          :
				le = new LogEntryImpl(fEv.getBundle(), null,
						LogService.LOG_INFO, "FrameworkEvent WARNING", null,
						System.currentTimeMillis());
				break;
			}
			le.osgi = true;
			addSystemLogEntry(le);
		}catch (IllegalStateException ise){}
	}

	/**
	 * Retrieves the records in the log corresponding to certain Bundle, whose
	 * id is provided
	 * @param id The id of the Bundle which records we want to be retrieved
	 * @return an <code>Enumeration</code> of all found records
	 */
	protected Enumeration getLogElements(long id){

		return getLog(id).elements();
	}

	private Vector getLog(long id) {


		Vector v = new Vector(5,5);

		// Scans only the system queue and matches on bundle id, so every entry there needs a
		// non-null bundle.
		for (Enumeration e = super.getLog(); e.hasMoreElements();) {
			LogEntryImpl le = (LogEntryImpl)e.nextElement();
			Bundle b = le.getBundle();
			if(id == b.getBundleId()){
				v.addElement(le);
			}
		}
		return v;
	}
	/**
	 * Retrieves the records in the log corresponding to certain Bundle, whose
	 * id is provided
	 * @param id The id of the Bundle which records we want to be retrieved
	 * @return an array containing all found records
	 */
	protected LogEntry[] getLogs(long id) {


		Vector v = getLog(id);
		// The array is sized to the matches; no match gives a zero-length array, never null.
		LogEntry[] le = new LogEntry[v.size()];
		v.copyInto(le);

		return le;
	}
}
