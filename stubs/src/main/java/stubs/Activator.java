// Stands in for the platform: starts the platform services the bundles look up by name.
package stubs;

import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.resprovider.ResourceProvider;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.ArrayList;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

	private final ArrayList registrations = new ArrayList();
	private TimerImpl timer;
	private ThreadPoolImpl threadPool;

	public void start(BundleContext bc) {
		timer = new TimerImpl();
		threadPool = new ThreadPoolImpl();
		register(bc, Timer.class, timer);
		register(bc, ThreadPoolManager.class, threadPool);
		register(bc, ResourceProvider.class, new ResourceProviderImpl(bc));
		register(bc, SimpleLogin.class, new stubs.useradmin.SimpleLoginImpl(bc));
		stubs.remote.RemoteEndpoint.start(bc);
		stubs.cu.ControlUnitAdminImpl.start(bc);
		stubs.metatype.MetaDataManagerImpl.start(bc);
		stubs.db.DBManagerImpl.start(bc);
		WebFiles.start(bc);
		stubs.mail.MailClientFactoryImpl.start(bc);
		stubs.ehs.EHSStack.start(bc);
		stubs.backend.Backend.start(bc);
	}

	public void stop(BundleContext bc) {
		stubs.backend.Backend.stop();
		stubs.ehs.EHSStack.stop(bc);
		stubs.cu.ControlUnitAdminImpl.stop();
		stubs.remote.RemoteEndpoint.stop();
		for (int i = registrations.size() - 1; i >= 0; i--) {
			((ServiceRegistration) registrations.get(i)).unregister();
		}
		registrations.clear();
		WebFiles.stop();
		timer.close();
		threadPool.close();
	}

	private void register(BundleContext bc, Class type, Object service) {
		registrations.add(bc.registerService(type.getName(), service, null));
	}
}
