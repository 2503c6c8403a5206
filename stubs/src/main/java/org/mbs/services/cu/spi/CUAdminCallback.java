/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.cu.spi;

/**
 * Handed by the ControlUnitAdmin to each managed control unit; it is also a
 * StateVariableListener through which the unit reports its changes.
 */
public interface CUAdminCallback {
}
