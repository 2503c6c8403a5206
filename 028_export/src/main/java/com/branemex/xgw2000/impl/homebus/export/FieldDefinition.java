/*
 * Holds one exported field's definition (state variable ID, display name, attribute type, optional
 * format, value-to-name pairs and an optional if filter) and turns raw state values into display
 * text. The constructor limits the format to a fixed set of names, and formatValue picks a
 * conversion by that format, returning the value unchanged when no format is set.
 */
package com.branemex.xgw2000.impl.homebus.export;

import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.branemex.xgw2000.services.gateway.utils.OvenNamesUtils;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Locale;

import org.mbs.services.cu.ControlUnit;
import org.osgi.service.metatype.AttributeDefinition;

public class FieldDefinition {
	/**
	 * Type codes are the OSGi AttributeDefinition constants, so they compare directly with
	 * metatype attribute types.
	 */
	public static final int STRING = AttributeDefinition.STRING;
	public static final int LONG = AttributeDefinition.LONG;
	public static final int INTEGER = AttributeDefinition.INTEGER;
	public static final int SHORT = AttributeDefinition.SHORT;
	public static final int CHARACTER = AttributeDefinition.CHARACTER;
	public static final int BYTE = AttributeDefinition.BYTE;
	public static final int DOUBLE = AttributeDefinition.DOUBLE;
	public static final int FLOAT = AttributeDefinition.FLOAT;
	public static final int BOOLEAN = AttributeDefinition.BOOLEAN;
	
	public static final String FORMATTING_TIME = DefinitionXMLParser.TIME;
	public static final String FORMATTING_RAW_TIME = DefinitionXMLParser.RAW_TIME;
	public static final String FORMATTING_MILLIS_TIME = DefinitionXMLParser.MILLIS_TIME;
	public static final String FORMATTING_DATE = DefinitionXMLParser.DATE;
	public static final String FORMATTING_TEMPERATURE = DefinitionXMLParser.TEMPERATURE;
	public static final String FORMATTING_AUTOMATIC = DefinitionXMLParser.AUTOMATIC;
	public static final String FORMATTING_OWN_PROGRAM = DefinitionXMLParser.OWN_PROGRAM;
	public static final String FORMATTING_ADVICE_INFO = DefinitionXMLParser.ADVICE_INFO;
	public static final String FORMATTING_PATTERN = DefinitionXMLParser.PATTERN;
	
	
	/**
	 * State variable names queried from the control unit for the advice-info remaining time.
	 */
	public static final String CU_REMAINING_TIME_STEP_MW = "remainingTimeStepMicrowave";
	public static final String CU_OLD_REMAINING_TIME_STEP_MW = "oldRemainingTimeStepMicrowave";
	
	private String statevarID;
	private String statevarName;
	private int type;
	private String formatting;
	
	private ValuePair[] pairs;
	
	private LDAPSearch filter;
	private String line;
	private String typeAtr;
	private String group;
	private boolean raw = false;
	private String pattern;
	private ControlUnit controlUnit;
	
	private ResourceProvider resourceProvider;

	/**
	 * A non-null formatting outside the nine recognised names is refused here, so formatValue
	 * never meets an unknown format. A null pattern becomes an empty string, so pattern lookups
	 * then use the bare value as key.
	 */
	public FieldDefinition(String statevarID, String statevarName, int type, String formatting, ValuePair[] pairs,
			LDAPSearch filter, String line, String typeAtr, String group, boolean raw, String pattern) {
		this.statevarID = statevarID;
		this.statevarName = statevarName;
		this.type = type;
		this.formatting = formatting;
		
		if (formatting != null && !formatting.equals(FORMATTING_TIME) && !formatting.equals(FORMATTING_RAW_TIME) && !formatting.equals(FORMATTING_MILLIS_TIME) && !formatting.equals(FORMATTING_DATE)
			&& !formatting.equals(FORMATTING_TEMPERATURE)
			&& !formatting.equals(FORMATTING_AUTOMATIC)
			&& !formatting.equals(FORMATTING_OWN_PROGRAM)
			&& !formatting.equals(FORMATTING_ADVICE_INFO)
			&& !formatting.equals(FORMATTING_PATTERN)) {
			
			throw new IllegalArgumentException("illegal formatting: " + formatting + ", for statevar: " + statevarID);
		}
		
		this.pairs = pairs;
		
		this.filter = filter;

		
		this.line = line;
		this.typeAtr = typeAtr;
		this.group = group;
		
		this.raw = raw;
		this.pattern = (pattern==null) ? "" : pattern;

	}

	public void setControlUnit(ControlUnit controlUnit) {
		this.controlUnit = controlUnit;
	}
	
	public void setResourceProvider(ResourceProvider provider) {
		this.resourceProvider = provider;
	}
	
	public String getStatevarID() {
		return statevarID;	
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
	 * Linear search of the pairs for an equal value, returning its name; null when there are no
	 * pairs or no match. value must be non-null whenever pairs exist.
	 */
	public String getValueName(String value) {
		if (pairs != null) {
			for (int i = 0; i < pairs.length; i++) {
				if (value.equals(pairs[i].getValue())) {
					return pairs[i].getName();
				}
			}
		}
		return null;
	}
	
	/**
	 * Branches on the format set at construction; the ADVICE_INFO branch uses the resourceProvider
	 * and controlUnit passed in, not the fields. DATE has no branch, so such values, like
	 * unformatted ones, come back unchanged.
	 */
	public String formatValue(String value, boolean offset, String type, String id, String softVer, Locale locale, String[] resourceTypes, ResourceProvider resourceProvider, ControlUnit controlUnit) {
		if (formatting != null) {
			if (formatting.equals(FORMATTING_RAW_TIME)) {
				// The value counts minutes: 125 gives 2:05h, the minutes padded to two digits.
				int time = (int) Integer.parseInt(value);
				
				int h = (int) (time/60);
				int m = (int) (time%60);
				return h + ":" + ((m<10) ? "0" + m : String.valueOf(m)) + "h";
				
			}
			if (formatting.equals(FORMATTING_MILLIS_TIME)) {
				// Removes CommonUtils.getOffset() from the millisecond value before formatting.
				long millis = Long.parseLong(value) - CommonUtils.getOffset(); 
				return (offset ? GWUtils.formatTimeOffset(millis, offset) : GWUtils.formatTime(millis)) + "h";
			}
			if (formatting.equals(FORMATTING_TIME)) {
				int time = (int) Integer.parseInt(value);
				// Minutes converted to milliseconds, less the same offset as the millisecond
				// format.
				long millis = (long) (time * 60 * 1000) - CommonUtils.getOffset();
				
				return (offset ? GWUtils.formatTimeOffset(millis, offset) : GWUtils.formatTime(millis)) + "h";
			} 
			else
				if (formatting.equals(FORMATTING_TEMPERATURE)) {
					return value + " °C";
			}
			else
				if (formatting.equals(FORMATTING_AUTOMATIC)) {
					return OvenNamesUtils.getAutomaticProgramName(Activator.resourceProvider, type, id, value, softVer, locale);
			}
			else
				if (formatting.equals(FORMATTING_OWN_PROGRAM)) {
					String name = OvenNamesUtils.getOwnProgramName(type, id);
					if(name==null)
						name = " ";
					return name;
			}
			else
				if (formatting.equals(FORMATTING_ADVICE_INFO)) {
					// Without both a provider and a control unit the result is an empty string;
					// without a positive infoTextId it is null.
					if(resourceProvider!=null && controlUnit!=null){
						Integer tmp = (Integer)controlUnit.queryStateVariable("infoTextId");
						if(tmp==null) return null;
						int infoTextId = tmp;
						if(infoTextId < 1) return null;
						
						Long oldRemTimeStepMw = (Long)controlUnit.queryStateVariable(CU_OLD_REMAINING_TIME_STEP_MW);
						Integer remTimeStepMw = (Integer)controlUnit.queryStateVariable(CU_REMAINING_TIME_STEP_MW);
						
						// Picks the time to show: a positive old remaining step is used as it is;
						// otherwise the current remaining step, in seconds, is added to the
						// present time. Example: old step missing and current step 90 give now
						// plus 90000 ms; both missing give 0, and no time is appended.
						long t = ((oldRemTimeStepMw==null) ? -1 : oldRemTimeStepMw.longValue());
						boolean addSystem = (t < 1);
						t = (t > 0) ? t : ((remTimeStepMw==null) ? 0 : remTimeStepMw.intValue());
						if(addSystem && t != 0){
							t = System.currentTimeMillis()+t*1000;
						}
						
						// The info text ID is looked up like an automatic program number.
						String localText = OvenNamesUtils.getAutomaticProgramName(resourceProvider, type, id, String.valueOf(infoTextId), softVer, locale);
						if(t>0){
							localText = localText+" "+GWUtils.formatTime(t, false);
						}
						return localText; 
					} else return "";
				} else
					if (formatting.equals(FORMATTING_PATTERN)) {
						// The resource key is pattern followed by the value, so pattern "p" and
						// value "3" look up "p3".
						return Activator.resourceProvider.getString(resourceTypes, pattern+value, locale);
				
			}
		}
		return value;
	}
	
	public String toString() {
		return "FieldDefinition[id:\"" + statevarID + "\";name:\"" + statevarName + "\";type:\"" + type + "\";format:\"" + formatting + "\"]" ;
	}
	
	public LDAPSearch getFilter() {
		return filter;
	}
	
	
	public String getLine() {
		return line;
	}
	
	public String getTypeAtr() {
		return typeAtr;
	}
	
	public String getGroup() {
		return group;
	}

	public boolean isRawExported() {
		return raw;
	}
}
