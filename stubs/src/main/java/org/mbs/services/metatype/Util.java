// Stands in for the platform: metatype value conversion.
package org.mbs.services.metatype;

import org.osgi.service.metatype.AttributeDefinition;

public class Util {

	/**
	 * Converts text to the Java type of an AttributeDefinition type, e.g. ("5", INTEGER) gives
	 * Integer 5.
	 *
	 * @throws IllegalArgumentException if the text is no value of that type, or the type is unknown
	 */
	public static Object makeObject(String value, int type) {
		switch (type) {
			case AttributeDefinition.STRING:
				return value;
			case AttributeDefinition.LONG:
				return Long.valueOf(value);
			case AttributeDefinition.INTEGER:
				return Integer.valueOf(value);
			case AttributeDefinition.SHORT:
				return Short.valueOf(value);
			case AttributeDefinition.BYTE:
				return Byte.valueOf(value);
			case AttributeDefinition.DOUBLE:
				return Double.valueOf(value);
			case AttributeDefinition.FLOAT:
				return Float.valueOf(value);
			case AttributeDefinition.CHARACTER:
				if (value.length() == 1) {
					return Character.valueOf(value.charAt(0));
				}
				break;
			case AttributeDefinition.BOOLEAN:
				if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
					return Boolean.valueOf(value);
				}
				break;
		}
		throw new IllegalArgumentException("Not a value of type " + type + ": " + value);
	}
}
