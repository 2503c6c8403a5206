// Stands in for the platform: its web server serves the web-admin pages and help files at the HTTP root.
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Serves the files of the directory named by the system property gateway.www (the repo's www
 * folder) at "/" on each HttpService; a folder's path gives its index.html.
 */
public class WebFiles extends HttpServlet {

	private static ServiceTracker tracker;
	private final File dir = new File(System.getProperty("gateway.www", "www"));

	public static void start(BundleContext bc) {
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
		File file = new File(dir, path.length() == 0 || path.endsWith("/") ? path + "/index.html" : path);
		if (!file.isFile()) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		resp.setContentType(getServletContext().getMimeType(file.getName()));
		Files.copy(file.toPath(), resp.getOutputStream());
	}
}
