package launcher;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Dictionary;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 002/027 Homebus with no appliance (beacon, events, /homebus, settings) and 029's /branemex
 * files; the datagrams go to 127.0.0.1 (system.properties).
 */
class HomebusTest {

	static DatagramSocket beacon;
	static DatagramSocket events;
	static Running running;

	@BeforeAll
	static void start() throws Exception {
		// Port 1609 takes the beacon and 2810 the events; a bind fails while another class still
		// holds either port, so stop closes both.
		beacon = new DatagramSocket(new InetSocketAddress("127.0.0.1", 1609));
		events = new DatagramSocket(new InetSocketAddress("127.0.0.1", 2810));
		running = new Running();
	}

	@AfterAll
	static void stop() throws Exception {
		running.stop();
		beacon.close();
		events.close();
	}

	@Test
	void beaconAndEventDatagramsReachThisMachine() throws Exception {
		// The first datagram on the beacon socket, whatever it is, must be a /homebus/ URL with
		// some host part.
		assertTrue(receive(beacon, text -> true).matches("http://[^/]+/homebus/"));
		// every bundle event is announced as "new"
		assertEquals("new", receive(events, "new"::equals));
	}

	@Test
	void loginIsRequiredUntilTheSettingTurnsItOff() throws Exception {
		setting(running, "login_required", Boolean.TRUE);
		// until is needed because the setting reaches the service asynchronously; the refusal must
		// carry a Basic challenge.
		HttpResponse<String> refused = until(() -> get(running, "/homebus"), r -> r.statusCode() == 401);
		assertEquals("Basic realm=\"Branemex@home Homebus\"", refused.headers().firstValue("WWW-Authenticate").get());
		// The login is turned off again so later tests of this class are not refused.
		setting(running, "login_required", Boolean.FALSE);
		until(() -> get(running, "/homebus"), r -> r.statusCode() == 200);
	}

	@Test
	void basicCredentialsOfAUserAreChecked() throws Exception {
		assumeTrue(running.gateway.service("com.zalnoren.mbs.services.useradmin.SimpleLogin") != null, "no SimpleLogin yet");
		setting(running, "login_required", Boolean.TRUE);
		until(() -> get(running, "/homebus"), r -> r.statusCode() == 401);
		// the administrator that 003 creates at the first start
		HttpResponse<String> in = get(running, "/homebus", "Authorization", basic("admin:admin"));
		assertEquals(200, in.statusCode());
		// the session that logged in passes without the credentials
		assertEquals(200, get(running, "/homebus", "Cookie", in.headers().firstValue("Set-Cookie").get().split(";")[0]).statusCode());
		assertEquals(401, get(running, "/homebus", "Authorization", basic("admin:wrong")).statusCode());
	}

	/**
	 * Builds a Basic header value from the user:password pair as UTF-8 in Base64, so "admin:admin"
	 * gives "Basic YWRtaW46YWRtaW4=".
	 */
	static String basic(String credentials) {
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void listsNoApplianceAndAnswersMissingOnesWithAnError() throws Exception {
		setting(running, "login_required", Boolean.FALSE);
		HttpResponse<String> list = until(() -> get(running, "/homebus"), r -> r.statusCode() == 200);
		assertTrue(list.body().contains("<DEVICES></DEVICES>"), list.body());
		// A time one minute ahead in RFC 1123 form means nothing can have changed since, so the
		// list must answer <empty>.
		String later = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(1));
		assertTrue(get(running, "/homebus", "x-homebus-if-modified-since", later).body().contains("<empty></empty>"));

		HttpResponse<String> error = get(running, "/homebus/device?type=hood&id=hood.9");
		// An error is marked both by the x-homebus-error header and by an XML body naming the type
		// and id.
		assertTrue(error.headers().firstValue("x-homebus-error").isPresent());
		assertTrue(error.body().contains("<error-type>APPLIANCE_MISSING</error-type>"), error.body());
		assertTrue(error.body().contains("There is no appliance of type hood with id hood.9."), error.body());
		Object provider = running.gateway.service("com.branemex.xgw2000.homebus.HomebusProvider");
		assertNull(Running.invoke(provider, "getAppliance", "hood", "hood.9"));
	}

	@Test
	void toolServesTheFramesetAndStaticFiles() throws Exception {
		HttpResponse<String> page = get(running, "/branemex/");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("<frame name=\"devices\" src=\"/homebus/\">"), page.body());
		// Static files are cached publicly for 86400 s, one day.
		assertEquals("public, max-age=86400", page.headers().firstValue("Cache-Control").get());
		// /branemex/ must serve the same content as frameset.html.
		assertEquals(page.body(), get(running, "/branemex/frameset.html").body());
		assertEquals(404, get(running, "/branemex/nosuch.html").statusCode());
	}

	@Test
	void toolServesTheFramesetWithoutTheTrailingSlash() throws Exception {
		HttpResponse<String> page = get(running, "/branemex");
		assertEquals(200, page.statusCode());
		assertEquals(get(running, "/branemex/frameset.html").body(), page.body());
	}

	/** Sets one key of the Homebus settings (PID branemex.homebus.pid) through Config Admin. */
	static void setting(Running running, String key, Object value) throws Exception {
		Object cm = running.gateway.service("org.osgi.service.cm.ConfigurationAdmin");
		Object configuration = Running.invoke(cm, "getConfiguration", "branemex.homebus.pid", null);
		Dictionary values = null;
		// 002 saves its settings when Config Admin first calls it, after it has started
		for (int i = 0; i < 50 && (values = (Dictionary) Running.invoke(configuration, "getProperties")) == null; i++) {
			Thread.sleep(100);
		}
		// Only the one key is changed; update receives the whole dictionary, so the other settings
		// are kept.
		values.put(key, value);
		Running.invoke(configuration, "update", values);
	}

	/**
	 * Turns the login off, reads the unit's device page (English), runs the action ("name&amp;p1=…")
	 * on the unit over /homebus, asserts its ok and answers the page.
	 */
	static String runAction(Running running, String type, String id, String action) throws Exception {
		setting(running, "login_required", Boolean.FALSE);
		String device = "/homebus/device?language=en&type=" + type + "&id=" + id;
		// until waits for a 200 because the login setting may not have arrived yet; the page is
		// read before the action runs.
		String page = until(() -> get(running, device), r -> r.statusCode() == 200).body();
		// The action string is appended unescaped, so its & separators become further query
		// parameters.
		String ok = get(running, device + "&action=" + action).body();
		assertTrue(ok.contains("<ok title="), ok);
		return page;
	}

	/** GET with the given header names and values. */
	static HttpResponse<String> get(Running running, String path, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + running.httpPort + path));
		// HttpRequest.Builder.headers rejects an empty array, so it is called only when name and
		// value pairs are given.
		if (headers.length > 0) {
			request.headers(headers);
		}
		// A new client is used for each request, so no connection or cookie state carries over
		// between calls.
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	interface Call<T> {
		T call() throws Exception;
	}

	/** Repeats the call (settings arrive asynchronously) until its result is as wanted, for up to 10 s. */
	static <T> T until(Call<T> call, Predicate<T> wanted) throws Exception {
		// One call is made at once, then up to 100 more 100 ms apart, about 10 s in all. The final
		// assertion fails with the last result as its message.
		T result = call.call();
		for (int i = 0; i < 100 && !wanted.test(result); i++) {
			Thread.sleep(100);
			result = call.call();
		}
		assertTrue(wanted.test(result), String.valueOf(result));
		return result;
	}

	/** The first datagram text that is as wanted, within 10 s. */
	static String receive(DatagramSocket socket, Predicate<String> wanted) throws Exception {
		// The 10 s timeout applies to each receive, so a steady stream of unwanted datagrams keeps
		// the loop running past it.
		socket.setSoTimeout(10000);
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		String text;
		do {
			socket.receive(packet);
			// Only the received length is decoded as UTF-8, not the whole buffer.
			text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
		} while (!wanted.test(text));
		return text;
	}
}
