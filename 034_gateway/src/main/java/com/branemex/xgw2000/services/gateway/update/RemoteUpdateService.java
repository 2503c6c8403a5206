/*
 * Lets a caller upload a release stream and read the update category and current version.
 */
package com.branemex.xgw2000.services.gateway.update;

import java.io.InputStream;

public interface RemoteUpdateService {

    public String getRemoteUpdateCategory();
    public RemoteUpdateResult uploadNewRelease(InputStream in) throws Exception;
    public String getCurrentVersion();

}
