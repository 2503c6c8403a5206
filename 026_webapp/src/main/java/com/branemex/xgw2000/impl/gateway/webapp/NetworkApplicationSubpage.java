/*
 * Network subpage, placed third in the settings page's subpage array. It supplies a localized
 * name, an alias, a help resource and an ID.
 */
package com.branemex.xgw2000.impl.gateway.webapp;

import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;

public class NetworkApplicationSubpage implements ApplicationSubpage
{
	public String getPageName()
	{
		return Activator.getResource("title.settings.network");
	}
	
	public String getPageAlias()
	{
		return "network.html";
	}
	
	public String getHelpResource()
	{
		return "help/settings/settings_network";
	}

	public String getID()
	{
		return "network_id";
	}
}
