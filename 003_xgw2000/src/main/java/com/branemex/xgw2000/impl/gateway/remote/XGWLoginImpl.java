/*
 * Serves the XGWLogin remote calls isLogged, login, logout and setPassword. On construction it
 * registers itself as a RemoteService whose properties list those four methods under its pid. The
 * constructor opens a tracker for SimpleLogin, which login uses to check credentials, and a
 * tracker for UserAdmin with this object as its customizer, so the userAdmin field follows the
 * service as it arrives and leaves. Session state is the Authorization object stored under the
 * OSGi user-admin attribute. close unregisters the service and closes both trackers, skipping any
 * step already done.
 */
package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.services.gateway.utils.BasicAuthenticationUtil;
import com.zalnoren.mbs.services.remote.json.RemoteService;
import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.mbs.services.useradmin.Authorization;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class XGWLoginImpl implements RemoteService, ServiceTrackerCustomizer {

    public static final String PID = "XGWLogin";

    /**
     * Value of service.exported.interfaces, meaning all interfaces are exported.
     */
    private static final String[] STAR = new String[] {"*"};

    /**
     * Session attribute that login fills, logout removes and setPassword reads the user name from.
     */
    private static final String AUTHORIZATION_ATTRIBUTE = "org.osgi.service.useradmin.authorization";

    /**
     * These names are compared in handleRequest and also used to build the exported method list
     * when the object is constructed.
     */
    public static String IS_LOGGED_METHOD = "isLogged";
    public static String LOGIN_METHOD = "login";
    public static String LOGOUT_METHOD = "logout";
    public static String SET_PASSWORD_METHOD = "setPassword";

    private ServiceRegistration reg;

    private ServiceTracker loginTracker;

    private UserAdmin userAdmin;

    private ServiceTracker userAdminTracker;

    private BundleContext bc;

    public XGWLoginImpl(BundleContext bc) {
        this.bc = bc;

        // register as remote service
        Hashtable props = new Hashtable(5);
        props.put("service.pid", PID);
        props.put("service.exported.interfaces", STAR);
        // Each entry has the form "XGWLogin/<method>", for example "XGWLogin/login".
        props.put("remote.exported.methods", new String[] {// 
                PID + '/' + IS_LOGGED_METHOD, //
                PID + '/' + LOGIN_METHOD, //
                PID + '/' + LOGOUT_METHOD, //
                PID + '/' + SET_PASSWORD_METHOD});

        // init login and user admin trackers
        this.userAdmin = null;
        loginTracker = new ServiceTracker(bc, //
                (simpleLoginClass == null ? simpleLoginClass = loadClass("com.zalnoren.mbs.services.useradmin.SimpleLogin") : simpleLoginClass).getName(), null);
        loginTracker.open();

        // Passes this object as customizer, so addingService and removedService below keep the
        // userAdmin field up to date.
        userAdminTracker = new ServiceTracker(bc, //
            (userAdminClass == null ? userAdminClass = loadClass("org.osgi.service.useradmin.UserAdmin") : userAdminClass).getName(), this);
        userAdminTracker.open();

        // Registration comes last, after both trackers are open, so a request that arrives right
        // away finds them ready.
        reg = bc.registerService((remoteServiceClass == null ? remoteServiceClass = loadClass("com.zalnoren.mbs.services.remote.json.RemoteService") :
        	remoteServiceClass).getName(), this, props);
    }

    /**
     * Each step nulls its field, so calling close a second time does nothing.
     */
    public void close() {
        // unregister ourselves
        if (reg != null) {
            reg.unregister();
            reg = null;
        }

        // close tracker
        if (loginTracker != null) {
            loginTracker.close();
            loginTracker = null;
        }

        // close tracker
        if (userAdminTracker != null) {
            userAdminTracker.close();
            userAdminTracker = null;
        }
    }

    /**
     * Dispatches on the method name. isLogged returns a Boolean, and every other successful path
     * returns null. An unknown name raises error code -32601.
     */
    public Object handleRequest(String method, JSONArray params, HttpServletRequest request) throws Exception {
        if (IS_LOGGED_METHOD.equals(method)) {
            return BasicAuthenticationUtil.isLogged(request) ? Boolean.TRUE : Boolean.FALSE;
        } else if (LOGOUT_METHOD.equals(method)) {
            // getSession() creates a session if none exists, so logout never fails for lack of
            // one.
            request.getSession().removeAttribute(AUTHORIZATION_ATTRIBUTE);
            return null;
        } else if (LOGIN_METHOD.equals(method)) {
            login(params, request);
        } else if (SET_PASSWORD_METHOD.equals(method)){
            // first we check if the user is logged
        	if(!BasicAuthenticationUtil.isLogged(request)) {
        		throw new RemoteServiceException("Not logged in. Can not change any password.", -32000);
        	}
        	
        	// Takes the current service straight from the tracker rather than relying only on the
        	// customizer's field.
        	this.userAdmin = (UserAdmin)userAdminTracker.getService();
        	if(userAdmin != null){
        		HttpSession session = request.getSession();
        		
        		Authorization auth = 
        				(Authorization)session.getAttribute(AUTHORIZATION_ATTRIBUTE);
                // The user name comes from the Authorization object that login stored in the
                // session.
                String userName = auth.getName();
        		User user = (User)userAdmin.getRole(userName);
        		if(user != null){
        			String newPassword = params.getString(0);
        			// The new password is taken from the first parameter and written into the
        			// user's credentials under "password". If no role has that name, nothing
        			// changes and no error is raised.
        			user.getCredentials().put("password", newPassword);
        		}
        	} else {
        		throw new RemoteServiceException("User admin service is not available ", -32001);
        	}
        }else {
            throw new RemoteServiceException("Invalid JSON method " + method + " for " + PID, -32601);
        }
        return null;
    }

    private void login(JSONArray params, HttpServletRequest request) throws Exception {
        // At least two parameters are required: the user name, then the password. An empty user
        // name is rejected before the login service is asked.
        if (params == null || params.length() < 2) {
            throw new RemoteServiceException("Credentials not provided!", -32602);
        }

        String username = params.getString(0);
        if (username == null || username.length() == 0) {
            throw new RemoteServiceException("Invalid User name ot password.", -32000);
        }

        String password = params.getString(1);

        // If the tracker was closed or no SimpleLogin is registered, the caller gets the same
        // error as for bad credentials.
        SimpleLogin simpleLogin = loginTracker == null ? null : (SimpleLogin) loginTracker.getService();
        if (simpleLogin != null) {
            try {
                // try to authorize the requester
                Authorization authorization = simpleLogin.login(username, password);

                // authorization successful -> store the authorization object in the session
                HttpSession session = request.getSession(false);
                // Any existing session is invalidated and a new one is created, so attributes from
                // before the login are dropped and a new session id is issued.
                if (session != null) {
                    session.invalidate();
                }
                session = request.getSession(true);
                session.setAttribute(AUTHORIZATION_ATTRIBUTE, authorization);
                session.setAttribute("org.osgi.service.http.authentication.remote.user", username);
                request.setAttribute("org.osgi.service.http.authentication.type", "Basic");
            } catch (Exception e) {
                // Any failure in this block, including from the session calls, is reported with
                // the same -32000 message as bad credentials.
                throw new RemoteServiceException("Invalid User name ot password.", -32000);
            }
        } else {
            throw new RemoteServiceException("Invalid User name ot password.", -32000);
        }
    }

	/**
	 * Keeps only the first UserAdmin seen. Returning null for any other service tells the
	 * ServiceTracker not to track that reference.
	 */
	public Object addingService(ServiceReference reference) {
		Object service = bc.getService(reference);
		if(service instanceof UserAdmin) {
			if(userAdmin == null){
				userAdmin = (UserAdmin)service;
			}
			return userAdmin;
		}
		return null;
	}

	public void modifiedService(ServiceReference reference, Object service) {}

	public void removedService(ServiceReference reference, Object service) {
		bc.ungetService(reference);
		// Clears the field even if another UserAdmin is still tracked. setPassword re-reads the
		// service from the tracker, so it is not affected.
		userAdmin = null;
	}
	
	static Class simpleLoginClass;
	static Class userAdminClass;
	static Class remoteServiceClass;
	
	/**
	 * Turns a missing class into NoClassDefFoundError, so the field initialisers need no checked
	 * exception handling.
	 */
	static Class loadClass(String className){
		try{
			return Class.forName(className);
		}catch(ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
