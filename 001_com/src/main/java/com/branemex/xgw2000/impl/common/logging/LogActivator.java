/*
 * Bundle activator that starts the logging service. start creates the Log helper, listens for
 * Timer and ThreadPoolManager services and binds any already present, and builds the shared
 * BasicLogQueue. It then registers the LogService through a LogServiceFactory and registers itself
 * as the factory for the reader, filter, remote reader, ManagedService and pluggable-commands
 * services. Configuration comes through updated; without it, a 30-second timer applies defaults
 * via initLogStack. stop unregisters everything before closing the queue and releasing the
 * services.
 */
package com.branemex.xgw2000.impl.common.logging;

import com.zalnoren.util.ref.Log;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * This class implements the <code>BundleActivator</code> interface
 */
public class LogActivator 
implements BundleActivator, ServiceFactory,ManagedService, TimerListener, ServiceListener {

	private static final String SERVICE_PID = "service.pid";
	/**
	 * timer and threadPool are static, so they are shared by all instances. They are set by
	 * getTimer and getThreadPool and cleared by the unget methods.
	 */
	protected static Timer timer = null;
	protected static ThreadPoolManager threadPool = null;
	private ServiceReference timerRef;
	private ServiceReference threadRef;
	/**
	 * Guards the configured flag and the configure calls so that updated and initLogStack do not
	 * interleave.
	 */
	private static final Object synch = new Object();
	private ServiceRegistration servRegLog;
	private ServiceRegistration servRegLogReader;
	private ServiceRegistration servRegLogFilter;
	private ServiceRegistration servRegLogPluggable;
	private LogPlugable logPlugable;
	private ServiceRegistration servRegRemote;
	private ServiceRegistration lpReg;
	protected static BasicLogQueue logQueue;
	protected static LogReaderServiceImpl logReader;
	private static BundleContext bc;
	/**
	 * Read once when the class loads from the two system properties. When true, start allocates
	 * time[] and stamps it through timeLog.
	 */
	static boolean startup = Boolean.getBoolean("mbs.measurements.full") ||
	Boolean.getBoolean("mbs.measurements.bundles");
	static Log log;
	/**
	 * Stays null unless startup is true. timeLog writes into it, so it must only be called when
	 * startup holds.
	 */
	static long time[] = null;
	static boolean configured = false;


	/**
	 * Class objects resolved lazily through classForName by the repeated null-check ternaries, so
	 * each lookup runs once and is then reused.
	 */
	static Class timerClass;
	static Class threadPoolManagerClass;
	static Class logServiceClass;
	static Class branemexLogServiceClass;
	static Class managedServiceClass;
	static Class pluggableCommandsClass;


	static void timeLog(int id) {
		time[1] = time[0];
	}

	/**
	 * Called by MBS when the Bundle is being started. Serves to initialize
	 * the logging service.
	 * 
	 * @param bc BundleContext
	 */
	public void start(BundleContext bc) throws Exception {
		// All three slots begin at the start time, except slot 1, which timeLog fills from slot 0.
		if (startup) {
			long tmp = System.currentTimeMillis();
			time = new long[] {tmp, 0, tmp};
		}

		// Stored statically because getTimer, getThreadPool and the unget methods use this context
		// rather than a parameter.
		LogActivator.bc = bc;

		// initialize Log object
		log = new Log(bc, false);

		if (startup)
			timeLog(99);

		// set debug recording
		log.setDebug(Boolean.getBoolean("mbs.log.debug"));

		// set debug printing
		log.setPrintOnConsole(Boolean.getBoolean("mbs.log.console"));

		if (startup)
			timeLog(200);

		// register as a service listener for the Timer and Threadpool services
		try {
			// Filter matching either service class, for example
			// "(|(objectclass=com.zalnoren.util.timer.Timer)(objectclass=com.zalnoren.util.threadpool.ThreadPoolManager))".
			bc.addServiceListener(this, "(|(objectclass="+
					(timerClass == null ? (timerClass = LogActivator.classForName("com.zalnoren.util.timer.Timer")) : timerClass).getName()+
					')' + '('+
					"objectclass" + '=' +
					(threadPoolManagerClass == null ? (threadPoolManagerClass = LogActivator.classForName("com.zalnoren.util.threadpool.ThreadPoolManager")) : threadPoolManagerClass).getName()+
					"))");
		} catch (InvalidSyntaxException ise){}
		// obtain services that were registered before the listener was added
		if (timer == null)
			getTimer(null);
		// Services registered before the listener was added fire no REGISTERED event, so they are
		// looked up directly here.
		if (threadPool == null)
			getThreadPool(null);

		if (startup)
			timeLog(101);

		logQueue = new BasicLogQueue(bc);
		if (startup)
			timeLog(102);  

		// register the LogService as a service
		LogServiceFactory logServiceFact = new LogServiceFactory(logQueue);
		if (startup)
			timeLog(104);

		// Registered under both interface names with a single factory object.
		servRegLog = bc.registerService(
				new String[]
				                        {
				                                		(logServiceClass == null ? (logServiceClass = LogActivator.classForName("org.osgi.service.log.LogService")) : logServiceClass).getName(),
				                                				(branemexLogServiceClass == null ? (branemexLogServiceClass = LogActivator.classForName("com.branemex.xgw2000.services.common.logging.BranemexLogService")) : branemexLogServiceClass).getName(),
				                        },
				                        logServiceFact, null);
		if (startup)
			timeLog(107);

		// register the LogReaderService as a service
		logReader = new LogReaderServiceImpl(bc, logQueue);
		// Registers this object, so getService chooses what each caller receives. logReader must
		// already exist because getService delegates to it.
		servRegLogReader = bc.registerService(
				"org.osgi.service.log.LogReaderService",
				this,null);
		if (startup)
			timeLog(108);

		servRegLogFilter = bc.registerService(
				"com.zalnoren.mbs.services.log.LogFilter",
				this,null);
		if(startup)
			timeLog(109);

		servRegRemote = bc.registerService(
				"com.zalnoren.mbs.services.log.RemoteLogReader",
				this,null);

		if(startup)
			timeLog(111);

		// Reset before the ManagedService registration so that the next updated call decides
		// whether the defaults are needed.
		configured = false;
		Hashtable props = new Hashtable(1,(float)1.0);
		props.put(SERVICE_PID, "mbs.log.fpid");
		lpReg = bc.registerService((managedServiceClass == null ? (managedServiceClass = LogActivator.classForName("org.osgi.service.cm.ManagedService")) : managedServiceClass).getName(),
				this, props);
		if(startup)
			timeLog(112);

		// register this object as a PluggableCommands service
		Hashtable reg_props = new Hashtable(3, (float) 1.0);
		reg_props.put ("group", "log");
		reg_props.put ("description", "Holds the Log Reader commands");
		servRegLogPluggable = bc.registerService ((pluggableCommandsClass == null ? (pluggableCommandsClass = LogActivator.classForName("com.zalnoren.util.pcommands.PluggableCommands")) : pluggableCommandsClass).getName(),
				this, reg_props);
		if (startup)
			timeLog(110);
	}

	/**
	 * Obtains a Timer service
	 * 
	 * @param sRef ServiceReference
	 */
	public void getTimer(ServiceReference sRef) {
		// A null reference means look up whichever Timer is currently registered. If none exists,
		// the current binding stays unchanged.
		if (sRef == null)
			sRef = bc.getServiceReference((timerClass == null ? (timerClass = LogActivator.classForName("com.zalnoren.util.timer.Timer")) : timerClass).getName());

		if (sRef != null) {
			timerRef = sRef;
			timer = (Timer) bc.getService(timerRef);
		}
	}

	/**
	 * Releases a Timer serivice
	 */
	public void ungetTimer() {
		if (timerRef != null) {
			bc.ungetService(timerRef);
			timerRef = null;
			timer = null;
		}
	}

	/**
	 * Obtains a ThreadPool service
	 * 
	 * @param sRef ServiceReference
	 */
	public void getThreadPool(ServiceReference sRef) {

		if (sRef == null)
			sRef = bc.getServiceReference((threadPoolManagerClass == null ? (threadPoolManagerClass = LogActivator.classForName("com.zalnoren.util.threadpool.ThreadPoolManager")) : threadPoolManagerClass).getName());

		if (sRef != null) {
			threadRef = sRef;
			threadPool = (ThreadPoolManager) bc.getService(threadRef);
		}
	}

	/**
	 * Releases a ThreadPool service
	 */
	public void ungetThreadPool() {
		if (threadRef != null) {
			bc.ungetService(threadRef);
			threadRef = null;
			threadPool = null;
		}
	}

	public void updated(Dictionary props) throws ConfigurationException{
		synchronized (synch) {
			// With null props the lock is released and a one-shot timer with event id 1 fires
			// after 30000 ms. timer then calls initLogStack.
			configured = props != null;
			if(configured){
				logQueue.configure(props);
				return;
			}
		}
		// no configuration yet: apply the defaults after 30 seconds
		TimerRef.notifyAfter(this, 30000L, 1);
	}

	public void timer(int event) {
		initLogStack();
	}

	protected static void initLogStack() {
		// Unsynchronized fast return, rechecked under the lock. A configuration that arrives from
		// updated while the timer was pending therefore stops the defaults from being applied.
		if(configured) return;
		synchronized (synch) {
			if(!configured){

				if (log.getDebug())
					log.debug ("[LogActivator] Will set default config props", null);
				Hashtable props = new Hashtable(9,(float)1.0);
				// Type 0 sends these defaults to the system queue in BasicLogQueue.configure.
				// backupfilecount is placed here but is not read by that method.
				props.put("storetimeout", new Integer(10));
				props.put("storedlogcount",new Integer(5000));
				props.put("backupfilecount",new Integer(5));
				props.put("thresholdlevel",new Integer(6));
				props.put("osgievents",Boolean.FALSE);
				props.put("tostore",Boolean.TRUE);
				props.put("logcount",new Integer(100));
				props.put("type",new Integer(0));
				try {
					logQueue.configure(props);
				} catch(ConfigurationException ce) {
					System.out.println("[LogService] Error setting default configuration: " +
							ce);
				}
				// Set even when configure threw, so the defaults are attempted only once.
				configured = true;
			}
		}
	}
	public void serviceChanged(ServiceEvent sEv) {

		ServiceReference sEvRef = sEv.getServiceReference();

		// Binds a newly registered Timer or ThreadPoolManager only if none is held at present, so
		// the first binding is kept.
		if (sEv.getType() == ServiceEvent.REGISTERED) {
			String[] cl = (String[]) sEvRef.getProperty("objectclass");
			for (int i = 0; i < cl.length; i++) {
				if (timer == null && cl[i].equals((timerClass == null ? (timerClass = LogActivator.classForName("com.zalnoren.util.timer.Timer")) : timerClass).getName()))
					getTimer(sEvRef);
				if (threadPool == null && cl[i].equals((threadPoolManagerClass == null ?
						(threadPoolManagerClass = LogActivator.classForName("com.zalnoren.util.threadpool.ThreadPoolManager")) : threadPoolManagerClass).getName()))
					getThreadPool(sEvRef);
			}
		} else if (sEv.getType() == ServiceEvent.UNREGISTERING) {
			// Releases a service only when the exact reference being held is the one going away.
			if (sEvRef.equals(timerRef))
				ungetTimer();
			if (sEvRef.equals(threadRef))
				ungetThreadPool();
		}
	}

	/**
	 * Called by MBS when the Bundle is being stopped. Serves to release the
	 * logging service.
	 * 
	 * @param bc BundleContext
	 */
	public void stop(BundleContext bc){
		// Services are unregistered before the queue and reader are closed, so new callers cannot
		// reach a closed queue.
		if(servRegLog != null) servRegLog.unregister();
		if(servRegLogReader!= null) servRegLogReader.unregister();
		if(servRegLogFilter!= null) servRegLogFilter.unregister();
		if(servRegLogPluggable != null) servRegLogPluggable.unregister();
		logPlugable = null;
		if(servRegRemote != null)servRegRemote.unregister();
		if(lpReg != null) lpReg.unregister();

		bc.removeServiceListener(this);

		logQueue.close();
		LogReaderServiceImpl.close();
		logReader=null;

		ungetTimer();
		ungetThreadPool();
		log.close();
		log = null;
	}

	public Object getService(Bundle bundle, ServiceRegistration registration) {
		// A null registration field also selects its branch. A call that arrives before a
		// registerService has returned and stored its registration is therefore answered by the
		// first branch whose field is still null.
		if (registration == servRegLogReader || servRegLogReader == null)
			return logReader.getService(bundle, registration);
		else if (registration == servRegLogFilter || servRegLogFilter == null)
			return new LogFilterImpl(logQueue);
		else if (registration == servRegRemote || servRegRemote == null)
			return new RemoteLogReaderImpl(logQueue);
		else if (registration == lpReg || lpReg == null) {
			return this;
		} else if (registration == servRegLogPluggable || servRegLogPluggable == null) {
			// Created on first request and then handed to every requesting bundle. stop clears it.
			if ( logPlugable == null) {
				logPlugable = new LogPlugable( logQueue);
			}
			return logPlugable;
		} else
			return null;
	}

	/**
	 * Only the log reader registration releases anything. The other services need no per-bundle
	 * cleanup here.
	 */
	public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
		if (registration == servRegLogReader) {
			logReader.ungetService(bundle, registration, service);
		}
	}


	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError. Because that is an
	 * Error, the inline ternary lookups need no try block.
	 */
	static Class classForName (String className) {
		try {return Class.forName (className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError (e.getMessage ());
		}
	}

}
