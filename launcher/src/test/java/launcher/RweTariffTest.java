/*
 * Serves a one-day tariff XML from a local HttpServer, points the RWE configuration's
 * connectionUrl at it, and waits until the SmartGridTariffProvider has parsed it. It then selects
 * the RWE plan in SmartGridConfig and checks the periods and levels derived from the XML's slots.
 * Finally it restarts the gateway in the same work directory with the server stopped and checks
 * that the tariff is still read.
 */
package launcher;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 032: with connectionUrl set, the tariff file served from 127.0.0.1 is fetched and parsed, the
 * refetch and switch are scheduled, and in mode "RWE" 023 takes the current and next day's
 * periods and levels from it, also after a restart without the server.
 */
class RweTariffTest {

	static final String PROVIDER = "com.branemex.xgw2000.services.gateway.smartgrid.tariffprovider.SmartGridTariffProvider";

	@Test
	void tariffFromConnectionUrlServesTheRweMode() throws Exception {
		// The tariff is valid only from today to today, so the date must be the run's own, in the
		// form the XML carries.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		byte[] xml = ("<tariff><energyprovidername>Test</energyprovidername><tarifname>Night</tarifname>"
				+ "<validfrom>" + today + "</validfrom><validto>" + today + "</validto>"
				+ "<tariffs><plan><id>T.0</id><price>0.20</price></plan><plan><id>T.1</id><price>0.32</price></plan></tariffs>"
				+ "<working><slot hour=\"0\" min=\"0\" plan=\"T.0\"/><slot hour=\"6\" min=\"0\" plan=\"T.1\"/>"
				+ "<slot hour=\"22\" min=\"0\" plan=\"T.0\"/></working></tariff>").getBytes("UTF-8");
		// Port 0 lets the system pick a free port; the URL below reads the chosen one back from
		// the server's address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tariff.xml", exchange -> {
			exchange.sendResponseHeaders(200, xml.length);
			exchange.getResponseBody().write(xml);
			exchange.close();
		});
		server.start();
		Running running = new Running();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tariff.xml";
			Object cm = running.gateway.service("org.osgi.service.cm.ConfigurationAdmin");
			Hashtable values = new Hashtable();
			values.put("connectionUrl", url);
			// The configuration is fetched with a null location and updated with only
			// connectionUrl; the provider should then fetch the file from the local server.
			Running.invoke(Running.invoke(cm, "getConfiguration", "branemex.smart.grid.rwe.config.pid", null), "update", values);
			Object provider = running.gateway.service(PROVIDER);
			Map info = (Map) Running.invoke(provider, "getAllInfo");
			// The first map is checked, then a fresh getAllInfo each round, until the name from
			// the XML's tarifname element, Night, appears.
			LocaleTest.waitFor(() -> "Night".equals(info.get("Name")) || "Night".equals(((Map) Running.invoke(provider, "getAllInfo")).get("Name")));
			assertEquals(url, Running.invoke(provider, "getCurrentPlanURL"));
			assertEquals("€", Running.invoke(provider, "getCurrency"));
			// 023 handed its service to the provider, which recalculates the shifts after a switch
			assertSame(running.gateway.service("com.branemex.xgw2000.services.gateway.smartgrid.SmartGridService"), provider.getClass().getField("smartGrid").get(provider));

			Object config = running.gateway.service(SmartGridTest.CONFIG);
			Running.invoke(config, "setCurrentTariffPlan", "RWE");
			// The three slots at 0:00, 6:00 and 22:00 become period starts hour * 60 + min, that
			// is 0, 360 and 1320.
			assertArrayEquals(new int[] {0, 360, 1320}, (int[]) Running.invoke(config, "getCustomModeTariffPeriods", 2));
			// The slot at 360 uses plan T.1 (0.32) and is expected at level 3; from 1320 plan T.0
			// (0.20) gives level 0.
			assertEquals(3, Running.invoke(config, "getCustomModeTariffPlan", 360, 2));
			assertEquals(0, Running.invoke(config, "getCustomModeTariffPlan", 1320, 2));
			assertArrayEquals(new int[] {0, 360, 1320}, (int[]) Running.invoke(config, "getCustomModeTariffPeriods", 4));
			assertEquals(3, Running.invoke(config, "getCustomModeTariffPlan", 360, 4));

			String logged = running.logged();
			assertTrue(logged.contains("RWE service is scheduling next configuration update"), logged);
			running.stop();

			server.stop(0); // after a restart without the server, the stored tariff is served
			// Same workDir as the first run, so the tariff it stored can be found; the periods are
			// awaited rather than read at once.
			running = new Running(running.workDir);
			Object restarted = running.gateway.service(SmartGridTest.CONFIG);
			LocaleTest.waitFor(() -> ((int[]) Running.invoke(restarted, "getCustomModeTariffPeriods", 2)).length == 3);
			assertEquals(3, Running.invoke(restarted, "getCustomModeTariffPlan", 360, 2));
		} finally {
			running.stop();
			server.stop(0);
		}
	}
}
