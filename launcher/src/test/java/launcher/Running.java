package launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.Enumeration;

/**
 * Test helper: starts the program as the launcher assembles it, in a fresh work directory, and
 * types console commands.
 */
class Running {

	static final File BUNDLES = new File(System.getProperty("gateway.bundles", "target/bundles"));

	final File workDir;
	final int httpPort;
	Gateway gateway;

	Running() throws Exception {
		this(Files.createTempDirectory("gateway").toFile());
	}

	Running(File workDir) throws Exception {
		this(workDir, null);
	}

	/** Starts the program in the work directory; an earlier run is stopped first and its appliances stay connected to this one. */
	Running(File workDir, Running earlier) throws Exception {
		if (earlier != null) {
			earlier.gateway.stop();
			appliances.addAll(earlier.appliances);
		}
		this.workDir = workDir;
		try (ServerSocket socket = new ServerSocket(0)) {
			httpPort = socket.getLocalPort();
		}
		// as in a new JVM: the locale service's properties set by an earlier program in this one go
		System.clearProperty("branemex.system.language");
		System.clearProperty("branemex.system.country");
		gateway = Gateway.start(workDir, BUNDLES, httpPort);
	}

	/** Types one console line and returns what it printed. */
	String type(String line) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		gateway.execute(line, new PrintStream(out, true, "UTF-8"));
		return out.toString("UTF-8");
	}

	/** Calls a public method of a service object by name (the service classes live in the framework). */
	static Object invoke(Object target, String name, Object... args) throws Exception {
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(target, args);
				} catch (IllegalArgumentException wrongOverload) {
					// try the next method of that name
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The messages the LogReaderService holds, newest first, one a line. */
	String logged() throws Exception {
		String messages = "";
		for (Enumeration e = (Enumeration) invoke(gateway.service("org.osgi.service.log.LogReaderService"), "getLog"); e.hasMoreElements();) {
			messages += invoke(e.nextElement(), "getMessage") + "\n";
		}
		return messages;
	}

	/** Sets one value of a configuration through the ConfigurationAdmin, as its callers do. */
	void configure(String pid, String key, Object value) throws Exception {
		Object configuration = invoke(gateway.service(Gateway.CONFIGURATION_ADMIN), "getConfiguration", pid, null);
		Dictionary values = (Dictionary)invoke(configuration, "getProperties");
		values.put(key, value);
		invoke(configuration, "update", values);
	}

	/** The appliance stand-ins made for this program; they are closed when it stops. */
	final java.util.List<Object> appliances = new java.util.ArrayList<>();

	/**
	 * An appliance stand-in (stubs.appliance.Appliance, taken from the stubs bundle; it runs in the
	 * test, not in the framework) on its loopback address, talking to the gateway's 008 on
	 * 127.0.0.1:2000.
	 */
	Object appliance(String address, int descriptor, byte[] mac, byte[] basicId, byte[] extId) throws Exception {
		Class c = null;
		for (org.osgi.framework.Bundle b : gateway.context().getBundles()) {
			c = b.getSymbolicName().endsWith("stubs") ? b.loadClass("stubs.appliance.Appliance") : c;
		}
		Object appliance = c.getConstructors()[0].newInstance(address, "127.0.0.1", 2000, descriptor, mac, basicId, extId);
		appliances.add(appliance);
		return appliance;
	}

	void stop() throws Exception {
		for (Object appliance : appliances) {
			invoke(appliance, "close");
		}
		gateway.stop();
	}
}
