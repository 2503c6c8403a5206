/*
 * Exception-days subpage of the smart grid page, used only in the manual tariff plan list. It
 * supplies a localized name, an alias, a help resource and an ID.
 */
package com.branemex.xgw2000.impl.gateway.webapp;

import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;

public class ExceptionDayApplicationSubpage implements ApplicationSubpage
{
	public String getPageName()
	{
		return Activator.getResource("title.smart.grid.exception.days");
	}

	public String getPageAlias()
	{
		return "exdays.html";
	}

	public String getHelpResource()
	{
		return "help/sg/sg_exdays";
	}
	public String getID()
	{
		return "exc_days_id";
	}
}
