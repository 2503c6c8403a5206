// Stands in for the platform: the ResourceProvider service over .properties files in bundles.
package stubs;

import com.zalnoren.util.resprovider.ResourceProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * The texts of a resource type for a locale are the UTF-8 files /resources/&lt;type&gt;_&lt;locale&gt;.properties
 * of the installed bundles, falling back from e.g. "webadmin_de_DE" over "webadmin_de" to
 * "webadmin". Where several bundles have the same file, their keys are merged. The types a
 * lookup without types searches are those that bundles name in their Resource-Type manifest header.
 */
public class ResourceProviderImpl implements ResourceProvider, BundleListener {

	private static final ResourceBundle.Control NAMES = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES);

	private final BundleContext bc;
	private volatile Locale locale = Locale.getDefault();
	/** Loaded files by name ("webadmin_de"), empty when no bundle has the file; cleared on bundle changes. */
	private final HashMap files = new HashMap();

	public ResourceProviderImpl(BundleContext bc) {
		this.bc = bc;
		bc.addBundleListener(this);
	}

	public void bundleChanged(BundleEvent event) {
		synchronized (files) {
			files.clear();
		}
	}

	public String getString(String key, Locale locale, Object[] params) {
		ArrayList types = new ArrayList();
		Bundle[] bundles = bc.getBundles();
		for (int i = 0; i < bundles.length; i++) {
			String header = bundles[i].getHeaders("").get("Resource-Type");
			if (header != null) {
				String[] names = header.split(",");
				for (int j = 0; j < names.length; j++) {
					types.add(names[j].trim());
				}
			}
		}
		return getString((String[]) types.toArray(new String[types.size()]), key, locale, params);
	}

	public String getString(String[] types, String key) {
		return getString(types, key, null, null);
	}

	public String getString(String[] types, String key, Locale locale) {
		return getString(types, key, locale, null);
	}

	public String getString(String[] types, String key, Locale locale, Object[] params) {
		Locale loc = locale == null ? this.locale : locale;
		for (int i = 0; i < types.length; i++) {
			if (types[i] == null || types[i].length() == 0) {
				continue;
			}
			List candidates = NAMES.getCandidateLocales(types[i], loc);
			for (int j = 0; j < candidates.size(); j++) {
				String value = file(NAMES.toBundleName(types[i], (Locale) candidates.get(j))).getProperty(key);
				if (value != null) {
					return params == null ? value : new MessageFormat(value, loc).format(params);
				}
			}
		}
		return key;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	private Properties file(String name) {
		synchronized (files) {
			Properties p = (Properties) files.get(name);
			if (p == null) {
				p = new Properties();
				Bundle[] bundles = bc.getBundles();
				for (int i = 0; i < bundles.length; i++) {
					URL url = bundles[i].getEntry("/resources/" + name + ".properties");
					if (url != null) {
						try (InputStream in = url.openStream()) {
							p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
						} catch (IOException e) {
							System.out.println("[ResourceProvider] cannot read " + url + ": " + e);
						}
					}
				}
				files.put(name, p);
			}
			return p;
		}
	}
}
