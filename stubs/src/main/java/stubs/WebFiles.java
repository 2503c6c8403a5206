// Stands in for the platform: its web server serves the web-admin pages and help files at the HTTP root,
// and the pages at the admin alias that 025's UPnP device advertises.
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Serves the files of the directory named by the system property gateway.www (the repo's www
 * folder) at "/" on each HttpService, and at the admin alias of 025's configuration too (its
 * aliasGwAdmin, by default /gwadmin); a folder's path gives its index.html.
 */
public class WebFiles extends HttpServlet {

	static final String ROOT_DEVICE_PID = "com.branemex.xgw2000.gateway.upnp.rootdevice.pid";

	private static ServiceTracker tracker;
	private static BundleContext bc;
	private final File dir = new File(System.getProperty("gateway.www", "www"));

	public static void start(BundleContext bc) {
		WebFiles.bc = bc;
		tracker = new ServiceTracker(bc, HttpService.class.getName(), null) {
			public Object addingService(ServiceReference reference) {
				HttpService http = (HttpService) super.addingService(reference);
				try {
					http.registerServlet("/", new WebFiles(), null, null);
				} catch (Exception e) {
					System.out.println("[WebFiles] cannot serve the web pages: " + e);
				}
				return http;
			}

			public void removedService(ServiceReference reference, Object service) {
				try {
					((HttpService) service).unregister("/");
				} catch (IllegalArgumentException alreadyGone) {
					// the HttpService dropped its registrations when it went away
				}
				super.removedService(reference, service);
			}
		};
		tracker.open();
	}

	public static void stop() {
		tracker.close();
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
		String alias = adminAlias();
		if (path.startsWith(alias + "/")) {
			path = path.substring(alias.length());
		}
		File file = new File(dir, path.length() == 0 || path.endsWith("/") ? path + "/index.html" : path);
		if (!file.isFile()) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		resp.setContentType(getServletContext().getMimeType(file.getName()));
		Files.copy(file.toPath(), resp.getOutputStream());
	}

	/** The admin alias as 025 reads it from its configuration: a leading '/' added, /gwadmin when unset. */
	static String adminAlias() throws IOException {
		ServiceReference ref = bc.getServiceReference(ConfigurationAdmin.class.getName());
		Object alias = null;
		if (ref != null) {
			try {
				Configuration[] configs = ((ConfigurationAdmin) bc.getService(ref)).listConfigurations("(service.pid=" + ROOT_DEVICE_PID + ")");
				alias = configs == null ? null : configs[0].getProperties().get("aliasGwAdmin");
			} catch (InvalidSyntaxException e) {
				throw new IllegalStateException(e);
			} finally {
				bc.ungetService(ref);
			}
		}
		String value = alias instanceof String && ((String) alias).length() > 0 ? (String) alias : "/gwadmin";
		return value.charAt(0) == '/' ? value : '/' + value;
	}
}
