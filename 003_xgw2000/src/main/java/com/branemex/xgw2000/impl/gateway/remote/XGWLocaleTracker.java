/*
 * Tracks the LocaleService and the ResourceProvider through a single OSGi filter that matches
 * either objectClass. It overrides the XGWAbstractTracker hooks that supply the pid, the exported
 * service name, the names of the remotely callable methods and a factory that builds an
 * XGWLocaleImpl from the tracked services. The Class objects needed for the filter and the service
 * name are loaded by name and cached in static fields.
 */
package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.services.gateway.locale.LocaleService;
import com.zalnoren.util.resprovider.ResourceProvider;

import org.osgi.framework.BundleContext;

/**
 * Tracks the LocaleService and the ResourceProvider and provides an XGWLocaleImpl as remote handler.
 * 
 */
public class XGWLocaleTracker extends XGWAbstractTracker {

	/**
	 * Built during class initialisation as an OR filter of the form (|(objectClass=<LocaleService
	 * name>)(objectClass=<ResourceProvider name>)). The static Class fields are still null at that
	 * point, so loadClass runs for both interfaces.
	 */
	private static final String LOCALE_SERVICE_FILTER = "(|(objectClass="
			+ (XGWLocaleTracker.localeServiceClass == null ? XGWLocaleTracker.localeServiceClass =  loadClass("com.branemex.xgw2000.services.gateway.locale.LocaleService") : XGWLocaleTracker.localeServiceClass).getName() + ')' + "(objectClass="
			+ (XGWLocaleTracker.resProviderClass == null ? XGWLocaleTracker.resProviderClass =  loadClass("com.zalnoren.util.resprovider.ResourceProvider") : XGWLocaleTracker.resProviderClass).getName() + "))";

	/**
	 * The eleven names handed to the base tracker through getRemoteMethods. Each one is a public
	 * method of XGWLocaleImpl.
	 */
	private static final String remoteMethods[] = new String[] {"getCountries", "getCountry", "getLanguages", 
		"getLanguage", "setCountry", "setLanguage", "setLocale", "getLocale", 
		"isAdvancedServicesAllowed", "isRWERelease", "isInfoServiceAvailable"};

	private static final String LOCALE_PID = "XGWLocale";
	
	protected XGWLocaleTracker(BundleContext bc) {
		super(bc, LOCALE_SERVICE_FILTER);
	}

	/**
	 * Sorts the services by type. If one type is absent, its variable stays null and is passed to
	 * XGWLocaleImpl as null. Because of the else, a service that implements both interfaces is
	 * taken as the ResourceProvider only.
	 */
	protected Object getRemoteHandler(Object[] services) {
		ResourceProvider resProvider = null;
		LocaleService localeServ = null;
		for (int i = 0; i < services.length; i++) {
			if (services[i] instanceof ResourceProvider) {
				resProvider = (ResourceProvider) services[i];
			} else if (services[i] instanceof LocaleService) {
				localeServ = (LocaleService) services[i];
			}
		}
		return new XGWLocaleImpl(super.bc, resProvider, localeServ);
	}
	
	protected String getPid() {
		return LOCALE_PID;
	}
	
	protected String getServiceName() {
		// Loads the XGWLocale interface on the first call and caches it; the exported name is its
		// fully qualified class name.
		return (xgwLocaleClass == null ? xgwLocaleClass =  loadClass("com.branemex.xgw2000.gateway.remote.XGWLocale") : xgwLocaleClass).getName();
	}
	
	protected int getTrackedServicesCount(){
		// Two, matching the two interfaces named in the filter.
		return 2;
	}
	
	protected String[] getRemoteMethods(){
		return remoteMethods;
	}
	
	static Class localeServiceClass;
	static Class resProviderClass;
	static Class xgwLocaleClass;
	
	static Class loadClass(String className){
		try{
			return Class.forName(className);
		}catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
