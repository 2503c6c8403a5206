package com.branemex.xgw2000.services.gateway.webapp;

/**
 * <i><b>Description:</b>interface for application subpage<br>
 * </i>
 */

public interface ApplicationSubpage
{
    /**
     * Instances are returned by BranemexWebApplication.getApplicationSubpages.
     */
    public String getPageName();

    public String getPageAlias();

    public String getHelpResource();

    public String getID();
}
