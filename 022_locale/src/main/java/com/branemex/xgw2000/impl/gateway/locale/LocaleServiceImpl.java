/*
 * Keeps the gateway's current country and language, mirrors them into JVM system properties and
 * the default Locale, and announces changes to listeners. The constructor takes defaults from
 * system properties, falling back to "DE" and "de", and then reads a country code from a file. The
 * setters and the ManagedService callback updated() change the fields. They then push a Locale to
 * Locale.setDefault and to the ResourceProvider when one is set, and post it with a flag bitmask
 * to the LocaleEventDispatcher. Language is stored through ConfigurationAdmin under LOCALE_PID and
 * country in the file.
 */
package com.branemex.xgw2000.impl.gateway.locale;

import com.branemex.xgw2000.services.gateway.locale.LocaleService;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Locale;
import java.util.Vector;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class LocaleServiceImpl implements LocaleService, ManagedService {

    public static final String COUNTRY_PROP = "branemex.system.country";
    public static final String LANGUAGE_PROP = "branemex.system.language";
    public static final String LOCALE_PID = "branemex.locale.pid";
    private static final String LANGUAGE_KEY = "language";
    private static final String COUNTRY_LIST_KEY = "country.list";
    private static final String ADVANCED_LIST = "advanced.list";

    /**
     * Bit flags that are added together in initDefaults and passed to the dispatcher; setting both
     * gives 0x03.
     */
    public static int UPDATE_COUNTRY = 0x01;
    public static int UPDATE_LANGUAGE = 0x02;

    // default values
    private String language;
    private String[] countryList;
    /**
     * Languages that setLanguage accepts; changed only through addLanguage, removeLanguage and
     * clearLanguages, and kept free of duplicates.
     */
    private Vector languageList = new Vector(5);
    /**
     * Country codes for which isAdvancedServicesAllowed returns true; defaults to {"de"}.
     */
    private String[] advancedList;

    /**
     * Path resolved once when the class loads; initCountry reads it and setCountry overwrites it.
     */
    static String counrtryLocationFile = System.getProperty("branemex.country.file", "/dynamic/storage/country");

    private String currentCountry = null;

    private Log log;
    private LocaleEventDispatcher dispatcher;

    private ResourceProvider resProvider;

    private ConfigurationAdmin configAdmin;

    /**
     * configAdmin is still null here, so the saveSettings call inside initDefaults returns early
     * and nothing is posted. initCountry runs second, so a code found in the file replaces the
     * property or default country.
     */
    public LocaleServiceImpl(Log log, LocaleEventDispatcher dispatcher) {
        this.log = log;
        this.dispatcher = dispatcher;
        initDefaults();
        // get country code from the file
        initCountry();
    }

    private void initCountry() {
        File f = new File(counrtryLocationFile);
        if (f.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                // A single read of at most 64 bytes, decoded with the platform charset and not
                // trimmed.
                byte[] data = new byte[64];
                int length = fis.read(data);
                String tmp = new String(data, 0, length);
                if (tmp.length() > 0) {
                    currentCountry = tmp;
                    System.getProperties().put(COUNTRY_PROP, currentCountry);
                    log.info("[LocaleService] Country code is read: " + currentCountry);
                }
            } catch (Throwable t) {
                log.error("[LocaleService] Cannot read the country file", t);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Throwable t) {
                    }
                }
            }

        }
    }

    /**
     * Example: country property set and language property unset gives flag 0x01 and language "de".
     * saveSettings(1) then posts Locale("de", country) but does not write the language to the
     * configuration.
     */
    private void initDefaults() {
        int flag = 0;
        // get current country
        if (currentCountry == null) {
            currentCountry = System.getProperty(COUNTRY_PROP);
        }
        if (currentCountry != null) {
            flag += UPDATE_COUNTRY;
        } else {
            currentCountry = "DE";
        }
        System.getProperties().put(COUNTRY_PROP, currentCountry);
        // get language
        if (language == null) {
            language = System.getProperty(LANGUAGE_PROP);
        }
        if (language != null) {
            flag += UPDATE_LANGUAGE;
        } else {
            language = "de";
        }
        System.getProperties().put(LANGUAGE_PROP, language);
        // Also sets the standard user.language property so code reading it sees the same language.
        System.getProperties().put("user.language", language);
        if (advancedList == null) {
            advancedList = new String[]{"de"};
        }
        saveSettings(flag);
    }

    /* ResourceProvider service setter */

    public void setResProvider(ResourceProvider resProvider) {
        this.resProvider = resProvider;
        if (resProvider != null) {
            // Re-applies the current language, with an empty country, once the provider arrives.
            setResourceLocale(new Locale(language, "")); // apply last locale, ResourceProvider service becames available
        }
    }

    private void setResourceLocale(Locale locale) {
        Locale.setDefault(locale); // apply 'locale' to Java resources replacements
        if (resProvider != null) {
            resProvider.setLocale(locale); // apply locale to ResourceProvider service
        } else {
            log.warning("[LocaleService] ResourceProvider service unavailable", null);
        }
    }

    public void setConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    /**
     * A null dictionary means no configuration exists for the PID, so defaults are re-derived.
     * Otherwise only keys that are present replace fields, except advanced.list, which resets to
     * {"de"} when absent. Errors, including a ClassCastException from a value of the wrong type,
     * go to stdout and are not rethrown.
     */
    public void updated(Dictionary props) throws ConfigurationException {
        try {
            if (props == null) {
                initDefaults();
            } else {
                String s = (String) props.get(LANGUAGE_KEY);
                if (s != null) {
                    language = s;
                    System.getProperties().put(LANGUAGE_PROP, language);
                    System.getProperties().put("user.language", language);
                }
                String[] sArr = (String[]) props.get(COUNTRY_LIST_KEY);
                if (sArr != null) {
                    countryList = sArr;
                }
                sArr = (String[]) props.get(ADVANCED_LIST);
                if (sArr == null) {
                    advancedList = new String[]{"de"};
                } else {
                    advancedList = sArr;
                }

                // The posted Locale carries no country, and the flag is always UPDATE_LANGUAGE.
                Locale event = new Locale(language, "");
                // apply locale here, update ResourceProviderImpl instance the first...
                setResourceLocale(event);
                // ...then notify listeners
                dispatcher.postEvent(event, UPDATE_LANGUAGE);
            }
        } catch (Throwable t) {
            System.out.println("cannot update locale props");
            t.printStackTrace();
        }
    }

    /**
     * Case-insensitive linear search; languages are checked against an array copy of languageList.
     */
    private boolean isAvailable(String code, boolean isCountry) {
        String[] check = isCountry ? countryList : getLanguagesArray();
        for (int i = 0; i < check.length; i++) {
            if (code.equalsIgnoreCase(check[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without a ConfigurationAdmin it returns before applying the Locale or notifying anyone. Only
     * the language is written to the configuration. If getConfiguration fails, props stays null,
     * so nothing is stored, but the Locale is still applied and posted.
     */
    public void saveSettings(int flag) {
        if (configAdmin == null) {
            return;
        }

        Configuration config = null;
        Dictionary props = null;
        try {
            config = configAdmin.getConfiguration(LOCALE_PID);
            props = config.getProperties();
        } catch (Exception e) {
            log.error("[LocaleService] Unable to get configuration!", e);
        }

        if (props != null && (flag & UPDATE_LANGUAGE) != 0) {
            if ((flag & UPDATE_LANGUAGE) != 0) {
                props.put(LANGUAGE_KEY, language);
            }
            try {
                config.update(props);
            } catch (IOException e) {
                log.error("[LocaleService] Unable to save notification preferences!", e);
            }
        }
        // The country is included only when UPDATE_COUNTRY is set, so setLanguage("fr") posts
        // Locale("fr", "").
        Locale event = new Locale(language, (flag & UPDATE_COUNTRY) != 0 ? currentCountry : "");
        // apply locale here, update ResourceProviderImpl instance the first...
        setResourceLocale(event);
        // ...then notify listeners
        dispatcher.postEvent(event, flag);
    }

    public String getCountry() {
        return currentCountry == null ? "" : currentCountry;
    }

    public String getLanguage() {
        return language;
    }

    public String[] getCountries() {
        // Returns the field's array itself; it stays null until a configuration supplies
        // country.list.
        return countryList;
    }

    public String[] getLanguages() {
        return getLanguagesArray();
    }

    protected void addLanguage(String langCode) {
        if (!languageList.contains(langCode)) {
            languageList.add(langCode);
        }
    }

    protected void removeLanguage(String langCode) {
        languageList.remove(langCode);
    }

    protected void clearLanguages() {
        languageList.clear();
    }

    private String[] getLanguagesArray() {
        // Copies into a new array, so callers cannot modify languageList through the result.
        String[] result = new String[languageList.size()];
        languageList.toArray(result);
        return result;
    }

    public void setCountry(String countryCode) throws IllegalArgumentException {
        if (countryCode == null) {
            throw new IllegalArgumentException("Country code is null");
        }
        // The code is upper-cased and, unlike setLanguage, not checked against countryList.
        countryCode = countryCode.toUpperCase();
        currentCountry = countryCode;
        System.getProperties().put(COUNTRY_PROP, currentCountry);

        // send update by the properties configuration
        saveSettings(UPDATE_COUNTRY);

        // save to the persisted state file
        File f = new File(counrtryLocationFile);
        FileOutputStream fos = null;
        try {
            // Overwrites the file with the bare code and no newline, so initCountry reads the same
            // value back.
            fos = new FileOutputStream(f);
            byte[] data = currentCountry.getBytes();
            fos.write(data);
            fos.flush();
        } catch (Throwable t) {
            log.error("[LocaleService] Cannot save the country code file!", t);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    public void setLanguage(String languageCode) throws IllegalArgumentException {
        if (languageCode == null) {
            throw new IllegalArgumentException("Language code is null");
        }
        // Membership is tested ignoring case, but the code is stored exactly as passed.
        if (!isAvailable(languageCode, false)) {
            throw new IllegalArgumentException("Not available language code " + languageCode);
        }
        language = languageCode;
        System.getProperties().put(LANGUAGE_PROP, languageCode);
        System.getProperties().put("user.language", languageCode);
        saveSettings(UPDATE_LANGUAGE);
    }

    public boolean isAdvancedServicesAllowed() {

        // Boolean.getBoolean is true only when the system property equals "true", ignoring case,
        // and that disables the feature outright.
        if (Boolean.getBoolean("branemex.advanced.services.disable")) {
            return false;
        }
        String currentConutry = getCountry();
        if (advancedList == null || currentConutry == null) {
            return false;
        }
        // Example: with the default advancedList {"de"} and country "DE", the case-insensitive
        // match returns true.
        for (int i = 0; i < advancedList.length; i++) {
            if (currentConutry.equalsIgnoreCase(advancedList[i])) {
                return true;
            }
        }
        return false;
    }
}
