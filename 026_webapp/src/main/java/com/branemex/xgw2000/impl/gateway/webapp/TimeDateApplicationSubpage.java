/*
 * Time and date subpage, placed second in the settings page's subpage array. It supplies a
 * localized name, an alias, a help resource and an ID.
 */
package com.branemex.xgw2000.impl.gateway.webapp;

import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;

public class TimeDateApplicationSubpage implements ApplicationSubpage
{
	public String getPageName()
	{
		return Activator.getResource("title.settings.time");
	}
	
	public String getPageAlias()
	{
		return "time.html";
	}
	
	public String getHelpResource()
	{
		return "help/settings/settings_time";
	}

	public String getID()
	{
		return "time_date_id";
	}
}
