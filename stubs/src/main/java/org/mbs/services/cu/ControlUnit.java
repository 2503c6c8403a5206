/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.cu;

/**
 * A control unit: a device or subsystem identified by type and id, with state variables and
 * actions.
 */
public interface ControlUnit {

	public String getId();

	public String getType();

	public Object queryStateVariable(String varId);

	public Object invokeAction(String actionId, Object args) throws Exception;
}
