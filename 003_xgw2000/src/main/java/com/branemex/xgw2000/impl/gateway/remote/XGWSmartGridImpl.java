/*
 * Turns the smart grid configuration and service into arrays of small string-keyed maps for admin
 * pages, and passes their changes back. Reads go to SmartGridConfig or SmartGridService, and the
 * display names come from the ResourceProvider. Methods that add, remove or change activity
 * periods or manual tariff periods write to the config first, then re-read the full list for the
 * same day type, so the caller gets the updated state in one call. Period lists become begin/end
 * pairs: each end is the next period's begin, and the last ends at minute 1440.
 */
package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.gateway.remote.XGWSmartGrid;
import com.branemex.xgw2000.services.gateway.smartgrid.DeviceLoadProfile;
import com.branemex.xgw2000.services.gateway.smartgrid.ExceptionDay;
import com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig;
import com.branemex.xgw2000.services.gateway.smartgrid.SmartGridService;
import com.branemex.xgw2000.services.gateway.smartgrid.SmartStartDevice;
import com.branemex.xgw2000.services.gateway.smartgrid.SmartStartDeviceLog;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * This class contains the methods for accessing the smart grid configuration and service.
 * 
 */
public class XGWSmartGridImpl implements XGWSmartGrid {

	/**
	 * Values stored in the Tariff entry of activity periods in place of a tariff number: -1 when
	 * the config reports the period as not blocked, -2 when it is blocked.
	 */
	private static final int PERIOD_ACTIVE = -1;

	private static final int PERIOD_NOT_ACTIVE = -2;

	/**
	 * Resource type used to look up device display names; tariff plan labels use RES_TYPES
	 * instead.
	 */
	private static final String[] RES_TYPE = { "gateway.system" };

	private static final String[] RES_TYPES = { "webadmin" };

    /**
     * The context of the bundle calling this class.
     */
    private BundleContext bc;
    /**
	 * The object that is used to look-up the resources and retrieve their localized strings.
	 */
    private ResourceProvider resProv;

	/**
	 * conf holds the tariff, exception day and activity period settings; smartGridServ supplies
	 * the current devices and the smart start logs.
	 */
	private SmartGridConfig conf;
	private SmartGridService smartGridServ;

    /**
     * Creates a new instance of this class.
     *
     * @param bc the context of the bundle calling this class
     */
    public XGWSmartGridImpl(BundleContext bc, SmartGridService smartGridServ, SmartGridConfig conf, ResourceProvider resProv) {
       // References are stored as given, with no checks, so a null one causes a
       // NullPointerException in the first method that uses it.
       this.bc = bc;
       this.smartGridServ = smartGridServ;
       this.conf = conf;
       this.resProv = resProv;
    }

	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#getAvailableTariffPlans()
	 */
	public Map[] getAvailableTariffPlans() {
		// Each plan id becomes a map whose Name is the raw id and whose Value is the label looked
		// up under the "webadmin" type; the array keeps the config's order.
		String[] tariffPlansIds = conf.getAvailableTariffPlans();
		int tariffPlanCount = tariffPlansIds.length;
		Map[] tariffPlans = new HashMap[tariffPlanCount];
		Map tariffPlan = null;
		for (int i = 0; i < tariffPlanCount; i++) {
			// Capacity 2 with load factor 1 holds exactly the two entries without a rehash.
			tariffPlan = new HashMap(2, 1);
			tariffPlan.put("Name", tariffPlansIds[i]);
			tariffPlan.put("Value", resProv.getString(RES_TYPES, tariffPlansIds[i]));
			tariffPlans[i] = tariffPlan;
		}
		return tariffPlans;
	}

	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#getCurrentTariffPlan()
	 */
	public String getCurrentTariffPlan() {
		return conf.getCurrentTariffPlan();
	}
	
	public boolean isManualMode() {
		// Compares the current plan id with the fixed manual-plan id; if the config returns null
		// here, this throws NullPointerException.
		return getCurrentTariffPlan().equals("smart.grid.tariff.manual");
	}

	/**
	 * Shared zero-length array returned when there are no devices or logs, so callers get an empty
	 * array and never null.
	 */
	static Map[] EMPTY_MAP = new Map[0];
	public Map[] getCurrentDevices() {
		SmartStartDevice[] waitingDevices = smartGridServ.getCurrentDevices();
		// Both a null result and an empty result from the service map to EMPTY_MAP.
		if (waitingDevices == null || waitingDevices.length == 0) return EMPTY_MAP;
		Map[] value = new Map[waitingDevices.length];
		for (int i=0; i<waitingDevices.length; i++) {
			// Each SmartStartDevice must also be a DeviceLoadProfile, or the cast throws
			// ClassCastException. The name key is "branemex." plus the id; for example, id 5 gives
			// "branemex.5".
			int branemexID = GWUtils.getBranemexId(((DeviceLoadProfile)waitingDevices[i]).getCu());
			value[i] = new HashMap(3, 1);
			value[i].put("DeviceName", resProv.getString(RES_TYPE, 
					new StringBuffer().append("branemex.").append(branemexID).toString()));
			// Here StartTime is the boxed int from getCurrentSmartStart, while the log maps store
			// StartTime as a formatted date string.
			value[i].put("StartTime", new Integer(waitingDevices[i].getCurrentSmartStart()));
		}
		return value;
	}

	public Map[] getSmartStartDeviceLogs() {
		SmartStartDeviceLog[] logs = smartGridServ.getSmartStartDeviceLogs();
		if (logs == null || logs.length == 0) return EMPTY_MAP;
		// One Date is reused for all logs: each setTime is formatted before the next one
		// overwrites it.
		Date d = new Date();
		Map[] value = new Map[logs.length];
		for (int i=0; i<logs.length; i++) {
			value[i] = new HashMap(3, 1);
			d.setTime(logs[i].getStartTime());
			// Formats the start time with the formatter shared through Activator.
			String date = Activator.dateFormat.format(d);
			value[i].put("DeviceName", resProv.getString(RES_TYPE, 
					new StringBuffer().append("branemex.").append(logs[i].getBranemexId()).toString()));
			value[i].put("StartTime", date);
		}
		return value;

	}

	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#setCurrentTariffPlan(java.lang.String)
	 */
	public void setCurrentTariffPlan(String newMode) throws Exception {
		// Passes the value straight to the config; any exception it throws reaches the caller.
		conf.setCurrentTariffPlan(newMode);
	}

	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#getAllExceptionDays()
	 */
	public Map[] getAllExceptionDays() {
		// Each exception day becomes a map with Day, Month, Year and IsAnnual; Day and Month are
		// boxed through Activator.getInteger, Year through new Integer.
		ExceptionDay[] excDays = conf.getAllExceptionDays();
		Map[] exceptionDays = new HashMap[excDays.length];
		for (int i = 0; i < exceptionDays.length; i++) {
			Map excDay = new HashMap(5, 1);
			excDay.put("Day", Activator.getInteger(excDays[i].getDay()));
			excDay.put("Month", Activator.getInteger(excDays[i].getMonth()));
			excDay.put("Year", new Integer(excDays[i].getYear()));
			// Uses the shared Boolean constants, so no new Boolean objects are created.
			excDay.put("IsAnnual", excDays[i].isAnnual() ? Boolean.TRUE : Boolean.FALSE);
			exceptionDays[i] = excDay;
		}
		return exceptionDays;
	}

	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#addExceptionDay(int, int, int, boolean)
	 */
	public void addExceptionDay(int day, int month, int year, boolean isAnnual) {
		conf.setExceptionDay(day, month, year, isAnnual);
	}

	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#removeExceptionDay(int, int, int, boolean)
	 */
	public void removeExceptionDay(int day, int month, int year, boolean isAnnual) {
		conf.removeExceptionDay(day, month, year, isAnnual);
	}

	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#isSmartGridActive()
	 */
	public boolean isSmartGridActive() {
		return conf.isActive();
	}

	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#setSmartGridActive(boolean)
	 */
	public void setSmartGridActive(boolean active) {
		if (active)
			conf.activate();
		else
			conf.deactivate();
	}

	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#addActivityPeriod(int, int, boolean)
	 */
	public Map[] addActivityPeriod(int begin, int end, boolean active) {
		// Returns the whole list after the change, so the caller needs no separate
		// getActivityPeriods call.
		conf.addActivityPeriod(begin, end, active);
		return getActivityPeriods();
	}
	
	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#removeActivityPeriod(int)
	 */
	public Map[] removeActivityPeriod(int startOfPeriod) {
		conf.removeActivityPeriod(startOfPeriod);
		return getActivityPeriods();
	}

	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#setActivityPeriod(int, boolean)
	 */
	public Map[] setActivityPeriod(int startOfPeriod, boolean active) {
		// The config stores a blocked flag, so the argument is inverted: active true clears the
		// block, active false sets it.
		conf.setActivityPeriodBlocked(startOfPeriod, !active);
		return getActivityPeriods();
	}

	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#getActivityPeriods()
	 */
	public Map[] getActivityPeriods() {
		Map[] activityPeriods = null;
		// The config returns only start minutes. For example, starts 0, 480 and 1020 give the
		// periods 0–480, 480–1020 and 1020–1440. An empty array gives an empty result.
		int[] allPeriods = conf.getActivityPeriods();
		int numPeriods = allPeriods.length;
		activityPeriods = new HashMap[numPeriods];
		// This start value is overwritten on every loop pass before it is used.
		int isPeriodActive = PERIOD_NOT_ACTIVE;
		Map period = null;
		for (int i = 0; i < numPeriods; i++) {
			period = new HashMap(5, 1);
			period.put("BeginTime", new Integer(allPeriods[i]));
			if (i == numPeriods - 1) {
				// last period ends at the end of the day (minutes)
				period.put("EndTime", new Integer(1440));
			} else {
				period.put("EndTime", new Integer(allPeriods[i + 1]));
			}
			// The block state is checked per period using that period's start minute as the key.
			isPeriodActive = conf.isActivityPeriodBlocked(allPeriods[i]) ? PERIOD_NOT_ACTIVE : PERIOD_ACTIVE;
			period.put("Tariff", Activator.getInteger(isPeriodActive));
			activityPeriods[i] = period;
		}
		return activityPeriods;
	}
	
	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#addManualModeTariffPeriod(int, int, int, int)
	 */
	public Map[] addManualModeTariffPeriod(int begin, int end, int typeOfDay, int tariff) {
		// The refreshed list is for the same typeOfDay that was changed; other day types are not
		// returned.
		conf.addManualModeTariffPeriod(begin, end, typeOfDay, tariff);
		return getManualModeTariffPeriods(typeOfDay);
	}

	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#removeManualModeTariffPeriod(int, int)
	 */
	public Map[] removeManualModeTariffPeriod(int period, int typeOfDay) {
		conf.removeManualModeTariffPeriod(period, typeOfDay);
		return getManualModeTariffPeriods(typeOfDay);
	}

	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#getManualModeTariffPeriods(int)
	 */
	public Map[] getManualModeTariffPeriods(int typeOfDay) {
		// The first pass looks up each period's tariff by its start minute and day type; the
		// second pass builds the maps, using the next start as each end.
		int[] activityPeriods = conf.getManualModeTariffPeriods(typeOfDay);
		int numPeriods = activityPeriods.length;
		int[] tariffs = new int[activityPeriods.length];
		for (int i = 0; i < numPeriods; i++) {
			tariffs[i] = conf.getManualModeTariffPlan(activityPeriods[i], typeOfDay);
		}
		Map[] tariffPeriods = new HashMap[numPeriods];
		Map period = null;
		for (int i = 0; i < numPeriods; i++) {
			period = new HashMap(5, 1);
			period.put("BeginTime", new Integer(activityPeriods[i]) );
			if (i == numPeriods - 1) {
				// last period ends at the end of the day (minutes)
				period.put("EndTime", new Integer(1440));
			} else {
				period.put("EndTime", new Integer(activityPeriods[i + 1]));
			}
			// Tariff holds the config's plan number for that period, not a sentinel as in
			// getActivityPeriods.
			period.put("Tariff", Activator.getInteger(tariffs[i]));
			tariffPeriods[i] = period;
		}
		return tariffPeriods;
	}

	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#getManualModeTariffPlan(int, int)
	 */
	public int getManualModeTariffPlan(int period, int typeOfDay) {
		return conf.getManualModeTariffPlan(period, typeOfDay);
	}

	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#setManualModeTariffPlan(int, int, int)
	 */
	public Map[] setManualModeTariffPlan(int period, int typeOfDay, int tariff) {
		// The config takes the tariff first and then the period and day type, which is a different
		// argument order from this method.
		conf.setManualModeTariffPlan(tariff, period, typeOfDay);
		return getManualModeTariffPeriods(typeOfDay);
	}

	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#getCustomModeTariffPlan(int, int)
	 */
	public int getCustomModeTariffPlan(int period, int typeOfDay) {
		return conf.getCustomModeTariffPlan(period, typeOfDay);
	}

	/**
	 * @see com.branemex.xgw2000.gateway.remote.XGWSmartGrid#getCustomModeTariffPeriods(int)
	 */
	public Map[] getCustomModeTariffPeriods(int typeOfDay) {
		// Same two-pass layout as getManualModeTariffPeriods, but it reads the custom-mode periods
		// and tariffs.
		int[] activityPeriods = conf.getCustomModeTariffPeriods(typeOfDay);
		int numPeriods = activityPeriods.length;
		int[] tariffs = new int[activityPeriods.length];
		for (int i = 0; i < numPeriods; i++) {
			tariffs[i] = conf.getCustomModeTariffPlan(activityPeriods[i], typeOfDay);
		}
		Map[] tariffPeriods = new HashMap[numPeriods];
		Map period = null;
		for (int i = 0; i < numPeriods; i++) {
			period = new HashMap(5, 1);
			period.put("BeginTime", new Integer(activityPeriods[i]) );
			if (i == numPeriods - 1) {
				// last period ends at the end of the day (minutes)
				period.put("EndTime", new Integer(1440));
			} else {
				period.put("EndTime", new Integer(activityPeriods[i + 1]));
			}
			period.put("Tariff", Activator.getInteger(tariffs[i]));
			tariffPeriods[i] = period;
		}
		return tariffPeriods;
	}

	private int getHourByMinutes(int minutes) {
		// Integer division truncates toward zero; for example, 135 minutes gives hour 2.
		return minutes / 60;
	}

	private int getMinutesOfHour(int minutes) {
		// Remainder after removing whole hours; for example, 135 minutes gives 135 - 2*60 = 15.
		return minutes - getHourByMinutes(minutes) * 60;
	}

}
