package launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.felix.cm.file.ConfigurationHandler;
import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The running gateway: an Apache Felix framework with the served bundles, the platform stand-in
 * and the program's bundles, the preset configurations, and the typed console commands.
 */
public class Gateway {

	static final String PLUGGABLE_COMMANDS = "com.zalnoren.util.pcommands.PluggableCommands";
	static final String CONFIGURATION_ADMIN = "org.osgi.service.cm.ConfigurationAdmin";
	static final String USER_ADMIN = "org.osgi.service.useradmin.UserAdmin";
	/** The configurations that ship with the program, one file per PID (launcher/src/main/resources/config). */
	static final String[] PRESETS = readList("config/presets.list");

	/** The system properties set here, not on the command line: each start points them at its work directory. */
	private static final Set<String> SET_HERE = new HashSet<>();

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
			if (System.getProperty(key) == null || SET_HERE.contains(key)) {
				System.setProperty(key, system.getProperty(key).replace("${work}", workDir.getAbsolutePath()));
				SET_HERE.add(key);
			}
		}
		Map<String, Object> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, new File(workDir, "felix-cache").getAbsolutePath());
		config.put("org.osgi.service.http.port", String.valueOf(httpPort));
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "sun.misc");
		config.put(Constants.FRAMEWORK_BEGINNING_STARTLEVEL, "4");
		// The served Config Admin logs warnings and errors only: its debug entries would push the
		// gateway's own out of the log's memory.
		config.put("felix.cm.loglevel", "2");
		Felix felix = new Felix(config);
		felix.init();
		Gateway gateway = new Gateway(felix, workDir);
		gateway.install(bundleDir, httpPort);
		felix.start();
		return gateway;
	}

	/**
	 * Installs (or updates) every bundle of the folder and marks it to start, as the device's
	 * platform does before it starts: the served bundles and the platform stand-in at start
	 * level 1, the GW libraries (033, 034) whose activators the others rely on at level 2, the
	 * other numbered bundles at level 3 in their order but 006 at level 4 (its start stops the
	 * bundles of the EHS category when there is no account to work with, so they must have
	 * started); STARTED comes after all of them.
	 * The shipped configurations are given to Config Admin as soon as it has started, the users
	 * to UserAdmin likewise, and Jetty's restart with its configuration (openPort) is awaited, so
	 * the bundles after it get that HttpService.
	 */
	private void install(File bundleDir, int httpPort) throws Exception {
		BundleContext bc = felix.getBundleContext();
		File[] jars = bundleDir.listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null) {
			throw new IOException("No bundles in " + bundleDir);
		}
		bc.addBundleListener((SynchronousBundleListener)event -> {
			if (event.getType() != BundleEvent.STARTED) {
				return;
			}
			try {
				switch (event.getBundle().getSymbolicName()) {
					case "org.apache.felix.configadmin":
						presetConfigurations(httpPort);
						break;
					case "org.apache.felix.useradmin":
						presetUsers();
						break;
					case "org.apache.felix.http.jetty":
						ServiceTracker http = new ServiceTracker(bc, bc.createFilter("(&(objectClass=org.osgi.service.http.HttpService)(openPort=" + httpPort + "))"), null);
						http.open(true);
						http.waitForService(10000);
						http.close();
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		bc.addFrameworkListener(event -> {
			if (event.getType() == FrameworkEvent.ERROR) {
				System.err.println("Bundle " + event.getBundle().getSymbolicName() + " did not start: " + event.getThrowable());
				if (event.getThrowable() != null && event.getThrowable().getCause() != null) {
					event.getThrowable().getCause().printStackTrace();
				}
			}
		});
		Arrays.sort(jars);
		for (File jar : jars) {
			String location = jar.toURI().toString();
			Bundle bundle = bc.getBundle(location);
			if (bundle == null) {
				bundle = bc.installBundle(location);
			} else if (bundle.getLastModified() < jar.lastModified()) {
				bundle.update();
			}
			bundle.adapt(BundleStartLevel.class).setStartLevel(startLevel(jar.getName()));
			if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start();
			}
		}
	}

	private static int startLevel(String name) {
		return !Character.isDigit(name.charAt(0)) ? 1 : name.startsWith("033_") || name.startsWith("034_") ? 2 : name.startsWith("006_") ? 4 : 3;
	}

	/**
	 * Creates the UserAdmin content that ships with the program, on the first start: the groups
	 * "administration" and "backend" with the administrator "admin" (password "admin") in both.
	 */
	private void presetUsers() throws Exception {
		Object userAdmin = service(USER_ADMIN);
		if (call(userAdmin, "getRole", "administration") != null) {
			return;
		}
		Object admin = call(userAdmin, "createRole", "admin", 1);
		((Dictionary)call(admin, "getCredentials")).put("password", "admin");
		for (String group : new String[] {"administration", "backend"}) {
			call(call(userAdmin, "createRole", group, 2), "addMember", admin);
		}
	}

	/**
	 * Gives each shipped configuration to the ConfigurationAdmin, unless the PID has one already
	 * (a change made while the program ran is kept). The HTTP service gets the property openPort
	 * (Integer) that the platform's HTTP service has and 025 reads, through Felix Jetty's
	 * configuration (set before Jetty starts).
	 */
	private void presetConfigurations(int httpPort) throws Exception {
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
			update(configuration, values);
		}
		Hashtable<String, Object> http = new Hashtable<>();
		http.put("org.apache.felix.http.runtime.init.openPort", httpPort);
		update(getConfiguration.invoke(cm, "org.apache.felix.http", null), http);
	}

	private static void update(Object configuration, Dictionary values) throws Exception {
		Method update = configuration.getClass().getMethod("update", Dictionary.class);
		update.setAccessible(true);
		update.invoke(configuration, values);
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

	static Object call(Object target, String method, Object... args) throws Exception {
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	public void stop() throws Exception {
		felix.stop();
		felix.waitForStop(30000);
	}
}
