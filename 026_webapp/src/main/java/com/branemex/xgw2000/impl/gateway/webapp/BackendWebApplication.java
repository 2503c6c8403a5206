/*
 * Describes the backend page for the backend role. It is always available, has priority 350, uses
 * a fixed alias and help resource, and has no subpages.
 */
package com.branemex.xgw2000.impl.gateway.webapp;

import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;
import com.branemex.xgw2000.services.gateway.webapp.BranemexWebApplication;

public class BackendWebApplication implements BranemexWebApplication
{
	public String getRequiredRole()
	{
		return "backend";
	}

	public boolean isAvailable()
	{
		return true;
	}

	public int getPriorityOrder()
	{
		return 350;
	}

	public String getAppName()
	{
		// The localized title falls back to the raw key when no ResourceProvider is tracked.
		return Activator.getResource("backend.page.title");
	}
	
	public String getApplicationAlias()
	{
		return "backend.html";
	}

	public ApplicationSubpage[] getApplicationSubpages()
	{
		return null;
	}
	public String getHelpResource()
	{
		return "help/backend/backend";
	}
	public String getID()
	{
		return "backend_id";
	}
}
