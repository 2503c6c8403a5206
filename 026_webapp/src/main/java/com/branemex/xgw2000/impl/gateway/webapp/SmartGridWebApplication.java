/*
 * Describes the smart grid page for the administration role, with priority 200. Its availability
 * and subpage list depend on the RWE_RELEASE flag, the tracked locale service and the tracked
 * smart grid configuration. Fixed lists are cached in fields, while custom plan lists are rebuilt
 * on each call.
 */
package com.branemex.xgw2000.impl.gateway.webapp;

import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;
import com.branemex.xgw2000.services.gateway.webapp.BranemexWebApplication;

public class SmartGridWebApplication implements BranemexWebApplication
{
	private ApplicationSubpage [] defaultSubpages;
	private ApplicationSubpage [] disabledSubpages;
	private ApplicationSubpage [] rweSubpages;
	/**
	 * Read once at class load from a system property. Boolean.getBoolean is true only for the
	 * value "true", ignoring case.
	 */
	protected static final boolean RWE_RELEASE=Boolean.getBoolean("branemex.rwe.release");
	
	
	public String getRequiredRole()
	{
		return "administration";
	}

	public boolean isAvailable()
	{
		// With RWE_RELEASE the page is always available. Otherwise it requires a tracked
		// LocaleService that allows advanced services.
		return RWE_RELEASE?true:Activator.localeService==null?false:Activator.localeService.isAdvancedServicesAllowed();
	}

	public int getPriorityOrder()
	{
		return 200;
	}

	public String getAppName()
	{
		return Activator.getResource("title.smart.grid");
	}

	public String getApplicationAlias()
	{
		return null;
	}

	public ApplicationSubpage[] getApplicationSubpages()
	{
		ApplicationSubpage[] returnValue;
		
		if(RWE_RELEASE)
		{
			if(rweSubpages==null)
			{
				rweSubpages=new ApplicationSubpage[1];
				rweSubpages[0]=new StatusApplicationSubpage();
			}
			
			returnValue=rweSubpages;
		}
		else
		{
			// The configuration is checked on every call, so the list follows changes to activity
			// and tariff plan.
			if(Activator.smartGridConf!=null&&Activator.smartGridConf.isActive())
			{
				// The manual plan uses the cached four-page list: general, calendar, exception
				// days and status.
				if(Activator.smartGridConf.getCurrentTariffPlan().equals("smart.grid.tariff.manual"))
				{
					if(defaultSubpages==null)
					{
						defaultSubpages=new ApplicationSubpage[4];
						defaultSubpages[0]=new GeneralApplicationSubpage();
						defaultSubpages[1]=new CalendarApplicationSubpage();
						defaultSubpages[2]=new ExceptionDayApplicationSubpage();
						defaultSubpages[3]=new StatusApplicationSubpage();
					}
					
					returnValue=defaultSubpages;
				}
				else
				{
					// general page first, status page last, the custom plan's pages in between
					ApplicationSubpage [] internal=Activator.smartGridConf.getCustomPlanSubpages();
					// For example, a custom plan with 3 subpages gives size 5: index 0 is general,
					// 1 to 3 are the plan pages, and 4 is status. A null plan array gives just
					// general and status.
					int size=2+(internal==null?0:internal.length);
					returnValue=new ApplicationSubpage[size];
					
					returnValue[0]=new GeneralApplicationSubpage();
					returnValue[returnValue.length-1]=new StatusApplicationSubpage();
					
					if(internal!=null)
					{
						for(int i=0;i<internal.length;i++)
						{
							returnValue[i+1]=internal[i];
						}
					}
				}
			}
			else
			{
				// While the grid is inactive or no configuration is tracked, only the general
				// subpage is offered.
				if(disabledSubpages==null)
				{
					disabledSubpages=new ApplicationSubpage[1];
					disabledSubpages[0]=new GeneralApplicationSubpage();
				}
				
				returnValue=disabledSubpages;
			}
		}
		
		return returnValue;
	}
	
	public String getHelpResource()
	{
		return null;
	}

	public String getID()
	{
		return "smart_grid_id";
	}
}
