// Stands in for the platform: a UPnP state variable that keeps its current value.
package com.zalnoren.mbs.services.upnp.abstractdevice;

import org.osgi.service.upnp.UPnPLocalStateVariable;

/**
 * Keeps the given description values and a current value that starts at the default; only
 * setCurrentValue, called by AbstractUPnPService.generateEvent, changes it, with no check against
 * type, range or allowed values.
 */
public class StateVariable implements UPnPLocalStateVariable {

	private final String name;
	private final Class javaType;
	private final String upnpType;
	private final Object defaultValue;
	private final String[] allowedValues;
	private final Number minimum;
	private final Number maximum;
	private final Number step;
	private final boolean sendsEvents;
	private volatile Object value;

	public StateVariable(String name, Class javaType, String upnpType, Object defaultValue, String[] allowedValues,
			Number minimum, Number maximum, Number step, boolean sendsEvents) {
		this.name = name;
		this.javaType = javaType;
		this.upnpType = upnpType;
		this.defaultValue = defaultValue;
		this.allowedValues = allowedValues;
		this.minimum = minimum;
		this.maximum = maximum;
		this.step = step;
		this.sendsEvents = sendsEvents;
		this.value = defaultValue;
	}

	public String getName() {
		return name;
	}

	public Class getJavaDataType() {
		return javaType;
	}

	public String getUPnPDataType() {
		return upnpType;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public String[] getAllowedValues() {
		return allowedValues;
	}

	public Number getMinimum() {
		return minimum;
	}

	public Number getMaximum() {
		return maximum;
	}

	public Number getStep() {
		return step;
	}

	public boolean sendsEvents() {
		return sendsEvents;
	}

	public Object getCurrentValue() {
		return value;
	}

	void setCurrentValue(Object value) {
		this.value = value;
	}
}
