/*
 * Adapts a LocaleService and a ResourceProvider to the remote XGWLocale calls. Getters and setters
 * for the current country and language pass straight to the locale service. The list methods turn
 * each code from the service into a two-entry Hashtable that holds the raw code under "Name" and a
 * display string from the resource provider under "Value". getLocale gathers the current country,
 * the current language and both lists into one map, which is kept on the instance and refilled on
 * every call.
 */
package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.gateway.remote.XGWLocale;
import com.branemex.xgw2000.services.gateway.locale.LocaleService;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Implementation of @see com.branemex.xgw2000.gateway.remote.XGWLocale
 * 
 */
public class XGWLocaleImpl implements XGWLocale {


	private BundleContext bc;
	
	private ResourceProvider resProvider;
	private LocaleService localeServ;

	/**
	 * Created by getLocale on its first call and reused afterwards, so every caller of getLocale
	 * gets the same map object, overwritten with current values.
	 */
	private HashMap localeMap;

	public XGWLocaleImpl(BundleContext bc, ResourceProvider resProvider, LocaleService localeServ) {
		this.bc = bc;
		this.resProvider = resProvider;
		this.localeServ = localeServ;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.branemex.xgw2000.gateway.remote.XGWLocale#getCountries()
	 */
	public Map[] getCountries() {
		// Builds one map per code, in the order the service returns them; an empty code array
		// gives an empty result. The country code itself is the resource key, with no prefix.
		String[] countryCodes = localeServ.getCountries();
		int numCoutries = countryCodes.length;
		Map[] countries = new Hashtable[numCoutries];
		for (int i = 0; i < numCoutries; i++) {
			// Capacity 2 with load factor 1.0 leaves room for exactly the two entries put below.
			countries[i] = new Hashtable(2, 1.0f);
			countries[i].put("Name", countryCodes[i]);
			countries[i].put("Value", resProvider.getString(COUNTRY_RES_TYPES, countryCodes[i]));
		}
		return countries;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.branemex.xgw2000.gateway.remote.XGWLocale#getCountry()
	 */
	public String getCountry() {
		return localeServ.getCountry();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.branemex.xgw2000.gateway.remote.XGWLocale#getLanguage()
	 */
	public String getLanguage() {
		return localeServ.getLanguage();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.branemex.xgw2000.gateway.remote.XGWLocale#getLanguages()
	 */
	public Map[] getLanguages() {
		String[] langCodes = localeServ.getLanguages();
		int numLangs = langCodes.length;
		Map[] langs = new Hashtable[numLangs];
		for (int i = 0; i < numLangs; i++) {
			langs[i] = new Hashtable(2, 1.0f);
			langs[i].put("Name", langCodes[i]);
			// Language keys are prefixed before lookup: for example, code "de" is looked up as
			// "lang.de" among the "languages" resource types.
			langs[i].put("Value", resProvider.getString(LANG_RES_TYPES, "lang." + langCodes[i]));
		}
		return langs;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.branemex.xgw2000.gateway.remote.XGWLocale#setCountry(java.lang.String)
	 */
	public void setCountry(String countryCode) throws IllegalArgumentException {
		localeServ.setCountry(countryCode);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.branemex.xgw2000.gateway.remote.XGWLocale#setLanguage(java.lang.String)
	 */
	public void setLanguage(String languageCode) throws IllegalArgumentException {
		localeServ.setLanguage(languageCode);
	}

	public boolean isAdvancedServicesAllowed() {
		return localeServ.isAdvancedServicesAllowed();
	}

	public boolean isRWERelease() {
		// Returns the Activator constant, so the answer is fixed for the whole run.
		return Activator.RWE_RELEASE;
	}

	public boolean isInfoServiceAvailable() {
		// Loads the InfoService class by name on the first call and caches it in the static field.
		// The result is true only while a service is registered under that class name at the
		// moment of the call.
		return bc.getServiceReference(infoServiceClass == null ? (infoServiceClass = loadClass("com.branemex.xgw2000.services.gateway.infoservice.InfoService")).getName() : infoServiceClass.getName()) != null;
	}
	
	public void setLocale(String countryCode, String langCode) {
		// Language is set before country. If setLanguage throws IllegalArgumentException, the
		// country is left unchanged.
		localeServ.setLanguage(langCode);
		localeServ.setCountry(countryCode);
	}
	
	public Map getLocale() {
		if (localeMap == null) {
			localeMap = new HashMap(7);
		}
		// Each call puts all four keys again with current values from the service and fresh list
		// arrays.
		localeMap.put("Country", localeServ.getCountry());
		localeMap.put("Language", localeServ.getLanguage());
		localeMap.put("Countries", getCountries());
		localeMap.put("Languages", getLanguages());
		return localeMap;
	}
	
	/**
	 * Resource types passed to ResourceProvider.getString when language names are looked up.
	 */
	private static final String LANG_RES_TYPES[] = new String[] {"languages"};

	private static final String COUNTRY_RES_TYPES[] = new String[] {"countrycodes"};
	/**
	 * Cache for the InfoService class. It stays null until isInfoServiceAvailable first runs.
	 */
	static Class infoServiceClass; 
	
	
	/**
	 * Turns a missing class into NoClassDefFoundError, so callers need no checked exception
	 * handling.
	 */
	static Class loadClass(String className){
		try{
			return Class.forName(className);
		}catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
