/*
 * Publishes the web admin pages as OSGi services and holds the shared services those pages read.
 * start registers this object as a ManagedService under PID, opens a ServiceTracker for four
 * service interfaces, and registers seven BranemexWebApplication objects. The tracker callbacks
 * store each tracked service in a static field, and the page classes read those fields directly.
 * updated parses the infos.list configuration into a locale-to-page map that getInfosPage reads.
 * Because the service fields are static, each one is null until a matching service is tracked and
 * becomes null again after that service is removed.
 */
package com.branemex.xgw2000.impl.gateway.webapp;

import com.branemex.xgw2000.services.gateway.infoservice.InfoService;
import com.branemex.xgw2000.services.gateway.locale.LocaleService;
import com.branemex.xgw2000.services.gateway.smartgrid.SmartGridConfig;
import com.branemex.xgw2000.services.gateway.webapp.BranemexWebApplication;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements ManagedService,BundleActivator,ServiceTrackerCustomizer
{
	private BundleContext bc;
	private AppWebApplication appImpl;
	private InfosWebApplication infosImpl;
	private SettingsWebApplication settingsImpl;
	private SmartGridWebApplication smartGridImpl;
	private BackendWebApplication backendImpl;
	private StatusWebApplication statusImpl;
	
	private ServiceRegistration infosServReg;
	private ServiceRegistration settingsServReg;
	private ServiceRegistration smartGridServReg;
	private ServiceRegistration backendReg;
	private ServiceRegistration statusServReg;
	private ServiceRegistration appServReg;
	
	public static final String PID="branemex.remote.config";
	public static final String INFOS_PAGES_PROP="infos.list";
	private static String defaultInfosPage="http://www.appliance-vendor.example";
	/**
	 * updated replaces the whole map instead of changing it, so readers of this volatile field see
	 * either the old map or the new one. Keys are lower-case locale strings.
	 */
	private static volatile Map infosPages=new HashMap (15);
	private ServiceRegistration managedReg;
	/**
	 * Null until the tracker adds a ResourceProvider. While it is null, getResource returns the
	 * key itself.
	 */
	protected static ResourceProvider resourceProvider;
	private ServiceReference resRef;
	protected static LocaleService localeService;
	private ServiceReference localeRef;
	private ServiceReference smartGridConfRef;
	private ServiceReference infoServiceRef;
	protected static SmartGridConfig smartGridConf;
	protected static InfoService infoService;
	
	private ServiceTracker serviceTracker;
	private InfoServiceWebApplication infoServiceImpl;
	private ServiceRegistration infoServiceServReg;
	
	/**
	 * Resource types passed to the provider on every getResource lookup.
	 */
	public static String[] RES_TYPES=new String [] {"webadmin"};
	
	public void start(BundleContext bc) throws Exception
	{
		this.bc=bc;
		

		// The OR filter matches a service registered under any one of the four interfaces. Each
		// alternative tests objectClass for equality with one interface name.
		Filter filter=bc.createFilter("(|(objectClass="+LocaleService.class.getName()+")"+
													"("+Constants.OBJECTCLASS+"="+ResourceProvider.class.getName()+")"+
													"("+Constants.OBJECTCLASS+"="+SmartGridConfig.class.getName()+")"+
													"("+Constants.OBJECTCLASS+"="+InfoService.class.getName()+"))");
		
		Dictionary regProps = new Hashtable (3);
		regProps.put(Constants.SERVICE_PID,PID);
		// The SERVICE_PID property makes Configuration Admin deliver the configuration stored for
		// PID to updated.
		managedReg=bc.registerService(ManagedService.class.getName(),this,regProps);
		serviceTracker=new ServiceTracker(bc,filter,this);
		// ServiceTracker.open calls addingService for matching services that are already
		// registered, so available services are stored before the pages below are published.
		serviceTracker.open();
		appImpl=new AppWebApplication();
		infosImpl=new InfosWebApplication();
		settingsImpl=new SettingsWebApplication();
		smartGridImpl=new SmartGridWebApplication();
		backendImpl=new BackendWebApplication();
		infoServiceImpl=new InfoServiceWebApplication();
		statusImpl=new StatusWebApplication();
		
		String clazz=BranemexWebApplication.class.getName();
		
		infosServReg=bc.registerService(clazz,infosImpl,null);
		settingsServReg=bc.registerService(clazz,settingsImpl,null);
		infoServiceServReg=bc.registerService(clazz,infoServiceImpl,null);
		smartGridServReg=bc.registerService(clazz,smartGridImpl,null);
		statusServReg=bc.registerService(clazz,statusImpl,null);
		backendReg=bc.registerService(clazz,backendImpl,null);
		appServReg=bc.registerService(clazz,appImpl,null);
	}
	
	public void stop(BundleContext bc) throws Exception
	{
		managedReg.unregister();
		// Closing the tracker calls removedService for every tracked service, which clears the
		// static fields before the pages are unregistered.
		serviceTracker.close();
		appServReg.unregister();
		infosServReg.unregister();
		statusServReg.unregister();
		settingsServReg.unregister();
		smartGridServReg.unregister();
		backendReg.unregister();
		infoServiceServReg.unregister();
	}
	
	public Object addingService(ServiceReference reference)
	{
		// getService is balanced by ungetService in removedService. A later service of a matching
		// type overwrites both the field and the stored reference, so only the most recent one is
		// held.
		Object service=bc.getService(reference);
		
		if(service instanceof ResourceProvider)
		{
			resourceProvider=(ResourceProvider)service;
			resRef=reference;
			return service;
		}
		
		if(service instanceof LocaleService)
		{
			localeService=(LocaleService)service;
			localeRef=reference;
			
			return service;
		}
		
		if(service instanceof SmartGridConfig)
		{
			smartGridConf=(SmartGridConfig)service;
			smartGridConfRef=reference;
			return service;
		}
		if(service instanceof InfoService)
		{
			infoService=(InfoService)service;
			infoServiceRef=reference;
			return service;
		}
		
		return service;
	}
	
	public void modifiedService(ServiceReference serviceReference,Object o)
	{
	}
	
	/**
	 * Every removed service is released. A field is cleared only when the removed reference equals
	 * the one currently held for that type.
	 */
	public void removedService(ServiceReference reference,Object o)
	{
		// Release comes first and applies to every removed reference, whether or not it is the one
		// currently stored.
		bc.ungetService(reference);
		
		if(reference.equals(resRef))
		{
			resRef=null;
			resourceProvider=null;
		}
		
		if(reference.equals(localeRef))
		{
			localeRef=null;
			localeService=null;
		}
		
		if(reference.equals(smartGridConfRef))
		{
			smartGridConfRef=null;
			smartGridConf=null;
		}
		
		if(reference.equals(infoServiceRef))
		{
			infoServiceRef=null;
			infoService=null;
		}
	}
	
	public static String getResource(String propertyName)
	{
		// Without a provider, the key is returned unchanged. For example,
		// getResource("title.status") yields "title.status".
		return resourceProvider==null?propertyName:resourceProvider.getString(RES_TYPES,propertyName);
	}
	
	public void updated(Dictionary props) throws ConfigurationException
	{
		// A null dictionary means there is no configuration. The current map and the default page
		// are kept.
		if(props==null)
		{
			return;
		}
				
		// The cast requires the property to be a String array. Any other type throws
		// ClassCastException.
		String [] tmpInfos=(String [] )props.get(INFOS_PAGES_PROP);
		
		// When the property is absent, the previous map stays in place.
		if(tmpInfos!=null)
		{
			Map tmpPages=new HashMap (15);
			
			// entries have the form "locale=page"; the "default" entry also sets the fallback page
			for(int i=0;i<tmpInfos.length;i++)
			{
				// The split happens at the first '=', so a page may itself contain '='. For
				// example, "DE=de/infos.html" gives key "de" and page "de/infos.html". Entries
				// without '=' are skipped, and a repeated locale keeps its last page.
				int index=tmpInfos[i].indexOf('=');
				if(index>-1)
				{
					String locale=tmpInfos[i].substring(0,index).toLowerCase();
					String page=tmpInfos[i].substring(index+1);;
					if(locale.equals("default"))
					{
						defaultInfosPage=page;
					}
					tmpPages.put(locale,page);
				}
			}
			// A single assignment publishes the fully built map.
			infosPages=tmpPages;
		}
	}
	
	public static String getInfosPage()
	{
		// The country is read from a system property and lower-cased, and it is empty when the
		// property is unset. If the country has no entry, the default page is used. For example,
		// "FR" with only "de" and "default" entries returns the default page.
		String currentCountry=System.getProperty("branemex.system.country","").toLowerCase();
		String returnValue=(String)infosPages.get(currentCountry);
		if(returnValue==null)
		{
			returnValue=defaultInfosPage;
		}
		
		return returnValue;
	}
}
