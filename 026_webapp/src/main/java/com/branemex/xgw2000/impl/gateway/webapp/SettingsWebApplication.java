/*
 * Describes the settings page for the administration role, with priority 300. It has no alias or
 * help resource of its own and groups five fixed subpages.
 */
package com.branemex.xgw2000.impl.gateway.webapp;

import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;
import com.branemex.xgw2000.services.gateway.webapp.BranemexWebApplication;

public class SettingsWebApplication implements BranemexWebApplication
{
	private ApplicationSubpage [] appSubpages;
	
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
		return 300;
	}

	public String getAppName()
	{
		return Activator.getResource("title.settings");
	}

	public String getApplicationAlias()
	{
		// The page has no alias of its own and is reached only through its subpages.
		return null;
	}

	public ApplicationSubpage[] getApplicationSubpages()
	{
		// The array is built on first use and the same instance is returned afterwards. Its order
		// is localization, time/date, network, update, misc.
		if(appSubpages==null)
		{
			appSubpages=new ApplicationSubpage[5];
			appSubpages[0]=new LocalizationApplicationSubpage();
			appSubpages[1]=new TimeDateApplicationSubpage();
			appSubpages[2]=new NetworkApplicationSubpage();
			appSubpages[3]=new UpdateApplicationSubpage();
			appSubpages[4]=new MiscApplicationSubpage();
		}
		
		return appSubpages;
	}

	public String getHelpResource()
	{
		return null;
	}

	public String getID()
	{
		return "settings_id";
	}
}
