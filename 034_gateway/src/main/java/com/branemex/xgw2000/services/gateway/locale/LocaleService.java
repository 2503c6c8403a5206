package com.branemex.xgw2000.services.gateway.locale;

/**
 * Allows to apply settings for
 * L10n/I18n adaptations of the application.
 */
public interface LocaleService {

  // ================================================================ Members
	
  public static final String LOCALE_MANIFEST_HEADER = "Resource-Locale";

  // ================================================================ Methods
  
  /**
   * @return The countries supported by the Gateway. 
   */
  String[] getCountries();
  
  
  /**
   * @return The current country used by the gateway.
   */
  String getCountry();
  
  
  /**
   * @return The current language used by the gateway.
   */
  String getLanguage();
  
  
  /**
   * @return The languages supported by the Gateway. 
   */
  String[] getLanguages();
  
  
  /**
   * Sets the country which will be used modifying the behavior of 
   * the application.
   * 
   * @param country Correct country which will be used for adapting the behavior
   * of the application.
   * 
   * @throws IllegalArgumentException Thrown if the given country is not 
   * supported.
   */
  void setCountry(String country) throws IllegalArgumentException;
  
  
  /**
   * Sets the language which will be used modifying the behavior of 
   * the application.
   * 
   * @param language Correct language which will be used for adapting the behavior
   * of the application.
   * 
   * @throws IllegalArgumentException Thrown if the given language is not 
   * supported.
   */
  void setLanguage(String language) throws IllegalArgumentException;

  
  /**
   * @return Returns true, if optional services are allowed in
   * the current locale configuration.
   */
  boolean isAdvancedServicesAllowed();
}
