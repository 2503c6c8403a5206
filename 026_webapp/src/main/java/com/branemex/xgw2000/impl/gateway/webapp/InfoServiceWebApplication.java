/*
 * Describes the info service page for the administration role, with priority 150. Its visibility
 * depends on the tracked locale service and info service.
 */
package com.branemex.xgw2000.impl.gateway.webapp;

import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;
import com.branemex.xgw2000.services.gateway.webapp.BranemexWebApplication;

public class InfoServiceWebApplication implements BranemexWebApplication
{

	public String getRequiredRole()
	{
		return "administration";
	}

	public boolean isAvailable()
	{
		// Returns false whenever RWE_RELEASE is set or no LocaleService is tracked. Otherwise it
		// returns true only if advanced services are allowed and an InfoService is tracked.
		return ((!SmartGridWebApplication.RWE_RELEASE) && (Activator.localeService!=null))?Activator.localeService.isAdvancedServicesAllowed()&&Activator.infoService!=null:false;
	}

	public int getPriorityOrder()
	{
		return 150;
	}

	public String getAppName()
	{
		return Activator.getResource("infoservice.title");
	}

	public String getApplicationAlias()
	{
		return "infoservice.html";
	}

	public ApplicationSubpage[] getApplicationSubpages()
	{
		return null;
	}

	public String getHelpResource()
	{
		return "help/infoservice/infoservice";
	}

	public String getID()
	{
		return "infoservice_id";
	}

}
