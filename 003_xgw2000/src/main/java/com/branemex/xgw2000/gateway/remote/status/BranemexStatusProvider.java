package com.branemex.xgw2000.gateway.remote.status;

/**
 * This interface is used for providing information about status.
 * It should be registered as a service in order to be used by WebAdmin.
 */
public interface BranemexStatusProvider {
    /**
     * Returns the priority of the provider.
     * The providers will be sorted by this information.
     * Every provider with lower priority will appear before this one.
     * @return the priority of the provider.
     */
    int getPriority();

    /**
     * Returns the current status information.
     * @return the status information.
     */
    BranemexStatusInfo getStatusInfo();

    /**
     * Returns the required user group.
     * @return the required user group.
     */
    String getRequiredRole();
}
