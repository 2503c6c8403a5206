/*
 * Sets the system date and time through a native library, and drives network time sync by writing
 * shell command lines into a configurable commands file. Configuration Admin supplies the file
 * location, NTP server, server list and sync flag through updated. syncNetTime and checkNTPServer
 * both write to that location, so updated must have set it first. setNTPServer first checks a
 * server by writing a check command and then waiting for /tmp/ntp to appear with content. Only
 * then does it store the server through ConfigurationAdmin, whose later delivery reaches updated
 * again.
 */
package com.branemex.xgw2000.impl.services.common.time;

import com.branemex.xgw2000.services.common.time.BranemexTimeService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;

public class BranemexTimeServiceImpl implements BranemexTimeService, ManagedService {

	/**
	 * Keys read by updated; NTPSERVER_KEY is also written back by setNTPServer.
	 */
	public static final String NETSYNC_KEY = "isNetTimeSycn";
	public static final String LOCATION_KEY = "commandsFile";
	public static final String NTPSERVER_KEY = "ntpserver";
	public static final String NTPSERVERLIST_KEY = "ntpserverlist";
	

	/**
	 * setNTPServer takes the ConfigurationAdmin service from this tracker at call time rather than
	 * holding it.
	 */
	private ServiceTracker configTracker;

	public BranemexTimeServiceImpl(ServiceTracker configTracker) {
		super();
		this.configTracker = configTracker;
	}

	/**
	 * Package-visible so the activator can read it at framework start; it stays false until a
	 * configuration sets it.
	 */
	boolean isNetTimeSync = false;

	private String location;

	private String ntpServer;

	private String[] ntpServerList;

	static {
		// Runs once when the class is initialised; if the library cannot be found, initialisation
		// fails with UnsatisfiedLinkError.
		System.loadLibrary("libTimeService");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
	 */
	public void updated(Dictionary props) throws ConfigurationException {
		// A null dictionary means no configuration exists for the PID, so all four settings take
		// defaults and the list holds just the default server.
		if (props == null) {
			isNetTimeSync = false;
			location = "/tmp/commandsfile";
			ntpServer = "pool.ntp.org";
			ntpServerList = new String[] { ntpServer };
		} else {
			// Only keys that are present replace fields; absent keys keep earlier values, so
			// location stays null if it was never configured. A value of another type throws
			// ClassCastException.
			String value = (String) props.get(LOCATION_KEY);
			if (value != null) {
				location = value;
			}			
			value = (String) props.get(NTPSERVER_KEY);
			if (value != null) {
				ntpServer = value;
			}
			Boolean val = (Boolean) props.get(NETSYNC_KEY);
			if (val != null) {
				isNetTimeSync = val.booleanValue();
			}
			String[] ntpServers = (String[]) props.get(NTPSERVERLIST_KEY);
			if (ntpServers != null) {
				ntpServerList = ntpServers;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.branemex.xgw2000.services.common.time.BranemexTimeService#setDate(int,
	 *      int, int)
	 */
	public void setDate(int day, int month, int year)
			throws UnsupportedOperationException {
		// The native call returns 0 on success, and any other code becomes an
		// UnsupportedOperationException.
		int err = nativeSetDate(day, month, year);
		if (err == 0) {
			return;
		}
		switch (err) {
		case -1:
			throw new UnsupportedOperationException(
					"No permissions to set the date!");
		default:
			throw new UnsupportedOperationException(
					"No permissions to set the date!");
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.branemex.xgw2000.services.common.time.BranemexTimeService#setTimezoneOffset(int)
	 */
	public void setTimezoneOffset(int offset)
			throws UnsupportedOperationException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.branemex.xgw2000.services.common.time.BranemexTimeService#setTime(int,
	 *      int, int)
	 */
	public void setTime(int hh, int mm, int ss)
			throws UnsupportedOperationException {
		// Same return-code handling as setDate: 0 returns, anything else throws.
		int err = nativeSetTime(hh, mm, ss);
		if (err == 0) {
			return;
		}
		switch (err) {
		case -1:
			throw new UnsupportedOperationException(
					"No permissions to set the time!");
		default:
			throw new UnsupportedOperationException(
					"No permissions to set the time!");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.branemex.xgw2000.services.common.time.BranemexTimeService#syncNetTime()
	 */
	public void syncNetTime() throws UnsupportedOperationException {
		FileOutputStream fout = null;
		try {
			// Opening the stream truncates the file, so each call replaces any pending command
			// instead of appending to it.
			fout = new FileOutputStream(location);
		} catch (FileNotFoundException e) {
			TimeServiceActivator.log
					.error("[Time Service] Cannot set the net time: "
							+ e.toString(), e);
			return;
		}

		PrintWriter writer = new PrintWriter(fout, true);

		// With ntpServer "pool.ntp.org", the file holds the single line "ntpdate pool.ntp.org".
		writer.print("ntpdate ");
		writer.println(ntpServer);

		writer.flush();
		writer.close();

	}
	
	public boolean setNTPServer(String ntpServer) {
		// The check blocks for about eight seconds, and only a server that passes it is stored.
		boolean check = checkNTPServer(ntpServer);
		if (check) {
			ConfigurationAdmin confAdmin = (ConfigurationAdmin) configTracker
					.getService();
			try {
				Configuration cfg = confAdmin
						.getConfiguration(TimeServiceActivator.TIME_PID);
				// A configuration that was never updated has null properties, so a new table is
				// started; other existing keys are kept.
				Dictionary props = cfg.getProperties();
				if (props == null) {
					props = new Hashtable();
				}
				props.put(BranemexTimeServiceImpl.NTPSERVER_KEY, ntpServer);
				// Configuration Admin delivers the change to updated asynchronously, so
				// getNTPServer may still return the old value right after this returns true.
				cfg.update(props);
				return true;
			} catch (IOException e) {
				TimeServiceActivator.log
						.error(
								"[Time Service] Cannot get branemex.time.pid"
										+ "configuration: " + e.toString(), e);
			}
		}
		return false;
	}
	
	public boolean checkNTPServer(String ntpServer) {
		// The server name ends up in a shell command line, so only plain host names and addresses are accepted
		if (ntpServer == null || !ntpServer.matches("[A-Za-z0-9.:\\-]+")) {
			return false;
		}

		// The old result file is removed first so that a file left by an earlier check cannot make
		// this one pass.
		File f = new File("/tmp/ntp");
		if (f.exists()) {
			f.delete();
		}
		f = null;
		
		FileOutputStream fout = null;
		try {
			// Uses the same commands file as syncNetTime and overwrites whatever command is
			// pending there.
			fout = new FileOutputStream(location);
		} catch (FileNotFoundException e) {
			TimeServiceActivator.log
					.error("[Time Service] Cannot set the net time: "
							+ e.toString(), e);
			return false;
		}

		PrintWriter writer = new PrintWriter(fout, true);

		// For example, "time.example" produces the line "/static/ntpcheck.sh time.example".
		writer.println("/static/ntpcheck.sh " + ntpServer);

		writer.flush();
		writer.close();

		try {
			// A fixed wait; an interrupt cuts it short, and the result file is then read as it is
			// at that moment.
			Thread.sleep(8000);
		} catch (InterruptedException e) {
		}

		f = new File("/tmp/ntp");
		TimeServiceActivator.log.info("[Time Service] NTP Check File: "
				+ f.exists() + " with size: " + f.length());
		// The check passes only if the result file exists and is non-empty when read.
		if (f.exists() && f.length() > 0) {
			return true;
		}
		return false;		
	}
	
	/**
	 * As read by the callers, 0 means success and any other value is an error.
	 */
	public native int nativeSetDate(int day, int month, int year);

	public native int nativeSetTime(int hour, int minutes, int seconds);

	public native int nativeSyncNetTime();

	public native int nativeSetTimezoneOffset(int offset);

	/**
	 * Returns null until a configuration has supplied a server.
	 */
	public String getNTPServer() {
		return ntpServer;
	}
	
	/**
	 * Returns the held array itself, so a caller that changes its elements changes the service's
	 * list.
	 */
	public String[] getNTPServerList() {
		return ntpServerList;
	}

}
