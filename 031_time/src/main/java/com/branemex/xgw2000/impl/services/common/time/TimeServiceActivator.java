/*
 * Creates the time service and registers it as both BranemexTimeService and ManagedService under
 * branemex.time.pid. It also opens the ConfigurationAdmin tracker that the service uses to save
 * NTP servers. A one-shot framework listener runs a network sync at STARTED when the configuration
 * enabled it. Before any of this, start writes a restart command if the HTTP service's openPort is
 * not 80. The static log is shared with the service class and exists only between start and stop.
 */
package com.branemex.xgw2000.impl.services.common.time;

import com.branemex.xgw2000.services.common.time.BranemexTimeService;
import com.zalnoren.util.ref.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;

public class TimeServiceActivator implements BundleActivator, FrameworkListener {

	public static final String TIME_PID = "branemex.time.pid";

	private ServiceRegistration reg;

	private BranemexTimeServiceImpl timeService;

	private BundleContext bc;

	private ServiceTracker configAdminTracker;

	// logger
	static Log log;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bc) {
		
		this.bc = bc;
		
		// Check HTTP service port
		ServiceReference _ref = bc.getServiceReference("org.osgi.service.http.HttpService");
		// If there is no HTTP service or no openPort property, the check is skipped; a non-numeric
		// value throws NumberFormatException out of start.
		if (_ref != null){
			Object _val = _ref.getProperty("openPort");
			if (_val != null){
				int _http_port = Integer.valueOf(_val.toString());
				if (_http_port != 80){
					// The log is not yet created here, which is why rebootBoard checks log for
					// null on its error path.
					rebootBoard();
				}
			}
		}
		
		// Created before the service is registered, because the service methods log through it.
		log = new Log(bc);

		configAdminTracker = new ServiceTracker(bc, ConfigurationAdmin.class
				.getName(), null);
		// The tracker must be open before setNTPServer can obtain ConfigurationAdmin from it.
		configAdminTracker.open();

		timeService = new BranemexTimeServiceImpl(configAdminTracker);

		Hashtable props = new Hashtable(2, 1.0f);
		// The PID lets Configuration Admin deliver the branemex.time.pid properties to updated.
		props.put(Constants.SERVICE_PID, TIME_PID);

		String[] clazzes = { BranemexTimeService.class.getName(),
				ManagedService.class.getName() };

		reg = bc.registerService(clazzes, timeService, props);

		bc.addFrameworkListener(this);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bc) {

		configAdminTracker.close();
		timeService = null;
		reg.unregister();
		reg = null;

		log.close();
		log = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.FrameworkListener#frameworkEvent(org.osgi.framework.FrameworkEvent)
	 */
	public void frameworkEvent(FrameworkEvent event) {
		// The listener removes itself before syncing so the sync runs only once; a failed removal
		// is ignored so the sync still happens.
		if (event.getType() == FrameworkEvent.STARTED) {
			try {

				try {
					bc.removeFrameworkListener(this);
				} catch (Throwable t) {
					// Nothing to be done
				}

				// Sync the time

				if (timeService.isNetTimeSync) {
					// If the configuration has not been delivered yet, the flag is still false and
					// no sync command is written; the info line is logged either way.
					timeService.syncNetTime();
				}
				log.info("[Time Service] The time was syncronized.");

			} catch (Throwable t) {
				log.error("[Time Service] Cannot set the net time: "
						+ t.toString(), t);
			}
		}
	}
	
	/**
	 * Reboot the board!
	 */
	protected void rebootBoard() {
		FileOutputStream fout = null;
		try {
			// This is the same path as the service's default location; opening it truncates the
			// file, replacing any pending command.
			fout = new FileOutputStream("/tmp/commandsfile");
		} catch (FileNotFoundException e) {
			if (log != null)
				log.error("[Time Service] Cannot set the net time: "
						+ e.toString(), e);
			return;
		}

		PrintWriter writer = new PrintWriter(fout, true);

		// print, not println, so the file contains exactly "restart" with no line ending.
		writer.print("restart");

		writer.flush();
		writer.close();		
	}

}
