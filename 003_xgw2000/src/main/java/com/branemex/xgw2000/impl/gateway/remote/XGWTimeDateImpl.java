/*
 * Exposes the gateway's clock settings as a remote service through ControlUnitAdmin, which queries
 * state variables and invokes actions on the time control unit by name. Date and time setters
 * check their arguments first, then pack them into a three-element Integer array that is passed as
 * the action's arguments. Date, time and millisecond reads come from CommonUtils instead of the
 * control unit. NTP settings go through the tracked BranemexTimeService and fall back to a fixed
 * default server. getTimeDateInfo gathers every value into one reused map.
 */
package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.gateway.remote.XGWTimeDate;
import com.branemex.xgw2000.services.common.time.BranemexTimeService;
import com.branemex.xgw2000.services.common.utils.CommonUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.mbs.services.cu.ControlUnitAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Remote facade over the TIME_MANAGER control unit: most getters and setters query or invoke it,
 * while NTP settings go through the BranemexTimeService tracker.
 */
public class XGWTimeDateImpl implements XGWTimeDate {

	/**
	 * Every query and action in this class addresses the control unit with this identifier and
	 * type.
	 */
	private static final String TIME_CU_ID = "com.branemex.xgw2000.impl.common.gwadmin.timemngr.pid";
	private static final String TIME_CU_TYPE = "TIME_MANAGER";
	
	
	/**
	 * Names of state variables and actions on the control unit; is12hformat and timeMaster are
	 * cast to Boolean when read, and gmtOffset is cast to Integer.
	 */
	private static final String CU_IS12HFORMAT = "is12hformat";	
	private static final String CU_SET_TIMEFORMAT = "set12hformat";
	private static final String CU_ISTIMEMASTER = "timeMaster";	
	private static final String CU_SET_TIMEMASTER = "setTimeMaster";
	
	private static final String CU_SET_DATE = "setCurrentDate";
	private static final String CU_SET_TIME = "setTime";
	private static final String CU_SET_GMT_OFFSET = "setGMTOffset";
	private static final String CU_SVAR_GMT_OFFSET = "gmtOffset";
	
	private static final String CU_SYNC_NET_TIME = "syncNetTime";
	
	private static final String CU_SEND_TIME_COMMAND = "sendTimeMasterCommand";
	private static final String CU_SEND_CURRENT_TIME = "sendCurrentTime";
	
	/**
	 * Keys of the map that getTimeDateInfo returns.
	 */
	public static final String IS12HFORMAT = "Is12h";
	public static final String IS_CONNECTED_TO_INTERNET = "IsConnectedToIntenet";
	public static final String DATE="Date";
	public static final String TIME="Time";
	public static final String CURRENT_TIME="CurrentTime";
	public static final String TIME_ZONE = "Timezone";
	public static final String NTP_SERVER_LIST = "NTPServerList";
	public static final String NTP_SERVER = "NTPServer";
	public static final String IS_TIME_MASTER = "IsTimeMaster";
	/**
	 * Days in each month, where index 0 is January; setDate rewrites the February entry each time
	 * it checks a February date.
	 */
	private static final int  MONTH_DAYS[] = 
	{ 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	
	private ControlUnitAdmin cuAdmin;
	private ServiceTracker mTimeTracker;
	/**
	 * getTimeDateInfo creates this map once and then reuses it, so each caller gets the same
	 * instance and a later call overwrites it.
	 */
	private Map map;
	/**
	 * getDate and getTime create these maps once and then overwrite their three entries on each
	 * call.
	 */
	private HashMap currentDate,currentTime;
	
    public XGWTimeDateImpl(ControlUnitAdmin controlUnitAdmin, ServiceTracker mTimeTracker) {
    	
    	cuAdmin = controlUnitAdmin;
    	this.mTimeTracker = mTimeTracker;
    	// The tracker is opened here so that getService in the NTP methods can return the time
    	// service.
    	this.mTimeTracker.open();
    	
    	currentDate = null;
    	currentTime = null;
    }  	
    
    public boolean isConnectedToInternet()
    {
        return CommonUtils.isConnectedToInternet();
    }

	public boolean is12hFormat(){
		// Unboxes the control unit's reply, so a null state variable throws a NullPointerException
		// here.
		Boolean is12hformat = is12hFormatCUValue();
		return is12hformat.booleanValue();		
	}
	
	private Boolean is12hFormatCUValue(){
		return (Boolean)cuAdmin.queryStateVariable(TIME_CU_TYPE, TIME_CU_ID, CU_IS12HFORMAT);
	}
	
	public void set12hFormat(boolean format) throws Exception{
		cuAdmin.invokeAction(TIME_CU_TYPE, TIME_CU_ID, CU_SET_TIMEFORMAT, (format?Boolean.TRUE:Boolean.FALSE));		
	}
	
	public boolean isTimeMaster() {
		Boolean timeMaster = isTimeMasterCUValue();
		return timeMaster.booleanValue();		
	}
	
	private Boolean isTimeMasterCUValue(){
		return (Boolean)cuAdmin.queryStateVariable(TIME_CU_TYPE, TIME_CU_ID, CU_ISTIMEMASTER);
	}	
	
	public void setTimeMaster(boolean timeMaster) throws Exception {
		cuAdmin.invokeAction(TIME_CU_TYPE, TIME_CU_ID, CU_SET_TIMEMASTER, (timeMaster?Boolean.TRUE:Boolean.FALSE));
	}
	
	public void setDate(int day, int month, int year) throws Exception{
	    // Month is zero-based (0 to 11) and day is 1 to 31. Year must be 0 to 99 or at least 1000,
	    // so a three-digit year is refused. The limit for the specific month is checked after
	    // February is adjusted.
	    if( ((day < 1) || (day > 31))
	               || ((year > 99)&&(year < 1000))
	               || (year < 0)
	               || (month > 11)
	               || (month < 0)) {
	            throw new IllegalArgumentException("Incorrect date or year incorrect number of digits!");
	        }


	        // February length depends on the leap year
	        if( 1 == month ) {
	            // Leap rule: a year divisible by 4 gets 29 days, except a century not divisible by
	            // 400. For example, 2024 gives 29, 1900 gives 28 and 2000 gives 29.
	            MONTH_DAYS[1] = 28;
	            if( 0 == (year%4)) {
	                MONTH_DAYS[1] = 29;
	            }
	            if( (0 == (year%100))
	                && (0 != (year%400))) {
	                MONTH_DAYS[1] = 28;
	            }
	        }

	        // For example, day 31 with month 3 (April) fails because MONTH_DAYS[3] is 30.
	        if( day > MONTH_DAYS[month] ) {
	            throw new IllegalArgumentException("Incorrect date!");
	        }

		// The action receives day, month and year in that order.
		Object[] setDateParams = setParams(day, month, year);
		cuAdmin.invokeAction(TIME_CU_TYPE, TIME_CU_ID, CU_SET_DATE, setDateParams);
	}
	
	public Map getDate(){		
		Calendar cal = CommonUtils.getCalendar();
		cal.getTime().setTime(CommonUtils.currentTimeMillis());
		// Month comes back zero-based from Calendar, which matches the month argument of setDate.
		int day=cal.get(Calendar.DAY_OF_MONTH);
		int month=cal.get(Calendar.MONTH);
		int year=cal.get(Calendar.YEAR);
		// Capacity 3 with load factor 1 holds the three entries without rehashing.
		if (null == currentDate) {
			currentDate = new HashMap(3, 1);
		}		
		currentDate.put("Day", Activator.getInteger(day));		
		currentDate.put("Month", Activator.getInteger(month));
		currentDate.put("Year", new Integer(year));		
		return currentDate;
	} 
	
	public void setTime(int hour, int minute, int sec) throws Exception{
		// Hours must be 0 to 23, and minutes and seconds 0 to 59; any other value throws before
		// the control unit is called.
		if ((hour < 0) || hour > 23) {
			throw new IllegalArgumentException("Incorrect time!");
		}
		if ((minute >= 0) && (minute <= 59)) {
			// Keep going.
		} else {
			throw new IllegalArgumentException("Incorrect time!");
		}
		if ((sec >= 0) && (sec <= 59)) {
			// Keep going.
		} else {
			throw new IllegalArgumentException("Incorrect time!");
		}
		Object[] setTimeParams = setParams(hour, minute, sec);
		cuAdmin.invokeAction(TIME_CU_TYPE, TIME_CU_ID, CU_SET_TIME, setTimeParams);
	}
	
	public Map getTime(){		
		// Epoch seconds, shifted by CommonUtils.getOffset only when RemoteHandlerUtils reports
		// Windows. Taking the value modulo 86400 gives the second of the day. For example, 45296
		// gives hour 12 with 2096 seconds left, which is minute 34 and second 56.
		long time = (CommonUtils.currentTimeMillis() + ((RemoteHandlerUtils.isWindows())?CommonUtils.getOffset():0)) / 1000;
        time = time % (24 * 3600);
        int hour = (int)(time / 3600);
        int sec = (int)(time % 3600);
        int minute = sec / 60;
        sec = sec % 60;
		
		if (null == currentTime) {
			currentTime = new HashMap(3, 1);
		}		
		currentTime.put("Hours", Activator.getInteger(hour));		
		currentTime.put("Minutes", Activator.getInteger(minute));
		currentTime.put("Seconds", Activator.getInteger(sec));		
		return currentTime;
	}
	
	public long getCurrentTime(){
		return CommonUtils.currentTimeMillis();
	}
	
	public void setTimezoneOffset(int offset) throws Exception{
		// The offset is sent boxed as the single argument, and getTimezoneOffset reads it back
		// from the gmtOffset state variable.
		cuAdmin.invokeAction(TIME_CU_TYPE, TIME_CU_ID, CU_SET_GMT_OFFSET, new Integer(offset));
	}
	
	public int getTimezoneOffset(){
		Integer currentTimezone = (Integer)cuAdmin.queryStateVariable(TIME_CU_TYPE, TIME_CU_ID, CU_SVAR_GMT_OFFSET);
		return currentTimezone.intValue();		
	}

	/**
	 * This action and the two below take no arguments, so null is passed as the parameters.
	 */
	public void syncNetTime() throws Exception{
		cuAdmin.invokeAction(TIME_CU_TYPE, TIME_CU_ID, CU_SYNC_NET_TIME, null);
	}

	public void sendCurrentTime() throws Exception{
		cuAdmin.invokeAction(TIME_CU_TYPE, TIME_CU_ID, CU_SEND_CURRENT_TIME, null);
	}

	public void activateTimeMaster() throws Exception{
		// Invokes sendTimeMasterCommand; the time-master flag itself is set through setTimeMaster.
		cuAdmin.invokeAction(TIME_CU_TYPE, TIME_CU_ID, CU_SEND_TIME_COMMAND, null);
	}
	
	private Object[] setParams(int first, int second, int third) {
		Object[] paramsObject = new Object[3];
		// The array's order is the action's argument order: the first two values are boxed with
		// Activator.getInteger and the third with a new Integer.
		paramsObject[0] = Activator.getInteger(first); 
		paramsObject[1] = Activator.getInteger(second);
		paramsObject[2] = new Integer(third);
		return paramsObject;
	}
	
	public String getNTPServer()	{
		BranemexTimeService mTimeService = (BranemexTimeService)mTimeTracker.getService();
		// Without a tracked BranemexTimeService, the fallback server is reported and setNTPServer
		// returns false.
		return (null!=mTimeService)?mTimeService.getNTPServer():"pool.ntp.org";
	}
	    
	public boolean setNTPServer(String ntpServer)	{
		BranemexTimeService mTimeService = (BranemexTimeService)mTimeTracker.getService();
		// Returns false when no service is tracked, so callers can tell that the server was not
		// changed.
		return (null!=mTimeService)?mTimeService.setNTPServer(ntpServer):false;
	}
	
	public String[] getNTPServerList()	{
		BranemexTimeService mTimeService = (BranemexTimeService)mTimeTracker.getService();
		// With no service tracked, returns a one-element list holding the same default that
		// getNTPServer reports.
		return (null!=mTimeService)?mTimeService.getNTPServerList():new String[]{"pool.ntp.org"};
	}
	
	public Map getTimeDateInfo() {
		if (map == null) {
			map = new HashMap(15);
		}
		else
		{
			// The map is cleared rather than replaced, so every call returns the same object.
			map.clear();
		}

		// Boolean values are stored straight from the control unit, so a missing state variable
		// gives a null entry instead of an exception.
		map.put(IS12HFORMAT,is12hFormatCUValue());
		map.put(IS_CONNECTED_TO_INTERNET, (isConnectedToInternet()?Boolean.TRUE:Boolean.FALSE));
		// DATE and TIME hold the shared currentDate and currentTime maps themselves, not copies.
		map.put(DATE, getDate());
		map.put(TIME, getTime());
		map.put(CURRENT_TIME, new Long(getCurrentTime()));
		map.put(TIME_ZONE,new Integer(getTimezoneOffset()));	
		map.put(NTP_SERVER_LIST,getNTPServerList());
		map.put(NTP_SERVER,getNTPServer());
		map.put(IS_TIME_MASTER,isTimeMasterCUValue());				
		
		return map;
	}
}
