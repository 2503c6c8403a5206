/*
 * Exercises gateway services in a program started once with a temporary work directory that holds
 * a network settings file. The services use the real files under /dev and /tmp. start saves each
 * file's bytes, or null when it is absent, and stop writes them back or deletes them, so the tests
 * may change them freely. Services are found by interface name and filter through the framework's
 * bundle context and called by reflection. Command-file checks look only at text added after a
 * length recorded beforehand. Run order is not fixed, except for the test marked last, which
 * restarts the program.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Dictionary;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
 * The gateway services 005, 006, 024, 030 and 031 in the running program. The device files the
 * code names (/dev/bsh_ledd_w, /tmp/commandsfile, /tmp/inet, /tmp/check, /tmp/ip) are used where
 * they are; what the tests change there is put back at the end.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GatewayServicesTest {

	/**
	 * These are saved and restored together in start and stop; the first four also get their own
	 * names below, and /tmp/ip is used by index.
	 */
	static final Path[] DEVICE_FILES = {Paths.get("/dev/bsh_ledd_w"), Paths.get("/tmp/commandsfile"),
			Paths.get("/tmp/inet"), Paths.get("/tmp/check"), Paths.get("/tmp/ip")};
	static final Path LED = DEVICE_FILES[0], COMMANDS = DEVICE_FILES[1], INET = DEVICE_FILES[2], CHECK = DEVICE_FILES[3];
	/**
	 * Parallel to DEVICE_FILES: the content each file had before the tests, or null when it did
	 * not exist.
	 */
	static byte[][] kept = new byte[DEVICE_FILES.length][];
	static Running running;
	static Path settings;

	@BeforeAll
	static void start() throws Exception {
		for (int i = 0; i < DEVICE_FILES.length; i++) {
			kept[i] = Files.exists(DEVICE_FILES[i]) ? Files.readAllBytes(DEVICE_FILES[i]) : null;
		}
		// The LED file starts empty, so it holds only lines written during this run.
		Files.deleteIfExists(LED);
		// the device's network settings file comes with the base (service) address lines
		Path work = Files.createTempDirectory("gateway");
		settings = work.resolve("network_configuration");
		Files.write(settings, "DHCP=1\nMAN_CONF_IP=10.0.0.90\nMAN_CONF_MASK=255.255.0.0\n".getBytes());
		// The network service writes its HOST line into this same file, as the setting-change test
		// reads back.
		running = new Running(work.toFile());
	}

	@AfterAll
	static void stop() throws Exception {
		// The program is stopped before the files are put back, so the services cannot rewrite
		// them afterwards.
		running.stop();
		for (int i = 0; i < DEVICE_FILES.length; i++) {
			if (kept[i] == null) {
				Files.deleteIfExists(DEVICE_FILES[i]);
			} else {
				Files.write(DEVICE_FILES[i], kept[i]);
			}
		}
	}

	static String read(Path file) throws Exception {
		// A missing file reads as an empty string, so length and contains checks also work before
		// the first write.
		return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
	}

	/** What was queued in the command file after the given length (other programs may queue too). */
	static String queuedSince(int length) throws Exception {
		String commands = read(COMMANDS);
		// If the file is now shorter than the recorded length, it was written anew and all of it
		// is returned; otherwise only the tail is returned. Example: length 12 and a file of 20
		// characters give its last 8.
		return commands.length() < length ? commands : commands.substring(length);
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 15 s; the assert fails the test once the deadline has passed
		// with the condition still false.
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	/** The first service of that name and filter, whichever class space its bundle uses. */
	static Object service(String name, String filter) throws Exception {
		// getAllServiceReferences also returns services from bundles with another class space, and
		// null when nothing matches; only the first reference is used.
		ServiceReference[] refs = running.gateway.context().getAllServiceReferences(name, filter);
		return refs == null ? null : running.gateway.context().getService(refs[0]);
	}

	static Object service(String name) throws Exception {
		return service(name, null);
	}

	// 005

	@Test
	void internetCheckFollowsTheFlagFiles() throws Exception {
		// The internet control unit is picked by its mbs.control.id property.
		Object cu = service("org.mbs.services.cu.spi.ManagedControlUnit", "(mbs.control.id=branemex_internet_cu)");
		Files.write(INET, new byte[0]);
		// The LED file's current length marks where the expected LED1 line must appear after this
		// check.
		int written = read(LED).length();
		// Clearing the property first lets the wait see only the value that this check sets.
		System.clearProperty("branemex.internet");
		Running.invoke(cu, "invokeAction", "check", null);
		await(() -> "true".equals(System.getProperty("branemex.internet")));
		assertEquals(Boolean.TRUE, Running.invoke(cu, "queryStateVariable", "connected"));
		assertTrue(read(LED).substring(written).contains("LED1=01,00,0050\n"), read(LED));

		// lost while the cable is in (/tmp/check): the LED shows it
		Files.delete(INET);
		// With /tmp/inet gone and /tmp/check present, the check reports not connected, and the
		// LED1 line's second field turns from 00 to 01.
		Files.write(CHECK, new byte[0]);
		written = read(LED).length();
		System.clearProperty("branemex.internet");
		Running.invoke(cu, "invokeAction", "check", null);
		await(() -> "false".equals(System.getProperty("branemex.internet")));
		assertEquals(Boolean.FALSE, Running.invoke(cu, "queryStateVariable", "connected"));
		assertTrue(read(LED).substring(written).contains("LED1=01,01,0050\n"), read(LED));
	}

	@Test
	void timerThatComesLaterStartsTheInternetCheck() throws Exception {
		// A separate program instance, so stopping its timer bundle leaves the shared one alone;
		// the finally block always stops it.
		Running own = new Running();
		try {
			// The bundle that provides the Timer service is stopped, and it is started again only
			// after /tmp/inet exists, so the connected state must come from the timer that appears
			// later.
			Bundle stubs = own.gateway.context().getAllServiceReferences("com.zalnoren.util.timer.Timer", null)[0].getBundle();
			stubs.stop();
			Files.write(INET, new byte[0]);
			stubs.start();
			Object cu = own.gateway.context().getService(own.gateway.context().getAllServiceReferences(
					"org.mbs.services.cu.spi.ManagedControlUnit", "(mbs.control.id=branemex_internet_cu)")[0]);
			await(() -> Boolean.TRUE.equals(Running.invoke(cu, "queryStateVariable", "connected")));
		} finally {
			own.stop();
			Files.delete(INET);
		}
	}

	@Test
	void dailyRebootQueuesRestartAtTheRebootHour() throws Exception {
		// off the modem the reboot hour is an hour of UTC
		int hour = (int)(System.currentTimeMillis() % 86400000L / 3600000L);
		// The hour comes from the epoch millis in UTC, and hour 0 is passed as 24; for example, 3
		// 700 000 ms past midnight gives hour 1.
		Integer rebootHour = hour == 0 ? 24 : hour;
		running.configure("branemex.led.manager", "rebootHour", rebootHour);
		// The accepted hour shows up as a system property, so waiting for it shows that the
		// configuration was applied.
		await(() -> rebootHour.equals(System.getProperties().get("branemex.reboot.hour")));
		// The pause lets anything the configuration change queues land before the length is
		// recorded, so only the timer's command follows it.
		Thread.sleep(200);
		int queued = read(COMMANDS).length();
		// what the Timer calls at the reboot hour
		Running.invoke(service("org.osgi.service.cm.ManagedService", "(service.pid=branemex.led.manager)"), "timer", 1);
		// Exactly one restart line must follow the recorded length.
		assertEquals("restart\n", queuedSince(queued));
	}

	@Test
	void powerLineLedFollowsTheModemStatus() throws Exception {
		Object admin = service("org.mbs.services.cu.ControlUnitAdmin");
		// The expected LED3 line depends on the modem status read through ControlUnitAdmin: status
		// 3 gives 01,00, and any other status gives 01,01.
		Callable<String> led3 = () -> ((Byte)Running.invoke(admin, "queryStateVariable", "EHS Stack", "EHS_Stack_CU", "ModemStatus"))
				.byteValue() == 3 ? "LED3=01,00,0050\n" : "LED3=01,01,0050\n";
		assertTrue(read(LED).contains(led3.call()), read(LED));
		// without the EHS connection the modem status changes, and the LED follows it
		Bundle ehs = running.gateway.context().getAllServiceReferences("org.mbs.services.ehs.mdriver.ConnectionManager", null)[0].getBundle();
		ehs.stop();
		// With the connection manager's bundle stopped, the last LED line must turn to 01,01, and
		// after the restart it must match the status-based line again.
		await(() -> read(LED).endsWith("LED3=01,01,0050\n"));
		ehs.start();
		await(() -> read(LED).endsWith(led3.call()));
	}

	// 006

	@Test
	void dialOutHandsOutTheBackendConnection() throws Exception {
		// The connection handed out by the dial-out service must be open.
		Object connection = Running.invoke(service("com.branemex.xgw2000.services.common.connection.DialOutConnection"), "getConnection");
		assertEquals(Boolean.FALSE, Running.invoke(connection, "isClosed"));
		String url = (String)Running.invoke(service("com.branemex.xgw2000.services.common.init.InitializationService"), "getAccountURL");
		// The account URL must start with the register request and the gateway id; the hash after
		// it is not compared.
		assertTrue(url.startsWith("http://localhost/branemex?perform=register&GW_ID=gateway-1&GW_HASH="), url);
		// The output of the backend sent console command must name prepareInitialization.
		assertTrue(running.type("backend sent").contains("prepareInitialization"));
	}

	@Test
	void backendAccountMessagesCreateChangeAndRemoveTheUser() throws Exception {
		Object callback = service("com.branemex.xgw2000.services.common.callback.CallbackService");
		Object userAdmin = service("org.osgi.service.useradmin.UserAdmin");
		// Each console command acts as a backend account message: the account is created, then
		// changed with a new password and email, then deleted.
		running.type("backend accountCreated alice secret email=alice@example.org");
		// The new account is read back from the callback service, and its password is checked with
		// hasCredential.
		Object user = Running.invoke(callback, "getUserAccount");
		assertEquals("alice", Running.invoke(user, "getName"));
		assertEquals(Boolean.TRUE, Running.invoke(user, "hasCredential", "password", "secret"));

		running.type("backend accountModified alice other email=alice@example.com");
		// After the change the user is looked up in UserAdmin by name, and its properties must
		// hold the new email.
		user = Running.invoke(userAdmin, "getRole", "alice");
		assertEquals("alice@example.com", ((Dictionary)Running.invoke(user, "getProperties")).get("email"));
		assertEquals(Boolean.TRUE, Running.invoke(user, "hasCredential", "password", "other"));

		running.type("backend accountDeleted alice");
		// Deletion clears both the callback's account and the UserAdmin role.
		assertNull(Running.invoke(callback, "getUserAccount"));
		assertNull(Running.invoke(userAdmin, "getRole", "alice"));
	}

	/** Whether 008 and the appliance drivers 010-020, the bundles of the EHS category, are all in that state. */
	static boolean ehsBundlesAre(int state) {
		int found = 0;
		for (Bundle bundle : running.gateway.context().getBundles()) {
			// The pattern matches jar names that start with 008 or with 010 to 020, followed by an
			// underscore, such as .../015_x.jar; 009 and 021 do not match.
			if (bundle.getLocation().matches(".*/0(08|1[0-9]|20)_[a-z0-9]+\\.jar")) {
				found++;
				// Any matching bundle in another state makes the result false at once.
				if (bundle.getState() != state) {
					return false;
				}
			}
		}
		// All twelve must be found, 008 plus the eleven from 010 to 020, so with fewer installed
		// the result is false even when every one found is in the state.
		return found == 12;
	}

	/** Last: it restarts the program, and in the same JVM 031's native library cannot load again from the same work directory. */
	@Test
	@Order(Integer.MAX_VALUE)
	void ehsBundlesRunOnlyWithAnAccountOrWorkWithoutOne() throws Exception {
		// Turning off work without an account is expected to leave the twelve bundles resolved, as
		// awaited next.
		running.configure("branemex.initialization.pid", "workWithoutAccount", Boolean.FALSE);
		try {
			await(() -> ehsBundlesAre(Bundle.RESOLVED));
			// a start with no account leaves them stopped, at status 0 (not initialized)
			running = new Running(running.workDir, running);
			await(() -> ehsBundlesAre(Bundle.RESOLVED)
					&& Integer.valueOf(0).equals(Running.invoke(service("com.branemex.xgw2000.services.common.init.InitializationService", null), "getInitializationStatus")));
			// The bundle states are checked at once, without polling, so the start or stop must be
			// complete when the command returns.
			running.type("backend accountCreated bob secret");
			assertTrue(ehsBundlesAre(Bundle.ACTIVE));
			running.type("backend accountDeleted bob");
			assertTrue(ehsBundlesAre(Bundle.RESOLVED));
		} finally {
			// The finally block turns work without an account back on and waits until the bundles
			// are active again.
			running.configure("branemex.initialization.pid", "workWithoutAccount", Boolean.TRUE);
			await(() -> ehsBundlesAre(Bundle.ACTIVE));
		}
	}

	// 030

	static Object network() throws Exception {
		return service("com.branemex.xgw2000.services.common.network.NetworkService");
	}

	@Test
	void settingChangeRewritesTheFileAndQueuesTheNetworkRestart() throws Exception {
		// Changing the host name rewrites the settings file with a HOST line and puts the network
		// restart at the start of the command file.
		Running.invoke(network(), "setHostName", "hall-gw");
		assertTrue(read(settings).contains("\nHOST=hall-gw\n"), read(settings));
		// the command file is written anew
		assertTrue(read(COMMANDS).startsWith("/etc/init.d/network restart\n"), read(COMMANDS));
	}

	@Test
	void settingsFileIsReadBackAfterARestart() throws Exception {
		// DHCP off, friendly name, host name, address, mask, gateway and two DNS servers, each
		// address given as an int array of four octets.
		Running.invoke(network(), "setNetworkProperties", false, "Kitchen", "kitchen-gw", new int[] {10, 0, 0, 5},
				new int[] {255, 255, 255, 0}, new int[] {10, 0, 0, 1}, new int[][] {{10, 0, 0, 1}, {10, 0, 0, 2}});
		Bundle bundle = running.gateway.context().getAllServiceReferences("com.branemex.xgw2000.services.common.network.NetworkService", null)[0].getBundle();
		// Restarting the network service's bundle makes it read the settings file back.
		bundle.stop();
		bundle.start();
		// the friendly name comes last with the configuration
		await(() -> "Kitchen".equals(Running.invoke(network(), "getFriendlyName")));
		// A fresh service object is fetched after the restart.
		Object network = network();
		assertEquals(Boolean.FALSE, Running.invoke(network, "isDHCPEnabled"));
		assertArrayEquals(new int[] {10, 0, 0, 5}, (int[])Running.invoke(network, "getIPAddress"));
		assertArrayEquals(new int[] {255, 255, 255, 0}, (int[])Running.invoke(network, "getSubnetMask"));
		assertArrayEquals(new int[] {10, 0, 0, 1}, (int[])Running.invoke(network, "getDefaultGateway"));
		assertArrayEquals(new int[][] {{10, 0, 0, 1}, {10, 0, 0, 2}}, (int[][])Running.invoke(network, "getDNSEntries"));
		// The host name is compared without case.
		assertTrue("kitchen-gw".equalsIgnoreCase((String)Running.invoke(network, "getHostName")));
		// the base address lines keep their own values
		assertArrayEquals(new int[] {10, 0, 0, 90}, (int[])Running.invoke(network, "getBaseIPAddress"));
		assertArrayEquals(new int[] {255, 255, 0, 0}, (int[])Running.invoke(network, "getBaseSubnetMask"));
	}

	@Test
	void realIpAddressIsTheOneInTmpIp() throws Exception {
		// Writes /tmp/ip, which stop restores; getRealIPAddress must return the IP= value as four
		// ints.
		Files.write(DEVICE_FILES[4], "IP=10.1.2.3\nMASK=255.255.255.0\nGW=10.1.2.1\n".getBytes());
		assertArrayEquals(new int[] {10, 1, 2, 3}, (int[])Running.invoke(network(), "getRealIPAddress"));
	}

	// 031

	static Object time() throws Exception {
		return service("com.branemex.xgw2000.services.common.time.BranemexTimeService");
	}

	@Test
	void dateAndTimeReachTheNativeLibrary() throws Exception {
		Running.invoke(time(), "setDate", 17, 11, 2026);
		Running.invoke(time(), "setTime", 10, 20, 30);
		// The stubs.time.record system property names the file that receives the native time
		// calls, one line each; the two calls above must be its last lines.
		String recorded = read(Paths.get(System.getProperty("stubs.time.record")));
		assertTrue(recorded.endsWith("date 17 11 2026\ntime 10 20 30\n"), recorded);
	}

	@Test
	void netTimeSyncQueuesNtpdate() throws Exception {
		// This check uses the command file in the work directory, not /tmp/commandsfile, and
		// deletes it first so the whole file is the one command.
		Path commands = running.workDir.toPath().resolve("commandsfile");
		Files.deleteIfExists(commands);
		Running.invoke(time(), "syncNetTime");
		assertEquals("ntpdate pool.ntp.org\n", read(commands));
	}

	// 024

	/** Hands a release archive to 024 through the backend's console command: the folders 024 checks, etc/category and etc/version. */
	static String upload(String category, String version) throws Exception {
		Path file = Files.createTempFile(running.workDir.toPath(), "release", ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
			// Directory entries end in /; besides these folders, the archive holds only the
			// category and version files.
			for (String dir : new String[] {"etc/", "etc/init.d/", "static/", "static/server/", "static/server/bundles/", "static/server/lib/"}) {
				zip.putNextEntry(new ZipEntry(dir));
			}
			zip.putNextEntry(new ZipEntry("etc/category"));
			zip.write(category.getBytes());
			zip.putNextEntry(new ZipEntry("etc/version"));
			zip.write(version.getBytes());
		}
		// The console output is the upload result, which the tests compare as a status code, a
		// text and a version.
		return running.type("backend uploadNewRelease " + file);
	}

	@Test
	void newerReleaseQueuesTheUpdateTenSecondsLater() throws Exception {
		// The command-file length before the upload, so only text added later is searched.
		int queued = read(COMMANDS).length();
		long uploaded = System.currentTimeMillis();
		assertEquals("1 OK 99.0.0\n", upload("xgw2000", "99.0.0"));
		await(() -> queuedSince(queued).contains("/static/update.sh"));
		// At least 10 000 ms must pass between the upload and the queued update script.
		assertTrue(System.currentTimeMillis() - uploaded >= 10000);
	}

	@Test
	void equalOlderForeignAndBrokenReleasesAreRefused() throws Exception {
		// Version 1.0.0 is accepted with code 2. Each refusal has its own code: -4 for an older
		// version, -2 for another category and -1 for a file that is not a zip archive.
		assertEquals("2 OK 1.0.0\n", upload("xgw2000", "1.0.0"));
		assertEquals("-4 Cannot install older version. 0.0.1\n", upload("xgw2000", "0.0.1"));
		assertTrue(upload("other", "99.0.0").startsWith("-2 Incorrect release category: other"));
		Path broken = Files.write(running.workDir.toPath().resolve("broken.zip"), "not a zip".getBytes());
		assertTrue(running.type("backend uploadNewRelease " + broken).startsWith("-1 Incorrect release archive"));
	}
}
