/*
 * Holds one state variable's display settings and turns its raw string value into display text.
 * The constructor accepts a null formatting or one of seven tokens and rejects anything else.
 * formatValue branches on that token to format times and temperatures, look up program names or
 * resolve a resource key, and otherwise returns the value unchanged. getValueName separately maps
 * a raw value to a name through the value pairs. The filter, line, type attribute and group are
 * only stored and returned.
 */
package com.branemex.xgw2000.impl.homebus.admin;

import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.branemex.xgw2000.services.gateway.utils.OvenNamesUtils;

import java.util.Locale;

public class FieldDefinition {
	/**
	 * The constructor stores type without checking it against these codes.
	 */
	public final static int STRING = 1;
	public final static int LONG = 2;
	public final static int INTEGER = 3;
	public final static int SHORT = 4;
	public final static int CHARACTER = 5;
	public final static int BYTE = 6;
	public final static int DOUBLE = 7;
	public final static int FLOAT = 8;
    public final static int BOOLEAN   = 11;
	
	public final static String FORMATTING_TIME = "&time;";
	public final static String FORMATTING_DATE = "&date;";
	public final static String FORMATTING_TEMPERATURE = "&temperature;";
	public final static String FORMATTING_AUTOMATIC = "&automatic;";
	public final static String FORMATTING_OWN_PROGRAM = "&own;";
	public final static String FORMATTING_TIME_MILLIS = "&timemillis;";
    public final static String FORMATTING_PATTERN = "&pattern;";
	
	private String statevarID;
	private String statevarName;
	private int type;
	private String formatting;
	private ValuePair[] pairs;
	private LDAPSearch filter;
	private String line;
	private String typeAtr;
	private String group;
    private String pattern;
	
	public FieldDefinition(String statevarID, String statevarName, int type, String formatting, ValuePair[] pairs, LDAPSearch svarFilter, String line, String typeAtr, String group, String pattern) {
		this.statevarID = statevarID;
		this.statevarName = statevarName;
		this.type = type;
		this.formatting = formatting;
		// Throws only for a non-null formatting matching none of the seven tokens; equals is
		// case-sensitive, so "&Time;" is rejected.
		if (formatting != null)
			if (!formatting.equals(FORMATTING_TIME))
				if (!formatting.equals(FORMATTING_DATE))
					if (!formatting.equals(FORMATTING_TEMPERATURE))
						if (!formatting.equals(FORMATTING_AUTOMATIC))
							if (!formatting.equals(FORMATTING_OWN_PROGRAM))
	                            if (!formatting.equals(FORMATTING_TIME_MILLIS))
	                                if (!formatting.equals(FORMATTING_PATTERN))
	                                    throw new IllegalArgumentException("illegal formatting: " + formatting + ", for statevar: " + statevarID);
		this.pairs = pairs;
		this.filter = svarFilter;
		this.line = line;
		this.typeAtr = typeAtr;
		this.group = group;
        // A null pattern becomes empty, so the pattern branch of formatValue never builds a key
        // containing "null".
        this.pattern = (pattern != null) ? pattern : "";
	}
	
	
	public String getStatevarID() {
		return this.statevarID;
	}

	public String getStatevarName() {
		return statevarName;
	}

	public int getType() {
		return type;
	}

	public String getFormatting() {
		return formatting;
	}
	
	/**
	 * Returns the name of the first pair whose value equals value, or null when pairs is null or
	 * nothing matches.
	 */
	public String getValueName(String value) {
		if (this.pairs != null) {
			for (int i = 0; i < this.pairs.length; i++) {
				if (value.equals(this.pairs[i].getValue()))
					return this.pairs[i].getName();
			}
		}
		
		return null;
	}
	
	/**
	 * The String type parameter shadows the int field and is what the program-name lookups
	 * receive.
	 */
	public String formatValue(String value, String type, String id, String softVer, Locale locale, String[] resourceTypes) {
		if (this.formatting != null) {
			if (this.formatting.equals(FORMATTING_TIME)) {
				// Non-numeric input throws NumberFormatException; the same holds for the
				// millisecond branch.
				int time = Integer.parseInt(value);
				return HomebusAppliance.getRelativeTimeString(time);
			}
            else if (this.formatting.equals(FORMATTING_TIME_MILLIS)) {
                // truncate to whole seconds
                long time = Long.parseLong(value)/1000L;
                // For example, 90500 becomes 90 and is passed on as 90000, dropping the 500 ms
                // remainder.
                return GWUtils.formatTime(time * 1000L);
            }
			else if (this.formatting.equals(FORMATTING_TEMPERATURE)) {
				// No unit conversion: "21" becomes "21 °C".
				return value + " \u00b0" + "C";
			}
			else if (this.formatting.equals(FORMATTING_AUTOMATIC)) {
				return OvenNamesUtils.getAutomaticProgramName(Activator.resourceProvider, type, id, value, softVer, locale);
			}
			else if (this.formatting.equals(FORMATTING_OWN_PROGRAM)) {
				String name = OvenNamesUtils.getOwnProgramName(type, id);
				// A single space stands in for a missing name, so this branch never returns null.
				if (name == null) name = " ";
				return name;
			}
            else if (this.formatting.equals(FORMATTING_PATTERN)) {
                // The key is the pattern prefix followed by the raw value, e.g. "mode." and "3"
                // give "mode.3".
                return Activator.resourceProvider.getString(resourceTypes, this.pattern + value, locale);
            }
		}
		
		// Also reached for "&date;", which has no branch, so date values pass through unformatted.
		return value;
	}
	
	public String toString() {
		// Pairs, filter, line, typeAtr, group and pattern are left out of this text.
		return "FieldDefinition[id:\"" + this.statevarID + "\";name:\"" + this.statevarName + "\";type:\"" + this.type + "\";format:\"" + this.formatting + "\"]";
	}


	public LDAPSearch getFilter() {
		return this.filter;
	}
	
	public String getLine() {
		return this.line;
	}
	
	public String getTypeAtr() {
		return this.typeAtr;
	}
	
	public String getGroup() {
		return this.group;
	}
}
