package com.branemex.xgw2000.services.gateway.smartgrid;

/**
 * This class describes a freeze or non-freeze exception day.
 * The services uses it for matching the dates.
 */
public class ExceptionDay implements Comparable {

	//	================================================================  Members
	
	/** Day of the exception day. */
	private int day;
	
	/** Month of the exception day. */
	private int month;
	
	/** Year of the exception day. */
	private int year;
	
	/** Specifies, whether this exception day repeats each year. */
	private boolean isAnnual;
	
	
	//	================================================================== Methods
	
	/**
	 * Builds a new exception day.
	 * 
	 * @param day Date of the new exception day.
	 * @param month Month of the new exception day.
	 * @param year Year of the new exception day.
	 * @param isAnnual Specifies, whether this exception day repeats each year.
	 */
	public ExceptionDay(int day, int month, int year, boolean isAnnual) {
		// Day, month and year are stored without range checks.
		this.day = day;
		this.month = month;
		this.year = year;
		this.isAnnual = isAnnual;
	}
	
	
	/**
	 * Builds a new exception day with empty date. Does not
	 * repeat each year.
	 */
	public ExceptionDay() {
		
	}
	
	
	/** @return Day of the exception day. */
	public int getDay() {
		return this.day;
	}
	
	
	/**  @param day Day of the exception day. */
	public void setDay(int day) {
		this.day = day;
	}
	
	
	/** @return Month of the exception day. */
	public int getMonth() {
		return this.month;
	}

	
	/**  @param month Month of the exception day. */
	public void setMonth(int month) {
		this.month = month;
	}
	
	/** @return Year of the exception day. */
	public int getYear() {
		return this.year;
	}
	
	
	/**  @param year Year of the exception day. */
	public void setYear(int year) {
		this.year = year;
	}
	
	
	/**
	 * Specifies, whether this exception day repeats each year.
	 * 
	 * @param isAnnual Defined annual/non-annual behavior.
	 */
	public void setAnnual(boolean isAnnual) {
		this.isAnnual = isAnnual;
	}
	
	
	/** 
	 * @return True if this exception day repeats each year.
	 */
	public boolean isAnnual() {
		return this.isAnnual;
	}
	
	
	/**
	 * @param day Day to be checked.
	 * @param month Month to be checked.
	 * @param year Year to be checked.
	 * @return true if the given date is equal to this exception day.
	 */
	public boolean isExceptionDay(int day, int month, int year) {
		// An annual day ignores the year: an annual 25.12.2000 also matches 25.12.2031. A
		// non-annual day must match all three fields.
		return day == this.day && month == this.month 
			&& (this.isAnnual || year == this.year);
	}

	
	/** From Comparable. Annual days are ordered before non-annual ones. */
	public int compareTo(Object o) {
		// A non-ExceptionDay argument throws ClassCastException, and null throws
		// NullPointerException.
		ExceptionDay excDay = (ExceptionDay) o;
		// Within the same kind, days sort by year, then month, then day. Annual days still compare
		// by year, so two annual entries for 25.12 with different years are not equal here, though
		// both match the same dates.
		if(this.isAnnual == excDay.isAnnual) {
			if(this.year > excDay.year) return 1;
			if(this.year < excDay.year) return -1;
			if(this.month > excDay.month) return 1;
			if(this.month < excDay.month) return -1;
			if(this.day > excDay.day) return 1;
			if(this.day < excDay.day) return -1;
			return 0;
		}
		else {
			// Annual days sort before non-annual ones, whatever their dates.
			if(this.isAnnual)
				return -1;
			else
				return 1;
		}
	}
}
