/*
 * Describes the infos page for the administration role. It is always available, has priority 500,
 * and has no subpages.
 */
package com.branemex.xgw2000.impl.gateway.webapp;

import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;
import com.branemex.xgw2000.services.gateway.webapp.BranemexWebApplication;

public class InfosWebApplication implements BranemexWebApplication
{

	public String getRequiredRole()
	{
		return "administration" ;
	}

	public boolean isAvailable()
	{
		return true;
	}

	public int getPriorityOrder()
	{
		return 500;
	}

	public String getAppName()
	{
		return Activator.getResource("title.infos");
	}

	public String getApplicationAlias()
	{
		// The alias is chosen at call time from the configured locale map and the country system
		// property, so it follows configuration updates.
		return Activator.getInfosPage();
	}

	public ApplicationSubpage[] getApplicationSubpages()
	{
		return null;
	}

	public String getHelpResource()
	{
		return "help/infos/infos";
	}

	public String getID()
	{
		return "infos_id";
	}

}
