/*
 * Describes the appliances page for the administration role. It is always available, has priority
 * 100, is served from a fixed alias with a help resource, and has no subpages.
 */
package com.branemex.xgw2000.impl.gateway.webapp;

import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;
import com.branemex.xgw2000.services.gateway.webapp.BranemexWebApplication;

public class AppWebApplication implements BranemexWebApplication
{
	public String getRequiredRole()
	{
		return "administration";
	}

	public boolean isAvailable()
	{
		return true;
	}

	public int getPriorityOrder()
	{
		return 100;
	}

	public String getAppName()
	{
		// The title is localized through Activator.getResource, which falls back to the key while
		// no provider is tracked.
		return Activator.getResource("title.appliances");
	}

	public String getApplicationAlias()
	{
		return "ehs.html";
	}

	public ApplicationSubpage[] getApplicationSubpages()
	{
		return null;
	}
	public String getHelpResource()
	{
		return "help/appliances/appliances";
	}
	public String getID()
	{
		return "appliances_id";
	}
}
