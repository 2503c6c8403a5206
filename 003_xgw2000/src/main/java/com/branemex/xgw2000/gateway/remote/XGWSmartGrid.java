package com.branemex.xgw2000.gateway.remote;

import java.util.Map;

/**
 * This is the interface for smart grid settings.
 */

public interface XGWSmartGrid {
  /**
   * Returns the all available tariff plans.
   * @return all available tariff plans.
   */
  Map[] getAvailableTariffPlans();

  /**
   * Returns the current tariff plan.
   * @return the current Tariff plan.
   */
  String getCurrentTariffPlan();

  /**
   * Sets current tariff plan.
   * @param tariffPlan the new tariff plan.
   * @throws Exception exception.
   */
  void setCurrentTariffPlan(String tariffPlan) throws Exception;

  /**
   * Returns all exceptional days.
   * @return an array containing all exceptional days.
   */
  Map[] getAllExceptionDays();

  /**
   * Adds an exception day.
   * @param year The year.
   * @param month The month.
   * @param day The day.
   * @param overwrite true if overwrite.
   */
  void addExceptionDay(int year, int month, int day, boolean overwrite);

  /**
   * Removes an exception day.
   * @param year The year.
   * @param month The month.
   * @param day The day.
   * @param overwrite true if overwrite.
   */
  void removeExceptionDay(int year, int month, int day, boolean overwrite);

  /**
   * Returns if smart grid enviroments are active.
   * @return True if smart grid enviroments are active.
   */
  boolean isSmartGridActive();

  /**
   * Makes smart grid enviroments active.
   * @param active true if smart grid is active.
   */
  void setSmartGridActive(boolean active);

  /**
   * Gets all the activity periods.
   * @return an array containing the activity periods.
   */
  Map[] getActivityPeriods();

  /**
   * Adds e new activity period.
   * @param from The starting date.
   * @param to The ending date.
   * @param overwrite true if overwrite.
   * @return an array containing all the activity periods.
   */
  Map[] addActivityPeriod(int from, int to, boolean overwrite);

  /**
   * Removes the activity period given by the id.
   * @param id the id of the activity period to be removed.
   * @return an array containing the response of the hostobject containing success to removal.
   */
  Map[] removeActivityPeriod(int id);

  /**
   * Sets the given activity period to active.
   * @param id the id of the activity period.
   * @return an array containing the response of the hostobject containing success to activation.
   */
  Map[] setActivityPeriod(int id, boolean overwrite);

  /**
   * Returns all tariff periods in a matrix of  Kind X Period X MapIntMap, where the maps contain the
   * start and the end time of a day tariff period,
   * @param kind 0 for peak time & 1 for low time tariff.
   * @return an array containing the all tariff periods.
   */
  Map[] getManualModeTariffPeriods(int kind);

  /**
   * Sets the tairff plan of the specific period.
   * @param kind 0 for peak time & 1 for low time tariff.
   * @param period the index of the period to be set in the matrix.
   * @param tariffplan the tariff plan to be set.
   * @return an array containing the hostobjects response of the action.
   */
  Map[] setManualModeTariffPlan(int kind, int period, int tariffplan);

  /**
   * Returns the tariff plan of the specific period.
   * @param kind 0 for peak time & 1 for low time tariff.
   * @param period the index of the period to be set in the matrix.
   * @return the index of the tariff plan of the specific period.
   */
  int getManualModeTariffPlan(int kind, int period);

  /**
   * Adds a manual mode tariff period.
   * @param kind 0 for peak time & 1 for low time tariff.
   * @param id the index of the period to be added in the matrix.
   * @param from the start time of the period interval.
   * @param to the end time of the period interval.
   * @return an array containing the hostobjects response of the action.
   */
  Map[] addManualModeTariffPeriod(int kind, int id, int from, int to);

  /**
   * Removes manual mode tariff period.
   * @param kind 0 for peak time & 1 for low time tariff.
   * @param periodId the index of the period to be removed from the matrix.
   * @return an array containing the hostobjects response of the action.
   */
  Map[] removeManualModeTariffPeriod(int kind, int periodId);

  /**
   * Returns the tariff plan of the custom period.
   */
  int getCustomModeTariffPlan(int id, int index);

  /**
   * Returns the custom period.
   */
  Map[] getCustomModeTariffPeriods(int index);

  /**
   * Returns whether smart grid is in manual mode.
   * @return true if smart grid is in manual mode.
   */
  boolean isManualMode();

  /**
   * Returns the current smart grid enabled devices.
   */
  Map[] getCurrentDevices();

  /**
   * Returns the smart start logs for devices.
   * @return an array containing the smart start logs of this device.
   */
  Map[] getSmartStartDeviceLogs();
}
