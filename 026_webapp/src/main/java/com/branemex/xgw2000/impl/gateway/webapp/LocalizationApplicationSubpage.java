/*
 * Localization subpage, placed first in the settings page's five-entry subpage array. It supplies
 * a localized name, an alias, a help resource and an ID.
 */
package com.branemex.xgw2000.impl.gateway.webapp;

import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;

public class LocalizationApplicationSubpage implements ApplicationSubpage
{
	
	public String getPageName()
	{
		return Activator.getResource("title.settings.localization");
	}
	
	public String getPageAlias()
	{
		return "locale.html";
	}
	
	public String getHelpResource()
	{
		return "help/settings/settings_locale";
	}

	public String getID()
	{
		return "localization_id";
	}
}
