package com.branemex.xgw2000.gateway.remote;

import java.util.Map;

/**
 * This is the interface, which handles the locale.
 */
public interface XGWLocale {
  /**
   * Returns the supported countries.
   * @return an array, which contains map with country keys and names.
   */
  Map[] getCountries();
  /**
   * Returns the country.
   * @return the country.
   */
  String getCountry();
  /**
   * Returns the language of the locale.
   * @return the language.
   */
  String getLanguage();

  /**
   * Returns the supported languages.
   * @return an array, which contains map with language keys and names.
   */
  Map[] getLanguages();

  /**
   * Sets a new country.
   * @param country the new country key.
   * @exception IllegalArgumentException if no such country is supported.
   */
  void setCountry(String country) throws IllegalArgumentException;

  /**
   * Sets a new language.
   * @param language the new language key.
   * @exception IllegalArgumentException if no such language is supported.
   */
  void setLanguage(String language) throws IllegalArgumentException;

  /**
   * Sets the locale.
   * @param language The language key.
   * @param country The country key.
   */
  void setLocale(String language, String country);

  /**
   * Gets the locale.
   * @return The map containing the language and country key.
   */
  Map getLocale();

  /**
   * Returns whether the advanced services are allowed.
   * @return true if the advanced services are allowed, otherwise false.
   */
  boolean isAdvancedServicesAllowed();

  /**
   * Determines whenever the current gateway distribution is the RWE version.
   * @return true if the current gateway distribution is the RWE version, otherwise false.
   */
  boolean isRWERelease();

  /**
   * Determines whenever the info service is available.
   * @return <code>true</code> if the info service is available, otherwise <code>false</code>.
   */
  boolean isInfoServiceAvailable();
}
