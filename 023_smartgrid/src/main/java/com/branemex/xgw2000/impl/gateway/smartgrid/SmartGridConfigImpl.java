package com.branemex.xgw2000.impl.gateway.smartgrid;

import com.branemex.xgw2000.services.gateway.smartgrid.ExceptionDay;
import com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig;
import com.branemex.xgw2000.services.gateway.smartgrid.tariffprovider.SmartGridTariffProvider;
import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Holds the configuration data for the <code>SmartGrid</code> services.
 * This class keeps information for the time periods of energy tariff and the blocking services.
 * 
 * It also receives new configuration and saves it to the persistent store.
 */

public class SmartGridConfigImpl implements SmartGridConfig, ManagedService {

	
	/** The path to the service activity flag in the config data. */
	public static final String SMART_GRID_GENERAL_PATH[] = { 
		"SmartGrid",
		"Availability"
	};
	
	/** The path to the configuration data for the time periods. */
	public static final String SMART_GRID_PERIODS[] = { 
		"SmartGrid", 
		"periods",
		null
	};
	/** The path to the configuration data for the exceptional days. */
	public static final String SMART_GRID_EXCEPTION_DAYS[] = { 
		"SmartGrid", 
		"exceptiondays"
	};
	
	/** The path to the configuration data for the tariff mode. */
	public static final String SMART_GRID_MODE[] = {
		"SmartGrid", 
		"mode"
	};
	

	// a constant indicating that the values must remain the same
	private static final int SAME_TARIFF = -1;
	// a constant for a tariff plan value, which indicate that the operation for this period is blocked
	private static final int BLOCKED_PERIOD = 2;
	
	
	/** The log instance. */
	private Log log = null;
	
	
	/** The list of all periods, devided into three different arrays - for working days, for holiday days and for the blocking operation. */
	private ArrayList [] periods = new ArrayList[] {
			new ArrayList(5),
			new ArrayList(5),
			new ArrayList(5)
	};
	
	/** The list of the configured exceptional days. */
	private ArrayList exceptionDays = new ArrayList(5);
	
	/** The current tariff mode, e.g. <code>smart.grid.tariff.manual</code>. */
	private String tariffMode = "smart.grid.tariff.manual";
	
	/**
	 * Constructs an instance of this class by readings the data from the persistent memory.
	 * @param log - the log instance.
	 */
	public SmartGridConfigImpl (Log log) {
		this.log = log;
		
		// working days, holiday days and blocked periods
		loadPeriodArray(0);
		// Indices 0, 1 and 2 map to stored keys through getAlias. utils must already exist, since
		// every load reads through it.
		loadPeriodArray(1);
		loadPeriodArray(2);
		
		loadExcDayArray();
		loadCurrentMode();
	}	
	
	/** 
	 * Used for activating the service manually. 
	 * */
	public void activate() {
		// Without utils the call does nothing. The flag is stored before serviceActivationChanged
		// is called.
		if (SmartGridActivator.utils != null){
			SmartGridActivator.utils.setValue(SMART_GRID_GENERAL_PATH, true);
			SmartGridActivator.utils.serviceActivationChanged(true);
		}
	}

	/**
	 * Used for deactivating the service manually. 
	 * */
	public void deactivate() {
		if (SmartGridActivator.utils!=null){
			SmartGridActivator.utils.setValue(SMART_GRID_GENERAL_PATH,false);
			SmartGridActivator.utils.serviceActivationChanged(false);
		}
	}
	
	/**
     * Used for checking whether the service is active or no. 
     */
	public boolean isActive(){
		// Under RWE_RELEASE the stored activity flag is ignored and the service always counts as
		// active.
		if (SmartGridActivator.RWE_RELEASE)
			return true;
		return SmartGridActivator.utils.isAlive(SMART_GRID_GENERAL_PATH, false);
	}
	
	/**
	 * Returns fifteen minute based periods for the different day type.
	 * </p>
	 * The returned value <code>int []</code> holds the start times of the configured
	 * periods. They are in fifteen minute accuracy (e.g. 0, 15, 30 ...) and are always
	 * increasing (from left to right).
	 * </p>
	 * The periods always start at <code>00:00</code>.
	 * 
	 * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#getManualModeTariffPeriods(int)
	 */
	public int[] getManualModeTariffPeriods(int typeOfDay) {
		// typeOfDay is not range-checked here. 2 returns the activity periods, and values outside
		// 0 to 2 throw ArrayIndexOutOfBoundsException.
		final int[] times = new int[periods[typeOfDay].size()];
		for (int i = 0; i < periods[typeOfDay].size(); i++ ) {
			times[i] = ((Period)periods[typeOfDay].get(i)).getTime();
		}
		
		return times;
	}
	
	/**
	 * Returns the tariff for the time period starting at <code>startOfPeriod</code>.
	 * </p>
	 * The <code>startOfPeriod</code> must always be a valid period.
	 * </p>
	 * 
	 * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#getManualModeTariffPlan(int, int)
	 */
	public int getManualModeTariffPlan(int startOfPeriod, int typeOfDay) {		
		// containTime throws IllegalArgumentException unless the service is active and a period
		// starts exactly at startOfPeriod.
		final Period per = containTime(typeOfDay, startOfPeriod);
		
		return per.getTariff();
	}
	
	/**
	 * Sets the tariff <code>tariff</code> for the time
	 * period starting at <code>startOfPeriod</code>.
	 * 
	 * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#setManualModeTariffPlan(int, int, int)
	 */
	public void setManualModeTariffPlan(int tariff, int startOfPeriod, int typeOfDay) {
		setPeriod(startOfPeriod, tariff, typeOfDay);
	}
	
	/**
	 * Adds the period <code>[periodStart, periodEnd)</code>, leaving
	 * the periods before <code>periodStart</code> and after
	 * <code>periodEnd</code> unaffected.
	 * </p>
	 * <code>periodEnd</code> must be greater than <code>periodStart</code>,
	 * <code>periodStart</code> must be a multiple of <code>15</code>, so
	 * does <code>periodEnd</code>. <code>periodStart</code> and <code>periodEnd</code>
	 * must be in a interval <code>[0 - 1440]</code>.
	 * 
	 * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#addManualModeTariffPeriod(int, int, int, int)
	 */
	public void addManualModeTariffPeriod(int periodStart,  int periodEnd, int typeOfDay, int tariff) {
		if ((periodStart >= periodEnd) || (periodStart < 0) || (periodEnd > 1440))
			throw new IllegalArgumentException("Incorrect period data: [" + periodStart + " - " + periodEnd + "}");
		
		// only working days (0) and holiday days (1) are allowed
		if ((typeOfDay != 0) && (typeOfDay != 1))
			throw new IllegalArgumentException("Incorrect type of the day:" + typeOfDay);
		
		// verifyTime also rejects the call while the service is inactive, before any period is
		// changed.
		verifyTime(periodStart);
		verifyTime(periodEnd);
		
		int counter = 0;
		int timeTempPeriod = 0;
		Period temp;
		int startPeriodIndex = -1;
		int startPeriodTime = -1;
		int afterEndTariffPeriod = BLOCKED_PERIOD;
		boolean startPeriodExists = false;
		
		// The sentinel period at 1440 is never below periodEnd, so the loop always ends in the
		// closing branch and counter never runs past the list. It is removed again after the loop.
		periods[typeOfDay].add(new Period(1440, BLOCKED_PERIOD));
		
		while (true) {	
			temp = (Period)periods[typeOfDay].get(counter);
			timeTempPeriod = temp.getTime();
			
			if (timeTempPeriod < periodStart){
				// afterEndTariffPeriod ends up as the tariff in force just before periodEnd, and
				// the end marker inserted below resumes it. Example: starts 0, 480 and 960 with
				// the range [600, 720) become 0, 480, 600, 720 (with the tariff of 480) and 960.
				afterEndTariffPeriod = temp.getTariff();
				counter++;
			}
			else if (timeTempPeriod == periodStart){
				afterEndTariffPeriod = temp.getTariff();
				startPeriodExists = true;
				startPeriodIndex = counter;
				startPeriodTime = timeTempPeriod;
				counter++;
			}
			else {
				startPeriodIndex = counter;
				
				if (timeTempPeriod < periodEnd){
					afterEndTariffPeriod = temp.getTariff();
					// Removing at counter shifts the next period into the same index, so counter
					// stays put and startPeriodIndex keeps pointing at the insertion slot.
					periods[typeOfDay].remove(counter);
				}
				else if (timeTempPeriod >= periodEnd){
					if (timeTempPeriod > periodEnd)
						periods[typeOfDay].add(counter, new Period(periodEnd, afterEndTariffPeriod));
					
					// This path saves through setPeriod while the sentinel is still in the list.
					// The save after the sentinel is removed writes the final list over that.
					if (startPeriodExists)
						setManualModeTariffPlan(tariff, startPeriodTime, typeOfDay);
					else
						periods[typeOfDay].add(startPeriodIndex, new Period(periodStart, tariff));
					
					break;
				}
				
			}
		}
		
		// The sentinel is always the last element, because every insertion in the loop lands
		// before it.
		periods[typeOfDay].remove(periods[typeOfDay].size() - 1);
		savePeriodArray(typeOfDay);
		
		savePeriodArray(typeOfDay);
		
	
        SmartGridActivator.smartGrid.forceRecalculation();
	}
	
	/**
	 * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#getCustomModeTariffPlan(int, int)
	 */
	public int getCustomModeTariffPlan(int startOfPeriod, int typeOfDay) {
		// 2 selects the current day, 4 the next day
		if ((typeOfDay != 2)
				&& (typeOfDay != 4))
			throw new IllegalArgumentException("Incorrect type of the day: "
					+ typeOfDay);

		final String mode = getCurrentTariffPlan();
		// Under RWE_RELEASE the provider is looked up under "RWE". A mode without a registered
		// provider throws below.
		final SmartGridTariffProvider provider = (SmartGridTariffProvider) SmartGridActivator.tariffProviders.get(mode);

		if (provider != null)
			return typeOfDay == 2 ? provider
					.getCurrentDayTariffPlan(startOfPeriod)
					: provider.getNextDayTariffPlan(startOfPeriod);
		else
			throw new IllegalArgumentException("Incorrect provider: " + mode);
	}
	
	/**
	 * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#getCustomModeTariffPeriods(int)
	 */
	public int[] getCustomModeTariffPeriods(int typeOfDay) {
		// 2 selects the current day, 4 the next day
		if ((typeOfDay != 2)
				&& (typeOfDay != 4))
			throw new IllegalArgumentException("Incorrect type of the day: "
					+ typeOfDay);

		final String mode = getCurrentTariffPlan();
		final SmartGridTariffProvider provider = (SmartGridTariffProvider) SmartGridActivator.tariffProviders.get(mode);
				
		if (provider != null)
			return typeOfDay == 2 ? provider
					.getCurrentDayTariffPeriods()
					: provider.getNextDayTariffPeriods();
		else
			throw new IllegalArgumentException("Incorrect provider: " + mode);
	}
	
	/**
	 * Removes the period starting at <code>startOfPeriod</code>
	 * and extends the preceding period to include its time.
	 * 
	 * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#removeManualModeTariffPeriod(int, int)
	 */
	public void removeManualModeTariffPeriod(int startOfPeriod, int typeOfDay) {
		final Period per = containTime(typeOfDay, startOfPeriod);
		
		// The single remaining period is kept and the call throws, while removeActivityPeriod
		// returns silently in the same case.
		if (getManualModeTariffPeriods(typeOfDay).length > 1) {
			periods[typeOfDay].remove(per);
			
			// With the 00:00 period gone, the following period is moved back to 00:00 so the list
			// still starts at 0. It then covers the removed time instead of a preceding period
			// doing so.
			if (startOfPeriod == 0) {
				final Period first = (Period)periods[typeOfDay].get(0);
				first.setTime(0);
			}
			
			savePeriodArray(typeOfDay);
		
	        SmartGridActivator.smartGrid.forceRecalculation();
		}
		else
			throw new IllegalArgumentException("Period 0 cannot be removed!");
	}
	
	/**
	 * Returns fifteen minute based periods of the "on/off" state alternation.
	 * </p>
	 * The returned <code>int []</code> holds the start times of the configured
	 * "on/off" periods. They are in fifteen minute accuracy (e.g. 0, 15, 30 ...) and are always
	 * increasing (from left to right).
	 * </P>
	 * The periods always start at <code>00:00</code>.
	 * 
	 * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#getActivityPeriods()
	 */
	public int[] getActivityPeriods() {
		final int[] times = new int[periods[2].size()];
		for (int i = 0; i < periods[2].size(); i++ ) {
			final Period tmp = (Period)periods[2].get(i);
			times[i] = tmp.getTime();
		}
		
		return times;
	}
	
	/** 
	 * Removes the period starting at <code>startOfPeriod</code>
     * and extends the preceding period to include its time.
     * 
     * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#removeActivityPeriod(int)
	 */
	public void removeActivityPeriod(int startOfPeriod) {
		// Returning here skips containTime, so with one period neither the activity check nor the
		// time check runs.
		if (periods[2].size() == 1)
			return;
		
		final Period per = containTime(2, startOfPeriod);
		
		// Both branches remove per; only the 00:00 case also moves the new first period back to 0.
		if (per.getTime() != 0){
			periods[2].remove(per);			
		}
		else{
			periods[2].remove(per);
			
			final Period first = (Period)periods[2].get(0);
			first.setTime(0);
			
		}
		
		savePeriodArray(2);
		
        SmartGridActivator.smartGrid.forceRecalculation();
	}
	
	/**
	 * Adds the period <code>[periodStart, periodEnd)</code>, leaving
	 * the periods before <code>periodStart</code> and after
	 * <code>periodEnd</code> unaffected.
	 * </p>
	 * <code>periodEnd</code> must be greater than <code>periodStart</code>,
	 * <code>periodStart</code> must be a multiple of <code>15</code>, so
	 * does <code>periodEnd</code>. <code>periodStart</code> and <code>periodEnd</code>
	 * must be in a interval <code>[0 - 1440]</code>.
	 * 
	 * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#addActivityPeriod(int, int, boolean)
	 */
	public void addActivityPeriod(int periodStart, int periodEnd, boolean active) {
		verifyTime(periodStart);
		verifyTime(periodEnd);
		
		if ((periodStart >= periodEnd) || (periodStart < 0) || (periodEnd > 1440))
			throw new IllegalArgumentException("Incorrect period data: [" + periodStart + " - " + periodEnd + "]");
		
		// A full-day range replaces every period with one starting at 00:00. This path forces
		// its own recalculation before returning.
		if ((periodStart == 0) && (periodEnd == 1440)){
			periods[2].clear();
			periods[2].add(new Period(0, !active));
			savePeriodArray(2);
			
			SmartGridActivator.smartGrid.forceRecalculation();
			return;
		}
		
		int counter = 0;
		int timeTempPeriod = 0;
		Period temp;
		int startPeriodIndex = -1;
		int startPeriodTime = -1;
		boolean afterEndPeriodActivity = false;
		boolean startPeriodExists = false;
		
		// This uses the same sentinel scheme as addManualModeTariffPeriod. The stored flag means
		// blocked, so active is negated throughout.
		periods[2].add(new Period(1440, false));
		
		while (true) {	
			temp = (Period)periods[2].get(counter);
			timeTempPeriod = temp.getTime();
							
			if (timeTempPeriod < periodStart){
				afterEndPeriodActivity = temp.isBlocked();
				counter++;
			}
			else if (timeTempPeriod == periodStart){
				afterEndPeriodActivity = temp.isBlocked();
				startPeriodExists = true;
				startPeriodIndex = counter;
				startPeriodTime = timeTempPeriod;
				counter++;
			}
			
			else {
				startPeriodIndex = counter;
				
				if (timeTempPeriod < periodEnd){
					afterEndPeriodActivity = temp.isBlocked();
					periods[2].remove(counter);
				}
				else if (timeTempPeriod >= periodEnd){
					if (timeTempPeriod > periodEnd)
						periods[2].add(counter, new Period(periodEnd, afterEndPeriodActivity));
					
					if (startPeriodExists)
						setActivityPeriodBlocked(startPeriodTime, !active);
					else
						periods[2].add(startPeriodIndex, new Period(periodStart, !active));
					
					break;
				}
				
			}
		}
		
		periods[2].remove(periods[2].size()-1);
		savePeriodArray(2);
		
		savePeriodArray(2);
		
        SmartGridActivator.smartGrid.forceRecalculation();
	}
	
	/**
     * Returns whether the period starting at <code>startOfPeriod</code> is blocked.
     * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#isActivityPeriodBlocked(int)
	 */
	public boolean isActivityPeriodBlocked(int startOfPeriod) {
		Period per = containTime(2, startOfPeriod);
		
		return per.isBlocked();
	}
	
	/** 
	 * Sets whether is blocked the period starting at <code>startOfPeriod</code>.
	 * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#setActivityPeriodBlocked(int, boolean)
	 */
	public void setActivityPeriodBlocked(int startOfPeriod, boolean isBlocked){
		Period per = containTime(2, startOfPeriod);
		
		per.setBlocked(isBlocked);
		savePeriodArray(2);
	}
	
	/** 
	 * Returns the list of the configured exceptional days. The list is sorted.
	 * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#getAllExceptionDays()
	 */
	public ExceptionDay[] getAllExceptionDays() {
		ExceptionDay[] all = new ExceptionDay[exceptionDays.size()];
		// Sorting happens in place on the stored list, so it also fixes the order saved later.
		// ExceptionDay must be Comparable or this throws ClassCastException.
		Collections.sort(exceptionDays);
		exceptionDays.toArray(all);
		return all;
	}
	
	/** 
	 * Returns the available providers.
	 * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#getAvailableTariffPlans()
	 */
	public String[] getAvailableTariffPlans() {
		// Index 0 is always the manual mode, so the array has one slot more than there are
		// providers.
		final int size = SmartGridActivator.tariffProviders.size() + 1;
		final String[] toReturn = new String[size];

		toReturn[0] = "smart.grid.tariff.manual";

		int index = 1;
		Enumeration modes = SmartGridActivator.tariffProviders.keys();

		if (modes != null)
			while (modes.hasMoreElements())
				toReturn[index++] = (String) modes.nextElement();

		return toReturn;
	}
	
	/** 
	 * Returns whether the <code>manual</code> mode is set or no.
	 */
	protected boolean isManualPlan(){
		// Under RWE_RELEASE manual mode is never reported.
		if (SmartGridActivator.RWE_RELEASE)
			return false;
		return "smart.grid.tariff.manual".equals(tariffMode);
	}
	
	/** 
	 * Returns the currently selected provider.
	 * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#getCurrentTariffPlan()
	 */
	public String getCurrentTariffPlan(){
		if (SmartGridActivator.RWE_RELEASE)
			return "RWE";
		return tariffMode;
	}
	
	/** 
	 * Returns all application subpages from the current provider.
	 * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#getCustomPlanSubpages()
	 */
	public ApplicationSubpage[] getCustomPlanSubpages(){
		String currentPlan = getCurrentTariffPlan();
		
		if (currentPlan.equals("smart.grid.tariff.manual"))
			return null;
		
		SmartGridTariffProvider currentProvider = (SmartGridTariffProvider) SmartGridActivator.tariffProviders.get(currentPlan);
		
		if (currentProvider == null){
			try {
				// Switching to manual always passes the plan check, so anything caught here comes
				// from saving or recalculation. The caller then gets null, as in manual mode.
				setCurrentTariffPlan("smart.grid.tariff.manual");
			} catch (Exception e) {
			}
			return null;
		}
		
		return currentProvider.getApplicationSubpages();
	}
	
	/** 
	 * Sets the current tariff plan.
	 * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#setCurrentTariffPlan(String)
	 */
	public void setCurrentTariffPlan(String newMode) throws Exception{
		boolean reload;
		// A null newMode throws NullPointerException here.
		if (!newMode.equals("smart.grid.tariff.manual") 
				&& (!SmartGridActivator.hasTariffPlan(newMode))) {
			// The mode falls back to manual in memory only. It is not saved and no recalculation
			// runs, so the stored mode stays as it was.
			tariffMode = "smart.grid.tariff.manual";
			throw new Exception("Illegal tariff plan mode: " + newMode
					+ " .Returning back to manual mode.");
		}
		
		// The mode is saved either way, but recalculation runs only when it actually changes.
		reload = !tariffMode.equals(newMode);
		tariffMode = newMode;
		saveCurrentMode();
		
		if (reload){
			SmartGridActivator.utils.forceRecalculation();
		}
	}
	
	/** 
	 * Removes the exceptional day with the according data.
	 * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#removeExceptionDay(int, int, int, boolean)
	 */
	public void removeExceptionDay(int day, int month, int year,
			boolean isAnnual) {
		// remove is true, so past dated days pass validation.
		ExceptionDay exceptionDay = containExceptionDay(day, month, year, isAnnual, true);
		
		if (exceptionDay != null) {
			exceptionDays.remove(exceptionDay);
			saveExcDayArray();
		}
		else {
			throw new IllegalArgumentException("The exception day: "
					+ "( day: " + day + " month: " + month + " year: " + year
					+ " isAnnual: " + isAnnual +
					" cannot be removed, because it has not been added!");
		}
	}
	
	/** 
	 * Sets the exceptional day with the according data.
	 * @see com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig
	 * 	#setExceptionDay(int, int, int, boolean)
	 */
	public void setExceptionDay(int day, int month, int year, boolean isAnnual) {
		ExceptionDay exceptionDay = containExceptionDay(day, month, year, isAnnual, false);
		// A matching day that is already present is ignored, with no error and no save.
		if (exceptionDay == null) {
			exceptionDays.add(new ExceptionDay(day, month, year, isAnnual));
			saveExcDayArray();
		}
	}
	
	/**
	 * Saves the configuration data for the time periods to the persistent memory.
	 * @param type - the type of the days - workingdays, holiday days, etc.
	 */
	private void savePeriodArray(int type) {		
		ExternalizablePeriodArray extArray = new ExternalizablePeriodArray(periods[type]);
		// The third slot of the shared static path is overwritten on every load and save, so it
		// holds the right key only until the next such call.
		SMART_GRID_PERIODS[2] = getAlias(type);
		
		SmartGridActivator.utils.setExternalizableValue(SMART_GRID_PERIODS, extArray, (byte) 20);
	}
	
	/**
	 * Loads the configuration data for the time periods from the persistent memory.
	 * @param type - the type of the days - workingdays, holiday days, etc.
	 */
	private void loadPeriodArray(int type) {
		SMART_GRID_PERIODS[2] = getAlias(type);		
		ExternalizablePeriodArray extArray = new ExternalizablePeriodArray(periods[type]);
		SmartGridActivator.utils.getExternalizableValue(SMART_GRID_PERIODS, extArray);
	
		// An empty store seeds one blocked period at 00:00. Each list therefore starts at 0 and is
		// never empty, which setPeriod and the removal methods rely on.
		if (extArray.getArray().size() != 0)
			periods[type] = extArray.getArray();
		else
			periods[type].add(new Period(0, BLOCKED_PERIOD, false));
	}
	
	/**
	 * Saves the configuration data for the exceptional days to the persistent memory.
	 */
	private void saveExcDayArray() {		
		ExternalizableExcDay extExcDayArray = new ExternalizableExcDay(exceptionDays);
		SmartGridActivator.utils.setExternalizableValue(SMART_GRID_EXCEPTION_DAYS, extExcDayArray, (byte) 20);
	}
	
	/**
	 * Loads the configuration data about the exceptional days from the persistent memory.
	 */
	private void loadExcDayArray() {
		ExternalizableExcDay extExcDayArray = new ExternalizableExcDay(exceptionDays);
		SmartGridActivator.utils.getExternalizableValue(SMART_GRID_EXCEPTION_DAYS, extExcDayArray); 
		if (extExcDayArray.getArray().size() != 0)
			exceptionDays = extExcDayArray.getArray();
	}
	
	/**
	 * Loads the current tariff mode from the persistent memory.
	 */
	private void loadCurrentMode() {
		String tmpMode = SmartGridActivator.utils.getUTFValue(SMART_GRID_MODE);
		tariffMode = (tmpMode == null) ? "smart.grid.tariff.manual" : tmpMode;
	}
	
	
	/**
	 * Saves the current tariff mode to the persistent memory.
	 */
	private void saveCurrentMode() {		
		SmartGridActivator.utils.setUTFValue(SMART_GRID_MODE, tariffMode);
	}
	
	/**
	 * The configuration keys in the persistent memory.
	 * @param type - the type of the days - working days, holiday days, blocking days.
	 */
	private String getAlias(int type) {
		switch (type){
			case 0:
				return "workingdays";
			case 1:
				return "nonworkingdays";
			case 2:
				return "blockedperiods";
			default:
				throw new IllegalArgumentException(
				"Not appropriate type of days!");
		}
	}
	 
	private void verifyTime(int time) {
		if (!isActive())
			throw new IllegalArgumentException("The service is not active!");
			
		// Valid times run from 0 to 1440 in 15-minute steps, 97 values, with 1440 standing for the
		// end of the day.
		if ((time % 15 != 0) || (time < 0) || (time > 1440))
			throw new IllegalArgumentException("Period is not valid: " + time
					+ ". It must be between 0 and 1440 and divided by 15 its remainder must be 0.");
	}
	
	private Period containTime(int typeOfDay, int time) {
		if (!isActive())
			throw new IllegalArgumentException("The service is not active!");
		
		verifyTime(time);
		
		for (int i = 0; i < periods[typeOfDay].size(); i++ ) {
			if (((Period)periods[typeOfDay].get(i)).getTime() == time)
				return (Period)periods[typeOfDay].get(i);
		}
		throw new IllegalArgumentException("Non-existing period: " + time);
	}
	
	private void setPeriod(int time, int tariff, int typeOfDay) {
		if (!isActive())
			throw new IllegalArgumentException("The service is not active!");
		
		verifyTime(time);
		
		for (int i = periods[typeOfDay].size() - 1; i >= 0; i-- ) {
			Period tmp = (Period)periods[typeOfDay].get(i);
			if (tmp.getTime() == time) {
				// An existing start given with SAME_TARIFF is rejected as a duplicate; with any
				// other value only its tariff changes.
				if (tariff != SAME_TARIFF){
					tmp.setTariff(tariff);
					savePeriodArray(typeOfDay);
					return;
				}
				else
					throw new IllegalArgumentException("The period: " + time + " already exists!");
			}
			else if (tmp.getTime() <= time) {
				// Walking from the end, the first period starting at or before time is the one
				// that contains it, and the new start inherits its tariff when SAME_TARIFF is
				// given. Example: with starts 0, 480 and 960, time 600 is inserted at index 2 with
				// the tariff of 480.
				tariff = tariff == SAME_TARIFF ? tmp.getTariff() : tariff;
				periods[typeOfDay].add(i + 1, new Period(time, tariff));
				savePeriodArray(typeOfDay);
				return;
			}
		}
	}
	
	private void verifyExceptionDay(int day, int month, int year,
			boolean isAnnual, boolean remove) {
		if (!isAnnual) {
			Calendar cal = Calendar.getInstance();
			Calendar now = Calendar.getInstance();
			
			// Months are zero-based as in Calendar. set keeps the time of day taken just before
			// now, so today's date is not after now and is rejected for a non-annual day.
			cal.set(year, month, day);
			
		// remove skips the future-date rule, so past dated days can still be removed.
		if (!remove && !cal.after(now))
				throw new IllegalArgumentException(
						"If the exception day is not annual it is not permitted to set a date after the current date");
		}
		
		// The range check applies to annual days too. day is not checked against the length of the
		// month, so 31 passes for month 1.
		if ((day < 1) || (day > 31) || (month < 0) || (month > 11))
			throw new IllegalArgumentException("Illegal date!");
	}

	private ExceptionDay containExceptionDay(int day, int month, int year,
			boolean isAnnual, boolean remove) {
		verifyExceptionDay(day, month, year, isAnnual, remove);
		for (int i = 0; i < exceptionDays.size(); i++) {
			ExceptionDay exceptionDay = ((ExceptionDay) exceptionDays.get(i));
			// An annual query matches any stored day with the same day and month, whatever its
			// year or annual flag. A dated query also needs the same year, so an annual 24/11 is
			// not added while a dated 24/11 exists.
			if ((exceptionDay.getDay() == day) && (exceptionDay.getMonth() == month)
				&& (isAnnual || (!isAnnual && (exceptionDay.getYear() == year)))) {
				return exceptionDay;
			}
		}
		return null;
	}
	
	

	public void updated(Dictionary props) throws ConfigurationException {
	    // Null props return without being forwarded to utils.updated.
	    if (props == null)
	      return;
	    
	    ExceptionDay[] days = getAllExceptionDays();
		// Predefined days are applied only while no exception day exists; otherwise the props are
		// only forwarded.
		if (days != null && days.length > 0){
			SmartGridActivator.utils.updated(props);
			return;
		}

		// it is the first time that this is loaded, because the exception days are not set
	    
	    String[] newDays = (String[])props.get("predefinedExceptionDays");
	    
	    if (newDays != null && newDays.length > 0) {
	      for (int i = 0; i < newDays.length; i++) {
		
		// Entries are read by position: characters 0-1 hold the day, 3-4 the one-based month and 6
		// onward the year, with year 0 marking an annual day. Example: fields 24, 12 and 0 become
		// day 24, month 11, annual.
		int day = Integer.parseInt(newDays[i].substring(0, 2));
		int month = Integer.parseInt(newDays[i].substring(3, 5));
		int year = Integer.parseInt(newDays[i].substring(6));
		// Only setExceptionDay is guarded. A parse failure above leaves updated with an exception
		// before utils.updated is reached, while rejected dates such as past dated days are
		// skipped silently.
		try {
		  setExceptionDay(day, month - 1, year, year == 0);
		}
		catch (Throwable th){
			
		}
	      }
	    }
	    
	    SmartGridActivator.utils.updated(props);
	  }
}
