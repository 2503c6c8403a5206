/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.cu;

/**
 * The registry of all control units.
 */
public interface ControlUnitAdmin {

	public String[] findControlUnits(String cuType, String parentType, String parentId) throws Exception;

	public ControlUnit getControlUnit(String cuType, String cuId);

	public Object queryStateVariable(String cuType, String cuId, String varId);

	public Object invokeAction(String cuType, String cuId, String actionId, Object args) throws Exception;
}
