/*
 * Tests the run-time side of a parsed definition. DefinitionAppliance formats field values through
 * a ResourceProvider, evaluates LDAP filters on live state variables, and maps action failures to
 * HomebusException types. Each test starts from DefinitionXMLParserTest.XML with a filter added to
 * action "start". It uses a fake control unit whose state comes from the vars map and whose
 * invokeAction always throws. A fake text provider echoes its keys, so the expected strings show
 * which key and parameters were used.
 */
package com.branemex.xgw2000.impl.homebus.admin;

import static org.junit.jupiter.api.Assertions.*;

import com.zalnoren.util.resprovider.ResourceProvider;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mbs.services.cu.ControlUnit;
import org.mbs.services.metatype.MetaDataManager;
import org.mbs.services.metatype.MetaTypeProviderExtern;
import org.mbs.services.metatype.ObjectClassDefinitionEx;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/** Value formatting, filter evaluation and the error types of an action. */
class HomebusRulesTest {

	/**
	 * These are the state variables the fake control unit answers; a test changes them between
	 * calls to simulate the device.
	 */
	final HashMap<String, Object> vars = new HashMap<>();
	/**
	 * These are the request parameters the fake request answers by name; an absent name gives
	 * null.
	 */
	final HashMap<String, String> params = new HashMap<>();
	/**
	 * Function answers get the call's arguments, so queryStateVariable reads vars at call time.
	 * Every invokeAction fails with "device busy", which exercises the execution error.
	 */
	final ControlUnit cu = Fake.of(ControlUnit.class, "getType", "T", "getId", "T.1",
			"queryStateVariable", (Function<Object[], Object>) a -> vars.get(a[0]),
			"invokeAction", (Function<Object[], Object>) a -> {
				throw new IllegalStateException("device busy");
			});
	/** Texts are the key, with the parameters where there are some. */
	final ResourceProvider texts = Fake.of(ResourceProvider.class, "getString", (Function<Object[], Object>) a ->
			a[0] instanceof String ? a[0] + Arrays.toString((Object[]) a[2]) : "text:" + a[1]);
	DefinitionAppliance appliance;

	@BeforeEach
	void appliance() throws Exception {
		// Parsing runs unvalidated because the parser gets null for its Utils. The flag is
		// restored at once because it is a shared static.
		Settings.XML_VALIDATE = false;
		DefinitionXML def = new DefinitionXMLParser(null).getDefinitionAppliance(new ByteArrayInputStream(
				DefinitionXMLParserTest.XML.replace("<action><actionID>start", "<action if=\"(deviceState=5)\"><actionID>start").getBytes(StandardCharsets.UTF_8)),
				new Vector(Arrays.asList("T")));
		Settings.XML_VALIDATE = true;
		// The metatype gives action "set" one INTEGER attribute. Later, "x" as its parameter fails
		// as a type error (12), while "7" passes.
		ObjectClassDefinition set = Fake.of(ObjectClassDefinition.class, "getID", "set", "getAttributeDefinitions",
				new AttributeDefinition[] {DefinitionXMLParserTest.attribute("level", AttributeDefinition.INTEGER)});
		ObjectClassDefinition type = Fake.of(ObjectClassDefinitionEx.class, "getID", "T",
				"getObjectClassDefinitions", new ObjectClassDefinition[] {set});
		Utils utils = new Utils();
		utils.setMetaDataManager(Fake.of(MetaDataManager.class, "getAggregatedMetaTypeProvider",
				Fake.of(MetaTypeProviderExtern.class, "getObjectClassDefinition", type)));
		// A deviceState of 1 keeps the (deviceState=5) filters of the first field and of action
		// "start" false until a test changes it.
		vars.put("deviceState", 1);
		// The appliance is set up in this order: control unit and types, then the definition, then
		// utils and texts. Activator.resourceProvider is set to the same fake, so every text,
		// wherever it is looked up, has the echo form.
		appliance = new DefinitionAppliance();
		appliance.init(cu, null, new String[] {"T"});
		appliance.init(def);
		appliance.setUtils(utils);
		appliance.setResourceProvider(texts);
		Activator.resourceProvider = texts;
	}

	@Test
	void formatsValues() {
		vars.put("deviceState", 5);
		vars.put("door", Boolean.TRUE);
		// Index 1 is the first field. Pattern "state." plus value 5 makes key state.5, and its
		// lookup gives text:state.5.
		assertEquals("text:state.5", appliance.getKeyValue(1, Locale.ENGLISH));
		assertEquals("text:r.open", appliance.getKeyValue(2, Locale.ENGLISH));
		vars.put("door", Boolean.FALSE);
		// There is no scalar for false, so the raw value is shown.
		assertEquals("false", appliance.getKeyValue(2, Locale.ENGLISH));
		FieldDefinition time = new FieldDefinition("t", "r", FieldDefinition.SHORT, "&time;", null, null, null, null, null, null);
		// With &time;, 125 = 2 * 60 + 5 is shown as 2:05.
		assertEquals("2:05", time.formatValue("125", "T", "T.1", "", Locale.ENGLISH, null));
		FieldDefinition plain = new FieldDefinition("t", "r", FieldDefinition.INTEGER, null, null, null, null, null, null, null);
		assertEquals("7", plain.formatValue("7", "T", "T.1", "", Locale.ENGLISH, null));
	}

	@Test
	void absoluteTimeShowsTheTimeLeftUntilThen() {
		Calendar now = Calendar.getInstance();
		// This is the minute of the day 90 minutes from now, wrapped at 1440 so that a run late in
		// the evening still gives a valid minute.
		int at = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 90) % 1440;
		StringBuffer sb = new StringBuffer();
		// With 0x8000 set, the low bits hold that minute of the day, and the tag is expected to
		// show the 90 minutes left as 1:30.
		appliance.writeTagTime(sb, "appliance.remainingTime", (short) (0x8000 | at), Locale.ENGLISH);
		// 1:29 if the minute turned meanwhile
		assertTrue(sb.toString().matches(".*value=\"1:(30|29)\".*"), sb.toString());
	}

	@Test
	void evaluatesFiltersOnTheCurrentStateVariables() throws Exception {
		LDAPSearch filter = LDAPSearch.createFilter("(&(deviceState>=3)(remoteEnabled=true)(fridgeStatus=8))");
		vars.put("remoteEnabled", Boolean.TRUE);
		vars.put("fridgeStatus", (byte) 8);
		// CUHashtable reads from the control unit on each lookup, so the same object matches once
		// deviceState changes to 5; a Byte 8 matches the filter's 8.
		CUHashtable state = new CUHashtable(cu);
		assertFalse(filter.matchCase(state));
		vars.put("deviceState", 5);
		assertTrue(filter.matchCase(state));
		// There is no door in vars here, and the dictionary's failing get comes out of matchCase
		// as IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> LDAPSearch.createFilter("(door=1)").matchCase(state));
		assertThrows(InvalidSyntaxException.class, () -> LDAPSearch.createFilter("(deviceState=5"));
	}

	@Test
	void actionErrorsHaveTheirTypes() {
		HttpServletRequest request = Fake.of(HttpServletRequest.class, "getParameter", (Function<Object[], Object>) a -> params.get(a[0]));
		// The expected types are 13 for start (its filter is false at deviceState 1, and
		// invokeAction always throws), 11 for a missing parameter, 12 for a parameter of the wrong
		// type, and 13 again once the invocation fails.
		assertEquals(13, error("start", request).getType());
		assertEquals(11, error("set", request).getType());
		params.put("p1", "x");
		HomebusException type = error("set", request);
		assertEquals(12, type.getType());
		// The fake texts echo key and parameters, so this shows the error key and that both the
		// parameter name and the rejected value are passed.
		assertEquals("error.action.params.type[p1, x]", type.getMessage());
		params.put("p1", "7");
		HomebusException execution = error("set", request);
		assertEquals(13, execution.getType());
		// The control unit exception's message is passed as the second parameter.
		assertEquals("error.action.execution[set, device busy]", execution.getMessage());
	}

	/**
	 * Returns the HomebusException that executeAction throws, and fails the test if none is
	 * thrown.
	 */
	HomebusException error(String action, HttpServletRequest request) {
		return assertThrows(HomebusException.class, () -> appliance.executeAction(action, request, Locale.ENGLISH));
	}
}
