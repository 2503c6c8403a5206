package com.branemex.xgw2000.gateway.remote;

import com.branemex.xgw2000.gateway.remote.status.BranemexStatusInfo;

import java.util.Map;

/**
 * This interface provides methods for controlling the navigation.
 */
public interface XGWNavigation {
    /**
     * Retrieves the gateway's available applications.
     * @param iSessionID  Session ID.
     * @return  The gateway's applications (an array with Map objects that describe the application, which are with keys and values).
     */
    Map[] getApplications(Map iSessionID);

    /**
     * Retrieves the gateway's subapplications. One application can contain more than 1 subapplication.
     * @param iSessionID The session ID.
     * @param id The application ID.
     * @return The gateway's subapplications in an array.
     */
    Map[] getSubApplications(Map iSessionID, String id);

    /**
     * Returns information for the status.
     * @param iSessionID The session ID.
     * @return an array containing status information.
     */
    BranemexStatusInfo[] getStatusInfo(Map iSessionID);

    /**
     * Returns the version of the gateway software.
     * @param iSessionID The session ID. May be null.
     * @return the version of the gateway software.
     */
    String getGatewayVersion(Map iSessionID);

    /**
     * Allow the gateway to download the update of the
     * software distribution automatically.
     * @param iSessionID The session ID. May be null.
     * @return whether the download has been initialized.
     */
    int downloadAutomaticUpdate(Map iSessionID);

    /**
     * Notifies the backend to download the update.
     * @param iSessionID The session ID. May be null.
     */
    void releaseUpdate(Map iSessionID);

    /**
     * Deletes the uploaded release.
     * @param iSessionID The session ID. May be null.
     */
    void deleteUploadedRelease(Map iSessionID);

    /**
     * Checks whether the gateway is connected to the Internet.
     * @param iSessionID The session ID. Maybe null.
     * @return true if the gateway is connected to the Internet.
     */
    boolean isConnectedToInternet(Map iSessionID);

    /**
     * Checks whether automatic updates allowed.
     * @param iSessionID The session ID. Maybe null.
     * @return true if automatic update allowed.
     */
    boolean isAutoUpdateAllowed(Map iSessionID);
}
