/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.cu.spi;

import org.mbs.services.cu.ControlUnit;

/**
 * A control unit registered as a service with the properties mbs.control.type and mbs.control.id.
 */
public interface ManagedControlUnit extends ControlUnit {

	public static final String TYPE = "mbs.control.type";
	public static final String ID = "mbs.control.id";

	public void setControlUnitCallback(CUAdminCallback callback);
}
