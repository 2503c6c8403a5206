package com.branemex.xgw2000.impl.homebus.admin;

/**
 * A value of a field (as text) and the resource key of its name, from a scalar of the definition
 * XML.
 */
public class ValuePair {

	private String value;
	private String name;

	public ValuePair(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return name;
	}
}
