package com.branemex.xgw2000.impl.common.services.init;

import com.branemex.xgw2000.impl.common.services.callback.CallbackServiceImpl;
import com.branemex.xgw2000.services.common.callback.CallbackListener;
import com.branemex.xgw2000.services.common.connection.DialOutConnection;
import com.branemex.xgw2000.services.common.connection.DialOutConnectionListener;
import com.branemex.xgw2000.services.common.init.InitializationListener;
import com.branemex.xgw2000.services.common.init.InitializationService;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.util.ref.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/**
 * InitializationServiceImpl is the gateway's initialization service implementation. The initilization service has two status: uninitilized 
 * and initialized. By default the service starts in uninitilized status, after creation of Account it is switched to
 * initilized status, and after deleting the Account, it switching back to the uninitlized status.
 * In such way all the EHS bundles are managed (stopped or started) when the service starts, stops, or changes the status.
 * After changing its status the initilization service notifies all InitializationListener services registered in the OSGi framework
 * about the status changes. 
 *  
 */
public class InitializationServiceImpl implements  InitializationService, ManagedService, CallbackListener, DialOutConnectionListener {
	private static final String CONFIG_PID = "branemex.initialization.pid";
	private static final String PROP_ACCOUNT_URL = "accountUrl";
	private static final String PROP_WORK_WITHOUT_ACCOUNT = "workWithoutAccount";
	private static final String DEFAULT_ACCOUNT_URL = "http://localhost/branemex?perform=register";
	/** The operation name which is called when initialization is prepared */
	private static final String PREPARE_INIT = "prepareInitialization";
	private static final String HAS_BKND_ACCOUNT = "hasBackendAccount";
	private BundleContext    	 bc;
	private Log              	 log;
	/**
	 * Status is 0 after a reset with EHS bundles stopped, 1 when working without an account, and 2
	 * when initialized; it changes only in notifyListeners.
	 */
	private int              	 status = 0;
	private String 				 accountUrl = DEFAULT_ACCOUNT_URL;
	private boolean 			 workWithoutAccount = true;
	private ServiceRegistration  configReg;
	private ServiceRegistration  initServReg;	
	private DialOutConnection 	 dialout;
	private CallbackServiceImpl  callbackService;
	
	/**
	 * Mirrors the dial-out state; it starts at 2 and backend calls are made only after
	 * stateChanged reports 0.
	 */
	private int state = 2;
	
	
	public InitializationServiceImpl(BundleContext bc, DialOutConnection dialout,
									 CallbackServiceImpl callbackService) {
		this.bc   = bc;
		this.dialout = dialout;
		this.callbackService = callbackService;
		this.log  = new Log(bc);
		Hashtable props = new Hashtable (1, 1);
		props.put (Constants.SERVICE_PID, CONFIG_PID);
		configReg = bc.registerService (ManagedService.class.getName(), this, props);
		if (hasUserAccount()) {
			init();
		}
		else {
			// Forced, because the status is still 0 here and a non-forced reset acts only from
			// status 2.
			reset(true);
		}
		
		// Registered last, so it becomes visible only after init or reset has set the status.
		initServReg = bc.registerService (InitializationService.class.getName(), this, null);
	}

	/**
	 * Closes the service.
	 */
	public void close() {
		initServReg.unregister();
		configReg.unregister();
		log.close();
		dialout = null;
	}

	/**
	 * Return the initilization status of the service. One of the constants defined in
	 * InitializationService interface
	 */
	public int getInitializationStatus() {
		return status;
	}

	/**
	 * This operation is intended for preparing the initialization of the device with branemex account.
	 * If the URL is obtained from the backend the very same values os used,
	 * otherwise the default basic service URL is used. This operation must be called before <code>getAccountURL</code>
	 * and <code>getReplaceURL</code> when the default URL is to be changed.
	 * 
	 * @throws IllegalStateException if the communication with the Backend fails
	 */
	public void prepareInitialization() {
		// Unless the dial-out state is 0, this returns without throwing, and accountUrl keeps its
		// previous value.
		if (dialout == null || state != 0){
			error("DialOutConnection service not available", null);			
			return;
		}
		Connection connection = null;
		try {
			connection = dialout.getConnection();
			if (connection != null && !connection.isClosed()) {
				Message message = connection.createMessage(PREPARE_INIT, true);
				DataOutputStream out = message.getOutput();
				out.writeUTF(GWUtils.getGatewayId()); 
				out.writeUTF(GWUtils.getGatewayHashcode());
				Message result = message.send();
				if (result != null) {
					DataInputStream in = result.getInput();
					String url = in.readUTF();
					if (url == null) {
						error ("No result from backend, the default Backend URL will be used.", null);
					}					
					else {
						accountUrl = url;
						putInConfig();
					}
				}
				else {
					error ("No result from backend, the default Backend URL will be used.", null);
				}
			} 
			else {
				error ("Connection to backedn not opened", null);
			}
		}
		catch (Throwable e) {
			error ("Error while communicating with the Backend", e);
			// Any failure during the exchange becomes an IllegalStateException, which
			// getAccountURL and getReplaceURL pass on to their callers.
			throw new IllegalStateException ("The connection to the Backend cannot be established.");
		}
		finally {
			if (connection != null) {
				dialout.closeConnection(connection);
			}
		}	
	}
	
	private void putInConfig() {
		ServiceReference caRef = null;
		try {
			caRef = bc.getServiceReference(ConfigurationAdmin.class.getName());
			if (caRef != null) {
				ConfigurationAdmin ca = (ConfigurationAdmin)bc.getService (caRef);
				// The stored dictionary is reused, so other properties such as workWithoutAccount
				// are kept when the URL is written.
				Configuration hash = ca.getConfiguration (CONFIG_PID);
				Dictionary props = hash.getProperties();
				if (props == null) {
					props = new Hashtable(2);
				}
				props.put (PROP_ACCOUNT_URL, accountUrl);
				// ConfigurationAdmin delivers the updated properties to this ManagedService
				// through updated(), which re-reads accountUrl and workWithoutAccount.
				hash.update (props);
			}
		}
		catch (Exception ex) {
			error ("Cannot write the configuration property in the ConfigurationAdmin.", ex);
		}
		finally {
			if (caRef != null) {
				bc.ungetService(caRef);
			}
		}
		
	}

	/**
	 * Return URL which must be used to create account for the login user, with
	 * the gateway id and hash code appended as parameters.
	 */
	public String getAccountURL() {		
		prepareInitialization();			
		// The default URL already contains '?', so "&GW_ID=...&GW_HASH=..." is appended. A URL
		// without '?' gets "?GW_ID=..." instead.
		return accountUrl + (accountUrl.indexOf('?') == -1 ? '?' : '&') +  
									  "GW_ID=" + GWUtils.getGatewayId() + 
									  "&GW_HASH=" + GWUtils.getGatewayHashcode();	
	}

	/**
	 * Return URL that must be used to replace the account. The register parameter
	 * is swapped for the replace parameter; otherwise built like getAccountURL.
	 */
	public String getReplaceURL() {		
		prepareInitialization();
		String url = null;
		int index = accountUrl.indexOf("perform=register");
		if (index == -1){
			url = accountUrl;
		}
		else {
			url = accountUrl.substring (0, index) + "perform=replace";
			// 16 is the length of "perform=register"
			if (accountUrl.length() > index + 16){
				url = url + accountUrl.substring (index + 16);
			}
		}
		return url + (url.indexOf('?') == -1 ? '?' : '&')
									 + "GW_ID=" + GWUtils.getGatewayId()
									 + "&GW_HASH=" + GWUtils.getGatewayHashcode();		
	}
	
	/**
	 * Initilze the gateway by start all EHS bundles and setting status to Initilzed
	 */
	private synchronized void init() {
		// From status 0 the EHS bundles are started first. From status 1 they are already running,
		// so only the status changes. Status 2 does nothing.
		if (status == 0) {
			debug("Initializing gateway...");
			startGatewayBundles();
			notifyListeners(2);
		}
		else if (status == 1) {
			debug("Initializing gateway...");			
			notifyListeners(2);
		}
	}
	
	
	private synchronized void reset(boolean force) {

		if (status == 2 || force) {
			debug ("Reseting gateway...");
			if (!workWithoutAccount) {
				stopGatewayBundles();
				notifyListeners(0);
			}
			else {
				debug ("Gateway will work without backend account");
				notifyListeners(1);
			}
		}		
	}
	
	private void startGatewayBundles() {
		processEhsBundles(true);
	}
	
	private void stopGatewayBundles() {
		processEhsBundles(false);
	}
	
	private void processEhsBundles(boolean doStart) {
		debug((doStart ? "Starting" : "Stopping") + " bundles of the EHS category...");
		Bundle[] bundles = bc.getBundles();
		for (int i = 0; i < bundles.length; i++) {
			int state = bundles[i].getState();
			// Only RESOLVED bundles are started, and only STARTING or ACTIVE ones are stopped. The
			// category matches anywhere and in any case, so "ehs-core" counts.
			boolean process = doStart ? state == Bundle.RESOLVED : 
				(state == Bundle.STARTING || state == Bundle.ACTIVE);
			if (process) {
				debug("Processing bundle " + bundles[i].getBundleId());
				Dictionary manifest = bundles[i].getHeaders();
				String category = (String)manifest.get(Constants.BUNDLE_CATEGORY);
				if (category != null && category.toUpperCase().indexOf("EHS") != -1){
					try {
						if (doStart) {
							bundles[i].start();
						} else {
							bundles[i].stop();
						}
					}
					catch (Exception e) {
						error ("Cannot " + (doStart ? "start" : "stop") 
								               + " bundle: " + bundles[i].getBundleId(), e);
					}
				}
			}
		}
	}	
	
	private void notifyListeners (int event) {
		// The status is set before any listener runs, so a listener calling
		// getInitializationStatus sees the new value.
		status = event;
		ServiceReference [] listeners = null;
		try {
			listeners = bc.getServiceReferences (InitializationListener.class.getName(), null);			
		} catch (Exception e) {
			// empty
		}
		if (listeners != null && listeners.length > 0) {
			for (int i = 0; i < listeners.length; i++) {
				try {
					InitializationListener l = (InitializationListener)bc.getService(listeners [i]);
					l.initilizationStatusChanged(event);
				} catch (Throwable t) {
					error("Error in initialization listener", t);
				} finally {
					// Each listener is ungot even when its callback throws.
					bc.ungetService(listeners [i]);
				}				
			}
		}
		
	}

	public void updated(Dictionary props) throws ConfigurationException {
		if (props == null) {
			accountUrl = DEFAULT_ACCOUNT_URL;
			// With no configuration, working without an account is off, unlike the field default
			// of true.
			workWithoutAccount = false;
		}
		else {
			Object tmp = props.get (PROP_ACCOUNT_URL);
			accountUrl = tmp == null || !(tmp instanceof String) ? 
					                   DEFAULT_ACCOUNT_URL :(String)tmp;
			tmp = props.get (PROP_WORK_WITHOUT_ACCOUNT);
			// Only a Boolean true enables it; a String "true" or any other type counts as false.
			workWithoutAccount = tmp != null && (tmp instanceof Boolean) ?
									  ((Boolean)tmp).booleanValue() : false;					
		}
		// Switches between 0 and 1 in either direction. Status 2 is left alone.
		synchronized (this) {
			if (workWithoutAccount && status == 0) {
				startGatewayBundles();
				notifyListeners(1);
			}
			else if (!workWithoutAccount && status == 1) {
				stopGatewayBundles();
				notifyListeners(0);
			}
		}
	}

	private boolean hasUserAccount() {
		try {
			return callbackService.getUserAccount() != null;
		}
		catch (Throwable t) {
			error ("Unexpected error", t);
			return false;
		}
	}
	
	public void accountChanged(int event, User user) {
		// Event 3 is treated as deletion; every other event as creation or change.
		if (event == 3) {
			debug ("Account deleted");
			reset(false);
		}
		else {
			debug ("Account created/modified");
			init();
		}
		
	}
	
	private void error (String text, Throwable t) {
		log.error ("[InitializationService] " + text, t);
	}
	
	private void info (String text) {
		log.info ("[InitializationService] " + text);
	}
	
	private void debug (String text) {
		log.debug ("[InitializationService] " + text, null);
	}

	public void stateChanged(int state) {
		this.state = state;
		// The backend account is checked each time state 0 is reported, not only on the first
		// report.
		if (state == 0 && sendHasAccountMessage()) {
			info ("Backend Account is restored.");
		}
		
	}
	
	/**
	 * Send message to the backend with the GW ID and check its result
	 * to sure that restored guest has account or not.<br>
	 * If account exists, all right, if not the local account will
	 * be deleted.
	 */
	private boolean sendHasAccountMessage() {
		ServiceReference ref = null;
		try {
			boolean has = false;
			Role[] roles = null;
			UserAdmin ua = null;			
			
			ref = bc.getServiceReference (UserAdmin.class.getName()); 
			if (ref != null) {
				ua = (UserAdmin)bc.getService(ref);				

				roles = ua.getRoles ("(branemex=true)");	
				if (roles != null) {
					for (int i = 0; i < roles.length; i++) {
						if (roles [i] != null && roles [i] instanceof User) {
							has = true;
						}
					}
				}
			}
			if (dialout == null){
				error("DialOutConnection service not available", null);				
				return false;
			}
			Connection connection = null;
			try {
				connection = dialout.getConnection();
				if (connection != null && !connection.isClosed()) {
					Message message = connection.createMessage(HAS_BKND_ACCOUNT, true);
					DataOutputStream dos = message.getOutput();
					dos.writeUTF (GWUtils.getGatewayId());
					Message result = message.send();
					if (result != null) {
						DataInputStream in = result.getInput();
						boolean hasAccount = in.readBoolean();
						if (hasAccount) {							
							return true;
						}
						else {
							// Local branemex roles are removed only when the backend reports no
							// account. Each User is announced with event 3 before its role is
							// removed.
							if (has && roles != null && ua != null) {								
								for (int i = 0; i < roles.length; i++) {
									if (roles [i] instanceof User) {									 
										callbackService.notifyListeners(3, (User)roles[i]);
									}
									ua.removeRole(roles[i].getName());
								}
							}
							// The forced reset runs even when no local branemex user existed.
							reset(true);
							return false;
						}							
					}
					else {
						error ("No result from backend, the default Backend URL will be used.", null);
						return false;
					}				
				} 
				else {
					error ("Connection to the Backend is not opened", null);
					return false;
				}
			}
			catch (IOException e) {
				error ("I/O error while communicating with the Backend", e);
				// This is caught by the outer handler below, so the method still returns false.
				throw new IllegalStateException ("The connection to the Backend cannot be established.");
			}
			finally {
				if (connection != null) {
					dialout.closeConnection(connection);
				}
			}	
		} catch (Throwable th){
			error ("Cannot send the restore user message!", th);
			return false;
		} finally {
			if (ref != null) {
				// The UserAdmin service is ungot on every path, including the early returns.
				bc.ungetService(ref);
			}
		}
	}
}
