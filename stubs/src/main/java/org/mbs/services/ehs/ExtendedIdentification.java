/* Stands in for the platform's API, written from its callers in this repo. */
package org.mbs.services.ehs;

/**
 * The extended identification of an EHS device: data blocks by id code.
 */
public interface ExtendedIdentification {

	public byte[] getId(byte idCode);
}
