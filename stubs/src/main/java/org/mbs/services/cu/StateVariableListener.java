/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.cu;

/**
 * Whiteboard listener for state-variable changes; its registration's property
 * mbs.control.event.filter selects the variables it gets.
 */
public interface StateVariableListener {

	public static final String FILTER = "mbs.control.event.filter";

	public void stateVariableChanged(String cuType, String cuId, String varId, Object value);
}
