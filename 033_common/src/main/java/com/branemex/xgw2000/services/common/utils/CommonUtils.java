/*
 * Shared static time and platform helpers. They switch on the ehs.sipro.modem system property,
 * which Boolean.getBoolean reads as a system property. When it is true, the current time is
 * shifted by a settable GMT offset and connectivity comes from another property. Each command is
 * appended to a commands file, and the current time is first written to a time file. A single
 * Calendar, created at class load, is shared by all callers through getCalendar, so changes one
 * caller makes to it are seen by every other.
 */
package com.branemex.xgw2000.services.common.utils;

import com.zalnoren.util.ref.Log;

import java.io.FileOutputStream;
import java.util.Calendar;

public class CommonUtils {
	private CommonUtils() {}

	/**
	 * Each command passed to executeCommad is appended here, and the file is never truncated.
	 */
	private static String commandLocation = "/tmp/commandsfile";
	
	public static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;
	public static final long DAY_IN_SECONDS = 24 * 60 * 60L;
	public static final long DAY_IN_MINUTES = 24 * 60L;
	public static final long HOUR_IN_MILLIS = 60 * 60 * 1000L;
	public static final long HOUR_IN_MINUTES = 60L;
	/**
	 * Stays 0 until setGMTOffset is called, so currentTimeMillis returns the plain system time
	 * until then.
	 */
	private static long gmtOffset;
	private static Calendar calendar;
	private static boolean daylightSavingMode;
	/**
	 * Set from the branemex.time.file system property and only read afterwards, so changes to that
	 * property after class load are ignored.
	 */
	private static String TIME_FILE;
	private static long systemGMTOffset;
	
	static {
	  calendar = Calendar.getInstance();
	  daylightSavingMode = false;
	  TIME_FILE = System.getProperty("branemex.time.file", "/etc/time");
	  systemGMTOffset = Calendar.getInstance().getTimeZone().getRawOffset();
	}
	
	public static Calendar getCalendar() {
		return calendar;
	}
	
	public static long getOffset() {
		return gmtOffset;
	}

	public static void setGMTOffset(long _gmtOffset) {
		gmtOffset =  _gmtOffset; 
	}
	
	public static long currentTimeMillis() {
		// The offset is added only when the modem property is true. With an offset of 3600000 the
		// result is one hour ahead of the system clock.
		return System.currentTimeMillis() + (Boolean.getBoolean("ehs.sipro.modem") ? gmtOffset : 0);
	}

	public static boolean isDaylightSavingMode() {
		return daylightSavingMode;
	}

	public static long getDaylightSavingModeOffset() {
		// Gives the DST offset in milliseconds for the instant the shared calendar holds. That
		// instant is its creation time unless a caller moves it through getCalendar.
		return calendar.get(Calendar.DST_OFFSET);
	}

	public static void setDaylightSavingMode(boolean _daylightSavingMode) {
		daylightSavingMode =  _daylightSavingMode; 
	}
	
	public static boolean isConnectedToInternet() {
		if(Boolean.getBoolean("ehs.sipro.modem")) {
			// On the modem, connectivity is read from the branemex.internet property. Everywhere else
			// it is assumed to be present.
			return Boolean.getBoolean("branemex.internet");	
		} else {
			return true;
		}
	}
	
	public static boolean isWindows() {
		// True whenever the modem property is unset or false, whatever the actual host system.
		return !Boolean.getBoolean("ehs.sipro.modem");
	}

	
	public static void writeTimeFile() {
		if(!Boolean.getBoolean("ehs.sipro.modem")) {
			return;
		}
		
		// Hour and minute come from the epoch time, so 3725 seconds after midnight gives hour 1,
		// minute 2. Month, day and year come from a copy of the shared calendar set to the current time.
		long time = System.currentTimeMillis();
		// Cloning keeps setTimeInMillis from moving the shared calendar that other callers read.
		Calendar now = (Calendar) calendar.clone();
		now.setTimeInMillis(time);
		
		time /= 1000;
		// This keeps only the seconds since midnight in epoch time, with no time zone applied. The
		// date fields below come from the calendar's zone instead.
		time %= CommonUtils.DAY_IN_SECONDS;
		
		// now the time is seconds from the previous midnight
		
		int hour = (int)(time / 3600L);

		// calculate minutes
		int minute = (int)((time / HOUR_IN_MINUTES) % HOUR_IN_MINUTES);
		
		int month = now.get(Calendar.MONTH) + 1;
		int date = now.get(Calendar.DATE);
		int year = now.get(Calendar.YEAR);

		// format: MMddHHmmyyyy
		StringBuffer timeStr = new StringBuffer(14);
		// Each field is zero-padded to two digits. Month 3, day 7, hour 9 and minute 5 give
		// "03070905", followed by the year digits unpadded.
		if(month < 10) {
			timeStr.append('0');
		}
		timeStr.append(month);
		if(date < 10) {
			timeStr.append('0');
		}
		timeStr.append(date);
		if(hour < 10) {
			timeStr.append('0');
		}
		timeStr.append(hour);
		if(minute < 10) {
			timeStr.append('0');
		}
		timeStr.append(minute);
		timeStr.append(year);
		
		FileOutputStream fos = null;
		
		try {
			// Opened without append, so each call replaces the previous contents.
			fos = new FileOutputStream(TIME_FILE);
			fos.write(timeStr.toString().getBytes());
		} catch (Throwable t) {
		}finally {
			if(fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (Throwable t) {
				}
				
			}
		}
	}
	
	
	/**
	 * The command bytes are written as given, in the platform charset, with no separator added.
	 * Callers must therefore end each command themselves.
	 */
	public static void executeCommad(Log log, String command) {
		FileOutputStream out = null;
		
		try {
			out = new FileOutputStream(commandLocation, true);
		} catch (Throwable t) {
			if(log != null) {
				log.error("[Common Utils] " + "Cannot open the commands file for writing: " + t.toString(), t);
			}
			
			// If the file cannot be opened, the method returns before the time file is written or
			// anything is appended.
			return;
		}
		
		// Runs only after the commands file opened successfully, so the time file is updated
		// before the command is appended.
		writeTimeFile();
		
		try {
			out.write(command.getBytes());
			out.flush();
		} catch (Throwable t) {
			if(log != null) {
				log.error("[Common Utils] " + "Cannot execute shell command: " + t.toString(), t);
			}
		} finally {
			try {
				out.close();
			} catch (Throwable t) {
			}
		}
	}
}
