/*
 * Update subpage, placed fourth in the settings page's subpage array. It supplies a localized
 * name, an alias, a help resource and an ID.
 */
package com.branemex.xgw2000.impl.gateway.webapp;

import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;

public class UpdateApplicationSubpage implements ApplicationSubpage
{
	public String getPageName()
	{
		return Activator.getResource("title.upload");
	}
	
	public String getPageAlias()
	{
		return "upload.html";
	}
	
	public String getHelpResource()
	{
		return "help/settings/settings_update";
	}

	public String getID()
	{
		return "update_id";
	}
}
