package launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.cm.file.ConfigurationHandler;
import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The running gateway: an Apache Felix framework with the served bundles, the platform stand-in
 * and the program's bundles, the preset configurations, and the typed console commands.
 */
public class Gateway {

	static final String PLUGGABLE_COMMANDS = "com.zalnoren.util.pcommands.PluggableCommands";
	static final String CONFIGURATION_ADMIN = "org.osgi.service.cm.ConfigurationAdmin";
	/** The configurations that ship with the program, one file per PID (launcher/src/main/resources/config). */
	static final String[] PRESETS = readList("config/presets.list");

	private final Felix felix;
	private final File workDir;

	private Gateway(Felix felix, File workDir) {
		this.felix = felix;
		this.workDir = workDir;
	}

	/**
	 * Starts the program: the framework keeps its storage in workDir/felix-cache, so bundle data
	 * survives a restart; the system properties the code reads for its files point into workDir.
	 *
	 * @param workDir the work directory
	 * @param bundleDir the folder with the bundles to install
	 * @param httpPort the HTTP port
	 */
	public static Gateway start(File workDir, File bundleDir, int httpPort) throws Exception {
		workDir.mkdirs();
		Properties system = new Properties();
		InputStream in = Gateway.class.getResourceAsStream("/system.properties");
		system.load(in);
		in.close();
		for (String key : system.stringPropertyNames()) {
			if (System.getProperty(key) == null) {
				System.setProperty(key, system.getProperty(key).replace("${work}", workDir.getAbsolutePath()));
			}
		}
		Map<String, Object> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, new File(workDir, "felix-cache").getAbsolutePath());
		config.put("org.osgi.service.http.port", String.valueOf(httpPort));
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "sun.misc");
		Felix felix = new Felix(config);
		felix.start();
		Gateway gateway = new Gateway(felix, workDir);
		gateway.installAndStart(bundleDir);
		return gateway;
	}

	private void installAndStart(File bundleDir) throws Exception {
		BundleContext bc = felix.getBundleContext();
		File[] jars = bundleDir.listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null) {
			throw new IOException("No bundles in " + bundleDir);
		}
		// Served bundles and the platform stand-in first, then the numbered bundles in order.
		Arrays.sort(jars, (a, b) -> {
			boolean na = Character.isDigit(a.getName().charAt(0)), nb = Character.isDigit(b.getName().charAt(0));
			return na != nb ? (na ? 1 : -1) : a.getName().compareTo(b.getName());
		});
		List<Bundle> bundles = new ArrayList<>();
		for (File jar : jars) {
			String location = jar.toURI().toString();
			Bundle bundle = bc.getBundle(location);
			if (bundle == null) {
				bundle = bc.installBundle(location);
			} else if (bundle.getLastModified() < jar.lastModified()) {
				bundle.update();
			}
			bundles.add(bundle);
		}
		for (Bundle bundle : bundles) {
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) != null) {
				continue;
			}
			try {
				bundle.start();
			} catch (BundleException e) {
				System.err.println("Bundle " + bundle.getSymbolicName() + " did not start: " + e);
				if (e.getCause() != null) {
					e.getCause().printStackTrace();
				}
			}
			if ("org.apache.felix.configadmin".equals(bundle.getSymbolicName())) {
				presetConfigurations();
			}
		}
	}

	/**
	 * Gives each shipped configuration to the ConfigurationAdmin, unless the PID has one already
	 * (a change made while the program ran is kept).
	 */
	private void presetConfigurations() throws Exception {
		ServiceTracker tracker = new ServiceTracker(context(), CONFIGURATION_ADMIN, null);
		tracker.open(true);
		tracker.waitForService(10000);
		tracker.close();
		Object cm = service(CONFIGURATION_ADMIN);
		Method getConfiguration = cm.getClass().getMethod("getConfiguration", String.class, String.class);
		for (String pid : PRESETS) {
			Object configuration = getConfiguration.invoke(cm, pid, null);
			Method getProperties = configuration.getClass().getMethod("getProperties");
			getProperties.setAccessible(true);
			if (getProperties.invoke(configuration) != null) {
				continue;
			}
			InputStream in = Gateway.class.getResourceAsStream("/config/" + pid + ".config");
			Dictionary values = ConfigurationHandler.read(in);
			in.close();
			// A text value may name a file in the work directory: ${work}
			for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				if (values.get(key) instanceof String) {
					values.put(key, ((String)values.get(key)).replace("${work}", workDir.getAbsolutePath()));
				}
			}
			Method update = configuration.getClass().getMethod("update", Dictionary.class);
			update.setAccessible(true);
			update.invoke(configuration, values);
		}
	}

	static String[] readList(String resource) {
		try (InputStream in = Gateway.class.getResourceAsStream("/" + resource)) {
			String text = new String(in.readAllBytes(), "UTF-8");
			return Arrays.stream(text.split("\n")).map(String::trim).filter(s -> s.length() > 0 && !s.startsWith("#")).toArray(String[]::new);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public BundleContext context() {
		return felix.getBundleContext();
	}

	public File workDir() {
		return workDir;
	}

	/**
	 * Returns the first service registered under the name, or null.
	 */
	public Object service(String name) throws Exception {
		ServiceReference[] refs = context().getAllServiceReferences(name, null);
		return refs == null ? null : context().getService(refs[0]);
	}

	/**
	 * Runs one typed console line: "help", or "&lt;group&gt; &lt;command&gt; [args]" handed to the
	 * PluggableCommands service of that group.
	 *
	 * @return false when the line was "exit"
	 */
	public boolean execute(String line, PrintStream out) throws Exception {
		String[] words = line.trim().split("\\s+");
		if (words[0].length() == 0) {
			return true;
		}
		if (words[0].equals("exit")) {
			return false;
		}
		ServiceReference[] refs = context().getAllServiceReferences(PLUGGABLE_COMMANDS, null);
		if (words[0].equals("help")) {
			out.println("exit - stops the gateway");
			for (int i = 0; refs != null && i < refs.length; i++) {
				Object group = context().getService(refs[i]);
				out.println(call(group, "getGroupName") + " - " + call(group, "getGroupHelpMessage"));
				for (Object info : (Object[])call(group, "getCommandsInfo")) {
					String[] params = (String[])call(info, "getParams");
					out.println("  " + String.join(", ", (String[])call(info, "getNames"))
							+ (params == null ? "" : " " + String.join(" ", params)) + " - " + call(info, "getHelp"));
				}
			}
			return true;
		}
		for (int i = 0; refs != null && i < refs.length; i++) {
			Object group = context().getService(refs[i]);
			if (words[0].equals(call(group, "getGroupName"))) {
				if (words.length < 2) {
					out.println("Type a command of the group " + words[0] + "; help lists them.");
					return true;
				}
				String[] args = Arrays.copyOfRange(words, 2, words.length);
				group.getClass().getMethod("executeCommand", String.class, String[].class, PrintStream.class)
						.invoke(group, words[1], args, out);
				return true;
			}
		}
		out.println("Unknown command: " + words[0] + "; help lists the commands.");
		return true;
	}

	static Object call(Object target, String method) throws Exception {
		Method m = target.getClass().getMethod(method);
		m.setAccessible(true);
		return m.invoke(target);
	}

	public void stop() throws Exception {
		felix.stop();
		felix.waitForStop(30000);
	}
}
