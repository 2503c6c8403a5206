/*
 * Describes the status page for the administration role. It is always available, has priority 400,
 * uses a fixed alias and help resource, and has no subpages.
 */
package com.branemex.xgw2000.impl.gateway.webapp;

import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;
import com.branemex.xgw2000.services.gateway.webapp.BranemexWebApplication;

public class StatusWebApplication implements BranemexWebApplication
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
		return 400;
	}

	public String getAppName()
	{
		// The localized title falls back to the key "title.status" when no ResourceProvider is
		// tracked.
		return Activator.getResource("title.status");
	}

	public String getApplicationAlias()
	{
		return "status.html";
	}

	public ApplicationSubpage[] getApplicationSubpages()
	{
		return null;
	}

	public String getHelpResource()
	{
		return "help/status/status";
	}

	public String getID()
	{
		return "status_id";
	}
}
