package launcher;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.Test;

/**
 * 026: the web-admin pages the menu links and the en_GB help pages of its entries are served at
 * the HTTP root, the pages also at 025's admin alias.
 */
class WebAdminTest {

	static final String[] PAGES = {"", "login.html", "ehs.html", "infoservice.html", "backend.html", "status.html",
			"locale.html", "time.html", "network.html", "upload.html", "misc.html", "sg_general.html", "sg_calendar.html",
			"exdays.html", "sg_status.html", "rwe.html"};
	static final String[] HELP = {"appliances/appliances", "infoservice/infoservice", "backend/backend", "status/status",
			"infos/infos", "settings/settings_locale", "settings/settings_time", "settings/settings_network",
			"settings/settings_update", "settings/settings_misc", "sg/sg_general", "sg/sg_calendar", "sg/sg_exdays",
			"sg/sg_status", "sg/sg_automatic"};

	@Test
	void pagesAndHelpPagesAreServed() throws Exception {
		Running running = new Running();
		try {
			for (String page : PAGES) {
				assertEquals(200, status(running, "/" + page), page);
				// and at the admin alias the UPnP device advertises (025)
				assertEquals(200, status(running, "/gwadmin/" + page), page);
			}
			for (String help : HELP) {
				assertEquals(200, status(running, "/help/" + help + "_en_GB.html"), help);
			}
			assertEquals(404, status(running, "/nosuch.html"));
		} finally {
			running.stop();
		}
	}

	static int status(Running running, String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + running.httpPort + path).openConnection();
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}
}
