/*
 * Each test starts its own gateway and drives the locale service mainly through console commands
 * typed with Running.type, checking the printed text and, for the country, the country file in the
 * work directory. Languages come from bundles' Resource-Locale headers, so textsJar builds empty
 * bundles that are installed, updated and uninstalled to change the list. A proxy registered as a
 * LocaleListener records each callback as the method name plus its first argument. waitFor polls
 * for the expected entry because the notifications arrive asynchronously. Each test stops its
 * gateway in finally, even when an assertion fails.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/**
 * 022: the languages come from the Resource-Locale headers of the installed bundles; the locale
 * console commands read and set country and language, an unknown language is refused, the
 * preset's advanced list gates by country, and the changes reach a LocaleListener.
 */
class LocaleTest {

	static final String LISTENER = "com.branemex.xgw2000.services.gateway.locale.LocaleListener";

	/**
	 * Up to 100 checks, 100 ms apart. The final check calls the condition directly, so an
	 * exception there fails the test instead of counting as false.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !holds(condition); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	/** A condition that throws does not hold yet (what it reads may not be there). */
	static boolean holds(Callable<Boolean> condition) {
		try {
			return condition.call();
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void languagesCountryAndListenerThroughTheConsole() throws Exception {
		Running running = new Running();
		try {
			assertTrue(running.type("help").contains("setlanguage, lang code"));
			waitFor(() -> running.type("locale lsc").contains("\tAT")); // the preset country list
			assertTrue(running.type("locale lsl").contains("Availabe languages:\n\tde\n\n"));

			Bundle texts = running.gateway.context().installBundle(textsJar(running, "en").toURI().toString());
			assertTrue(running.type("locale lsl").contains("\tde\n\ten\n"));

			Object locale = running.gateway.service("com.branemex.xgw2000.services.gateway.locale.LocaleService");
			assertTrue((Boolean) Running.invoke(locale, "isAdvancedServicesAllowed")); // DE is in the preset's advanced list
			Class type = locale.getClass().getClassLoader().loadClass(LISTENER);
			// A Vector, whose methods are synchronized, because the callbacks may arrive on
			// another thread.
			List<String> events = new Vector<>();
			// Object methods are answered by identity so the registry's bookkeeping works; any
			// other call is recorded and returns null.
			running.gateway.context().registerService(LISTENER, Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
				switch (method.getName()) {
				case "equals": return proxy == args[0];
				case "hashCode": return System.identityHashCode(proxy);
				case "toString": return "listener";
				}
				events.add(method.getName() + " " + args[0]);
				return null;
			}), null);
			running.type("locale coun at");
			assertEquals("Current country code is 'AT'.", running.type("locale gcoun").trim());
			// The country is written to a file named country in the work directory as the bare
			// code, with no line ending.
			assertEquals("AT", new String(Files.readAllBytes(new File(running.workDir, "country").toPath()), "UTF-8"));
			// The listener gets the whole locale, language and country together, here de_AT.
			waitFor(() -> events.contains("countryChanged de_AT"));
			// After the switch to AT, advanced services are no longer allowed, since AT is not in
			// the preset's advanced list.
			assertFalse((Boolean) Running.invoke(locale, "isAdvancedServicesAllowed"));

			assertEquals("Not available language code xx", running.type("locale lang xx").trim());
			running.type("locale lang en");
			assertEquals("Current language code is 'en'.", running.type("locale glang").trim());
			waitFor(() -> events.contains("languageChanged en"));
			// Uninstalling the bundle withdraws its language from the list.
			texts.uninstall();
			assertFalse(running.type("locale lsl").contains("en"));
		} finally {
			running.stop();
		}
	}

	@Test
	void anUpdatedBundleListsItsNewLanguageInsteadOfTheOld() throws Exception {
		Running running = new Running();
		try {
			Bundle texts = running.gateway.context().installBundle(textsJar(running, "en").toURI().toString());
			assertTrue(running.type("locale lsl").contains("\tde\n\ten\n"));
			// The update replaces the bundle's content with the fr jar, so the list must show fr
			// where en was.
			texts.update(new FileInputStream(textsJar(running, "fr")));
			assertTrue(running.type("locale lsl").contains("Availabe languages:\n\tde\n\tfr\n\n"));
		} finally {
			running.stop();
		}
	}

	/** An empty bundle whose Resource-Locale header is the code. */
	static File textsJar(Running running, String code) throws Exception {
		// The file is named after the code, so building the fr jar writes a second file beside the
		// en one.
		File jar = new File(running.workDir, "texts-" + code + ".jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		manifest.getMainAttributes().putValue("Bundle-SymbolicName", "texts." + code);
		manifest.getMainAttributes().putValue("Resource-Locale", code);
		// The jar holds only the manifest and no entries; closing the stream finishes the file.
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		return jar;
	}
}
