/* Stands in for the platform's API, written from its callers in this repo. */
package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.IOException;

/**
 * One place of a DB; valid when a value is kept there.
 */
public interface DBNode {

	public boolean isValid();

	public void getValue(Externalizable value) throws IOException;
}
