/*
 * Presents one control unit as an exportable appliance whose keys, values and actions come from
 * parsed field and action definitions. init(DefinitionXML) installs those arrays,
 * init(ControlUnit, ...) hands the control unit to each field, and register() subscribes this
 * object as a state-variable listener for its own unit and caches the software version. Key index
 * 0 is the appliance type; index n maps to field n-1, whose state variable is queried live, then
 * localized or formatted. Change events for defined fields or tracked variables are forwarded to
 * the server and stamp the time that isModifiedSince compares against.
 */
package com.branemex.xgw2000.impl.homebus.export;

import com.zalnoren.util.resprovider.ResourceProvider;
import com.zalnoren.util.xml.XMLUtil;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.cu.StateVariableListener;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class DefinitionAppliance extends HomebusAppliance implements StateVariableListener {
	
	private static final String STATEVAR_DEVICE_STATE = "deviceState";
	private static final String STATEVAR_DEVICE_STATE_FRIDGE = "fridgeStatus";
	private static final String STATEVAR_DEVICE_STATE_FREEZER = "freezerStatus";
	
	private static final String RES_PREFIX_DEVICE_STATE = "state.";
	
	/**
	 * Same array object as the definition's, assigned by reference rather than copied; nulled by
	 * destroy.
	 */
	private FieldDefinition[] fields;

	private ActionDefinition[] actions;
	
	private String softwareVersion = "";

	private ServiceRegistration stateVarListener;

	/**
	 * Milliseconds timestamp, set at construction, on relevant state changes and on a
	 * resource-provider change.
	 */
	private long stateVarsLastChange;
	
	public DefinitionAppliance() {
		// Starting at creation time lets a fresh appliance count as modified relative to earlier
		// timestamps.
		this.stateVarsLastChange = System.currentTimeMillis();
	}
	
	protected void init(DefinitionXML def) {
		this.fields = def.fields;
		this.actions = def.actions;
	}
	
	public void init(ControlUnit cu, BundleContext bc, String[] resourceTypes) { 
		super.init(cu, bc, resourceTypes);
		// Skipped when no definition is installed yet, in which case no field receives the control
		// unit here.
		if (this.fields != null)
			for (int i = 0; i < this.fields.length; i++) 
				this.fields[i].setControlUnit(super.controlUnit);		
	}
	
	public void register() {
		Dictionary props = new Hashtable(4);
		// For type T and id 5 this builds "(&(mbs.control.type=T)(mbs.control.id=5))", so only
		// this unit's events are delivered.
		String filterValue = new StringBuffer().append("(&")
			.append("(").append("mbs.control.type").append("=").append(super.controlUnit.getType()).append(")")
			.append("(").append("mbs.control.id").append("=").append(super.controlUnit.getId()).append("))")
			.toString();
		props.put("mbs.control.event.filter", filterValue);
		// The listener class is looked up once and cached in the static field; the registration
		// handle is kept so destroy can unregister it.
		this.stateVarListener = super.context.registerService((stateVariableListenerClass == null ? stateVariableListenerClass = classForName("org.mbs.services.cu.StateVariableListener") : stateVariableListenerClass).getName(), this, props);
		// Any failure, including a null result whose toString throws, leaves the version as the
		// empty string.
		try {
			this.softwareVersion = super.controlUnit.queryStateVariable("softwareVersion").toString();
		} catch (Throwable t) {
			this.softwareVersion = "";
		}
	}
	
	public void destroy() {
		// Nulling the handle after unregistering makes a second destroy call skip this step.
		if (this.stateVarListener != null) {
			this.stateVarListener.unregister();
			this.stateVarListener = null;
		}
		this.fields = null;
		super.destroy();
	}
	
	public String getDeviceName(Locale locale) {
		// A missing resource provider is only logged; localization is still attempted below.
		if (super.resourceProvider == null) {
			System.out.println(new StringBuffer().append(" no resprovider for ").append(this).toString());
		}
		// Wine devices all use the "BranemexWC" name resource, whatever their actual type.
		if (isWineDevice(super.controlUnit))
			return localize("BranemexWC", locale);
		return localize(super.controlUnit.getType(), locale);
	}

	public String getDeviceState(Locale locale) {
		// A state of 5 yields the resource key "state.5"; characters listed in XMLUtil.decoded are
		// then replaced by their XMLUtil.coded forms.
		String stateStr = localize(new StringBuffer().append(RES_PREFIX_DEVICE_STATE).append(getDeviceStateInteger()).toString(), locale);
		stateStr = XMLUtil.replaceChars(stateStr, XMLUtil.decoded, XMLUtil.coded, 1);
		return stateStr;
	}
	
	/**
	 * KFN_8767 and BranemexWC combine the fridge and freezer states. The result is 10 only if both
	 * are 10, then 8 if either is 8, then 12 if either is 12, and otherwise the plain deviceState.
	 * BranemexRE uses fridgeStatus alone. A missing or differently typed variable throws.
	 */
	public int getDeviceStateInteger() {
		int state;
		if (!super.controlUnit.getType().equals("KFN_8767") && !super.controlUnit.getType().equals("BranemexWC")) {
			if (super.controlUnit.getType().equals("BranemexRE")) {
				state = ((Byte)super.controlUnit.queryStateVariable(STATEVAR_DEVICE_STATE_FRIDGE)).intValue();
			} else {
				state = ((Integer)super.controlUnit.queryStateVariable(STATEVAR_DEVICE_STATE)).intValue();
			}
		} else {
			// Worked case: fridge 12 and freezer 8 return 8, because the 8 test comes before the
			// 12 test; fridge 10 and freezer 3 fall through to deviceState.
			int fridgeState = ((Byte)super.controlUnit.queryStateVariable(STATEVAR_DEVICE_STATE_FRIDGE)).intValue();
			int freezerState = ((Byte)super.controlUnit.queryStateVariable(STATEVAR_DEVICE_STATE_FREEZER)).intValue();
			if (fridgeState == 10 && freezerState == 10)
				return 10;
			else if (fridgeState == 8 || freezerState == 8)
				return 8;
			else if (fridgeState == 12 || freezerState == 12)
				return 12;
			state = ((Integer)super.controlUnit.queryStateVariable(STATEVAR_DEVICE_STATE)).intValue();
		}
		return state;
	}

	public int getKeysCount() {
		// Requires an installed definition; fields is null before init(DefinitionXML) and after
		// destroy.
		return this.fields.length + 1;// plus one is for type (appliance type)!
	}
	
	public String getKeyName(int index, Locale locale) {
		// Index 3, for example, reads fields[2]; each field's state-variable name doubles as its
		// resource key.
		if (index == 0)
			return localize("appliance.type", locale);
		String nameCode = this.fields[index - 1].getStatevarName();
		return localize(nameCode, locale);
	}
	
	public String getKeyName(int id) {
		return "USE getKeyName(int, Locale)";
	}
	
	public String getRawValue(int index) {
		// Unlike getKeyValue, the type here is localized with a null locale and values are not
		// localized; a null variable gives the text "null".
		if (index == 0)
			return getDeviceName(null);

		String varId = this.fields[index - 1].getStatevarID();
		Object valueObj = super.controlUnit.queryStateVariable(varId);
		return valueObj == null ? "null" : valueObj.toString();
	}

	
	public String getKeyValue(int index, Locale locale) {
		if (index == 0)
			return getDeviceName(locale);

		String varId = this.fields[index - 1].getStatevarID();

		Object valueObj = super.controlUnit.queryStateVariable(varId);
		String valueStr = null;
		String valueCode = null;
		if (valueObj != null){
			valueStr = valueObj.toString();
			// The field maps the value's string form to a resource code; a code, when found, is
			// localized and returned instead of the formatted value.
			valueCode = this.fields[index - 1].getValueName(valueStr);
		}
		
		if (valueCode != null)
			return localize(valueCode, locale);

		String value = valueStr;
		boolean dur = false;
		if (varId.startsWith("p") && varId.endsWith("remainingTime"))
			dur = false;
		else if (varId.indexOf("remaining") > -1 || varId.indexOf("duration") > -1)
			dur = false;
		else if (getType().equals("general") && varId.equals("startTime"))
			dur = false;
		else if (getType().startsWith("TD_T") && varId.equals("dryingTime"))
			dur = false;

		valueStr = this.fields[index - 1].formatValue(value, dur, getType(), getId(), this.softwareVersion, locale, resourceTypes, resourceProvider, controlUnit);
		// An unformattable value or the text "0" is shown as "-".
		if (valueStr == null || valueStr.equals("0")) 
			valueStr = "-";

		return valueStr;
	}

	public int getActionsCount() {
		// With no actions defined the count is 0; the other index-based action accessors read the
		// array directly.
		if (this.actions == null)
			return 0;
		dump(new StringBuffer().append("list actions ").append(this.actions.length).toString());
		return this.actions.length;
	}
	
	public String getActionName(int index, Locale locale) {
		String nameCode = this.actions[index].getActionName();
		return localize(nameCode, locale);
	}
	
	public boolean hasParams(int actionIndex) {
		return this.actions[actionIndex].hasParams();
	}
	
	protected int getParamsCount(int actionIndex) {
		return this.actions[actionIndex].getParamNames().length;
	}
	
	public String getParamName(int actionIndex, int paramIndex, Locale locale) {
		String nameCode = this.actions[actionIndex].getParamNames()[paramIndex];
		return localize(nameCode, locale);
	}
	
	/**
	 * Parameters become printf-style placeholders numbered from 1. For two parameters this appends
	 * "&amp;p1=%1&amp;p2=%2". The "&amp;" form suits embedding in XML.
	 */
	public String getActionURL(int index, String host, int port, String alias) {
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer().append("http").append("://")
				.append(host).append(":").append(port).append(alias).toString());
		sb.append(new StringBuffer().append("?").append("type").append("=")    
				.append(super.controlUnit.getType()).append("&amp;").append("id").append("=")
				.append(super.controlUnit.getId()).toString());
		sb.append(new StringBuffer().append("&amp;").append("action").append("=")
				.append(this.actions[index].getActionID()).toString());
		String[] paramNames = this.actions[index].getParamNames();
		// A null parameter list appends no placeholders.
		if (paramNames != null)
			for (int i = 1; i <= paramNames.length; i++) {
				sb.append(new StringBuffer().append("&amp;").append("p")
						.append(i).append("=").append("%").append(i).toString());
			}
		return sb.toString();
	}
	
	public String getActionAttributes(int id) {
		ActionDefinition action = this.actions[id];
		String toReturn = "", tmp;
		// Attributes are space-separated; the final trim drops the leading space, so a lone group
		// "g" returns group="g", and all-blank attributes return null.
		if ((tmp = action.getTypeAtr()) != null && tmp.trim().length() > 0)
			toReturn = new StringBuffer().append(toReturn).append("type=\"").append(tmp.trim()).append("\"").toString();
		if ((tmp = action.getGroup()) != null && tmp.trim().length() > 0)
			toReturn = new StringBuffer().append(toReturn).append(" group=\"").append(tmp.trim()).append("\"").toString();
		if ((tmp = action.getLine()) != null && tmp.trim().length() > 0)
			toReturn = new StringBuffer().append(toReturn).append(" line=\"").append(tmp.trim()).append("\"").toString();
		if (toReturn.trim().length() == 0)
			return null;
		return toReturn.trim();
	}

	private boolean isFilterSatisfied(LDAPSearch filter){
		// No filter means enabled; otherwise the filter is matched against this unit's parameters.
		if (filter == null)
			return true;
		dump(new StringBuffer().append("check filter: ").append(filter).toString());
		return filter.matchCase(super.cuParams);
	}
	
	private boolean isActionEnabled(ActionDefinition action) {
		return isFilterSatisfied(action.getFilter());
	}
	
	private boolean isFieldEnabled(FieldDefinition field) {
		// Settings.SEND_ALL bypasses field filters only; action filters still apply.
		if (Settings.SEND_ALL)
			return true;
		return isFilterSatisfied(field.getFilter());
	}

	public boolean isActionEnabled(int actionIndex) {
		return isActionEnabled(this.actions[actionIndex]);
	}
	
	public boolean isFieldEnabled(int fieldIndex) {
		// Index 0, the appliance type key, is always enabled.
		if (fieldIndex == 0)
			return true;
		return isFieldEnabled(this.fields[fieldIndex - 1]);
	}

	public boolean isActionEnabled(String actionId) {
		// The first action with a matching id decides; an unknown id or no actions gives false.
		int count = (this.actions != null ? this.actions.length : 0);
		for (int i = 0; i < count; i++)
			if (actionId.equals(this.actions[i].getActionID()))
				return isActionEnabled(this.actions[i]);
		return false;
	}

	public boolean isFieldEnabled(String svarId) {
		// The first field with a matching state-variable id decides; an unknown id or no fields
		// gives false.
		int count = (this.fields != null ? this.fields.length : 0);
		for (int i = 0; i < count; i++)
			if (svarId.equals(this.fields[i].getStatevarID()))
				return isFieldEnabled(this.fields[i]);
		return false;
	}
	
	public String getFieldAttributes(int fieldIndex) {
		// The appliance type key always gets line="1".
		if (fieldIndex == 0)
			return  new StringBuffer().append("line=\"").append("1").append("\"").toString();
		FieldDefinition field = this.fields[fieldIndex - 1];
		String toReturn = "" ;
		String tmp;
		if ((tmp = field.getTypeAtr()) != null && tmp.trim().length() > 0) 
			toReturn = new StringBuffer().append(toReturn).append("type=\"").append(tmp.trim()).append("\"").toString();
		
		if ((tmp = field.getGroup()) != null && tmp.trim().length() > 0)
			toReturn = new StringBuffer().append(toReturn).append(" group=\"").append(tmp.trim()).append("\"").toString();
		
		if ((tmp = field.getLine()) != null && tmp.trim().length() > 0) 
			toReturn = new StringBuffer().append(toReturn).append(" line=\"").append(tmp.trim()).append("\"").toString();
		
		boolean raw = field.isRawExported();
		if (raw) 
			if ((tmp = getRawValue(fieldIndex)) != null) {
				toReturn = new StringBuffer().append(toReturn).append(" raw=\"").append(tmp.trim()).append("\"").toString();
			}
		
		if (toReturn.trim().length() == 0)
			return null;
		
		return toReturn.trim();
	}
	
	
	public void stateVariableChanged(String controlUnitType, String controlUnitId, String varId, Object value) {
		// The first field whose id matches handles the event and returns, so the tracking branch
		// below never sees defined fields.
		for (int i = 0; i < this.fields.length; i++) 
			if (this.fields[i].getStatevarID().equals(varId)) {
				this.stateVarsLastChange = System.currentTimeMillis();
				String group = this.fields[i].getGroup();
				String type = this.fields[i].getTypeAtr();
				String line = this.fields[i].getLine();

				// For type T, id 1, variable v, value 3 and group g this gives
				// "type=T&id=1&svar=v&value=3&group=g"; the value is appended unencoded.
				String event = new StringBuffer().append("type=").append(controlUnitType).append("&id=").append(controlUnitId).append("&svar=").append(varId).append("&value=").append(value).toString();
				if (group != null)
					event = new StringBuffer().append(event).append("&group=").append(group).toString();
				if (type != null) 
					event = new StringBuffer().append(event).append("&typeAtr=").append(type).toString();
				if (line != null)
					event = new StringBuffer().append(event).append("&line=").append(line).toString();

				Activator.cuServer.sendData(event);
				
				dump(new StringBuffer().append("changed var ").append(varId).append(" at ").append(this.stateVarsLastChange).toString());
				return;
			}
		// Variables outside the definition still notify the admin of a device-state change and are
		// sent without group, typeAtr or line.
		if (isTrackingVariable(varId)) {
			super.admin.deviceStateChanged(this);
			this.stateVarsLastChange = System.currentTimeMillis();
			Activator.cuServer.sendData(new StringBuffer().append("type=").append(controlUnitType).append("&id=").append(controlUnitId).append("&svar=").append(varId).append("&value=").append(value).toString());
		}
	}
	
	public long getLastModified() {
		return this.stateVarsLastChange;
	}
	
	public boolean isModifiedSince(long time) {
		// True only when the last change is at least 1000 ms after time: a change at 5000 against
		// time 4500 gives false, against 4000 true.
		return (this.stateVarsLastChange - time) >= 1000;
	}
	
	protected void setResourceProvider(ResourceProvider service) {
		super.setResourceProvider(service);
		// Stamping the change makes output already produced with the old provider count as
		// modified.
		this.stateVarsLastChange = System.currentTimeMillis();
		dump(new StringBuffer().append("changed resourceprovider at ").append(this.stateVarsLastChange).append(" for ").append(this).toString());
		for (int i = 0; i < this.fields.length; i++) {
			this.fields[i].setResourceProvider(service);
		}
	}
	
	private static Class stateVariableListenerClass;

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so callers
	 * need no handler.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
