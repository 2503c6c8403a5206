// Stands in for the platform: the ResourceProvider service interface (localized texts).
package com.zalnoren.util.resprovider;

import java.util.Locale;

/**
 * A resource type names a set of texts (e.g. "webadmin"); the texts of a type are looked up for
 * a locale, and the first type in the list that has the key wins. A key that no type has is
 * returned as it is. A null locale means the default locale.
 */
public interface ResourceProvider {

	/** Looks the key up in every resource type, formatting params (may be null) into it. */
	public String getString(String key, Locale locale, Object[] params);

	/** Looks the key up in the given types for the default locale. */
	public String getString(String[] types, String key);

	public String getString(String[] types, String key, Locale locale);

	/** Looks the key up in the given types, formatting params (may be null) into it. */
	public String getString(String[] types, String key, Locale locale, Object[] params);

	/** Sets the default locale. */
	public void setLocale(Locale locale);
}
