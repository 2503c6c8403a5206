package launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Starts the gateway and reads typed console commands from standard input until "exit".
 * Arguments: [work directory, default run] ; the system property gateway.http.port sets the HTTP
 * port (default 80, the device's: 031 asks the host to restart on any other), gateway.bundles the
 * bundle folder (default: bundles beside the launcher).
 */
public class Main {

	public static void main(String[] args) throws Exception {
		File workDir = new File(args.length > 0 ? args[0] : "run");
		File jar = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File bundles = new File(System.getProperty("gateway.bundles", new File(jar.getParentFile(), "bundles").getPath()));
		Gateway gateway = Gateway.start(workDir, bundles, Integer.getInteger("gateway.http.port", 80));
		Thread stopper = new Thread(() -> {
			try {
				gateway.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// A kill stops the framework too, so the bundles keep what they store at stop.
		Runtime.getRuntime().addShutdownHook(stopper);
		System.out.println("Gateway started; type help for the commands, exit to stop.");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		System.out.print("> ");
		System.out.flush();
		while (true) {
			line = in.readLine();
			if (line == null) {
				// No console (standard input closed): the gateway runs until it is killed.
				gateway.context().getBundle().adapt(org.osgi.framework.launch.Framework.class).waitForStop(0);
			}
			try {
				if (line == null || !gateway.execute(line, System.out)) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			System.out.print("> ");
			System.out.flush();
		}
		System.exit(0);
	}
}
