// Stands in for the platform: marks an object whose listed interfaces may be called remotely.
package com.zalnoren.util.io;

public interface Remote {

	public Class[] remoteInterfaces();
}
