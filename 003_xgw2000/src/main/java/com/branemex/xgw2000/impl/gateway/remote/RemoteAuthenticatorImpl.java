/*
 * Registers itself in the OSGi service registry as a RemoteAuthenticator under a fixed
 * service.pid, so remote handlers registered by XGWAbstractTracker that put the same pid under
 * service.secure.custom are checked by it. The constructor registers immediately, and close()
 * withdraws the registration. For each request, handleSecurity lets a call through if
 * BasicAuthenticationUtil reports the request as logged in, or if the target service pid is
 * XGWLogin, so the login service can be reached before anyone has logged in.
 */
package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.services.gateway.utils.BasicAuthenticationUtil;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Remote authenticator implementation for the remote connection in the gateway.
 * This class registers a RemoteAuthenticator service which grants access to logged in users
 * and always to the XGWLogin service.
 *
 */
public class RemoteAuthenticatorImpl implements RemoteAuthenticator {
	/*-----------------------------------------------------------------------------------------------------------------+
     | Constants. 																										|
     +-----------------------------------------------------------------------------------------------------------------*/    
	public static final String AUTO_LOGIN_COOKIE = "gateway.webdamin.auto.login";
    
    /*-----------------------------------------------------------------------------------------------------------------+
     | Constants. 																										|
     +-----------------------------------------------------------------------------------------------------------------*/
	public final static String AUTHENTICATOR_PID = "remote.authenticator.pid";
    
	/*-----------------------------------------------------------------------------------------------------------------+
     | Instance variables. 																								|
     +-----------------------------------------------------------------------------------------------------------------*/
    private ServiceRegistration reg;

    /*-----------------------------------------------------------------------------------------------------------------+
     | Public constructors. 																							|
     +-----------------------------------------------------------------------------------------------------------------*/
    /**
     * Constructor.
     * @param bc the current bundle context
     */
    public RemoteAuthenticatorImpl(BundleContext bc) {    	
    	// Capacity 3 with load factor 1 holds the single property without rehashing; service.pid
    	// is the only key set.
    	Hashtable props = new Hashtable(3, 1);
    	// This pid is the value that handlers name under service.secure.custom to select this
    	// authenticator, so it must stay equal to AUTHENTICATOR_PID.
    	props.put("service.pid", AUTHENTICATOR_PID);    	

		// Registration happens inside the constructor, so the service is visible to the framework
		// before the constructor returns; the registration is kept so that close() can withdraw
		// it.
		reg = bc.registerService(RemoteAuthenticator.class.getName(), this, props);
    }
        
    /*-----------------------------------------------------------------------------------------------------------------+
     | Public instance methods. 																						|
     +-----------------------------------------------------------------------------------------------------------------*/
    /**
     * For closing the resources used by the Authenticator.
     */
    public void close() {
    	// The null check and the reset let close() be called more than once: later calls do
    	// nothing instead of calling unregister on a registration already unregistered, which OSGi
    	// rejects with IllegalStateException.
    	if (reg != null) {
    		reg.unregister();
    		reg = null;
    	}
    }        
    
  	/*-----------------------------------------------------------------------------------------------------------------+
     | RemoteAuthenticator methods. 																					|
     +-----------------------------------------------------------------------------------------------------------------*/
	public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res, final String servicePID, String id) throws IOException {	
		// The login check runs first; only if it fails is the pid compared, and the comparison is
		// exact and case-sensitive, so a request for XGWLogin passes without a session while one
		// for xgwlogin is refused.
		return BasicAuthenticationUtil.isLogged(req) || servicePID.equals("XGWLogin");
	}
}
