/*
 * Turns an appliance definition XML stream into a DefinitionXML of field and action definitions,
 * and can check each one against OSGi metatype definitions. getDefinitionAppliance first loads the
 * metatypes for the given CU types into instance fields. It then hands the stream to XMLReader,
 * which calls back useTag. When the root appliance tag arrives, createDefinition walks its fields
 * and actions children in a fixed child order. The result travels back through the def field, so
 * the entry point and the callback share parse state, which is cleared after each call.
 */
package com.branemex.xgw2000.impl.homebus.admin;

import com.zalnoren.util.resprovider.ResourceProvider;
import com.zalnoren.util.xml.TagClass;
import com.zalnoren.util.xml.TagListener;
import com.zalnoren.util.xml.XMLReader;
import com.zalnoren.util.xml.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;

import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

public class DefinitionXMLParser implements TagListener {
	/**
	 * Tag and attribute names expected in the definition XML; children are mostly located by
	 * position, so their order in the file matters as well as their names.
	 */
	public static final String ROOT = "appliance";
	
	public static final String FIELDS = "fields";
	public static final String FIELD = "field";
	public static final String STATEVAR = "statevar";
	public static final String RESOURCE = "resource";
	public static final String TYPE = "type";
	public static final String FORMAT = "format";
	public static final String PAIRS = "pairs";
	public static final String SCALAR = "scalar";
	public static final String VALUE = "value";
	public static final String ACTIONS = "actions";
	public static final String ACTION = "action";
	public static final String ACTION_ID = "actionID";
	public static final String PARAMS = "params";
	public static final String ACTION_IF = "if";
	public static final String LINE_ATR = "line";
	public static final String TYPE_ATR = "type";
	public static final String GROUP_ATR = "group";
	public static final String RAW_ATR = "raw";
	public static final String PATTERN_ATR = "pattern";
	
	/**
	 * Type names accepted in a field's type tag, mapped to AttributeDefinition constants by
	 * getType.
	 */
	public static final String INTEGER = "&int;";
	public static final String BYTE = "&byte;";
	public static final String BOOLEAN = "&boolean;";
	public static final String STRING = "&string;";
	public static final String LONG = "&long;";
	public static final String SHORT = "&short;";
	public static final String CHARACTER = "&char;";
	public static final String DOUBLE = "&double;";
	public static final String FLOAT = "&float;";
	
	public static final String TIME = "&time;";
	public static final String RAW_TIME = "&rawtime;";
	public static final String MILLIS_TIME = "&timemillis;";
	public static final String DATE = "&date;";
	public static final String TEMPERATURE = "&temperature;";
	public static final String AUTOMATIC = "&automatic;";
	public static final String OWN_PROGRAM = "&own;";
	

	public static final String ADVICE_INFO = "&advice;";
	public static final String PATTERN = "&pattern;";
	
	
	/**
	 * Result of the parse in progress, set by useTag from inside XMLReader.read and handed back by
	 * getDefinitionAppliance.
	 */
	private DefinitionXML def;
	private Utils utils;
	
	private ResourceProvider resourceProvider;
	/**
	 * Both describe the parse in progress; metaTypes stays null when validation is off, which
	 * makes validateStateVar and validateAction return without checking.
	 */
	private Vector cuTypes;
	private Vector metaTypes;
	
	/**
	 * Most recently constructed parser, returned by getInstance; null before any construction and
	 * after destroy.
	 */
	private static DefinitionXMLParser anInstance;
	
	public DefinitionXMLParser(Utils utils) {
		anInstance = this;
		this.utils = utils;
	}
	
	public static DefinitionXMLParser getInstance() {
		return anInstance;
	}
	
	protected void destroy() {
		cuTypes = null;
		metaTypes = null;
		anInstance = null;
		utils = null;
		resourceProvider = null;
		
	}
	
	public static boolean debug() {
		return Settings.DEBUG;
	}
	
	public static void dump(String message) {
		Settings.dump(message);
	}
	
	/**
	 * Looks up the metatype of each CU type and skips, with a warning, any whose lookup throws
	 * IllegalArgumentException; the load is refused only when none resolves. Example: with types
	 * [A, B] where only B is found, metaTypes holds one entry and validation runs against B alone.
	 */
	private void setMetaTypes(Vector cuTypes) throws IOException {
		this.cuTypes = cuTypes;
		
		int size = cuTypes.size();
		metaTypes = new Vector(size);
		for (int i = 0; i < size; i++) {
			String cuType = (String) cuTypes.elementAt(i);
			try {
				ObjectClassDefinition ocd = utils.getObjectClassDefinition(cuType);
				metaTypes.addElement(ocd);				
			} catch (IllegalArgumentException iae) {
				Settings.warning("Warninng: One of metatypes is missing '" + cuType + "', trying with other metatypes: " + cuTypes);
			}
		}
		
		if (metaTypes.size() == 0) {
			throw new IllegalArgumentException("Cannot find metatype for any of CU types: " + cuTypes);
		}
	}
	
	/**
	 * Synchronized because the parse state lives in instance fields that the useTag callback
	 * fills. With validation on, metatypes are loaded first so fields and actions can be checked;
	 * with it off, only a warning per CU type is written. IOExceptions are rethrown as
	 * IllegalArgumentException, so callers see one exception type for read and format errors.
	 * Returns null when the root tag never appeared or building the definition failed with some
	 * other error.
	 */
	public synchronized DefinitionXML getDefinitionAppliance(InputStream stream, Vector cuTypes) {
		try {
			def = null;
			
			if (Settings.XML_VALIDATE) {
				long t1 = System.currentTimeMillis();
				setMetaTypes(cuTypes);
				
				if (debug()) {
					long t2 = System.currentTimeMillis();
					dump("GOT metatypes for " + (t2 - t1) + " ms");
				}
			} else {
				int size = cuTypes.size();
				for (int i = 0; i < size; i++) {
					String cuType = (String) cuTypes.elementAt(i);
					Settings.warning("xml actions not validated for " + cuType);
				}
			}
			
			XMLReader.read(stream, this);
		} catch (IllegalArgumentException e) {
			def = null;
			if (debug()) {
				dump("parseXML() Illegal Format of Definition XML: ");
				e.printStackTrace();
			}
			throw e;
		} catch (IOException e) {
			def = null;
			if (debug()) {
				dump("parseXML() Error reading Definition XML: ");
				e.printStackTrace();
			}
			throw new IllegalArgumentException(e.toString());
		}
		
		// Clears the shared state before returning so the next call starts empty.
		DefinitionXML temp = def;
		def = null;
		this.cuTypes = null;
		this.metaTypes = null;
		return temp;
	}
		
	/**
	 * Only the root tag is acted on; IllegalArgumentException reaches the caller, while any other
	 * error is logged and leaves def null.
	 */
	public void useTag(TagClass tag) throws IllegalArgumentException {
		if (tag.getName().equals(ROOT)) {
			try {
				def = createDefinition(tag);
			} catch (IllegalArgumentException e) {
				throw e;
			} catch (Throwable t) {
					Settings.error("parseXML() Error creating Definition from XML: ", t);
			}
		}
	}
	
	/**
	 * Returns the child at childIndex only if it carries the expected name; otherwise the XML is
	 * rejected.
	 */
	private static TagClass getTagAt(TagClass parent, int childIndex, String childName) {
		TagClass child = parent.getTagAt(childIndex);
		if (child.getName().equals(childName)) {
			return child;
		}
		throw new IllegalArgumentException("Missing subtag " + childName + " in " + parent.getName());
	}
	
	private static void verifyTag(TagClass tag, String name) {
		if (!tag.getName().equals(name)) {
			throw new IllegalArgumentException("Expected tag " + name + " instead " + tag.getName());
		}
	}
	
	/**
	 * Builds fields from child 0 and, when a second child exists, actions from child 1. Any bad
	 * field aborts the whole definition, but each action that throws, including a duplicate ID, is
	 * logged and dropped: with three actions where the second fails, the result holds two. actions
	 * stays null when the root has only the fields child.
	 */
	private DefinitionXML createDefinition(TagClass tag) {
		TagClass fieldsTag = getTagAt(tag, 0, FIELDS);
		int fieldsLength = fieldsTag.size();
		if (fieldsLength == 0) {
			throw new IllegalArgumentException("Definition XML must have at least one field");
		}
		
		FieldDefinition[] fields = new FieldDefinition[fieldsLength];
		for (int i = 0; i < fieldsLength; i++) {
			fields[i] = createField(fieldsTag.getTagAt(i), fields);
		}
		
		ActionDefinition[] actions = null;
		if (tag.size() > 1) {
			TagClass actionsTag = getTagAt(tag, 1, ACTIONS);
			int actionsLength = actionsTag.size();
			if (actionsLength == 0) {
				throw new IllegalArgumentException("Definition XML: actions tag must have at least one action");
			}
			// The same vector is passed to createAction so each new ID is checked against the
			// actions already built.
			Vector actVector = new Vector(actionsLength + 1); 
			for (int i = 0; i < actionsLength; i++) {
				try {
					actVector.addElement(createAction(actionsTag.getTagAt(i), actVector));
				} catch (Throwable th) {
					BundleListenerImpl.error("[Homebus] Cannot find action metatype for one of CU types: " + cuTypes + ", reason " + th.toString(), th);
				}
			}
			
			actions = new ActionDefinition[actVector.size()];
			actVector.copyInto(actions);
		}
		
		return new DefinitionXML(fields, actions);
	}

	/**
	 * Children are read by position: statevar, resource, type, then an optional format and an
	 * optional pairs tag. Example: children [statevar, resource, type, pairs] leave format null
	 * and parse pairs from index 3, since the fourth child is not named format.
	 */
	private FieldDefinition createField(TagClass tag, FieldDefinition[] stateVars) {
		verifyTag(tag, FIELD);
		
		String id = XMLUtil.getContent(tag, 0, STATEVAR); 
		try {
			String resourceStr = XMLUtil.getContent(tag, 1, RESOURCE);
			String typeStr = XMLUtil.getContent(tag, 2, TYPE);
			
			int type = getType(typeStr);
			
			validateStateVar(id, type, typeStr);
			
			int parsedTags = 3;
			
			int totalTags = tag.size();
			String format = null;
			if (totalTags > parsedTags) {
				TagClass next = tag.getTagAt(parsedTags);
				if (next.getName().equals(FORMAT)) {
					format = next.getContent();
					parsedTags++;
				}
			}
			
			ValuePair[] pairs = null;
			// Whatever follows the type and optional format must be a pairs tag, or
			// createValuePairs throws.
			if (totalTags > parsedTags) {
				TagClass next = tag.getTagAt(parsedTags);
				pairs = createValuePairs(next, type);
			}
		
			// The optional if attribute is compiled to an LDAPSearch filter here, so a malformed
			// expression rejects the field while loading.
			String ifExpression = tag.getAttribute(ACTION_IF);
			LDAPSearch filter = null;
			if (ifExpression != null) {
				try {
					filter = LDAPSearch.createFilter(ifExpression);
				} catch (Exception e) {
					if (DefinitionXMLParser.debug()) {
						Settings.error("Error parsing filter for action \"" + id + "\"", e);
					}
					throw new IllegalArgumentException("Invalid IF expression: " + ifExpression + ", for action " + id);
				}
			}
			
			
			String line = tag.getAttribute(LINE_ATR);
			String typeAtr = tag.getAttribute(TYPE_ATR);
			String group = tag.getAttribute(GROUP_ATR);
			String pattern = tag.getAttribute(PATTERN_ATR);

			return new FieldDefinition(id, resourceStr, type, format, pairs, filter, line, typeAtr, group, pattern);
		} catch (RuntimeException e) {
			if (debug()) {
				dump("Error parsing field \"" + id + "\"");
			}
			throw e;
		}
	}
	
	private static ValuePair[] createValuePairs(TagClass pairsTag, int type) {
		verifyTag(pairsTag, PAIRS);
		
		int size = pairsTag.size();
		ValuePair[] pairs = new ValuePair[size];
		
		for (int i = 0; i < size; i++) {
			pairs[i] = createValuePair(pairsTag.getTagAt(i), type);
		}
		
		return pairs;
	}
	
	/**
	 * Each scalar needs a resource child followed by a value child, passed to ValuePair as value
	 * then resource name.
	 */
	private static ValuePair createValuePair(TagClass scalarTag, int type) {
		verifyTag(scalarTag, SCALAR);
		
		String resName = XMLUtil.getContent(scalarTag, 0, RESOURCE);
		
		String strValue = XMLUtil.getContent(scalarTag, 1, VALUE);
		
		
		return new ValuePair(strValue, resName);
	}
	
	/**
	 * Rejects an ID already present among the actions built so far, then reads actionID, resource
	 * and an optional params tag whose children must all be resource tags. Any exception
	 * propagates to createDefinition, which drops only this action.
	 */
	private ActionDefinition createAction(TagClass tag, Vector actions) {
		verifyTag(tag, ACTION);
		String id = XMLUtil.getContent(tag, 0, ACTION_ID);
		
		for (int i = 0; i < actions.size(); i++) {
			ActionDefinition ad = (ActionDefinition) actions.elementAt(i);
			if (ad == null) {
				break;
			}
			if (ad.getActionID().equals(id)) {
				throw new IllegalArgumentException("Already defined action \"" + id + "\"");
			}
		}
		
		String ifExpression = tag.getAttribute(ACTION_IF);
		LDAPSearch filter = null;
		
		if (ifExpression != null) {
			try {
				filter = LDAPSearch.createFilter(ifExpression);
			} catch (Exception e) {
				if (DefinitionXMLParser.debug()) {
					Settings.error("Error parsing filter for action \"" + id + "\"", e);
				}
				throw new IllegalArgumentException("Invalid IF expression: " + ifExpression + ", for action " + id);
			}
		}
				
		try {
			String resourceStr = XMLUtil.getContent(tag, 1, RESOURCE);
		
			int parsedTags = 2;
			
			int totalTags = tag.size();
			
			String[] params = null;
			if (totalTags > parsedTags) {
				TagClass paramsTag = tag.getTagAt(parsedTags);
				verifyTag(paramsTag, PARAMS);
				
				int size = paramsTag.size();
				
				params = new String[size];
				for (int i = 0; i < size; i++) {
					params[i] = XMLUtil.getContent(paramsTag, i, RESOURCE);
				}
			}
			
			validateAction(id, params, filter);
			
			String line = tag.getAttribute(LINE_ATR);
			String typeAtr = tag.getAttribute(TYPE_ATR);
			String group = tag.getAttribute(GROUP_ATR);
			
			return new ActionDefinition(id, resourceStr, params, filter, line, typeAtr, group);
		} catch (RuntimeException e) {
			if (debug()) {
				dump("Error parsing action \"" + id + "\"");
			}
			throw e;
		}
	}
	
	/**
	 * Checks the state variable against each loaded metatype in turn. A metatype lacking the
	 * variable is passed over unless it is the last one, where the absence throws. One that has it
	 * must report the same type, with one widening allowed: &int; against a BYTE or SHORT
	 * attribute passes, while &long; against INTEGER fails.
	 */
	private void validateStateVar(String varId, int type, String typeStr) {
		
		if (metaTypes == null) {
			return;
		}
		
		for (int i = 0; i < metaTypes.size(); i++) {
			ObjectClassDefinition ocd = (ObjectClassDefinition) metaTypes.elementAt(i);
			AttributeDefinition stateVarDef = utils.getAttribute(ocd, varId);
			
			if (stateVarDef == null) {
				if (i == metaTypes.size() - 1) {
					throw new IllegalArgumentException("Invalid statevar " + varId);
				}
			} else {
				int svType = stateVarDef.getType();
				if (type != svType && !(type == FieldDefinition.INTEGER && (svType == AttributeDefinition.SHORT || svType == AttributeDefinition.BYTE))) {
					throw new IllegalArgumentException("Invalid type: " + type + " '" + typeStr + "' of statevar "
						+ varId + ", expected: " + stateVarDef.getType() );
				}
			}
		}
	}

	/**
	 * Looks up the action in each metatype using English and the current resource provider;
	 * absence throws only at the last metatype. Where found, the param count must equal the
	 * action's attribute count, a null on either side counting as zero.
	 */
	private void validateAction(String actionId, String[] params, LDAPSearch filter) {
		if (metaTypes == null) {
			return;
		}
		
		for (int i = 0; i < metaTypes.size(); i++) {
			ObjectClassDefinition ocd = (ObjectClassDefinition) metaTypes.elementAt(i);
			ObjectClassDefinition actionDefinition = utils.getActionDefinition(ocd, actionId, Locale.ENGLISH, this.resourceProvider);
			
			
			if (actionDefinition == null) {
				if (i == metaTypes.size() - 1) {
					throw new IllegalArgumentException("Invalid statevar " + actionId);
				}
			} else {
				AttributeDefinition[] vars = actionDefinition.getAttributeDefinitions(ObjectClassDefinition.ALL);
				
				int count = (params == null ? 0 : params.length);
				int count2 = (vars == null ? 0 : vars.length);
				if (count != count2) {
					throw new IllegalArgumentException("Wrong number of parameters for action: " + actionId);
				}
			}
		}
	}
	
	/**
	 * Exact, case-sensitive match: "&int;" gives AttributeDefinition.INTEGER, while anything
	 * unlisted, such as "&time;", throws.
	 */
	public static int getType(String strType) throws IllegalArgumentException {
		
		if (strType.equals(INTEGER)) {
			return AttributeDefinition.INTEGER;
		}
		if (strType.equals(LONG)) {
			return AttributeDefinition.LONG;
		}
		if (strType.equals(SHORT)) {
			return AttributeDefinition.SHORT;
		}
		if (strType.equals(BYTE)) {
			return AttributeDefinition.BYTE;
		}
		if (strType.equals(CHARACTER)) {
			return AttributeDefinition.CHARACTER;
		}
		if (strType.equals(DOUBLE)) {
			return AttributeDefinition.DOUBLE;
		}
		if (strType.equals(FLOAT)) {
			return AttributeDefinition.FLOAT;
		}
		if (strType.equals(BOOLEAN)) {
			return AttributeDefinition.BOOLEAN;
		}
		if (strType.equals(STRING)) {
			return AttributeDefinition.STRING;
		}
		throw new IllegalArgumentException("Illegal type " + strType);
	}
	
	/**
	 * Read by validateAction on each action lookup during a validated parse.
	 */
	public void setResourceProvider(ResourceProvider service) {
		resourceProvider = service;
	}
}
