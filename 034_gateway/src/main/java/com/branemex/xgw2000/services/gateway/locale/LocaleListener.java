package com.branemex.xgw2000.services.gateway.locale;

import java.util.Locale;

/**
 * This interface represents a listener of locale changes. Classes implementing
 * it are supposed to be informed about any of the locale changes.
 */
public interface LocaleListener {

  // ================================================================ Methods
  
  /**
   * Notification about the country change. 
   * @param locale The new locale.
   */
  void countryChanged(Locale locale);
  
  /**
   * Notification about the language change.
   * @param locale The new locale.
   */
  void languageChanged(Locale locale);
}
