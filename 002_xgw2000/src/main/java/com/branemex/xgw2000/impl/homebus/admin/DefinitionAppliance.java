/*
 * A home-bus appliance whose keys and actions come from field and action definitions handed over
 * by init, and which listens for its control unit's state variable changes. Key index 0 is a
 * synthetic entry for the Branemex id and key i maps to field i-1, while actions are indexed
 * directly. register publishes the object as a StateVariableListener scoped to its unit's type and
 * id and caches the software version. Each change event may notify the admin and broadcast a
 * multicast event through the CUServer, and it updates the last-change time that getLastModified
 * and isModifiedSince report. The factory calls init, then register; destroy unregisters the
 * listener.
 */
package com.branemex.xgw2000.impl.homebus.admin;

import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.zalnoren.util.resprovider.ResourceProvider;
import com.zalnoren.util.xml.XMLUtil;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

import org.mbs.services.cu.StateVariableListener;
import org.osgi.framework.ServiceRegistration;

/**
 * 
 * Homebus appliance that contains statevars and behavior defined in XML definition file.
 * 
 *
 */
public class DefinitionAppliance extends HomebusAppliance implements
		StateVariableListener {

	//statevars for handling appliance specifics :
	private static final String STATEVAR_DEVICE_STATE = "deviceState"; 
	/**
	 * These two are read only for the combined fridge-freezer types in getDeviceStateInteger.
	 */
	private static final String STATEVAR_DEVICE_STATE_FRIDGE = "fridgeStatus"; 
	private static final String STATEVAR_DEVICE_STATE_FREEZER = "freezerStatus"; 
    /**
     * Resource keys for states are this prefix plus the number, e.g. state 5 gives "state.5".
     */
    private static final String RES_PREFIX_DEVICE_STATE = "state.";
	
    /**
     * Field definitions.
     */
	private FieldDefinition[] fields;
    /**
     * Actions definitions.
     */
	private ActionDefinition[] actions;
	
	/**
	 * Registration of this appliance as listener of statevar changes.
	 */
	private ServiceRegistration stateVarListener;
	
	/**
	 * Milliseconds. Bumped by tracked or defined variable changes, by a new smartStartTime, and by
	 * a change of resource provider.
	 */
	private long stateVarsLastChange ;
	
	
	/**
	 * Stays empty when querying the unit fails; passed to field formatting.
	 */
	private String softwareVersion = "";
	
	/**
	 * The last read start time of current device.
	 */
	private int smartStartTime = -1;
	

	/**
	 * The change time starts at creation time, not zero.
	 */
	public DefinitionAppliance() {
		// just in case , dont make it  to zero
		stateVarsLastChange = System.currentTimeMillis();
	}
	
	/**
	 * Inits this DefinitionAppliance appliance with given definition.
	 * @param def
	 */
	protected void init(DefinitionXML def) {
		// The arrays are shared, not copied: every appliance from one factory holds the same
		// definition arrays.
		this.fields = def.fields;
		this.actions = def.actions;
	}

    
    public void register() {
        // Example: type "BranemexRE" and id "7" give
        // "(&(mbs.control.type=BranemexRE)(mbs.control.id=7))".
        Dictionary props = new Hashtable(4);
        String filterValue = "(&(mbs.control.type=" + controlUnit.getType() + ")(" +
            "mbs.control.id" + "=" + controlUnit.getId() + "))";
        props.put("mbs.control.event.filter", filterValue);
        stateVarListener = context.registerService(StateVariableListener.class.getName(), this, props);
        
        try {
			// Catching Throwable covers both a failing query and a null result, whose toString
			// throws; either leaves the version empty.
			softwareVersion = super.controlUnit.queryStateVariable("softwareVersion").toString();
		} catch (Throwable e) {
			softwareVersion = "";
		}
    }
       
    public void destroy() {
       	// destroy our service
        if (stateVarListener != null) {
        	stateVarListener.unregister();
        	stateVarListener = null;            
        }
    	// Key methods must not be called after destroy, since they index fields directly.
    	this.fields = null;
        // super last !
        super.destroy();
    }

    public String getDeviceName(Locale locale) {
        // Resource key is "branemex." plus the numeric id, e.g. id 42 gives "branemex.42".
        int branemexId = GWUtils.getBranemexId(controlUnit);
        return localize(new StringBuffer().append("branemex.").append(branemexId).toString(), locale);
    }

    public String getDeviceState(Locale locale) {
    	String stateStr = localize(new StringBuffer().append(RES_PREFIX_DEVICE_STATE).append(getDeviceStateInteger()).toString(), locale);
    	// in case it contains some xml specifics like "<" we encode it here
    	stateStr = XMLUtil.replaceChars(stateStr, XMLUtil.decoded, XMLUtil.coded,
				1);
		return stateStr;
    }
    
    public int getDeviceStateInteger() {
    	int state;
    	// Combined types check in a fixed priority: both 10 gives 10, then either 8 gives 8, then
    	// either 12 gives 12, else deviceState. Example: fridge 8 and freezer 12 give 8, because 8
    	// is tested first. Fridge and freezer values must be Byte and deviceState an Integer, or
    	// the casts throw.
    	if (controlUnit.getType().equals("KFN_8767") || controlUnit.getType().equals("BranemexWC")) {
    		int fridgeState = ((Byte)controlUnit.queryStateVariable(STATEVAR_DEVICE_STATE_FRIDGE)).intValue();
    		int freezerState = ((Byte)controlUnit.queryStateVariable(STATEVAR_DEVICE_STATE_FREEZER)).intValue();
    		if (fridgeState == 10 && freezerState == 10) {
    			// undefined both == 10
    			state = 10;
    		} else if (fridgeState == 8 || freezerState == 8) {
    			// 8 customer phase if any of these two
    			state = 8;
    		} else if (fridgeState == 12 || freezerState == 12) {
    			// 12 installer phase if any of these two
    			state = 12;
    		} else {
    			// finally use the device "deviceState" as well
    			state =  ((Integer)controlUnit.queryStateVariable(STATEVAR_DEVICE_STATE)).intValue();
    		}
    	} else if (controlUnit.getType().equals("BranemexRE")) {
    		// appliance is refridgerator !
    		state =  ((Byte)controlUnit.queryStateVariable(STATEVAR_DEVICE_STATE_FRIDGE)).intValue();
    		
    	} else {
    		// other appliances
    		state =  ((Integer)controlUnit.queryStateVariable(STATEVAR_DEVICE_STATE)).intValue();
    	}
		return state;
    }

	/**
	 * Index 0 is the synthetic Branemex id key, so field i sits at index i+1, e.g. 3 fields give 4
	 * keys.
	 */
	public int getKeysCount() {
		return fields.length + 1;
	}

	public String getKeyId(int id, Locale locale) {
		if (id == 0) {
            return "branemexId";
        }
        // id must be between 1 and fields.length.
        return fields[id - 1].getStatevarID();
	}

	public String getKeyName(int id) {
        // Returns this fixed text for any index; only the Locale overload gives real names.
        return "USE getKeyName(int, Locale)";
    }
	public String getKeyName(int index, Locale locale) {
		if (index == 0) {
			// Index 0 is labelled with the "appliance.type" resource.
			return localize("appliance.type", locale);
		}
		String nameCode = fields[index - 1].getStatevarName();
		return localize(nameCode, locale);

	}

	/**
	 * Index 0 returns the Branemex id as an Integer, not a statevar.
	 */
	public Object getKeyRawValue(int id, Locale locale) {
		if (id == 0) {
			// special case , appliance technical type !
			return new Integer(GWUtils.getBranemexId(controlUnit));
		} else {
			// Returns whatever the unit holds, possibly null.
			return controlUnit.queryStateVariable(fields[id - 1].getStatevarID());
		}
	}

	/**
	 * Returns the localized value of the key at the given index.
	 */
	public String getKeyValue(int index, Locale locale) {
		if (index == 0) {
			// special case , appliance technical type !
			return getDeviceName(locale);
		} else {
			String varId = fields[index - 1].getStatevarID();

				// The value goes raw, then string, then the field's value-name code. A mapped code
				// is localized. Otherwise the field formats the string with type, id, software
				// version, locale and resource types. Example: raw 0 with no mapping that formats
				// to "0" is shown as "-". A null raw value reaches formatValue as null.
				Object valueObj = controlUnit.queryStateVariable(varId);
				String valueStr = null;
				String valueCode = null;
				if (valueObj != null) {
					valueStr = valueObj.toString();
					valueCode = fields[index - 1].getValueName(valueStr);
				}
				if (valueCode != null) {
					return localize(valueCode, locale);
				} else {
					String value = valueStr;
					valueStr = fields[index - 1].formatValue(value, getType(), getId(), softwareVersion, locale, resourceTypes);
					if (valueStr == null  || valueStr.equals("0")) {
						// flatly replace 0 by minus character
						valueStr = "-";
					}
					return valueStr;
				}
		}

	}

    public int getActionsCount() {
        // With no actions the count is 0, but the index-based action methods below still assume a
        // non-null array.
        if (actions == null) {
            return 0;
        }
        dump("list actions " + actions.length);
        return actions.length;
    }

    public String getActionId(int id, Locale locale) {
        return actions[id].getActionID();
    }

    public String getActionName(int index, Locale locale) {
        String nameCode = actions[index].getActionName();
        return localize(nameCode, locale);
    }

    public boolean hasParams(int actionIndex) {
        return actions[actionIndex].hasParams();
    }

    protected int getParamsCount(int actionIndex) {
        return actions[actionIndex].getParamNames().length;
    }

    public String getParamName(int actionIndex, int paramIndex, Locale locale) {
        String nameCode = actions[actionIndex].getParamNames()[paramIndex];
        return localize(nameCode, locale);
    }

    /**
     * Separators are already written as "&amp;". Parameters become numbered placeholders, e.g. two
     * params give "&amp;p1=%1&amp;p2=%2".
     */
    public String getActionURL(int index, String host, int port, String alias) {
        StringBuffer sb = new StringBuffer();
        sb.append(new StringBuffer().append("http://").append(host).append(":").append(port).append(alias).toString());
        sb.append(new StringBuffer().append("?type=").append(controlUnit.getType()).append("&amp;id=").append(controlUnit.getId())
            .toString());
        sb.append(new StringBuffer().append("&amp;action=").append(actions[index].getActionID()).toString());

        String[] paramNames = actions[index].getParamNames();
        // Placeholders are numbered from 1; a null name array adds none.
        if (paramNames != null) {
            for (int i = 1; i <= paramNames.length; i++) {
                sb.append(new StringBuffer().append("&amp;p").append(i).append("=%").append(i).toString());
            }
        }

        return sb.toString();
    }
    
    public String getActionAttributes(int id) {
    	// Each set attribute is trimmed and quoted. For example, type "switch" and group "g1" give
    	// type="switch" group="g1". When only group or line is set, the final trim drops the
    	// leading space. Null means none were set.
    	ActionDefinition action = actions[id];
    	String toReturn = "";
    	String tmp = action.getTypeAtr();
    	if (tmp != null && tmp.trim().length() > 0) {
    		toReturn += "type=\"" + tmp.trim() + "\"";
    	}  	
    	
    	tmp = action.getGroup();
    	if (tmp != null && tmp.trim().length() > 0) {
    		toReturn += " group=\"" + tmp.trim() + "\"";
    	}
    	
    	tmp = action.getLine();
    	if (tmp != null && tmp.trim().length() > 0) {
    		toReturn += " line=\"" + tmp.trim() + "\"";
    	}  	
    	if (toReturn.trim().length() == 0) {
    		return null;
    	} else {
    		return toReturn.trim();
    	}
    }

	/**
	 * Checks whether the given filter is satisfied by this appliance.
	 * 
	 * @param filter
	 * @return true if there is no filter at all, or filter matches case
	 */
  	private boolean isFilterSatisfied(LDAPSearch filter) {
		if (filter == null) {
			// An action or field without a filter is always enabled.
			return true;
		}
		dump(new StringBuffer().append("check filter: ").append(filter).toString());
		// The filter is matched against the inherited cuParams.
		return (filter.matchCase(cuParams));
	}
  
  	private boolean isActionEnabled(ActionDefinition action) {
  		return isFilterSatisfied(action.getFilter());
  	}

  	private boolean isFieldEnabled(FieldDefinition field) {
  		// SEND_ALL overrides field filters only; action filters still apply.
  		if (Settings.SEND_ALL) {
  			return true;
  		} else {
  			return isFilterSatisfied(field.getFilter());
  		}
  	}

  	
  	public boolean isActionEnabled(int actionIndex) {
  		return isActionEnabled(actions[actionIndex]);
  	}

  	
  	public boolean isFieldEnabled(int fieldIndex) {
  		// Index 0, the Branemex id, is always enabled.
  		if (fieldIndex == 0) {
  			// special case !!!
  			return true;
  		}
  	
  		return isFieldEnabled(fields[fieldIndex - 1]);
  	}
  	
  	
  	public boolean isActionEnabled(String actionId) {
  		// Linear search with the first match winning; an unknown id or a null action array gives
  		// false.
  		int count = actions != null ? actions.length : 0;
  		for (int i = 0; i < count; i++) {
  			if (actionId.equals(actions[i].getActionID())) {
  				return isActionEnabled(actions[i]);
  			}
  		}
  		return false;
  	}
  	
  	public boolean isFieldEnabled(String varId) {
  		// Only defined fields are searched, so "branemexId" gives false here although
  		// isFieldEnabled(0) gives true.
  		int count = fields != null ? fields.length : 0;
  		for (int i = 0; i < count; i++) {
  			if (varId.equals(fields[i].getStatevarID())) {
  				return isFieldEnabled(fields[i]);
  			}
  		}
  		return false;
  	}
  	
    public String getFieldAttributes(int fieldIndex) {
    	// Index 0 gives null, the same result as a field with no attributes.
    	if (fieldIndex == 0) {
    		// the branemex id case !
    		return null;
    	}

    	FieldDefinition field = fields[fieldIndex -1];
    	
    	String toReturn = "";
    	String tmp = field.getTypeAtr();	
    	if (tmp != null && tmp.trim().length() > 0) {
    		toReturn += "type=\"" + tmp.trim() + "\"";
    	}
    	tmp = field.getGroup();
    	if (tmp != null && tmp.trim().length() > 0) {
    		toReturn += " group=\"" + tmp.trim() + "\"";
    	}
    	tmp = field.getLine();
    	if (tmp != null && tmp.trim().length() > 0) {
    		toReturn += " line=\"" + tmp.trim() + "\"";
    	}
    	if (toReturn.trim().length() == 0) {
    		return null;
    	} else {
    		return toReturn.trim();
    	}
    }
	
    public void stateVariableChanged(String controlUnitType, String controlUnitId,
            String varId, Object value) {
    	// For variables that the inherited isTrackingVariable accepts, the admin is told and a
    	// basic event is broadcast. Example with SEND_SVAR on:
    	// "type=BranemexRE&id=7&svar=deviceState&value=5".
    	if (this.isTrackingVariable(varId)) {
    		super.admin.deviceStateChanged(this);
    		stateVarsLastChange = System.currentTimeMillis();
    		// broadcast the event as well
        	String event = "type=" + controlUnitType + "&id=" + controlUnitId;
        	if (Settings.SEND_SVAR) {
        		event += "&svar=" + varId + "&value=" + value;
        	}
        	// Relies on the static Activator.cuServer being set before any event arrives.
        	Activator.cuServer.sendData(event);
    	}
    	// a special case smartgrids shifted start
		if (STATEVAR_DEVICE_STATE.equals(varId)) {
			int state = ((Number)value).intValue();
			if (state == 5) {
				if (Activator.smartGridService != null) {
					super.runningProfile = Activator.smartGridService.getCurrentLoadProfile(super.controlUnit);
				}					
			} else {
				super.runningProfile = null;
			}
		}

   	
    	// Defined fields that are not tracked get their own event, adding group and typeAtr when
    	// set. Tracked ones are skipped because the block above already sent them.
    	for (int i = 0 ; i < fields.length ; i++) {
    		if (fields[i].getStatevarID().equals(varId)) {
    			stateVarsLastChange = System.currentTimeMillis();
    			if (!this.isTrackingVariable(varId)) {
    				// dont send the same event twice !!!
    				String group = fields[i].getGroup();
    				String type = fields[i].getTypeAtr();
		        	String event = "type=" + controlUnitType + "&id=" + controlUnitId;
		        	if (Settings.SEND_SVAR) {
		        		event += "&svar=" + varId + "&value=" + value;
		            	if (group != null) {
		            		event += "&group=" + group;
		            	}
		            	if (type != null) {
		            		event += "&typeAtr=" + type;
		            	}
		        	}
		        	Activator.cuServer.sendData(event);
    			}
                dump(new StringBuffer().append("changed var ").append(varId).append(" at ").append(stateVarsLastChange).toString());
    		}
    	}

    	
    }

    public long getLastModified() {
        try {
            // Polled on each call, so a new smart start time counts as a modification even without
            // a change event. Any failure, including a non-Number value, is ignored.
            Number number = ((Number) controlUnit.queryStateVariable("smartStartTime"));
            if (number != null) {
                int startTimeValue = number.intValue();
                if (startTimeValue != smartStartTime) {
                    smartStartTime = startTimeValue;
                    stateVarsLastChange = System.currentTimeMillis();
                }
            }
        } catch (Throwable ex) { // ignored
        }
        return stateVarsLastChange;
    }
    
    
    public boolean isModifiedSince(long time) {
    	// Reports a change only if it is at least one second newer: a change at 10500 against
    	// 10000 gives false, against 9000 true.
    	return stateVarsLastChange - time >= 1000;
    }
    
	protected void setResourceProvider(ResourceProvider service) {
		super.setResourceProvider(service);
    	// the localization has been changed !
        stateVarsLastChange = System.currentTimeMillis();
        dump(new StringBuffer().append("changed resourceprovider at ").append(stateVarsLastChange).append(" for ").append(this).toString());
		
	}

}
