/*
 * General subpage of the smart grid page. It appears in every non-RWE_RELEASE subpage list,
 * including the list used while the grid is inactive.
 */
package com.branemex.xgw2000.impl.gateway.webapp;

import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;

public class GeneralApplicationSubpage implements ApplicationSubpage
{

	public String getPageName()
	{
		return Activator.getResource("title.smart.grid.general");
	}

	public String getPageAlias()
	{
		return "sg_general.html";
	}
	
	public String getHelpResource()
	{
		return "help/sg/sg_general";
	}
	public String getID()
	{
		return "general_id";
	}

}
