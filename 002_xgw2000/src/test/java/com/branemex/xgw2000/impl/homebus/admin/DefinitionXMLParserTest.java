/*
 * Tests the definition XML parser on one shared document with two fields and two actions. It
 * checks how each element lands in the parsed field and action entries, and which types, formats,
 * filters and element orders make the parse fail with IllegalArgumentException. With validation
 * on, it also checks how the metatype of control unit type "T" drops or rejects entries. Tests
 * switch the static Settings.XML_VALIDATE off to parse without a metatype, so it is put back after
 * each one. HomebusRulesTest reuses XML and attribute.
 */
package com.branemex.xgw2000.impl.homebus.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mbs.services.metatype.MetaDataManager;
import org.mbs.services.metatype.MetaTypeProviderExtern;
import org.mbs.services.metatype.ObjectClassDefinitionEx;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

class DefinitionXMLParserTest {

	/**
	 * The entities are escaped as &amp;, so the parser sees the literal texts &int;, &pattern; and
	 * &boolean; as type and format names. The first field has a filter, a group and a pattern, the
	 * second has one scalar pair, and action "set" has one parameter.
	 */
	static final String XML = "<appliance><fields>"
			+ "<field if=\"(deviceState=5)\" group=\"g\" pattern=\"state.\"><statevar>deviceState</statevar><resource>appliance.state</resource>"
			+ "<type>&amp;int;</type><format>&amp;pattern;</format></field>"
			+ "<field><statevar>door</statevar><resource>r.door</resource><type>&amp;boolean;</type>"
			+ "<pairs><scalar><resource>r.open</resource><value>true</value></scalar></pairs></field>"
			+ "</fields><actions>"
			+ "<action><actionID>start</actionID><resource>r.start</resource></action>"
			+ "<action><actionID>set</actionID><resource>r.set</resource><params><resource>r.p1</resource></params></action>"
			+ "</actions></appliance>";

	final Utils utils = new Utils();

	@AfterEach
	void validateAgain() {
		// Settings.XML_VALIDATE is a static shared by every test class, so a test that turned it
		// off would otherwise leave later parses unvalidated.
		Settings.XML_VALIDATE = true;
	}

	DefinitionXML parse(String xml) {
		// The Vector lists the control unit types the definition is parsed for: here only "T", the
		// type the metatype fake answers.
		return new DefinitionXMLParser(utils).getDefinitionAppliance(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new Vector(Arrays.asList("T")));
	}

	@Test
	void readsFieldsAndActionsByPosition() {
		Settings.XML_VALIDATE = false;
		DefinitionXML def = parse(XML);
		FieldDefinition state = def.fields[0];
		assertEquals(FieldDefinition.INTEGER, state.getType());
		// The format is kept as its entity text, not resolved.
		assertEquals("&pattern;", state.getFormatting());
		assertEquals("(deviceState=5)", state.getFilter().toString());
		assertEquals("g", state.getGroup());
		assertEquals("r.open", def.fields[1].getValueName("true"));
		// A value with no scalar pair has no name, so the result is null.
		assertNull(def.fields[1].getValueName("false"));
		assertArrayEquals(new String[] {"r.p1"}, def.actions[1].getParamNames());
	}

	@Test
	void rejectsUnknownTypesFormatsAndFilters() {
		Settings.XML_VALIDATE = false;
		// Each replace breaks one rule and leaves the rest of the document valid.
		assertThrows(IllegalArgumentException.class, () -> parse(XML.replace("&amp;boolean;", "&amp;bool;")));
		// &rawtime; is a format of the export variant only
		assertThrows(IllegalArgumentException.class, () -> parse(XML.replace("&amp;pattern;", "&amp;rawtime;")));
		assertThrows(IllegalArgumentException.class, () -> parse(XML.replace("(deviceState=5)", "(deviceState=5")));
		// An actions element before fields is rejected, so element order matters.
		assertThrows(IllegalArgumentException.class, () -> parse(XML.replace("<fields>", "<actions/><fields>")));
	}

	@Test
	void validatesAgainstTheMetatype() {
		// Fake answers null for any method not in its table, so "start" has no attribute
		// definitions and no parameters.
		ObjectClassDefinition set = Fake.of(ObjectClassDefinition.class, "getID", "set", "getAttributeDefinitions",
				new AttributeDefinition[] {attribute("a", AttributeDefinition.INTEGER), attribute("b", AttributeDefinition.INTEGER)});
		ObjectClassDefinition start = Fake.of(ObjectClassDefinition.class, "getID", "start");
		// Type T is an ObjectClassDefinitionEx, so it can answer getObjectClassDefinitions with
		// the action definitions start and set.
		ObjectClassDefinition type = Fake.of(ObjectClassDefinitionEx.class, "getID", "T",
				"getAttributeDefinitions", new AttributeDefinition[] {attribute("deviceState", AttributeDefinition.SHORT),
						attribute("door", AttributeDefinition.BOOLEAN)},
				"getObjectClassDefinitions", new ObjectClassDefinition[] {start, set});
		MetaTypeProviderExtern provider = Fake.of(MetaTypeProviderExtern.class, "getObjectClassDefinition", type);
		// Once a meta data manager is set, the metatype is reached through the chain manager,
		// aggregated provider, type T.
		utils.setMetaDataManager(Fake.of(MetaDataManager.class, "getAggregatedMetaTypeProvider", provider));

		DefinitionXML def = parse(XML);
		// &int; matches a SHORT state variable; "set" has one param where the metatype has two
		assertEquals(2, def.fields.length);
		assertEquals(1, def.actions.length);
		assertEquals("start", def.actions[0].getActionID());
		// A state variable missing from the metatype, or a field type that does not fit its
		// attribute, fails the whole parse instead of dropping the field.
		assertThrows(IllegalArgumentException.class, () -> parse(XML.replace(">door<", ">window<")));
		assertThrows(IllegalArgumentException.class, () -> parse(XML.replace("&amp;boolean;", "&amp;string;")));
	}

	/**
	 * Builds a metatype attribute with only an ID and one of the AttributeDefinition type
	 * constants.
	 */
	static AttributeDefinition attribute(String id, int type) {
		return Fake.of(AttributeDefinition.class, "getID", id, "getType", type);
	}
}
