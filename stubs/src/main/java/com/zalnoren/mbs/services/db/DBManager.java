/* Stands in for the platform's API, written from its callers in this repo. */
package com.zalnoren.mbs.services.db;

import java.io.File;
import java.io.IOException;

/**
 * The database service: hands out named databases kept in a folder.
 */
public interface DBManager {

	public DB getCustomDB(String name, File dir) throws IOException;
}
