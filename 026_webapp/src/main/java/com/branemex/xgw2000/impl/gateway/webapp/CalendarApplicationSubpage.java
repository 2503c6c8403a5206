/*
 * Smart grid calendar subpage, included in the four-page list for the manual tariff plan. It
 * supplies a localized name, a fixed alias, a help resource and an ID.
 */
package com.branemex.xgw2000.impl.gateway.webapp;

import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;

public class CalendarApplicationSubpage implements ApplicationSubpage
{

	public String getPageName()
	{
		return Activator.getResource("title.smart.grid.calendar");
	}

	public String getPageAlias()
	{
		return "sg_calendar.html";
	}
	
	public String getHelpResource()
	{
		return "help/sg/sg_calendar";
	}
	public String getID()
	{
		return "calendar_id";
	}

}
