/*
 * Links one device state variable to an ordered list of conditions taken from a load profile. Each
 * calculation reads the variable once and applies every matching condition in array order, so each
 * one works on the result of the one before. Duration and level are computed separately, and each
 * method considers only the conditions for its own property.
 */
package com.branemex.xgw2000.impl.gateway.smartgrid.profile;

import org.mbs.services.cu.ControlUnit;

/**
 * 
 * Impact represents internal structure to hold often calculations or attributes used to check impacts
 *
 */
public class ImpactDefinition {

	private String stateVar;
	private ConditionDefinition[] conditions;


	/**
	 * The state variable name is trimmed, so a null name throws NullPointerException. A null
	 * conditions array means the variable has no effect.
	 */
	public ImpactDefinition(String stateVar, ConditionDefinition[] conditions) {
		this.stateVar = stateVar.trim();
		this.conditions = conditions;
	}

	/**
	 * Example: starting from 60, a matching PERCENTS 50 gives 30, and a following matching ADD 10
	 * gives 40. A result of 0 stops evaluation at once.
	 */
	public int calculateDuration(int currentValue, ControlUnit deviceCu) {
		int current = currentValue;
		Object value = deviceCu.queryStateVariable(stateVar);

		if (conditions != null) {
			for (int i=0; i<conditions.length; i++) {
				if (conditions[i].isConditionSatisfied(value) && conditions[i].getPropertyType() == ConditionDefinition.PROPERTY_DURATION) {
					int tmp = conditions[i].getDurationValue(current, deviceCu);
					if (tmp == 0) { // check for zero duration this means that cycle is cancelled and no futher conditions will be checked
						return 0;
					}
					else {
						current = tmp;
					}
				}
			}
		}

		return current;
	}

	/**
	 * When several level conditions match, the last one in the array decides the level.
	 */
	public String getLevel(String currentLevel, ControlUnit deviceCu) {
		String current = currentLevel;
		Object value = deviceCu.queryStateVariable(stateVar);

		if (conditions != null) {
			for (int i=0; i<conditions.length; i++) {
				if (conditions[i].isConditionSatisfied(value) && conditions[i].getPropertyType() == ConditionDefinition.PROPERTY_LEVEL) {
					current = conditions[i].getLevelValue(current);
				}
			}
		}

		return current;
	}

	public String toString() {
		StringBuffer b = new StringBuffer(); 

		b.append("  --- Start Impact ---");
		b.append("\n\r" + "  State Variable: " + stateVar);
		b.append("\n\r");
		if (conditions != null) {
			for (int i=0; i<conditions.length; i++) {
				b.append(conditions[i].toString());
				b.append("\n\r");
			}
		}
		b.append("  --- End Impact ---");

		return b.toString();
	}
}
