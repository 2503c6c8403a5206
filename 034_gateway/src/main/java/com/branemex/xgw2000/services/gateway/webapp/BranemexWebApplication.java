package com.branemex.xgw2000.services.gateway.webapp;

/**
 * <i><b>Description:</b>interface used for modularization of WEB UI pages<br>
 * </i>
 */

public interface BranemexWebApplication
{
    // order in an ascending order
    public static final int PRIORITY_APPLIANCES = 100;
    /**
     * These are getPriorityOrder values. The gaps between them leave room for new entries: an
     * application returning 250 sorts between PRIORITY_SMART_GRID and PRIORITY_SETTINGS.
     */
    public static final int PRIORITY_INFO_SERVICE = 150;
    public static final int PRIORITY_SMART_GRID = 200;
    public static final int PRIORITY_SETTINGS = 300;
    public static final int PRIORITY_BACKEND = 350;
    public static final int PRIORITY_STATUS = 400;
    /**
     * This is the highest value here, so a priority above 500 places an application after infos.
     */
    public static final int PRIORITY_INFOS = 500;

    /**
     * Returns the role required to access the pages related to this
     * <code>BranemexWebApplication</code> or <code>null</code>.
     * 
     * @return required role
     */
    public String getRequiredRole();


    /**
     * Checks if the application is available
     * @return true if the application is available, false otherwise
     */
    public boolean isAvailable();

    /**
     * Returns the position of the application in the WEB UI.
     * @return priority
     */
    public int getPriorityOrder();

    /**
     * returns the internal name of the application
     * @return application name
     */
    public String getAppName();
    
    /**
     * Returns the localized name of the application.
     * @return localized application name
     */
    public String getApplicationAlias();

    /**
     * returns an array of web entry pages provided by application
     * 
     * @return array of application subpages
     */
    public ApplicationSubpage[] getApplicationSubpages();

    /**
     * returns the resource name for the application help text
     * @return help resource
     */
    public String getHelpResource();
    
    /**
     * Returns the id/name of the application.
     * @return id
     */
    public String getID();
}
