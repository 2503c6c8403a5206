/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.cu;

/**
 * Whiteboard listener for control units coming and going.
 */
public interface ControlUnitListener {

	public static final int CONTROL_UNIT_ADDED = 0;
	public static final int CONTROL_UNIT_REMOVED = 1;

	public void controlUnitEvent(int eventType, String cuType, String cuId);
}
