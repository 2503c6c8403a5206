/* Stands in for the platform's API, written from its callers in this repo. */
package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.IOException;

/**
 * A persistent store of values addressed by paths of names. The type given on writing says how
 * the value is kept: 2 text, 4 integer, 10 boolean, 20 an Externalizable that writes itself.
 */
public interface DB {

	public Object getValue(String[] path) throws IOException;

	/** Fills the object from the value kept at the path. */
	public void getValue(String[] path, Externalizable value) throws IOException;

	public void setValue(String[] path, Object value, byte type) throws IOException;

	/** Removes the value at the path and every value below it. */
	public void delete(String[] path) throws IOException;

	public DBNode getNode(String[] path) throws IOException;

	/** True when a value is kept at the path or below it. */
	public boolean isPresent(String[] path) throws IOException;

	public void save() throws IOException;
}
