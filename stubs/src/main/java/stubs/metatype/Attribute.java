// Stands in for the platform: an attribute definition read from an AD element
// (<AD id=".." type="Integer" [name=".."]/>, types named as in the OSGi metatype XML).
package stubs.metatype;

import java.util.Arrays;

import org.osgi.service.metatype.AttributeDefinition;
import org.w3c.dom.Element;

class Attribute implements AttributeDefinition {

	/** Type names at the index of their AttributeDefinition constant. */
	private static final String[] TYPES = {null, "String", "Long", "Integer", "Short", "Char", "Byte", "Double", "Float",
			null, null, "Boolean"};

	private final Element element;
	private final int type;

	Attribute(Element element) {
		this.element = element;
		this.type = Arrays.asList(TYPES).indexOf(element.getAttribute("type"));
		if (type < 0) {
			throw new IllegalArgumentException("Unknown AD type " + element.getAttribute("type"));
		}
	}

	public String getID() {
		return element.getAttribute("id");
	}

	public String getName() {
		return element.getAttribute("name");
	}

	public String getDescription() {
		return null;
	}

	public int getType() {
		return type;
	}

	public int getCardinality() {
		return 0;
	}

	public String[] getOptionValues() {
		return null;
	}

	public String[] getOptionLabels() {
		return null;
	}

	public String[] getDefaultValue() {
		return null;
	}

	/** No validation: null, as the OSGi API says. */
	public String validate(String value) {
		return null;
	}
}
