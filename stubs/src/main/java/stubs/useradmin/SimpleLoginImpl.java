// Stands in for the platform: the SimpleLogin service over the OSGi UserAdmin users and their "password" credential.
package stubs.useradmin;

import com.zalnoren.mbs.services.useradmin.Authorization;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import org.osgi.framework.BundleContext;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class SimpleLoginImpl implements SimpleLogin {

	private final ServiceTracker userAdmin;

	public SimpleLoginImpl(BundleContext bc) {
		userAdmin = new ServiceTracker(bc, UserAdmin.class.getName(), null);
		userAdmin.open();
	}

	public Authorization login(String user, String password) throws Exception {
		UserAdmin ua = (UserAdmin) userAdmin.getService();
		if (ua == null) {
			throw new IllegalStateException("No UserAdmin");
		}
		Role role = ua.getRole(user);
		if (!(role instanceof User) || !((User) role).hasCredential("password", password)) {
			throw new SecurityException("Invalid user name or password");
		}
		final org.osgi.service.useradmin.Authorization authorization = ua.getAuthorization((User) role);
		return new Authorization() {
			public String getName() {
				return authorization.getName();
			}
		};
	}
}
