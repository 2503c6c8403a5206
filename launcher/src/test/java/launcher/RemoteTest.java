/*
 * Sends JSON-RPC style requests over HTTP to the gateway's /remote/json endpoint the way the web
 * pages do, through a Client that carries the session cookie from call to call. Most tests share
 * one gateway started once for the class, so a test that changes a password, country or file puts
 * it back before it ends. Effects outside the gateway are read from files: queued host commands
 * from /tmp/commandsfile and native time calls from a recorded file.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 003: the remote JSON services as the web pages call them, over HTTP on localhost, and the rules
 * of the remote endpoint.
 */
class RemoteTest {

	/**
	 * Shared by every test except the log reader test, which needs a restart of its own.
	 */
	static Running running;

	@BeforeAll
	static void start() throws Exception {
		running = new Running();
	}

	@AfterAll
	static void stop() throws Exception {
		running.stop();
	}

	/** A browser: keeps the session cookie between calls. */
	class Client {
		/**
		 * First name=value pair of the last Set-Cookie, sent back on later requests; it stays null
		 * until the server sets one.
		 */
		String cookie;
		/**
		 * Which gateway the requests go to; the log reader test points it at its own gateway.
		 */
		Running gateway = running;

		HttpURLConnection open(String path, String contentType, byte[] body) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + gateway.httpPort + path).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			if (cookie != null) {
				c.setRequestProperty("Cookie", cookie);
			}
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
			// Reading a header completes the request, so the cookie is taken only after the body
			// is sent; for "SID=1; Path=/" it keeps "SID=1".
			if (c.getHeaderField("Set-Cookie") != null) {
				cookie = c.getHeaderField("Set-Cookie").split(";")[0];
			}
			return c;
		}

		JSONObject post(String body) throws Exception {
			HttpURLConnection c = open("/remote/json", "application/json", body.getBytes(StandardCharsets.UTF_8));
			// Parses the whole answer body as one JSON object.
			return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		}

		JSONObject call(String method, Object... params) throws Exception {
			// Every call uses id 7, which result checks is echoed back.
			return post(new JSONObject().put("method", method).put("params", new JSONArray(params)).put("id", 7).toString());
		}

		/**
		 * Fails the test on any error answer, so only calls expected to succeed use it.
		 */
		Object result(String method, Object... params) throws Exception {
			JSONObject answer = call(method, params);
			assertFalse(answer.has("error"), answer.toString());
			assertEquals(7, answer.get("id"));
			return answer.get("result");
		}

		Client login() throws Exception {
			// admin/admin is the password every test expects; the login test puts it back after
			// changing it.
			result("XGWLogin/login", "admin", "admin");
			return this;
		}
	}

	/**
	 * Throws if the answer has no error object.
	 */
	static int errorCode(JSONObject answer) {
		return answer.getJSONObject("error").getInt("code");
	}

	static final File COMMANDS = new File("/tmp/commandsfile");

	/** What was queued for the host's command runner since the file had that length. */
	static String commandsSince(long length) throws Exception {
		// The file is read whole and cut at the old length, so this only holds while it grows by
		// appending; a recorded length of 0 gives the whole file.
		return new String(Files.readAllBytes(COMMANDS.toPath()), StandardCharsets.UTF_8).substring((int) length);
	}

	@Test
	void loginChecksThePasswordAndLogoutEndsTheSession() throws Exception {
		Client browser = new Client();
		// -32000 answers both a wrong password and, below, a secured call made without login.
		assertEquals(-32000, errorCode(browser.call("XGWLogin/login", "admin", "wrong")));
		assertEquals(false, browser.result("XGWLogin/isLogged"));
		browser.login();
		assertEquals(true, browser.result("XGWLogin/isLogged"));
		browser.result("XGWLogin/setPassword", "secret");
		browser.result("XGWLogin/logout");
		assertEquals(false, browser.result("XGWLogin/isLogged"));
		// After the change, the old password is refused.
		assertEquals(-32000, errorCode(browser.call("XGWLogin/login", "admin", "admin")));
		browser.result("XGWLogin/login", "admin", "secret");
		// Puts the password back so the other tests' login still works.
		browser.result("XGWLogin/setPassword", "admin");
	}

	@Test
	void securedServiceIsRefusedWithoutLogin() throws Exception {
		Client browser = new Client();
		assertEquals(-32000, errorCode(browser.call("XGWNavigation/getGatewayVersion")));
		assertEquals("1.0.0", browser.login().result("XGWNavigation/getGatewayVersion"));
	}

	@Test
	void navigationGivesTheMenuAndStatusOfTheUser() throws Exception {
		Client browser = new Client().login();
		// the info service and smart grid entries show in a country of the advanced-services list
		Object country = browser.result("XGWLocale/getCountry");
		browser.result("XGWLocale/setCountry", "DE");
		// The country change takes effect later, so the advanced-services flag is polled before
		// the menu is read.
		LocaleTest.waitFor(() -> (Boolean) browser.result("XGWLocale/isAdvancedServicesAllowed"));
		JSONArray apps = (JSONArray) browser.result("XGWNavigation/getApplications");
		// The country is put back before any assertion, so a failure leaves the shared gateway as
		// it was.
		browser.result("XGWLocale/setCountry", country);
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < apps.length(); i++) {
			ids.append(apps.getJSONObject(i).getString("ID")).append(' ');
			// an entry with a page has a help link, which opens its help page
			if (apps.getJSONObject(i).has("Link")) {
				assertEquals(200, WebAdminTest.status(running, apps.getJSONObject(i).getString("Help")));
			}
		}
		// Order matters; each id is followed by a space, hence the trailing one.
		assertEquals("appliances_id infoservice_id smart_grid_id settings_id backend_id status_id infos_id ", ids.toString());
		JSONArray settings = (JSONArray) browser.result("XGWNavigation/getSubApplications", "settings_id");
		assertEquals("network.html", settings.getJSONObject(2).getString("Link"));
		JSONObject status = ((JSONArray) browser.result("XGWNavigation/getStatusInfo")).getJSONObject(0);
		assertEquals("1.0.0", status.getJSONArray("infos").getJSONObject(0).get("Release version"));
		assertEquals(true, browser.result("XGWNavigation/isAutoUpdateAllowed"));
		// Only commands queued after this length count.
		long queued = COMMANDS.length();
		browser.result("XGWNavigation/releaseUpdate");
		assertTrue(commandsSince(queued).contains("/static/update.sh\n"));
	}

	@Test
	void resourcesAnswerWithoutLogin() throws Exception {
		// No login: the resources service answers an anonymous browser.
		JSONObject texts = (JSONObject) new Client().result("XGWResource/getResources", new String[] {"webadmin"}, new String[] {"title.status"});
		assertEquals("Status", texts.get("title.status"));
	}

	@Test
	void miscSettingsWriteTheHomebusConfiguration() throws Exception {
		Object cm = running.gateway.service("org.osgi.service.cm.ConfigurationAdmin");
		Hashtable homebus = new Hashtable();
		homebus.put("login_required", Boolean.FALSE);
		// Sets the homebus login flag to false first, so setting it to true below is a real
		// change.
		Running.invoke(Running.invoke(cm, "getConfiguration", "branemex.homebus.pid", null), "update", homebus);
		Client browser = new Client().login();
		browser.result("XGWMiscSettings/setMiscSettings", new JSONObject().put("Login", true).put("FullInfo", true));
		assertEquals(true, browser.result("XGWMiscSettings/isHomebusLoginRequired"));
		assertEquals(true, ((JSONObject) browser.result("XGWMiscSettings/getMiscSettings")).get("FullInfo"));
		long queued = COMMANDS.length();
		browser.result("XGWMiscSettings/restartGateway");
		assertTrue(commandsSince(queued).contains("restart\n"));
	}

	@Test
	void uploadedReleaseIsCheckedAndCanBeDeleted() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// Directory entries and a version file make up the uploaded archive.
			for (String dir : new String[] {"etc/", "etc/init.d/", "static/", "static/server/", "static/server/bundles/", "static/server/lib/"}) {
				out.putNextEntry(new ZipEntry(dir));
			}
			out.putNextEntry(new ZipEntry("etc/version"));
			out.write("9.0.0".getBytes());
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Hand-built multipart body with boundary b, matching the Content-Type given to open.
		body.write("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"mbs.zip\"\r\n\r\n".getBytes());
		body.write(zip.toByteArray());
		body.write("\r\n--b--\r\n".getBytes());
		Client browser = new Client();
		// The upload goes through before any login on this client.
		HttpURLConnection c = browser.open("/upload/file", "multipart/form-data; boundary=b", body.toByteArray());
		JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals(true, answer.get("isUpdated"));
		assertEquals(4, answer.get("checkStatus"));
		// The archive is stored under the directory named by a system property.
		File release = new File(System.getProperty("branemex.upload.dir"), "mbs.zip");
		assertTrue(release.exists());
		browser.login().result("XGWNavigation/deleteUploadedRelease");
		assertFalse(release.exists());
		// An empty POST to /upload still answers 200.
		assertEquals(200, browser.open("/upload", "text/plain", new byte[0]).getResponseCode());
	}

	@Test
	void endpointCallsOnlyExportedMethodsWithConvertedArguments() throws Exception {
		Client browser = new Client().login();
		// JSON-RPC codes: -32601 for a method the service does not export and for an unknown
		// service, -32602 for arguments of the wrong type or count, and -32700 for a body that is
		// not JSON.
		assertEquals(-32601, errorCode(browser.call("XGWNavigation/close")));
		assertEquals(-32601, errorCode(browser.call("XGWNoSuch/get")));
		assertEquals(-32602, errorCode(browser.call("XGWResource/getResources", "webadmin", new String[] {"x"})));
		assertEquals(-32602, errorCode(browser.call("XGWResource/getResources", new String[] {"webadmin"})));
		assertEquals(-32602, errorCode(browser.call("XGWMiscSettings/setHomebusLoginRequired", "yes")));
		assertEquals(-32700, errorCode(browser.post("{nojson")));
	}

	@Test
	void endpointReportsTheServiceErrors() throws Exception {
		Client browser = new Client().login();
		// A missing argument is a parameter error, while an exception thrown by the service comes
		// back as -32603 with its message.
		assertEquals(-32602, errorCode(browser.call("XGWLogin/login", "admin")));
		JSONObject error = browser.call("XGWNavigation/getSubApplications", "nosuch_id").getJSONObject("error");
		assertEquals(-32603, error.getInt("code"));
		assertEquals("Not a valid web application id", error.getString("message"));
	}

	static final String LOG_READER = "com.zalnoren.mbs.services.log.RemoteLogReader";

	@Test
	void logReaderGivesTheLogAndAfterARestartTheLogFiles() throws Exception {
		// The test uses its own gateway because it restarts it.
		Running own = new Running();
		try {
			// A console command that logs a user registration, whose message the test looks for.
			own.type("backend accountCreated carol secret");
			Client browser = new Client();
			browser.gateway = own;
			String logs = browser.result(LOG_READER + "/getLogs").toString();
			assertTrue(logs.contains("Registering new user: carol"), logs);

			// Starts a gateway again over the same work directory; only log files kept there can
			// still hold the message.
			own = new Running(own.workDir, own);
			browser.gateway = own;
			JSONArray names = (JSONArray) browser.result(LOG_READER + "/getLogFileNames");
			String files = "";
			for (int i = 0; i < names.length(); i++) {
				// The files are joined into one string, so the message may sit in any of them.
				files += browser.result(LOG_READER + "/getLogFile", names.get(i));
			}
			assertTrue(files.contains("Registering new user: carol"), names.toString());
		} finally {
			// own now names the restarted gateway.
			own.stop();
		}
	}

	@Test
	void timeDateReadsAndSetsTheTimeManager() throws Exception {
		Client browser = new Client().login();
		browser.result("XGWTimeDate/set12hFormat", true);
		// 7200000 ms is a two-hour offset.
		browser.result("XGWTimeDate/setTimezoneOffset", 7200000);
		JSONObject info = (JSONObject) browser.result("XGWTimeDate/getTimeDateInfo");
		assertEquals(true, info.get("Is12h"));
		assertEquals(7200000, info.get("Timezone"));
		// day, month (0-based), year reach the native time library in that order
		browser.result("XGWTimeDate/setDate", 5, 2, 2027);
		// The native time calls are recorded in a file named by a system property; its last line
		// must be the date call with the arguments in the order passed.
		String recorded = new String(Files.readAllBytes(new File(System.getProperty("stubs.time.record")).toPath()));
		assertTrue(recorded.endsWith("date 5 2 2027\n"), recorded);
	}

	@Test
	void networkWritesTheSettingsAndReadsTheRealAddress() throws Exception {
		java.nio.file.Path ip = new File("/tmp/ip").toPath();
		// The address file and the command file are kept here and written back in finally.
		byte[] keptIp = Files.exists(ip) ? Files.readAllBytes(ip) : null;
		byte[] keptCommands = Files.readAllBytes(COMMANDS.toPath());
		try {
			Client browser = new Client().login();
			browser.result("XGWNetwork/setNetworkProperties", false, "Kitchen", "kitchen-gw", new int[] {10, 0, 0, 5},
					new int[] {255, 255, 255, 0}, new int[] {10, 0, 0, 1}, new int[][] {{10, 0, 0, 1}});
			JSONObject settings = (JSONObject) browser.result("XGWNetwork/getNetworkProperties");
			assertEquals("Kitchen", settings.get("FriendlyName"));
			assertEquals("kitchen-gw", settings.get("HostName"));
			assertEquals("[[10,0,0,1]]", settings.get("DNSEntries").toString());
			Files.write(ip, "IP=10.1.2.3\n".getBytes());
			assertEquals("[10,1,2,3]", browser.result("XGWNetwork/getRealIPAddress").toString());
		} finally {
			Files.write(COMMANDS.toPath(), keptCommands);
			if (keptIp == null) {
				Files.deleteIfExists(ip);
			} else {
				Files.write(ip, keptIp);
			}
		}
	}

	@Test
	void deviceAdminAndInfoServiceServeTheAttachedAppliance() throws Exception {
		Object hood = HoodTest.appliance(running, HoodTest.HOOD);
		try {
			Running.invoke(hood, "connect");
			// Waits for the hood's control unit to be registered before the browser asks for it.
			HoodTest.await(running, "org.mbs.services.cu.spi.ManagedControlUnit", HoodTest.HOOD_UNIT, true);
			Client browser = new Client().login();
			assertEquals(3, browser.result("XGWDeviceAdmin/getModemStatus"));
			// the unit's service comes before the control-unit admin lists it
			JSONObject device = HomebusTest.until(() -> (JSONArray) browser.result("XGWDeviceAdmin/getDeviceList"), list -> list.length() > 0).getJSONObject(0);
			assertEquals("Appliance 18", device.get("DeviceName"));
			String id = device.getString("CUId");
			// Room and friendly name set through the browser must reach both the control-unit
			// admin and the device info.
			browser.result("XGWDeviceAdmin/setDeviceInfo", "hood", id, new JSONObject().put("RoomName", "Kitchen").put("FriendlyName", "Fan"));
			Object admin = running.gateway.service("org.mbs.services.cu.ControlUnitAdmin");
			assertEquals("Kitchen", Running.invoke(admin, "queryStateVariable", "hood", id, "roomName"));
			JSONObject room = ((JSONObject) browser.result("XGWDeviceAdmin/getDeviceInfo", "hood", id)).getJSONObject("RoomInfo");
			assertEquals("Fan", room.get("FriendlyName"));
			browser.result("XGWDeviceAdmin/setInitialized", true);
			assertEquals(true, browser.result("XGWDeviceAdmin/isInitialized"));
			// the hood takes no part in the info service
			browser.result("XGWInfoService/activate");
			assertEquals(true, browser.result("XGWInfoService/isActive"));
			assertEquals(false, ((JSONArray) browser.result("XGWInfoService/getDeviceList")).getJSONObject(0).get("IsSupported"));
		} finally {
			// The hood is disconnected and closed even on failure, since the gateway is shared.
			Running.invoke(hood, "disconnect");
			Running.invoke(hood, "close");
		}
	}

	@Test
	void backendShowsTheConnectionAndTouchesNoOtherBundle() throws Exception {
		Client browser = new Client().login();
		// With the permanent connection off, the status must still read connected.
		browser.result("XGWBackend/setBackendPermanentConnection", false);
		JSONObject backend = (JSONObject) browser.result("XGWBackend/getBackendProperties");
		assertEquals(true, backend.get("ConnectionStatus"));
		assertEquals(false, backend.get("ConnectionProperty"));
		// the agent is looked for first under bundle id 21, which is another bundle here
		assertEquals(org.osgi.framework.Bundle.ACTIVE, running.gateway.context().getBundle(21).getState());
	}

	@Test
	void localeAndSmartGridAreReadAndSet() throws Exception {
		Client browser = new Client().login();
		Object country = browser.result("XGWLocale/getCountry");
		// The locale's country is read back, then the saved country is restored.
		browser.result("XGWLocale/setLocale", "AT", "de");
		assertEquals("AT", ((JSONObject) browser.result("XGWLocale/getLocale")).get("Country"));
		browser.result("XGWLocale/setCountry", country);
		browser.result("XGWSmartGrid/setSmartGridActive", true);
		assertEquals(true, browser.result("XGWSmartGrid/isSmartGridActive"));
		browser.result("XGWSmartGrid/addExceptionDay", 3, 4, 2027, false);
		JSONArray days = (JSONArray) browser.result("XGWSmartGrid/getAllExceptionDays");
		// The added day is expected last in the list.
		JSONObject added = days.getJSONObject(days.length() - 1);
		assertEquals("3 4 2027", added.get("Day") + " " + added.get("Month") + " " + added.get("Year"));
	}

	@Test
	void rweTariffFileIsTakenFromTheSetUrl() throws Exception {
		// The tariff is valid from today to today, so it is current when it is read.
		String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
		File tariff = File.createTempFile("tariff", ".xml");
		Files.write(tariff.toPath(), ("<tariff><energyprovidername>Test</energyprovidername><tarifname>Night</tarifname><validfrom>" + today
				+ "</validfrom><validto>" + today + "</validto><tariffs><plan><id>T.0</id><price>0.20</price></plan></tariffs>"
				+ "<working><slot hour=\"0\" min=\"0\" plan=\"T.0\"/></working></tariff>").getBytes());
		Client browser = new Client().login();
		// A plain file path is accepted as the plan URL; the tariff name must then read Night.
		assertEquals(true, browser.result("XGWRWE/setCurrentPlanURL", tariff.getPath()));
		assertEquals("Night", ((JSONObject) browser.result("XGWRWE/getAllInfo")).get("Name"));
		tariff.delete();
	}
}
