/*
 * Status subpage of the smart grid page. It appears in the RWE_RELEASE list, the manual plan list
 * and the custom plan lists.
 */
package com.branemex.xgw2000.impl.gateway.webapp;

import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;

public class StatusApplicationSubpage implements ApplicationSubpage
{
	public String getPageName()
	{
		return Activator.getResource("title.smart.grid.status");
	}

	public String getPageAlias()
	{
		return "sg_status.html";
	}

	public String getHelpResource()
	{
		return "help/sg/sg_status";
	}
	public String getID()
	{
		return "status_id";
	}
}
