/*
 * Turns the configured tariff and activity schedules into a cost figure for running a device
 * program from a given start minute. getDayType classifies a day as 1 (exception day or weekend)
 * or 0, and in manual mode that type selects the tariff boundaries. getTariffShiftPeriods lists
 * the tariff plan in force at each boundary between a start and an end minute, and reaches into
 * the next day's schedule when the end is 1440 or more. getProgramWeight takes such a list,
 * rejects starts that isBlocked finds overlapping a blocked activity period, and sums load times
 * tariff weight over the program's periods. All methods share one Calendar and Date as scratch
 * state, so calls from several threads at once would interfere.
 */
package com.branemex.xgw2000.impl.gateway.smartgrid;

import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.branemex.xgw2000.services.gateway.smartgrid.DeviceLoadPeriod;
import com.branemex.xgw2000.services.gateway.smartgrid.DeviceLoadProfile;
import com.branemex.xgw2000.services.gateway.smartgrid.ExceptionDay;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class SmartGridShiftImpl
{
	private SmartGridConfigImpl smartGridConfig;
	/**
	 * Scratch objects that each time-reading method resets before use; their contents do not carry
	 * meaning between calls.
	 */
	private Calendar calendar = Calendar.getInstance();
	private Date date = new Date();
	
	protected SmartGridShiftImpl(SmartGridConfigImpl smartGridConfig)
	{
		this.smartGridConfig = smartGridConfig;
	}
	
	/**
	 * @return day type of the current day
	 */
	protected int getCurrentDayType()
	{
		int day = getDayType(CommonUtils.currentTimeMillis());
		if (SmartGridActivator.DEBUG) System.out.println("Current day type is " + day);
		return day;
	}
	
	/**
	 * @param aTime
	 * @return day type: 1 for exception days and weekends, 0 otherwise
	 */
	protected int getDayType(long aTime)
	{
		date.setTime(aTime);
		calendar.setTime(date);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int m = calendar.get(Calendar.MONTH);
		int y = calendar.get(Calendar.YEAR);
		// An exception day returns 1 before the weekday is checked, so it wins even on a weekday;
		// a null list skips straight to the weekend test.
		ExceptionDay[] dDays = smartGridConfig.getAllExceptionDays();
		if (dDays != null)
		{
			for (int i = 0; i < dDays.length; i++)
			{
				if (dDays[i].isExceptionDay(day, m, y))
					return 1;
			}
		}
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		return ((dayOfWeek == Calendar.SATURDAY) || (dayOfWeek == Calendar.SUNDAY)) ? 1 : 0;
	}

	/**
	 * @param timeInMins 
	 * @return true if the start time is on next day, false otherwise
	 */
	protected boolean isNextDay(int timeInMins)
	{
		// Compares against the current minute of the day; a time equal to now does not count as
		// next day.
		return (currentTimeMinutes() > timeInMins);
	}

	/**
	 * @param startTime
	 * @param endTime
	 * @return an array with shift periods
	 */
	protected ShiftPeriod[] getTariffShiftPeriods(int startTime, int endTime)
	{
		int toAdd = 0;
		// Times are minutes from today's midnight; an end of 1440 or later lies on the next day,
		// whose boundaries are shifted by toAdd so the whole list stays on one time scale.
		boolean nextDay = (endTime >= 1440);
		if (nextDay) toAdd = 1440;
		Vector data = new Vector(4, 3);
		ShiftPeriod[] toReturn;
		// Manual mode picks boundaries by today's day type, while custom mode passes the fixed
		// code 2 for today and 4 for the next day.
		int type = getCurrentDayType();
		//Get all time moments for the tariff plans for now
		int[] tariffTimes = smartGridConfig.isManualPlan() ? smartGridConfig.getManualModeTariffPeriods(type) : smartGridConfig.getCustomModeTariffPeriods(2);
		//Get start and end index in the array with time moments
		int tempIndStart = tariffTimes.length;
		int tempIndEnd = 0;
		// tempIndStart becomes the first boundary not before startTime, so the boundary at
		// tempIndStart - 1 holds the plan in force at the start; a start of 0 leaves it at
		// tariffTimes.length.
		if (startTime > 0)
		{
			for(int i = 0; i < tariffTimes.length; i++)
			{
				if (startTime <= tariffTimes[i])
				{
					tempIndStart = i;
					break;
				}
			}
		}
		if (!nextDay)
		{
			// tempIndEnd is the first boundary after endTime, or tariffTimes.length when endTime
			// is at or past the last boundary.
			for(int j = 0; j < tariffTimes.length; j++)
			{
				if (endTime < tariffTimes[j])
				{
					tempIndEnd = j;
					break;
				}
			}
			if (endTime >= tariffTimes[tariffTimes.length - 1])
			{
				tempIndEnd = tariffTimes.length;
			}
			//One shift period:
			if (tempIndStart == tempIndEnd)
			{
				// Equal indexes mean no boundary lies inside the range, so a single period at
				// startTime, priced with the plan in force there, covers it.
				return new ShiftPeriod[]{
						new ShiftPeriod(startTime, smartGridConfig.isManualPlan() ?
										smartGridConfig.getManualModeTariffPlan(startTime == 0 ? 0 : (tariffTimes.length == 1) ? 0 : tariffTimes[tempIndStart - 1], type) :
										smartGridConfig.getCustomModeTariffPlan(startTime == 0 ? 0 : (tariffTimes.length == 1) ? 0 : tariffTimes[tempIndStart - 1], 2)
								)
						};
			}
		}		
		//Another day. Get the time moments for the tariff plans for the next day
		if (nextDay)
		{
			// Checks the day type of the next calendar day.
			date.setTime(CommonUtils.currentTimeMillis());
			calendar.setTime(date);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			// getDayType resets the shared calendar itself; the added day only supplies the
			// millisecond value used to get tomorrow's type.
			int textType = getDayType(calendar.getTimeInMillis());
			int[] nonTariffTimes = smartGridConfig.isManualPlan() ? smartGridConfig.getManualModeTariffPeriods(textType) : smartGridConfig.getCustomModeTariffPeriods(4);
			//For the current day there are all periods between the start time and end of the day.
			//Fill these periods first:
			data.addElement(
					new ShiftPeriod(startTime, smartGridConfig.isManualPlan() ? 
							smartGridConfig.getManualModeTariffPlan(
								startTime == 0 ? 0 : (tariffTimes.length == 1) ? 0 : tariffTimes[tempIndStart - 1], type) : 
							smartGridConfig.getCustomModeTariffPlan(
								startTime == 0 ? 0 : (tariffTimes.length == 1) ? 0 : tariffTimes[tempIndStart - 1], 
								2))
							);
			for (int k = tempIndStart; k < tariffTimes.length; k++)
				data.addElement(
					new ShiftPeriod(tariffTimes[k], smartGridConfig.isManualPlan() ? 
							smartGridConfig.getManualModeTariffPlan(tariffTimes[k], type) : 
							smartGridConfig.getCustomModeTariffPlan(tariffTimes[k], 
								2)
							)
					);
			// Midnight opens tomorrow's part, priced with the plan at tomorrow's first boundary.
			data.addElement(
					new ShiftPeriod(toAdd, smartGridConfig.isManualPlan() ? 
							smartGridConfig.getManualModeTariffPlan(nonTariffTimes[0], textType) : 
							smartGridConfig.getCustomModeTariffPlan(nonTariffTimes[0], 4)
							)
					);
			tempIndEnd = nonTariffTimes.length;
			//Fill periods for neighbor day
			endTime -= 1440;
			// endTime now counts minutes into tomorrow; an end of 1500 becomes 60, and tempIndEnd
			// stops at the boundary just after 60, so only boundaries up to 60 are added.
			for (int l = 1; l < nonTariffTimes.length; l++)
			{
				if (endTime >= nonTariffTimes[l - 1] && endTime < nonTariffTimes[l])
				{
					tempIndEnd = l;
					break;
				}
			}
			if (endTime >= (nonTariffTimes[nonTariffTimes.length - 1]))
			{
				tempIndEnd = nonTariffTimes.length;
			}
			// Each next-day boundary is offset by toAdd (1440) so times keep rising across
			// midnight.
			for (int l = 1; l < tempIndEnd; l++)
				data.addElement(
					new ShiftPeriod(toAdd + nonTariffTimes[l], smartGridConfig.isManualPlan() ? 
							smartGridConfig.getManualModeTariffPlan(nonTariffTimes[l], textType) : 
							smartGridConfig.getCustomModeTariffPlan(nonTariffTimes[l], 
								4)
							)
					);
		}
		else
		{
			if (tempIndStart == (tariffTimes.length))
			{
				return new ShiftPeriod[]{
						new ShiftPeriod(startTime, smartGridConfig.isManualPlan() ?
										smartGridConfig.getManualModeTariffPlan(tariffTimes[tariffTimes.length - 1], type) :
										smartGridConfig.getCustomModeTariffPlan(tariffTimes[tariffTimes.length - 1],
																				2)
										)
				};
			}
			// Example: boundaries {360, 1320}, start 400, end 1400 give tempIndStart 1 and
			// tempIndEnd 2, so the result is (400, plan at 360) followed by (1320, plan at 1320).
			data.addElement(
					new ShiftPeriod(startTime, smartGridConfig.isManualPlan() ? 
							smartGridConfig.getManualModeTariffPlan(startTime == 0 ? 0 : (tariffTimes.length == 1) ? 0 : tariffTimes[tempIndStart - 1], type) :
							smartGridConfig.getCustomModeTariffPlan(startTime == 0 ? 0 : (tariffTimes.length == 1) ? 0 : tariffTimes[tempIndStart - 1], 
								2)
							)
					);
			for (int i = tempIndStart; i < tempIndEnd; i++)
				data.addElement(
					new ShiftPeriod(tariffTimes[i], smartGridConfig.isManualPlan() ? 
							smartGridConfig.getManualModeTariffPlan(tariffTimes[i], type) : 
							smartGridConfig.getCustomModeTariffPlan(tariffTimes[i], 
								2)
							)
					);
		}
		// copyInto fills the typed array in insertion order, which is ascending time.
		toReturn = new ShiftPeriod[data.size()];
		data.copyInto(toReturn);
		return toReturn;
	}
	
	/**
	 * @return minutes elapsed since midnight of the current day
	 */
	protected int currentTimeMinutes()
	{
		date.setTime(CommonUtils.currentTimeMillis());
		calendar.setTime(date);
		// Minutes since midnight in the default time zone; 13:45 gives 825.
		return calendar.get(Calendar.MINUTE) + calendar.get(Calendar.HOUR_OF_DAY) * 60;
	}

	/**
	 * @param startTime
	 * @param progDuration
	 * @return true if time interval is blocked
	 */
	protected boolean isBlocked(int startTime, int progDuration)
	{
		if (SmartGridActivator.RWE_RELEASE) return false;
		int start = startTime;
		int end = start + progDuration;
		boolean second = false;
		// A run past midnight is folded back below 1440 and flagged as second, while startTime
		// keeps the unfolded value for the wrap test below.
		if (end > 1440)
		{
			end -= 1440;
			second = true;
		}
		if (start >= 1440) start -= 1440;
		// The checks treat the array as ascending minute boundaries, each opening a segment up to
		// the next one, whose blocked state is looked up by its starting minute.
		int[] minutesArray = smartGridConfig.getActivityPeriods();
		boolean blocked = smartGridConfig.isActivityPeriodBlocked(minutesArray[0]);
		int curTime = minutesArray[0];
		int nextTime = -1;
		for (int i = 1; i < minutesArray.length; i++)
		{
			nextTime = minutesArray[i];
			if (blocked)
			{
				// A blocked segment rejects the run if the start or end falls inside it, if it
				// lies wholly inside the run, or, for a run crossing midnight, if it begins at or
				// after the start. Example: with 600 to 1200 blocked, a start of 500 with duration
				// 200 ends at 700 inside it, so true.
				if ((curTime <= start && start < nextTime) || (curTime <= end && end < nextTime))
					return true;
				if (start <= curTime && nextTime <= end)
					return true;
				if (second && startTime <= curTime)
					return true;
			}
			curTime = nextTime;
			blocked = smartGridConfig.isActivityPeriodBlocked(curTime);
		}
		// The last boundary's segment runs up to midnight.
		nextTime = 1440;
		blocked = smartGridConfig.isActivityPeriodBlocked(curTime);
		if (blocked)
		{
			if ((curTime <= start && start < nextTime) || (curTime <= end && end < nextTime))
				return true;
			if (second && startTime <= curTime)
				return true;
		}
		return false;
	}

	/**
	 * @param aTariffs
	 * @param profile
	 * @param startTimeMin 
	 * @return device program weight
	 */
	protected int getProgramWeight(ShiftPeriod[] aTariffs, DeviceLoadProfile profile, int startTimeMin)
	{
		// A blocked start gets the largest int as its weight.
		if (isBlocked(startTimeMin, profile.getDuration()))
		{
			return Integer.MAX_VALUE;
		}
		int delim = startTimeMin;
		int indTariffs = 0;
		// indTariffs ends on the last tariff whose time is at or before the start; when no later
		// tariff exists it stays at aTariffs.length, which the >= test below treats as the last
		// tariff.
		for (indTariffs = 0; indTariffs < aTariffs.length; indTariffs++)
		{
			if (startTimeMin < aTariffs[indTariffs].time)
			{
				indTariffs--;
				break;
			}
		}
		boolean noShift = (indTariffs == aTariffs.length);
		DeviceLoadPeriod[] periods = profile.getPeriods();
		int indPeriods = 0;
		boolean inDelimit = true;
		int calculation = 0;
		int temp;
		// Each load period is walked from delim, the current minute, and split at tariff
		// boundaries; each piece adds minutes times (load level + 3) times (tariff level + 4)
		// times 3.
		while (inDelimit)
		{
			// Past the last boundary nothing splits any more, so every remaining period is charged
			// whole, and indPeriods then equals periods.length, which ends the loop.
			if (indTariffs >= aTariffs.length - 1)
			{
				//No need for calculation for all periods.
				//Remaining part of the periods list belongs to the last tariff.
				for (; indPeriods < periods.length; indPeriods++)
				{
					calculation += (periods[indPeriods].getDuration()) * (periods[indPeriods].getLevel() + 3) * (aTariffs[aTariffs.length - 1].level + 4) * 3;
				}
			}
			else
			{	
				//Calculate
				temp = delim + periods[indPeriods].getDuration();
				if (temp < aTariffs[indTariffs + 1].time)
				{
					calculation += (periods[indPeriods].getDuration()) * (periods[indPeriods].getLevel() + 3) * (aTariffs[indTariffs].level + 4) * 3;
					indPeriods++;
					delim = temp;
				}
				else if (temp == aTariffs[indTariffs + 1].time)
				{
					calculation += (periods[indPeriods].getDuration()) * (periods[indPeriods].getLevel() + 3) * (aTariffs[indTariffs].level + 4) * 3;
					indPeriods++;
					indTariffs++;
					delim = temp;
				}
				else
				{
					//The period crosses at least one tariff border
					calculation += (aTariffs[indTariffs + 1].time - delim) * (periods[indPeriods].getLevel() + 3) * (aTariffs[indTariffs].level + 4) * 3;
					// Example: tariffs at 400 (level 1) and 1320 (level 2), start 1300, one
					// 40-minute period at level 0. The 20 minutes before 1320 add 20*3*5*3 = 900,
					// then the last tariff is reached and the other 20 add 20*3*6*3 = 1080, for a
					// weight of 1980.
					delim = aTariffs[indTariffs + 1].time;
					indTariffs++;
					if (indTariffs == aTariffs.length - 1)
					{
						calculation += (temp - delim) * (periods[indPeriods].getLevel() + 3) * (aTariffs[aTariffs.length - 1].level + 4) * 3;
						indPeriods++;
						continue;
					}
					if (indTariffs + 1 < aTariffs.length && temp >= aTariffs[indTariffs + 1].time)
					{
						// A long period may cross several boundaries; each whole tariff span it
						// covers is charged at that tariff's level.
						while((indTariffs + 1 < aTariffs.length) && (temp >= aTariffs[indTariffs + 1].time))
						{
							calculation += (aTariffs[indTariffs + 1].time - delim) * (periods[indPeriods].getLevel() + 3) * (aTariffs[indTariffs].level + 4) * 3;
							delim = aTariffs[indTariffs + 1].time;
							indTariffs++;
						}
					}
					// The rest of the period after the last boundary crossed is charged at the
					// tariff now current.
					calculation += (temp - delim) * (periods[indPeriods].getLevel() + 3) * (aTariffs[indTariffs].level + 4) * 3;
					indPeriods++;
					delim = temp;
				}
			}
			if (indPeriods == periods.length)
			{
				inDelimit = false;
			}
		}
		return calculation;
	}

}
