package com.branemex.xgw2000.services.gateway.smartgrid;

import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;

/**
 * This interface describes the configuration part of the SmartGrid service.
 */
public interface SmartGridConfig {
	
	/** Working day day type. */
	public final static int WORKING_DAY = 0;
	/** Non-working day day type. */
	public final static int NON_WORKING_DAY = 1;
	/** Today day type. */
	public final static int TODAY = 2;
	/** Tomorrow day type. */
	public final static int TOMORROW = 4;
	
	/** Low tariff plan. */
	public final static int LOW_TARIFF_PLAN = 0;
	/** Low-medium tariff plan. */
	public final static int LOW_MEDIUM_TARIFF_PLAN = 1;
	/** Medium tariff plan. */
	public final static int MEDIUM_TARIFF_PLAN = 2;
	/** Medium-high tariff plan. */
	public final static int MEDIUM_HIGH_TARIFF_PLAN = 3;
	/** High tariff plan. */
	public final static int HIGH_TARIFF_PLAN = 4;
	
	/** Identifier of the Manual Tariff Mode */
	public final static String MANUAL_MODE = "smart.grid.tariff.manual";
 	
	/** Activate the service. */
	public void activate();
	
	
	/** Deactivate the service. */
	public void deactivate();
	
	
	/**
	 * Other services can get the information about their activation status.
	 */
	public boolean isActive();
	
	
	/** 
	 * Manipulates the Manual Tariff Mode: each value is associated 
	 * with a day type and a time period. For every combination of 
	 * day type and time period we thus get a tariff plan.
	 * 
	 * @param dayType Day type - one of the day type constants.
	 * @param period Period to be associated with the tariff plan.
	 * @param level Tariff plan of this day type.
	 */
	public void setManualModeTariffPlan(int dayType, int period, int level);
	
	
	/** 
	 * Gets the Manual Tariff Mode: each value is associated with
	 * a day type and a time period. For every combination of day type and time
	 * period we thus get a tariff plan.
	 * 
	 * @param dayType Day type - one of the day type constants.
	 * @param period Period associated with the tariff plan to be get.
	 * 
	 * @return Tariff plan of this day type.
	 */
	public int getManualModeTariffPlan(int dayType, int period);
	
	
	/** 
	 * @param dayType Day type - one of the day type constants.
	 * @return Time periods of this day type.
	 */
	public int[] getManualModeTariffPeriods(int dayType);
	
	
	
	/** 
	 * Removes a period from the Manual Tariff Mode.
	 * 
	 * @param dayType Day type for which we remove the period.
	 * @param period Period to be removed.
	 */
	public void removeManualModeTariffPeriod(int dayType, int period);
	
	
	
	/**
	 * Adds a period to the Manual Tariff Mode for the given
	 * day type.
	 * 
	 * @param dayType Day type for which we add the period.
	 * @param tariffPlan Tariff plan which should be associated with the period.
	 * @param periodBegin Begin of the given period.
	 * @param periodEnd End of the given period.
	 */
	public void addManualModeTariffPeriod(int dayType, int tariffPlan, int periodBegin, int periodEnd);
	
	
	
	/** 
	 * Gets the Custom Tariff Mode: each value in the list is associated with
	 * a time period. For every time period we thus get a tariff plan.
	 * 
	 * @param dayType Day type - one of the day type constants.
	 * @param period Period associated with the tariff plan to be get.
	 * 
	 * @return Tariff plan for this period.
	 */
	public int getCustomModeTariffPlan(int dayType, int period);
	
	
	
	/** 
	 * @param dayType Day type - one of the day type constants.
	 * @return Time periods for this day type.
	 */
	public int[] getCustomModeTariffPeriods(int dayType);

	
	/** 
	 * @return Time periods of the command activity.
	 */
	public int[] getActivityPeriods();
	
	
	/** 
	 * Removes an activity period.
	 * 
	 * @param period Period to be removed.
	 */
	public void removeActivityPeriod(int period);
	
	
	/** 
	 * Blocks or unblocks the activity period.
	 * 
	 * @param period Period to be blocked or unblocked.
	 * @param blocked True to block the period.
	 */
	public void setActivityPeriodBlocked(int period, boolean blocked);
	
	
	
	/**
	 * Adds a period of the command activity.
	 * 
	 * @param periodBegin Begin of the given period.
	 * @param periodEnd End of the given period.
	 * @param blocked Specifies, whether the period is blocked.
	 */
	public void addActivityPeriod(int periodBegin, int periodEnd, boolean blocked);

	
	/**
	 * @param period Period to be checked.
	 * @return True if, and only if, the period is blocked.
	 */
	public boolean isActivityPeriodBlocked(int period);
	
	
	/**
	 * Adds a non-freeze exception day with a given characteristics.
	 * 
	 * @param day Date to be added as the non-freeze day.
	 * @param month Month to be added as the non-freeze day.
	 * @param year Year to be added as the non-freeze day. Not used if the isAnnual is true.
	 * @param isAnnual Specifies, if that particular day repeats each year.
	 */
	public void setExceptionDay(int day, int month, int year, boolean isAnnual);
	
	
	
	/**
	 * Removes a non-freeze exception day with a given characteristics.
	 * 
	 * @param day Date to be removed from the non-freeze day list.
	 * @param month Month to be removed from the non-freeze day list.
	 * @param year Year to be removed from the non-freeze day list. Not used if the isAnnual is true.
	 * @param isAnnual Specifies, if that particular day repeats each year.
	 */
	public void removeExceptionDay(int day, int month, int year, boolean isAnnual);
	

	
	/**
	 * This method returns freeze and non-freeze days.
	 * @return This method returns freeze and non-freeze days.
	 */
	public ExceptionDay[] getAllExceptionDays();
	
	
	/** 
	 * Finds out which tariff plans are available in 
	 * the current country.
	 */
	public String[] getAvailableTariffPlans();

	
	/**
	 * Returns the tariff plan which is set in the service.
	 * @return Current tariff plan 
	 */
	public String getCurrentTariffPlan();

	
	/**
	 * Sets the current TariffPlan to one of those returned by
	 * getAvailableTariffPlans().
	 * 
	 * @throws Exception If an error occures while setting the TariffPlan.
	 */
	public void setCurrentTariffPlan(String plan) throws Exception;
	
	
	/**
	 * @return Returns the power price configuration subpages of the different
	 * custom plans.
	 */
	public ApplicationSubpage[] getCustomPlanSubpages();
}
