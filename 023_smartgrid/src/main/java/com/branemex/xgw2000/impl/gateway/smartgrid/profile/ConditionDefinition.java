/*
 * Holds one rule from a load profile: a test on a device state-variable value, plus the action
 * that changes a period's duration or level when the test passes. The constructor parses the
 * condition text first, then the action and then the property name. Bad input ends construction
 * with IllegalArgumentException or NumberFormatException. ImpactDefinition calls
 * isConditionSatisfied and then getDurationValue or getLevelValue, depending on getPropertyType.
 */
package com.branemex.xgw2000.impl.gateway.smartgrid.profile;

import com.branemex.xgw2000.impl.gateway.smartgrid.SmartGridActivator;

import org.mbs.services.cu.ControlUnit;

/**
 * 
 * A condition definition for the profile
 * There are three actions for the duration property - SET, PERCENTS, ADD
 *
 */

public class ConditionDefinition {

	public static final String ACTION_SET = "SET";
	/**
	 * The action codes are single bits, but action only ever holds one of them.
	 */
	public static final int ACTION_SET_MASK = 0x01;
	public static final String ACTION_PERCENTS = "PERCENTS";
	public static final int ACTION_PERCENTS_MASK = 0x02;
	public static final String ACTION_ADD = "ADD";
	public static final int ACTION_ADD_MASK = 0x04;
	public static final int CONDITION_EQUALS = 0;
	public static final int CONDITION_BIGGER = 1;
	public static final int CONDITION_SMALLER = 2;
	public static final int CONDITION_RANGE = 3;
	public static final int CONDITION_DIFFERENT = 4;

	public static final String PROPERTY_DURATION_NAME = "duration";
	public static final int PROPERTY_DURATION = 0;
	public static final String PROPERTY_LEVEL_NAME = "level";
	public static final int PROPERTY_LEVEL = 1;

	/**
	 * min and max are set only for CONDITION_RANGE.
	 */
	private int min;
	private int max;
	private int condition;
	/**
	 * This is -1 for boolean and range conditions, whose comparison values live in other fields.
	 */
	private int conditionValue;
	private boolean conditionValueBoolean;
	private boolean isConditionBoolean = false;

	private int action;
	private int property;
	/**
	 * The raw property value. It can be an integer, a "$name" state variable for durations, or a
	 * level name for levels.
	 */
	private String setValue;
	private String rawValue;

	public ConditionDefinition(String value, String action, String property, String propertyValue) throws Exception {
		parseConditionValue(value);
		parseAction(action);
		parseProperty(property);
		this.setValue = propertyValue;
	}

	private void parseProperty(String propertyStr) throws Exception {
		if (PROPERTY_DURATION_NAME.equalsIgnoreCase(propertyStr)) {
			property = PROPERTY_DURATION;
		}
		else if (PROPERTY_LEVEL_NAME.equalsIgnoreCase(propertyStr)) {
			property = PROPERTY_LEVEL;
		}
		else
			throw new IllegalArgumentException("Incorrect condition property: " + propertyStr);
	}

	private void parseAction(String actionStr) throws Exception {
		if (ACTION_ADD.equalsIgnoreCase(actionStr)) {
			action = ACTION_ADD_MASK;
		}
		else if (ACTION_SET.equalsIgnoreCase(actionStr)) {
			action = ACTION_SET_MASK;
		}
		else if (ACTION_PERCENTS.equalsIgnoreCase(actionStr)) {
			action = ACTION_PERCENTS_MASK;
		}
		else
			throw new IllegalArgumentException("Incorrect action: " + actionStr);
	}

	/**
	 * Examples: "true" gives a boolean equality, "15" or "=15" give equals 15, ">30" gives bigger
	 * than 30, "!0" gives different from 0, and "[10-20]" gives a range from 10 to 20. A range is
	 * split at its first '-'. A leading space or sign matches none of these forms and is rejected.
	 */
	private void parseConditionValue(String value) throws Exception {
		if (value == null || value.length() == 0) {
			throw new IllegalArgumentException("Incorrect condition value: " + value);
		}

		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			condition = CONDITION_EQUALS; // This is only for boolean values
			isConditionBoolean = true;
			conditionValue = -1;
			conditionValueBoolean = value.equalsIgnoreCase("true");
		}
		else {
			if (isEquals(value)) {
				condition = CONDITION_EQUALS;
				conditionValue = Integer.parseInt(value.charAt(0) == '=' ? value.substring(1) : value);
			}
			else {
				if (value.charAt(0) == '>') {
					condition = CONDITION_BIGGER;
					conditionValue = Integer.parseInt(value.substring(1));
				}
				else if (value.charAt(0) == '<') {
					condition = CONDITION_SMALLER;
					conditionValue = Integer.parseInt(value.substring(1));
				}
				else if (value.charAt(0) == '!') {
					condition = CONDITION_DIFFERENT;
					conditionValue = Integer.parseInt(value.substring(1));
				}
				else if (value.charAt(0) == '[' && value.charAt(value.length()-1) == ']') {
					condition = CONDITION_RANGE;
					conditionValue = -1;
					
					int index = value.indexOf('-');
					if (index == -1) {
						throw new IllegalArgumentException("Incorrect condition interval: " + value);
					}
					min = Integer.parseInt(value.substring(1, index));
					max = Integer.parseInt(value.substring(index+1, value.length()-1));
				}
				else {
					throw new IllegalArgumentException("Unknown condition value or operation: " + value);
				}
			}
		}
		rawValue = value;
	}

	/**
	 * A condition counts as an equality when it starts with '=' or with a digit.
	 */
	private boolean isEquals(String value) {
		char ch = value.charAt(0);
		return (ch == '=' || (ch>='0' && ch<='9'));
	}

	/**
	 * A value of the wrong type, or a null value, throws inside the switch and is logged, and the
	 * condition then counts as not satisfied. A range excludes min and includes max, so [10-20]
	 * rejects 10 and accepts 11 and 20.
	 */
	public boolean isConditionSatisfied(Object value) {
		try {
			switch (condition) {
				case CONDITION_DIFFERENT: {
					int valueToCheck = ((Number)value).intValue();
					return valueToCheck != conditionValue;
				}
				case CONDITION_EQUALS: {
					if (isConditionBoolean) {
						boolean valueToCheck = ((Boolean)value).booleanValue();
						return valueToCheck == conditionValueBoolean;
					}
					else {
						int valueToCheck = ((Number)value).intValue();
						return valueToCheck == conditionValue;						
					}
				}
				case CONDITION_BIGGER: {
					int valueToCheck = ((Number)value).intValue();
					return valueToCheck > conditionValue;
				}
				case CONDITION_SMALLER: {
					int valueToCheck = ((Number)value).intValue();
					return valueToCheck < conditionValue;
				}
				case CONDITION_RANGE: {
					int valueToCheck = ((Number)value).intValue();
					return valueToCheck > min && valueToCheck <= max;
				}
				default:
					return false;
			}
		}
		catch (Throwable t) {
			SmartGridActivator.log.error("[SmartGrid]Exception while checking condition value: " + t, t);
			return false; // wrong type for value
		}
	}

	public int getPropertyType() {
		return property;
	}

	/**
	 * Only a level condition replaces the level, and it always replaces it with the raw setValue.
	 */
	public String getLevelValue(String currentValue) {
		if (property == PROPERTY_LEVEL)
			return setValue;
		else
			return currentValue;
	}

	/**
	 * The operand is either the literal setValue or, when setValue is "$name", that state variable
	 * read from the device; an empty setValue or a null state variable leaves the duration
	 * unchanged. SET returns the operand as it is. PERCENTS 50 on 120 gives 60, using integer
	 * division, so 33 on 10 gives 3. ADD 10 on 120 gives 130.
	 */
	public int getDurationValue(int currentDuration, ControlUnit deviceCu) {
		if (setValue == null || setValue.length() == 0)
			return currentDuration;

		int value;
		if (setValue.charAt(0) == '$') {
			Number n = (Number)deviceCu.queryStateVariable(setValue.substring(1));
			if (n == null)
				return currentDuration;
			value = n.intValue();
		}
		else
			value = Integer.parseInt(setValue);

		switch (action) {
			case ACTION_PERCENTS_MASK:
				value = (value*currentDuration)/ 100;
				break;
			case ACTION_ADD_MASK:
				value = value + currentDuration;
				break;	
		}
		return value;
	}

	/**
	 * Produces a multi-line debug dump with "\n\r" separators. Action names are printed from the
	 * mask values, not from the original text.
	 */
	public String toString() {
		StringBuffer b = new StringBuffer(); 

		b.append("    --- Start Condition ---");
		b.append("\n\r" + "    Condition: ");
		switch (condition) {
			case CONDITION_BIGGER:
				b.append('>');
				break;
			case CONDITION_EQUALS:
				b.append('=');
				break;
			case CONDITION_SMALLER:
				b.append('<');
				break;
			case CONDITION_RANGE:
				b.append("[ ]");
				break;
			case CONDITION_DIFFERENT:
				b.append('!');
				break;
		}
		if (condition == CONDITION_RANGE)
			b.append("\n\r" + "    Range : [" + min + " - "+ max + "]");
		b.append("\n\r" + "    Raw Value: " + rawValue);
	
		b.append("\n\r" + "    Action: ");
		switch (action) {
			case ACTION_SET_MASK:
				b.append("SET");
				break;
			case ACTION_PERCENTS_MASK:
				b.append("PERCENTS");
				break;
			case ACTION_ADD_MASK:
				b.append("ADD");
				break;
		}
		b.append("\n\r" + "    Set Value: " + setValue);

		b.append("\n\r");
		b.append("    --- End Condition ---");

		return b.toString();
	}

}
