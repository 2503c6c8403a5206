package com.branemex.xgw2000.impl.homebus.export;

import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.zalnoren.util.resprovider.ResourceProvider;
import com.zalnoren.util.string.CharBuffer;
import com.zalnoren.util.xml.XMLUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.mbs.services.cu.ControlUnit;
import org.mbs.services.metatype.Util;
import org.osgi.framework.BundleContext;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Base for exported homebus appliances. It wraps one ControlUnit, renders its state and details as
 * XML fragments, and runs actions on it. Subclasses supply the keys, fields and actions.
 */
public abstract class HomebusAppliance {
	private final static String RES_PREFIX_PHASE = "phase.";

	protected ControlUnit		controlUnit; //ATTENTION! the controlUnit might be dead!!!
	protected ResourceProvider	resourceProvider;
	protected BundleContext		context;
	
	protected HomebusAdmin admin;
	protected ObjectClassDefinition ocd;
	protected Utils utils;
	
	protected String[] resourceTypes;
	protected CUHashtable cuParams;
	
	/**
	 * Must run before anything that localizes text or reads cuParams, since resourceTypes and
	 * cuParams are set only here.
	 */
	public void init(ControlUnit cu, BundleContext bc, String[] resourceTypes) {
		
		this.controlUnit = cu;
		this.cuParams = new CUHashtable(cu);
		this.context = bc;
		// Slot 0 is left free for the control unit's own type; the given types are shifted to
		// start at index 1.
		String[] rt = new String[resourceTypes.length+1];
		System.arraycopy(resourceTypes, 0, rt, 1, resourceTypes.length);
		// softwareVersion, when reported, must be an Integer. A type T with version 3 gives "T-3";
		// without a version, slot 0 is just T.
		Object softwareVersion = cu.queryStateVariable("softwareVersion");
		if (softwareVersion!=null) {
			rt[0] = new StringBuffer().append(cu.getType()).append("-").append(((Integer)softwareVersion).intValue()).toString();
		} else {
			rt[0] = cu.getType();
		}
		this.resourceTypes = rt;		
	}
	
	/**
	 * Afterwards getType, getId and getVar throw NullPointerException, so no rendering or action
	 * may follow.
	 */
	public void destroy(){
		this.ocd = null;
		this.utils = null;
		this.admin = null;
		this.controlUnit= null;
		this.resourceProvider = null;
		this.context = null;
	}
	
	/**
	 * Returns the type of the homebus appliance.
	 * @return the type
	 */
	public String getType() {
		return controlUnit.getType();
	}
	
	/**
	 * Returns the id of the homebus appliance.
	 * @return the id
	 */
	public String getId() {
		 return controlUnit.getId();
	}
	
	/**
	 * Returns the class of the homebus appliance.
	 * @return the class
	 */
	public String getDeviceClass() {
		//We send class 26116 for Wine devices
		if (isWineDevice(controlUnit)) 
			return String.valueOf(26116);
		// deviceDescriptor must be a non-null Short here; only wine devices skip reading it.
		return ((Short)getVar("deviceDescriptor")).toString();
	} 
	
	public Object getVar(String varName) {
		return controlUnit.queryStateVariable(varName);
	}
	
	private final static boolean debug() {
		return Settings.DEBUG;
	}
	
	/**
	 * Checks whethere a device is a wine device or not
	 * @param cu  - the control unit of the device  
	 * @return true if it's wine temperature device 
	 */
	public final static boolean isWineDevice(ControlUnit cu) {
		// deviceSubclass must be an Integer or null. Null counts as not wine, and only subclasses
		// 7 and 8 count as wine.
		Integer tmp = (Integer)cu.queryStateVariable("deviceSubclass");
		int cl = -1;
		if (tmp != null) {
			cl = tmp.intValue();
			return cl == 7 || cl == 8;
		}
		return false;
	}

	/**
	 * Writes a time tag in the format hh:mmh if the content passed is not null and not zero.
	 * @param sb string buffer
	 * @param tagName string full tag e.g key
	 * @param content object given in minutes to convert to a key value
	 */
	public void writeTagTime(StringBuffer sb, String tagName, Object content, Locale locale) {
		if (content == null) {
			return;
		}
		int time = ((Short)content).intValue();
		
		boolean nullTime = time == -1; //0xffff means no time is set
		if (debug()) dump(new StringBuffer().append("type ").append(controlUnit.getType()).append(" = ").append(tagName).append(": ").append(time).toString());
		
		// The sign bit of the short is the absolute flag, and the low 15 bits carry the minutes.
		// For example, 0x805A arrives as -32678 and leaves absolute = true, time = 90.
		boolean absolute = time < 0;  // Bit 16 represents absolute programming
		time &= 0x7fff; // Bit 0..14 represents relative remaining time and start time.
		                // Or the absolute programed time as minutes since midnight.
		
		if ((time != 0) && (!nullTime)) {
			if (absolute) {
				// compare with current time
				int relativeTime = time % 1440;
				Calendar now = Calendar.getInstance();
				int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
				if (debug()) dump(new StringBuffer().append("relative = ").append(relativeTime).append(", current = ").append(current).toString());
				if (relativeTime < current) {
					// add one day
					relativeTime += 1440;
				}				
				content = getRelativeTimeString(relativeTime - current);
			} else {
				// A relative value of 90 is written as "1:30h".
				content = getRelativeTimeString(time);
			}
			
			// Empty content makes a self-closing element: <key name="..." value="..."/>.
			writeTagAndAtr(sb, "key", "", new StringBuffer().append("name=\"").append(localize(tagName, locale)).append("\" value=\"").append(content).append("\"").toString());
			if (debug()) dump(new StringBuffer().append("display ").append(controlUnit.getType()).append(" = ").append(tagName).append(": ").append(content).toString());
		}
	}
	
	/**
	 * Writes the program start time and current time of the device. Needed for Ovens.
	 * @param sb string buffer
	 * @param tagName string full tag e.g key
	 * @param startTime object given in minutes to convert to a key value
	 * @param startTimeAbs absolute start time in milliseconds
	 */
	public void writeTagOvenTimeAbs(StringBuffer sb, String tagName, Object startTime, Object startTimeAbs, Locale locale) {
		if (startTime == null || startTimeAbs == null) {
			writeTagTime(sb, tagName, startTime, locale);
			return;
		}
		long time = ((Long)startTimeAbs).longValue();
		int strTime = ((Short)startTime).intValue();
		
		if(strTime > 0) {
			writeTagTime(sb, tagName, startTime, locale);
			return;
		}
		
		int strTimeFiltered = strTime & 0x7fff; // Bit 0..14 represents relative remaining time and start time.
                                                // Or the absolute programed time as minutes since midnight.
		
		if (debug()) {
			System.out.println("----------- OVEN " + getType());
			System.out.println("gw current Time Millis " + System.currentTimeMillis());
			System.out.println("gw gmt offset " + ( Boolean.getBoolean("ehs.sipro.modem") ? CommonUtils.getOffset() : 0L));
			System.out.println("calendar gmt offset " + Calendar.getInstance().getTimeZone().getRawOffset());
			System.out.println("gw time: " + CommonUtils.currentTimeMillis() );
			System.out.println("oven abs start time: " + time);
			System.out.println("oven start time: " + strTime);
			System.out.println("oven start time&15bit: " + strTimeFiltered);
		}
		
		// 0xffff8000 is the short 0x8000 after sign extension, i.e. the absolute flag with zero
		// minutes. Such a start time is not shown.
		if ((time > 0) && (strTime != 0xffff8000) && (strTimeFiltered != 0)) {
			// Milliseconds from gateway time to start, plus one minute, folded into one day, then
			// whole minutes. For a start 90 min 20 s ahead: 5,420,000 + 60,000 = 5,480,000 ms,
			// which gives 91 and "1:31h".
			time = time - CommonUtils.currentTimeMillis();
			if (debug()) System.out.println("oven abs time - current gw time: " + time);
			time += ( 60 * 1000);
			time = ((time % (1440 * 60 * 1000)) + (1440 * 60 * 1000)) % (1440 * 60 * 1000);
			time = time / ( 60 * 1000);
			
			String display = getRelativeTimeString(time);
			if (debug()) System.out.println(">> display " + tagName + " = " + display);
			
			writeTagAndAtr(sb, "key", "", new StringBuffer().append("name=\"").append(localize(tagName, locale)).append("\" value=\"").append(display).append("\"").toString());
		}
	}
	
	/**
	 * Minutes to "h:mmh" with two-digit minutes. 125 becomes "2:05h", and hours are not wrapped at
	 * 24.
	 */
	private String getRelativeTimeString(long time) {
		StringBuffer b = new StringBuffer(7);
		int h = (int)time / 60;
		b.append(h).append(':');
		int m = (int)(time % 60);
		if(m < 10) {
			b.append('0');
		}
		b.append(m).append('h');
		return b.toString();
	}
	
	/**
	 * Writes a tag value if the content passed is not null and not zero.
	 * @param sb string buffer
	 * @param tagName tag name to write
	 * @param content tag value to write
	 */
	public void writeTagCheck(StringBuffer sb, String tagName, Object content) {
		// Anything whose string form is exactly "0" is skipped, e.g. Integer 0 or "0", while "0.0"
		// is still written.
		if (content == null || String.valueOf(content).equals("0")) {
			return;
		}
		writeTag(sb, tagName, content);
	}
	
	/**
	 * Writes a tag with the given name and value to the string buffer passed.
	 * @param sb string buffer
	 * @param tagName tag name to write
	 * @param content tag value to write
	 */
	public void writeTag(StringBuffer sb, String tagName, Object content) {
		writeTagAndAtr(sb, tagName, content, null);		
	}
	
	/**
	 * Writes a tag with the given name, value and predefined attributes to the string buffer passed.
	 * @param sb string buffer
	 * @param tagName tag name to write
	 * @param content tag value to write
	 * @param attributes predefined attributes string
	 */
	public void writeTagAndAtr(StringBuffer sb, String tagName, Object content, String attributes) {
		// Name, attributes and content go in unescaped, so callers must escape them. A null
		// content is not empty: it prints as the text "null".
		sb.append("<"); //$NON-NLS-1$
		sb.append(tagName);
		if (attributes != null && attributes.length() > 0) {
			sb.append(" "); //$NON-NLS-1$
			sb.append(attributes);
		}
		
		if (String.valueOf(content).length() == 0) {
			sb.append("/>"); //$NON-NLS-1$
		} else {
			sb.append(">"); //$NON-NLS-1$
			sb.append(content); //$NON-NLS-1$
			sb.append("</"); //$NON-NLS-1$
			sb.append(tagName);		
			sb.append(">"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Checks whether the state variable with the given id is tracking or not.
	 * @param stateVarId state variable id
	 * @return <code>true</code> if the variable is tracking and <code>false</code> otherwise.
	 */
	public boolean isTrackingVariable(String stateVarId) {
		// Only these state variables count as tracking; every other id returns false without
		// logging.
		if (!stateVarId.equals("deviceState") &&
			!stateVarId.equals("remoteEnabled") &&
			!stateVarId.equals("fridgeStatus") &&
			!stateVarId.equals("freezerStatus") &&
			//sub-device and room names
			!stateVarId.equals("additionalName") &&
			!stateVarId.equals("roomName") &&
			!stateVarId.equals("roomId") &&
			!stateVarId.equals("roomLevel") &&
			//These variables are NOT mandatory for some Ovens, but they are for all the rest
			!stateVarId.equals("startTime") &&
			!stateVarId.equals("remainingTime") &&
			!stateVarId.equals("currentPhase")) {
			
			return false;
		}
		if (Settings.DEBUG) dump("changed tracking variable: " + stateVarId + " for " + getId());
		return true;
	}
	
	/**
	 * Returns the device state information and actions as an xml string.
	 * @return the device info/actions xml string
	 */
	public String getApplianceState(String host, int port, String alias, Locale locale) {
		// Tag order here is the layout of the state document. productModel must be non-null
		// because toString is called on it.
		StringBuffer sb = new StringBuffer();
		sb.append("<device>"); //$NON-NLS-1$
		writeTag(sb, "class", getDeviceClass()); //$NON-NLS-1$
		writeTag(sb, "UID", getVar("deviceUId")); //$NON-NLS-1$
		writeTag(sb, "type", escapeString(getVar("productModel").toString())); //$NON-NLS-1$
		writeTag(sb, "name", getDeviceName(locale)); //$NON-NLS-1$
		writeTag(sb, "state", String.valueOf(getDeviceStateInteger())); //$NON-NLS-1$
		writeTag(sb, "additionalName", escapeString((String)getVar("additionalName"))); //$NON-NLS-1$
		
		// Room id and level are placed into the attributes as they are, without escaping.
		writeTagAndAtr(sb, "room", escapeString((String)getVar("roomName")), new StringBuffer().append("id=\"").append(getVar("roomId")).append("\" level=\"").append(getVar("roomLevel")).append("\"").toString()); //$NON-NLS-1$
		sb.append("<information>"); //$NON-NLS-1$
		sb.append(new StringBuffer().append("  <key name=\"").append(localize("state", locale)).append("\" value=\"").append(escapeString(getDeviceState(locale))).append("\"/>").toString());		 //$NON-NLS-1$ //$NON-NLS-2$
		
		// Only states 3 to 6 add phase and times. State 4 never shows a phase.
		int deviceState = getDeviceStateInteger();
		switch (deviceState) {
			case 3:
			case 4:
			case 5:
			case 6:
				// currentPhase must be a Byte. Phase 0 is not written, and phase 5 is looked up as
				// resource "phase.5".
				Object phase = getVar("currentPhase");
				if (deviceState != 4 && phase != null) {
					byte phaseId = ((Byte) phase).byteValue();
					if (phaseId != 0) {
						//the current phase
						writeTagAndAtr(sb, "key", "", new StringBuffer().append("name=\"").append(localize("appliance.phase", locale)).append("\" value=\"").append(localize(new StringBuffer().append(RES_PREFIX_PHASE).append(phaseId).toString(), locale)).append("\"").toString()); //$NON-NLS-1$
					}
				} else {
					if (debug()) dump(new StringBuffer().append("No phase for device ").append(getId()).toString());
				}
		
				// Ovens get their start time from the absolute start value as well as the short
				// start time.
				if (isOven()) {
					//the program start time
					writeTagOvenTimeAbs(sb, "appliance.startAfter", getVar("startTime"), getVar("startTimeAbs"), locale); //$NON-NLS-1$
				} else {
					//the program start time
					writeTagTime(sb, "appliance.startAfter", getVar("startTime"), locale); //$NON-NLS-1$
				}
				//the program remaining time
				writeTagTime(sb, "appliance.remainingTime", getVar("remainingTime"), locale); //$NON-NLS-1$
				break;
		}
		sb.append("</information>"); //$NON-NLS-1$

		//build the details action url and add device type and id
		String url = new StringBuffer().append("http://").append(host).append(":").append(port).append(alias).append("?language=").append(locale).append("&amp;type=").append(controlUnit.getType()).append("&amp;id=").append(controlUnit.getId()).toString(); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("<actions>"); //$NON-NLS-1$
		sb.append(new StringBuffer().append("  <action name=\"").append(localize("appliance.details", locale)).append("\" URL=\"").append(url).append("\"/>").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("</actions>"); //$NON-NLS-1$
		sb.append("</device>"); //$NON-NLS-1$
		return sb.toString();
	}

	/**
	 * @return whether this device is an Oven or not
	 */
	public boolean isOven() {
		return controlUnit.getType().startsWith("OV_H") || controlUnit.getType().startsWith("ST_X"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * The list of problematic chars, and their replacements.
	 */
	public static String[]	coded	= {"&amp;", "&crlf;", "&tab;", "&lt;", "&gt;", "&quot;", "&apos;"};
	public static String[]	decoded	= {"&", "\n", "\t", "<", ">", "\"", "'"};

	/**
	 * Escapes the string, so it doesn't have any invalid characters that would certainly cause a SAX parser failure.
	 * @param invalidCharString the string to escape
	 * @return the escaped string or <code>null</code> if the argument is <code>null</code>.
	 */
	private static String escapeString(String invalidCharString) {
		if (invalidCharString == null) {
			return null;
		}
		int length = invalidCharString.length();
		StringBuffer newString = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			char c = invalidCharString.charAt(i);
			if (c >= '\u001b') {
				newString.append(c);
			} else {
				newString.append('?');
			}
		}

		String safeString = XMLUtil.replaceChars(newString.toString(), decoded, coded, coded.length);
		
		CharBuffer safeBuffer = new CharBuffer(safeString.length()); 
		XMLUtil.replace(safeString, "&nbsp;", "\n", safeBuffer);
		
		return safeBuffer.toString();
	}
	
	
	/**
	 * Returns the device information and actions as an xml string.
	 * @return the device info/actions xml string
	 */
	public String getApplianceInfo(String host, int port, String alias, Locale locale) {
		StringBuffer sb = new StringBuffer();
		sb.append("<device>");									// start root tag //$NON-NLS-1$
		sb.append("<information>");								// start information tag //$NON-NLS-1$
		
		for (int i = 0; i < getKeysCount(); i++) {
			if (isFieldEnabled(i)) {
				String attrs = getFieldAttributes(i);
				sb.append(new StringBuffer().append("<key name=\"").append(getKeyName(i, locale)).append("\" value=\"").append(escapeString(getKeyValue(i, locale))).append("\"").append(attrs == null ? "" : new StringBuffer().append(' ').append(attrs).toString()).append(" />").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}
		
		sb.append("</information>");							// close information tag //$NON-NLS-1$
		sb.append("<actions>");									// start actions tag //$NON-NLS-1$
		
		int actionsCount = getActionsCount();
		for (int i = 0; i < actionsCount; i++) {
			if (isActionEnabled(i)) {
				sb.append(new StringBuffer().append("<action name=\"").append(getActionName(i, locale)).append("\"").toString()); 									//action name tag //$NON-NLS-1$ //$NON-NLS-2$
				sb.append(new StringBuffer().append(" URL=\"").append(getActionURL(i, host, port, alias)).append("\"").toString());									//action url tag //$NON-NLS-1$ //$NON-NLS-2$
				String attrs = getActionAttributes(i);
				if (attrs != null) {
					sb.append(' ');
					sb.append(attrs);
				}
				
				// An action without params closes itself. One with params gets a <params> list of
				// <var><name> entries and an explicit </action>.
				if (!hasParams(i)) {
					sb.append(" />");																			// close action tag //$NON-NLS-1$
				} else {
					sb.append(" ><params>");	//start action params tag //$NON-NLS-1$
					int paramsCount = getParamsCount(i);
					for (int p = 0; p < paramsCount; p++) {
						sb.append(new StringBuffer().append("<var>").append("<name>").append(getParamName(i, p, locale)).append("</name>").append("</var>").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					}
					sb.append("</params>"); //$NON-NLS-1$
					sb.append("</action>"); //$NON-NLS-1$
				}
			}
		}
		sb.append("</actions>"); 										// close actions tag //$NON-NLS-1$
		sb.append("</device>");									// close root tag //$NON-NLS-1$
		return sb.toString();
	}
	
	/**
	 * Executes the action with the given name and the parameters p1..pN taken from the request.
	 * @param action the action to execute
	 * @param req parameters and action invoked path
	 * @throws HomebusException
	 */
	public void executeAction(String action, HttpServletRequest req, Locale locale) throws HomebusException {
		dump(new StringBuffer().append("Invoke action \"").append(action).append("\" on ").append(this).toString());
		
		dump(new StringBuffer().append("path info").append(req.getPathInfo()).toString());
		dump(new StringBuffer().append("req uri ").append(req.getRequestURI()).toString());	
		dump(new StringBuffer().append("queryString ").append(req.getQueryString()).toString());

		//find action definition
		if (!isActionEnabled(action)) {
			throw new HomebusException(HomebusException.TYPE_ACTION_EXECUTION, "error.action.disabled", new String[] {action}, locale, resourceProvider);
		}
		
		ObjectClassDefinition actionDefinition = utils.getActionDefinition(ocd, action, locale, resourceProvider);
		AttributeDefinition[] vars = actionDefinition.getAttributeDefinitions(ObjectClassDefinition.ALL);

		Object[] args = null;
		if (vars!=null) {
			//prepare action parameters
			args = new Object[vars.length]; 
			for (int i = 0; i < vars.length; i++) {
				AttributeDefinition ad = vars[i];
				int type = ad.getType();
				
				String paramName = new StringBuffer().append("p").append(i + 1).toString();
				String reqParam = ((ServletRequest) req).getParameter(paramName);
				
				// This is thrown outside the try below, so it keeps its count type even though
				// HomebusException is an IllegalArgumentException.
				if (reqParam == null) {
					throw new HomebusException(HomebusException.TYPE_ACTION_PARAM_COUNT, "error.action.params.count", new String[] {paramName, action}, locale, resourceProvider);
				}
				try {
					args[i] = Util.makeObject(reqParam, type);
				} catch (IllegalArgumentException e) {
					throw new HomebusException(HomebusException.TYPE_ACTION_PARAM_TYPE, "error.action.params.type", new String[] {paramName,reqParam}, locale, resourceProvider, e);
				}
			}
		}
		//invoke action
		try {
			controlUnit.invokeAction(action, args);
		} catch (Exception e) {
			throw new HomebusException(HomebusException.TYPE_ACTION_EXECUTION, "error.action.execution", new String[] {action,e.getMessage()}, locale, resourceProvider, e);
		}
	}
	
	//abstract methods to be overriden by the actual implementation of the device e.g. Dishwashers, Ovens, etc.

	/**
	 * Returns the localized device name according to the device type for display purposes.
	 * @param locale locale data
	 * @return the device name as a localized string
	 */
	public abstract String getDeviceName(Locale locale);

	/**
	 * Returns the device state as a localized string according to the current state and type for display purposes.
	 * @param locale locale data
	 * @return the device state as a localized string
	 */
	public abstract String getDeviceState(Locale locale);

	/**
	 * Raw device state; values 3 to 6 select the extra state output in getApplianceState.
	 */
	public abstract int getDeviceStateInteger();

	/**
	 * Returns the number of keys describing the device information.
	 * @return the number of keys describing the device information
	 */
	public abstract int getKeysCount();
	
	/**
	 * Returns the key name for the field with the specified index.
	 * @param index field index
	 * @return the key name for the specified field index.
	 */
	public abstract String getKeyName(int index);
	
	/**
	 * Returns the localized key name for the field with the specified id.
	 * @param id field id
	 * @return the localized key name for the specified field id.
	 */
	public String getKeyName(int id, Locale locale) {
		// The default ignores the locale; subclasses override this to localize.
		return getKeyName(id);
	}
	
	public abstract String getRawValue(int id);
	
	/**
	 * Returns the value for the field with the specified index.
	 * @param index field index
	 * @return the key value for the specified field index.
	 */
	public abstract String getKeyValue(int index, Locale locale);
	
	/**
	 * Returns the number of actions describing the states of the device.
	 * @return the number of actions describing the states of the device.
	 */
	public abstract int getActionsCount();

	/**
	 * Returns the action name for the specified action index.
	 * @param index action index
	 * @return the action name
	 */
	public abstract String getActionName(int index, Locale locale);
	
	/**
	 * Checks whether the specified action index is enabled or not.
	 * @param index action index
	 * @return <code>true</code> if the action is enabled and <code>false</code> otherwise.
	 */
	public abstract boolean isActionEnabled(int index);
	
	/**
	 * Checks whether the action with the specified action name is enabled or not.
	 * @param name action name
	 * @return <code>true</code> if the action is enabled and <code>false</code> otherwise.
	 */
	public abstract boolean isActionEnabled(String name);

	/**
	 * Checks whether the specified field index is enabled or not.
	 * @param index field index
	 * @return <code>true</code> if the field is enabled and <code>false</code> otherwise.
	 */
	public abstract boolean isFieldEnabled(int index);
	
	/**
	 * Raw attribute text appended to the key element, or null for none.
	 */
	public abstract String getFieldAttributes(int index);
	
	/**
	 * Checks whether the field with the specified name is enabled or not.
	 * @param name field name
	 * @return <code>true</code> if the field is enabled and <code>false</code> otherwise.
	 */
	public abstract boolean isFieldEnabled(String name);

	/**
	 * Checks whether the specified action index has parameters or not.
	 * @param index action index
	 * @return <code>true</code> means action has parameters and <code>false</code> otherwise.
	 */
	public abstract boolean hasParams(int index);

	/**
	 * Returns the number of parameters of the action with the specified index.
	 * @param index action index
	 * @return the number of parameters
	 */
	protected abstract int getParamsCount(int index);
	
	/**
	 * Returns the name of a parameter with specified index. 
	 * @param actionIndex Action Index
	 * @param paramIndex Parameter Index
	 * @return Parameter Name
	 */
	public abstract String getParamName(int actionIndex, int paramIndex, Locale locale);
	
	/**
	 * Returns the action's url.
	 * @param actionIndex - the action index
	 * @param host - the host that will be called
	 * @param port 
	 * @param alias - url alias
	 * @return the action's url
	 */
	public abstract String getActionURL(int actionIndex, String host, int port, String alias);
	
	/**
	 * Raw attribute text appended to the action element, or null for none.
	 */
	public abstract String getActionAttributes(int actionIndex);
	
	
	/**
	 * Returns the device object details.
	 * @return the device object details
	 */
	public String toString() {
		return new StringBuffer().append(super.toString()).append(", CUType: ").append(this.getType()).append(", CUID: ").append(this.getId()).toString(); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Sets a device listeners for the sake of tracking variables.
	 * @param admin device state listener
	 */
	public void setDeviceStateListener(HomebusAdmin admin) {
		this.admin = admin;
	}
	
	/**
	 * Sets the objectClassDesciption Utils to be used for the creation of the ocds & co.
	 * @param utils Utils
	 */
	public void setUtils(Utils utils) throws IOException {
		// utils is kept even if the lookup below throws IOException. In that case ocd keeps its
		// previous value.
		this.utils = utils;
		this.ocd = utils.getObjectClassDefinition(getType()); // get the main device object class definition
		dump(new StringBuffer().append("retrieved configuration object for ").append(this.getType()).toString());
	}
	
	/*********************************************************
	 * Logging methods
	 *********************************************************/
	
	protected static void dump(String message) {
		Settings.dump(new StringBuffer().append("appliance: ").append(message).toString());
	}
	
	/*********************************************************
	 * Local resources support.
	 *********************************************************/
	
	/**
	 * Set the {@link ResourceProvider} service. 
	 */	
	protected void setResourceProvider(ResourceProvider service) {
		this.resourceProvider = service;
	}
	
	/**
	 * Localizes the given resource string message with locale. 
	 * @param text - text to localize
	 * @param locale - the locale to use
	 * @return localized text
	 */
	protected String localize(String text, Locale locale) {
		// Needs resourceProvider set and init called, so that resourceTypes exists.
		return resourceProvider.getString(resourceTypes, text, locale);
	}
}
