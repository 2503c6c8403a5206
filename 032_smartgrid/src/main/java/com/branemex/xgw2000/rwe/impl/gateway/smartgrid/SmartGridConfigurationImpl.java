/*
 * Supplies time-of-use tariff data to the smart-grid service and keeps it current by parsing a
 * tariff XML from a configured location and scheduling timer events for itself. A configuration
 * delivery (updated) loads the stored CURRENT tariff from the DB through SmartGridActivator.utils,
 * schedules refetch and switch events, then fetches online, and timer() later handles those
 * events. A fetched tariff either replaces the current one at once (initial fetches) or is parked
 * under NEW and promoted when the current one's validTo passes. The tariffs field, timer
 * registrations and DB entries are changed under lock, while the read getters use tariffs without
 * it. The timer must be set through setTimer before these paths run, as they call it without a
 * null check.
 */
package com.branemex.xgw2000.rwe.impl.gateway.smartgrid;

import com.branemex.xgw2000.rwe.impl.gateway.smartgrid.profile.TariffDefinition;
import com.branemex.xgw2000.rwe.impl.gateway.smartgrid.profile.TariffParser;
import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.branemex.xgw2000.services.gateway.smartgrid.SmartGridService;
import com.branemex.xgw2000.services.gateway.smartgrid.tariffprovider.SmartGridTariffProvider;
import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class SmartGridConfigurationImpl implements SmartGridTariffProvider, ManagedService, TimerListener {
	/**
	 * Set through setSmartGridService; every forceRecalculation call below checks it for null
	 * first, so it may stay unset.
	 */
	public SmartGridService smartGrid;

	public static final String PID = "XGWRWE";

	public static final String[] REMOTE_METHODS = new String[] { 
		PID + "/getTariffInfo",
		PID + "/getNextUpdate",
		PID + "/getCurrentPlanURL",			// url of the current configuration
		PID + "/setCurrentPlanURL",
		PID + "/getCurrency",
		PID + "/getLastUpdate",
		PID + "/getAllInfo",
	};

	/**
	 * Event codes registered with the timer and matched in timer(); each scheduling site removes
	 * the earlier registration for its code before adding a new one.
	 */
	public final static int GET_CONFIGURATION = 0;
	public final static int SWITCH_TARIFF_CONFIG = 1;
	public final static int RECALCULATION = 2;

	/**
	 * DB paths: CURRENT holds the tariff in force, NEW holds a fetched tariff waiting for the
	 * current one to expire.
	 */
	public final static String[] CURRENT_RWE_TARIFF = { "RWE", "tariff", "current" };
	public final static String[] NEW_RWE_TARIFF = { "RWE", "tariff", "new" };

	private Log log;

	private TariffDefinition tariffs;
	private String location;

	private Timer timer;
	private final Object lock = new Object();

	private final static String RWE_MODE = "RWE";
	private BundleContext bc;
	/**
	 * One map reused by getAllInfo, so every caller gets the same instance, overwritten on each
	 * call.
	 */
	private HashMap allInfo;
	private static Long ZERO = Long.valueOf(0);
	/**
	 * The Date is mutated and formatted only inside synchronized(dateFormat), because
	 * SimpleDateFormat and this shared Date must not be used by two threads at once.
	 */
	Date date = new Date();
	protected static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	/**
	 * Set by setCurrentPlanURL just before it writes the new URL to ConfigurationAdmin;
	 * loadTariffs consumes it to skip replacing location and refetching.
	 */
	boolean localUpdate = false;

	ApplicationSubpage[] subpages;

	public SmartGridConfigurationImpl(BundleContext bc, Log log) {
		this.bc = bc;
		this.log = log;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.util.timer.TimerListener#timer(int)
	 */
	public void timer(int event) {
		// Holding lock keeps event handling from interleaving with loadTariffs or
		// getTariffsOnline.
		synchronized (lock) {
			if (event == GET_CONFIGURATION) {
				log.info("[RWE]" + " RWE service is getting online configuration.");
				getTariffsOnline(false);
			} else if (event == SWITCH_TARIFF_CONFIG) {
				log.info("[RWE]" + " RWE service is switching to the new configuration.");
				// Without a stored NEW tariff the switch event does nothing and the current tariff
				// stays.
				if (SmartGridActivator.utils.isPresent(NEW_RWE_TARIFF)) {
					TariffDefinition t = new TariffDefinition();
					SmartGridActivator.utils.getExternalizableValue(NEW_RWE_TARIFF, t);
					tariffs = t;
					log.info("[RWE]" + " RWE service is switching to the new configuration: " + t.getTariffName());
					// After this, a later loadTariffs reads the promoted tariff from CURRENT and
					// finds no pending NEW.
					SmartGridActivator.utils.delete(CURRENT_RWE_TARIFF);
					SmartGridActivator.utils.setExternalizableValue(CURRENT_RWE_TARIFF, t, (byte) 20);
					SmartGridActivator.utils.delete(NEW_RWE_TARIFF);
					if (smartGrid != null) {
						smartGrid.forceRecalculation();
					}
				}
			} else if (event == RECALCULATION) {
				if (smartGrid != null) {
					smartGrid.forceRecalculation();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
	 */
	public void updated(Dictionary props) throws ConfigurationException {
		// No dictionary means no configuration exists yet, so nothing is loaded until one arrives.
		if (props == null) {
			return;
		}

		if (SmartGridActivator.DEBUG) {
			System.out.println("\n\n\n\n\n -- >Updating tariffs.");
		}

		// Any Throwable is printed and swallowed, so a load failure never propagates out of the
		// configuration callback.
		try {
			loadTariffs(props);
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public int getTariffPlan(int period) {
		if (SmartGridActivator.DEBUG) {
			System.out.println("Getting tariff plan for period : " + period);
		}

		// With no tariff loaded, every period reports plan 0.
		return tariffs == null ? 0 : tariffs.getTariffPlan(period);
	}

	public Map getAllInfo() {
		if (allInfo == null) {
			allInfo = new HashMap(6);
		}
		allInfo.put("Location", location);
		allInfo.put("Currency", getCurrency());
		if (tariffs == null) {
			// Fetches on demand only when the system property branemex.internet is "true".
			if (Boolean.getBoolean("branemex.internet")) {
				getTariffsOnline(true);
			}
		}
		// Still no tariff after the optional fetch: dates become 0 and the tariff-specific keys
		// are removed, so values from an earlier call don't linger in the shared map.
		if (tariffs == null) {
			allInfo.put("LastUpdate", ZERO);
			allInfo.put("NextUpdate", ZERO);
			allInfo.put("ValidFrom", ZERO);
			allInfo.put("ValidTo", ZERO);
			allInfo.remove("Tariffs");
			allInfo.remove("Provider");
			allInfo.remove("Name");
		} else {
			allInfo.put("LastUpdate", getLastUpdate());
			allInfo.put("NextUpdate", getNextUpdate());
			allInfo.put("ValidFrom", getValidFrom());
			allInfo.put("ValidTo", getValidTo());
			allInfo.put("Tariffs", getTariffInfo());
			allInfo.put("Provider", tariffs.getTariffProvider());
			allInfo.put("Name", tariffs.getTariffName());
		}
		return allInfo;
	}

	public int[] getAllPeriods() {
		if (tariffs == null) {
			if (Boolean.getBoolean("branemex.internet")) {
				getTariffsOnline(true);
			}
		}
		// No tariff yields a single period 0, matching the plan 0 from getTariffPlan.
		return tariffs == null ? new int[] { 0 } : tariffs.getAllPeriods();
	}

	public void setTimer(Timer timer) {
		if (timer != null) {
			timer.removeListener(this, RECALCULATION);
			timer.removeListener(this, GET_CONFIGURATION);
			timer.removeListener(this, SWITCH_TARIFF_CONFIG);
		}
		this.timer = timer;
	}

	public float[] getTariffInfo() {
		if (tariffs == null) {
			if (Boolean.getBoolean("branemex.internet")) {
				getTariffsOnline(true);
			}
		}
		// Null means no tariff data; getAllInfo stores that null under Tariffs.
		return tariffs == null ? null : tariffs.getTariffInfo();
	}

	public String getLastUpdate() {
		// A null tariffs makes getDownloadedAt throw; the catch turns that, like any formatting
		// failure, into a null result.
		try {
			synchronized (dateFormat) {
				date.setTime(tariffs.getDownloadedAt());
				return dateFormat.format(date);
			}
		} catch (Throwable th) {
			return null;
		}
	}

	public String getNextUpdate() {
		try {
			long nextUpdate = tariffs.getNextUpdate();
			if (nextUpdate < 1) { // never
				 return null;
			}
			synchronized (dateFormat) {
				date.setTime(nextUpdate);
				return dateFormat.format(date);
			}
		} catch (Throwable th) {
			return null;
		}
	}

	public String getValidFrom() {
		try {
			long validFrom = tariffs.getValidFrom();
			if (validFrom < 1) { // never
				return null;
			}
			synchronized (dateFormat) {
				date.setTime(validFrom);
				return dateFormat.format(date);
			}
		} catch (Throwable th) {
			return null;
		}
	}

	public String getValidTo() {
		try {
			long validTo = tariffs.getValidTo();
			if (validTo < 1) { // never
				return null;
			}
			synchronized (dateFormat) {
				date.setTime(validTo);
				return dateFormat.format(date);
			}
		} catch (Throwable th) {
			return null;
		}
	}

	public String getCurrentPlanURL() {
		return location;
	}

	public String getCurrency() {
		return SmartGridActivator.getResource("currency.euro");
	}

	public boolean setCurrentPlanURL(String newLocation) {
		try {
			// Parsed here only as a check: null rejects the URL and leaves location unchanged. The
			// result is discarded and getTariffsOnline parses the location again with initial
			// true.
			TariffDefinition newTariffs = TariffParser.parseTariffXML(newLocation, log);
			if (newTariffs == null) {
				return false;
			}
			localUpdate = true;
			location = newLocation;
			getTariffsOnline(true);
			// ConfigurationAdmin's class is resolved once and cached in configAdminClass. Without
			// the service the method reports failure, although location has already been replaced
			// and fetched.
			ServiceReference ref = bc.getServiceReference((configAdminClass == null ? (configAdminClass = classForName("org.osgi.service.cm.ConfigurationAdmin")) : configAdminClass).getName());
			if (ref == null) {
				localUpdate = false;
				return false;
			}
			ConfigurationAdmin configAdmin = (ConfigurationAdmin) bc.getService(ref);
			try {
				// The new URL is stored as connectionUrl in that configuration; ungetService runs
				// in finally whether or not the update succeeds.
				Configuration props = configAdmin.getConfiguration("branemex.smart.grid.rwe.config.pid");
				Dictionary conf = props.getProperties();
				conf.put("connectionUrl", newLocation);
				props.update(conf);
			} finally {
				bc.ungetService(ref);
			}
			return true;
		} catch (Throwable th) {
			// Clearing the flag on failure lets the next configuration delivery replace location
			// and fetch as usual.
			localUpdate = false;
			th.printStackTrace();
			return false;
		}
	}

	/**
	 * Starts from the tariff stored as CURRENT in the DB. A pending NEW tariff from the DB replaces
	 * it here once the current one's validTo has passed.
	 */
	private void loadTariffs(Dictionary props) {

		// Everything below, including the final fetch, holds lock; getTariffsOnline takes the same
		// lock again, which Java's reentrant monitors allow.
		synchronized (lock) {
			if(SmartGridActivator.DEBUG) System.out.println("Loading config from DB...");
			log.info("[RWE]" + " RWE service is loading configuration from DB.");
			// If the read fails, utils logs it and the definition stays as constructed.
			tariffs = new TariffDefinition();
			SmartGridActivator.utils.getExternalizableValue(CURRENT_RWE_TARIFF, tariffs);

			if (SmartGridActivator.DEBUG) {
				System.out.println("Got tariff downloaded on : " + new Date(tariffs.getDownloadedAt()).toString());
			}

			if (SmartGridActivator.utils.isPresent(NEW_RWE_TARIFF) && tariffs.getValidTo() <= CommonUtils.currentTimeMillis()) {
				if(SmartGridActivator.DEBUG) System.out.println("Tariff not valid and new tariff is available, loading new one");
				TariffDefinition t = new TariffDefinition();
				SmartGridActivator.utils.getExternalizableValue(NEW_RWE_TARIFF, t);
				tariffs = t;
				SmartGridActivator.utils.delete(CURRENT_RWE_TARIFF);
				SmartGridActivator.utils.setExternalizableValue(CURRENT_RWE_TARIFF, tariffs, (byte) 20);
				SmartGridActivator.utils.delete(NEW_RWE_TARIFF);
				if (smartGrid != null) {
					smartGrid.forceRecalculation();
				}
			}
			long now = CommonUtils.currentTimeMillis();
			long nextUpdate = tariffs.getNextUpdate();
			long validTo = tariffs.getValidTo();

			if (SmartGridActivator.DEBUG) {
				System.out.println("Now is " + new Date(now).toString());
				System.out.println("Next update : " + new Date(nextUpdate).toString());
				System.out.println("Valid to : " + new Date(validTo).toString());
			}

			// A past nextUpdate is pulled toward the current tariff's expiry; a future one is used
			// as a plain delay from now.
			if (nextUpdate < now) {
				if (validTo > now) {
					// Example: with validTo 3,600,000 ms away the fetch is scheduled in 3,420,000
					// ms, three minutes early; with 120,000 ms left the difference is negative and
					// 1000 ms is used.
					nextUpdate = (((validTo - now) - (180000 /* 3 minutes */)) > 0) ? ((validTo - now) - (180000 /* 3 minutes */))
							: 1000;
					System.out.println("Next update will be " + nextUpdate + " before tariff expiriation");
					timer.removeListener(this, GET_CONFIGURATION);
					timer.addNotifyListener(this, 5, 0, nextUpdate, GET_CONFIGURATION);
				} else {
					if (SmartGridActivator.DEBUG) {
						System.out.println("Tariff has expired, will try to get one in 5min");
					}
					timer.removeListener(this, GET_CONFIGURATION);
					timer.addNotifyListener(this, 5, 0, 300000 /* 5 minutes */, GET_CONFIGURATION);
				}

			} else {
				if (SmartGridActivator.DEBUG) {
					System.out.println("Next update will be in " + ((nextUpdate - now) / 1000 / 60));
				}
				timer.removeListener(this, GET_CONFIGURATION);
				timer.addNotifyListener(this, 5, 0, nextUpdate - now, GET_CONFIGURATION);
			}
			// Only reached from the expired branch, since the other branches leave nextUpdate
			// positive; it replaces the 5-minute retry with today's 18:00, or 600,000 ms (10
			// minutes) once 18:00 has passed. Example: at 15:30:00 the delay is 9,000,000 ms.
			if (nextUpdate < 1) {
				Calendar c = Calendar.getInstance();
				c.setTime(new Date(now));
				c.set(Calendar.HOUR_OF_DAY, 18);
				c.set(Calendar.MINUTE, 0);
				long tmpTime = c.getTime().getTime();
				if (tmpTime > now) {
					nextUpdate = tmpTime - now;
					if (SmartGridActivator.DEBUG) {
						System.out.println("Next update will be at 18:00h");
					}
				} else {
					nextUpdate = 3600 * 1000 / 6; // 10 minutes
					if (SmartGridActivator.DEBUG) {
						System.out.println("Next update will be in 1 hour ");
					}
				}
				timer.removeListener(this, GET_CONFIGURATION);
				timer.addNotifyListener(this, 5, 0, nextUpdate, GET_CONFIGURATION);
			}

			// The switch fires one minute after validTo. Example: validTo two hours away gives
			// 7,200,000 + 60,000 = 7,260,000 ms.
			if ((validTo - now) > 0) {
				if (SmartGridActivator.DEBUG) {
					System.out.println("Switching configurations in : " + ((validTo - now) / 1000 / 60));
				}
				timer.removeListener(this, SWITCH_TARIFF_CONFIG);
				timer.addNotifyListener(this, 5, 0, (validTo - now) + 60 * 1000 /* one more minute to be sure to be after switch time */, SWITCH_TARIFF_CONFIG);
			} else {
				log.info("[RWE]" + " Current tariff definition has expired, but no new one is available. So working according to current one.");
			}

			// Read on every delivery but applied only when localUpdate is clear; when set, the
			// flag is reset and the location already fetched by setCurrentPlanURL is kept.
			String tmpLocation = (String) props.get("connectionUrl");
			if(SmartGridActivator.DEBUG) System.out.println("connectionURL is " + tmpLocation + " with current location " + location);
			if (localUpdate) {
				localUpdate = false;
				return;
			}
			// Replaced before the fetch, so getTariffsOnline parses the configured URL and a
			// changed tariff becomes current at once.
			this.location = tmpLocation;
			log.info("[RWE]" + " RWE service is getting online configuration from location : " + location);
			getTariffsOnline(true);
		}// end of synchronized
	}

	/**
	 * With initial true, a changed tariff becomes current at once. With it false, the tariff is
	 * stored under NEW, and the finally block either switches now or schedules the switch. Getters
	 * and setCurrentPlanURL call this without holding lock, so it takes the lock itself.
	 */
	private void getTariffsOnline(boolean initial) {
		synchronized (lock) {
		long now = CommonUtils.currentTimeMillis();
		TariffDefinition newTariffs = null;
		// -1 means not scheduled yet; the finally block falls back to the 18:00 schedule whenever
		// nextUpdate is still below 1, which covers a null parse, an unchanged tariff and an
		// exception.
		long validTo = -1;
		long nextUpdate = -1;
		boolean newTariffAvailable = false;

		try {

			newTariffs = TariffParser.parseTariffXML(location, log);

			// A tariff equal to the current one counts as no news: nothing is stored, and only the
			// fallback schedule and recalculation apply.
			if (newTariffs != null && !newTariffs.equals(tariffs)) {
				newTariffAvailable = true;
				newTariffs.setDownloadedAt(now);
				validTo = newTariffs.getValidTo();
				if (initial) {
					tariffs = newTariffs;
					SmartGridActivator.utils.setExternalizableValue(CURRENT_RWE_TARIFF, newTariffs, (byte) 20);
					if (validTo - now > 0) { // Tariff is valid, switching it
																		// on next day
						if(SmartGridActivator.DEBUG) System.out.println("Will switch tariffs on : " + new Date(validTo).toString());
						timer.removeListener(this, SWITCH_TARIFF_CONFIG);
						timer.addNotifyListener(this, 5, 0, validTo - now, SWITCH_TARIFF_CONFIG);
					}

				} else {
					// A non-initial fetch parks the tariff under NEW and schedules a recalculation
					// just after the next local midnight.
					SmartGridActivator.utils.setExternalizableValue(NEW_RWE_TARIFF, newTariffs, (byte) 20);
					// Midnight here is taken in the local zone, as for 18:00.
					Calendar m = Calendar.getInstance();
					m.setTime(new Date(now));
					m.set(Calendar.HOUR_OF_DAY, 0);
					m.set(Calendar.MINUTE, 0);
					m.set(Calendar.SECOND, 0);
					m.set(Calendar.MILLISECOND, 0);
					m.add(Calendar.DAY_OF_MONTH, 1);
					// Example: at 22:30:00 midnight is 5,400,000 ms away, plus 60,000 gives
					// 5,460,000 ms.
					long toMidnight = m.getTime().getTime() - now + (60 * 1000) /* one more minute to be sure that it will be started after 0.00 */;
					timer.removeListener(this, RECALCULATION);
					timer.addNotifyListener(this, 5, 0, toMidnight, RECALCULATION);
				}

				nextUpdate = newTariffs.getNextUpdate();
				if (nextUpdate < now) { // get the new tariff faster, if you can
					if (validTo > now) { // tariff is this day ok
						// Aims ten minutes before expiry. Example: validTo 3,600,000 ms away gives
						// a fetch in 3,000,000 ms.
						nextUpdate = ((validTo - now) - (600000 /* 10 minutes */));
						timer.removeListener(this, GET_CONFIGURATION);
						timer.addNotifyListener(this, 5, 0, nextUpdate, GET_CONFIGURATION);
					} else {
						if (SmartGridActivator.DEBUG) {
							System.out.println("Tariff has expired, will try to get one in 5min");
						}
						timer.removeListener(this, GET_CONFIGURATION);
						timer.addNotifyListener(this, 5, 0, 300000 /* 5 minutes */, GET_CONFIGURATION);
					}

				} else if (nextUpdate > 0) { // will be good, if it is in the
																			// future
					if (SmartGridActivator.DEBUG) {
						System.out.println("Next update will be on " + new Date(nextUpdate).toString());
					}
					timer.removeListener(this, GET_CONFIGURATION);
					timer.addNotifyListener(this, 5, 0, nextUpdate - now, GET_CONFIGURATION);
				}
			}
		} catch (Throwable t) {
			log.error("[RWE]" + " Cannot get new configuration: " + t.toString(), t);
		} finally {
			// Runs on every path, exceptions included. Example of the fallback: at 14:00:00 the
			// delay is 14,400,000 ms; at 19:00, past 18:00, it is 3,600,000 ms.
			if (nextUpdate < 1) {
				Calendar c = Calendar.getInstance();
				c.setTime(new Date(now));
				c.set(Calendar.HOUR_OF_DAY, 18);
				c.set(Calendar.MINUTE, 0);
				// today at 18:00, or in one hour if that has already passed
				long tmpNextUpdate = ((c.getTime().getTime() > now) ? (c.getTime().getTime() - now) : (3600 * 1000));
				nextUpdate = tmpNextUpdate;
				if (SmartGridActivator.DEBUG) {
					System.out.println("Next update will be in " + (nextUpdate / 60 / 1000));
				}
				timer.removeListener(this, GET_CONFIGURATION);
				timer.addNotifyListener(this, 5, 0, nextUpdate, GET_CONFIGURATION);
			}
			log.info("[RWE]" + " RWE service is scheduling next configuration update in : " + (new Date(nextUpdate)).toString());
			if (newTariffAvailable && !initial) { // new tariffs were
																							// downloaded - switch to
																							// them according to
																							// validTo date
				long remaining = tariffs.getValidTo() - now;
				if (remaining <= 0) { // current tariff is not valid anymore ->
																// switch immediatelly
					log.info("[RWE]" + " RWE service is switching configurations due to expired current configuration");
					tariffs = newTariffs;
					SmartGridActivator.utils.delete(CURRENT_RWE_TARIFF);
					SmartGridActivator.utils.setExternalizableValue(CURRENT_RWE_TARIFF, newTariffs, (byte) 20);
					SmartGridActivator.utils.delete(NEW_RWE_TARIFF);
					if (smartGrid != null) {
						smartGrid.forceRecalculation();
					}
				} else {
					log.info("[RWE]" + " RWE service is switching configurations in " + remaining);
					timer.removeListener(this, SWITCH_TARIFF_CONFIG);
					timer.addNotifyListener(this, 5, 0, remaining, SWITCH_TARIFF_CONFIG);
				}
			}
		}
		// Recalculation is forced after every fetch attempt, whether or not the tariff changed.
		if (smartGrid != null) {
			smartGrid.forceRecalculation();
		}
		}// end of synchronized
	}

	public int[] getCurrentDayTariffPeriods() {
		return getAllPeriods();
	}

	public int getCurrentDayTariffPlan(int period) {
		return getTariffPlan(period);
	}

	public int[] getNextDayTariffPeriods() {
		// NEW is read from the DB on every call rather than cached; without a stored NEW the
		// current tariff also answers for the next day.
		if (SmartGridActivator.utils.isPresent(NEW_RWE_TARIFF)) {
			TariffDefinition t = new TariffDefinition();
			SmartGridActivator.utils.getExternalizableValue(NEW_RWE_TARIFF, t);
			return t.getAllPeriods();
		} else {
			return getCurrentDayTariffPeriods();
		}
	}

	public int getNextDayTariffPlan(int period) {
		if (SmartGridActivator.utils.isPresent(NEW_RWE_TARIFF)) {
			TariffDefinition t = new TariffDefinition();
			SmartGridActivator.utils.getExternalizableValue(NEW_RWE_TARIFF, t);
			return t.getTariffPlan(period);
		}
		return getCurrentDayTariffPlan(period);
	}

	public String getTariffPlanMode() {
		return RWE_MODE;
	}

	public ApplicationSubpage[] getApplicationSubpages() {
		// Built on the first call and reused after that.
		if (subpages == null) {
			subpages = new ApplicationSubpage[] { new RWEApplicationSubpage() };
		}
		return subpages;
	}

	public void setSmartGridService(SmartGridService smartGrid) {
		this.smartGrid = smartGrid;
	}

	static Class configAdminClass;

	static Class classForName(String className) {
		try {
			// A missing class becomes NoClassDefFoundError, so callers need no checked-exception
			// handling.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
