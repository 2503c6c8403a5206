/*
 * Reports the gateway's backend state to remote callers and to the status page.
 * getBackendProperties and getStatusInfo both combine three things: whether an agent bundle is
 * active, the connection state variable read through ControlUnitAdmin, and the initialization
 * status. The constructor registers the instance with Activator as a status provider.
 * setBackendPermanentConnection starts or stops that agent bundle, which is found by trying bundle
 * id 21 first and otherwise scanning all bundles; the result is cached in a static field shared by
 * every instance.
 */
package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.gateway.remote.XGWBackend;
import com.branemex.xgw2000.gateway.remote.status.BranemexStatusInfo;
import com.branemex.xgw2000.gateway.remote.status.BranemexStatusProvider;
import com.branemex.xgw2000.services.common.init.InitializationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mbs.services.cu.ControlUnitAdmin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class XGWBackendImpl implements XGWBackend, BranemexStatusProvider {
	public static final String CON_TYPE        		= "CONNECTION_MANAGER";
	public static final String CON_ID          		= "com.branemex.xgw2000.impl.common.gwadmin.connmngr.pid";
	public static final String CON_SV          		= "connectionEstablished";
	
	InitializationService initializationService;
	ControlUnitAdmin cuAdmin;

	public XGWBackendImpl(InitializationService initializationService, ControlUnitAdmin cuAdmin) {
		this.initializationService = initializationService;
		this.cuAdmin = cuAdmin;
		
		Activator.addStatusInfoProvider(this);
	}
	
	public Map getBackendProperties() {
		// The capacity is only a sizing hint; at most five entries are ever added.
		Map map = new HashMap(22);
		
		try {
			boolean status = isPermanentConnected();
			int initStatus = initializationService.getInitializationStatus();
					
			map.put("ConnectionProperty", status ? Boolean.TRUE : Boolean.FALSE);
			map.put("ConnectionStatus",   getConnectionStatus() ? Boolean.TRUE : Boolean.FALSE);
					
			map.put("InitializationStatus", Activator.getInteger(initStatus));
			// The account URLs are added only while the initialization status is not 2;
			// getStatusInfo also treats 2 as the account-created state.
			if (initStatus != 2) {
				map.put("CreateAccountURL",  initializationService.getAccountURL());
				map.put("RestoreAccountURL", initializationService.getReplaceURL());
			}
		} catch (Throwable t) {
			// Any failure is printed and the entries filled so far are returned, so callers can
			// receive a partial map.
			t.printStackTrace();
		}
		
		return map;
	}
	
	public void setBackendPermanentConnection(boolean connected) {
		startStopRMAgentBundle(connected);
	}

	private void startStopRMAgentBundle(boolean start) {
		BundleContext bc = Activator.bc;
		if (bc == null) {
			return;
		}
		
		// This cache is shared with isPermanentConnected, which matches on the Bundle-Name header
		// instead of the symbolic name. Whichever method runs first fills rmBundle, and the other
		// reuses it without its own name check.
		if (rmBundle == null) {
			rmBundle = bc.getBundle(21);
			boolean foundBundle = rmBundle != null && "com.zalnoren.mprm.osgidm.core.agent".equals(rmBundle.getSymbolicName());
			
			if (!foundBundle) {
				rmBundle = null;
				Bundle[] bundles = bc.getBundles();
				for (int k=0; k<bundles.length; k++) {
					foundBundle = "com.zalnoren.mprm.osgidm.core.agent".equals(bundles[k].getSymbolicName());
					
					if (foundBundle) {
						rmBundle = bundles[k];
						break;
					}
				}
			}
		}
	
		try {
			if (start) {
				// If no matching bundle was found, rmBundle is still null here; the resulting
				// NullPointerException is caught below, so the call does nothing.
				rmBundle.start();			
			} else {
				rmBundle.stop();			
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	private static Bundle rmBundle;
	
	protected static boolean isPermanentConnected() {
		BundleContext bc = Activator.bc;
		if (bc == null) {
			return false;
		}
		
		if (rmBundle == null) {
			rmBundle = bc.getBundle(21);
			// Bundle id 21 is tried first; only if its name does not match are all installed
			// bundles scanned, stopping at the first match.
			String firstName = rmBundle != null ? (String) rmBundle.getHeaders().get(Constants.BUNDLE_NAME) : null;
			boolean foundBundle = firstName != null && firstName.indexOf("mPRM Management Agent") != -1;
			
			if (!foundBundle) {
				rmBundle = null;
				Bundle[] bundles = bc.getBundles();
				for (int k=0; k<bundles.length; k++) {
					String name = (String) bundles[k].getHeaders().get(Constants.BUNDLE_NAME);
					if (name != null && name.indexOf("mPRM Management Agent") != -1) {
						rmBundle = bundles[k];
						break;
					}
				}
			}
		}
		
		// Only the ACTIVE state counts as connected; STARTING or RESOLVED report false.
		return rmBundle == null ? false : rmBundle.getState() == Bundle.ACTIVE;
	}
	
	public boolean getConnectionStatus() {
		try {
			// The state variable must be a Boolean; a null value, another type or any error from
			// the query yields false.
			return ((Boolean)cuAdmin.queryStateVariable(CON_TYPE, CON_ID, CON_SV)).booleanValue();
		} catch (Throwable t) {
			return false;
		}
	}

	
	//--------------------------------------------
	// status info
	//--------------------------------------------	
	public int getPriority() {
		return 100000;
	}

	public BranemexStatusInfo getStatusInfo() {
		List props = new ArrayList(4);
		
		boolean status = isPermanentConnected();
		int initStatus = initializationService.getInitializationStatus();
				
		Map tmpMap = new HashMap(2);
		
		// Each row is its own one-entry map from a localized label to a localized value, and the
		// list keeps the three rows in the order they are added.
		tmpMap.put(Activator.getResource("backend.connection.permanent.label"), status ? Activator.getResource("network.dhcp.active") : Activator.getResource("network.dhcp.inactive") );
		props.add(tmpMap);
	
		tmpMap = new HashMap(2);
		tmpMap.put(Activator.getResource("backend.connection.label"), getConnectionStatus() ? Activator.getResource("backend.connection.true") : Activator.getResource("backend.connection.false"));
		props.add(tmpMap);
			
		tmpMap = new HashMap(2);
		tmpMap.put(Activator.getResource("backend.account.label"), initStatus == 2 ? Activator.getResource("backend.account.created") : Activator.getResource("backend.account.not.created"));
		props.add(tmpMap);
		
		// The array is sized from the list, so toArray fills it in place; with three rows it holds
		// three maps.
		Map props2[] = new HashMap[props.size()];
		props.toArray(props2);
		
		return new BranemexStatusInfo(Activator.getResource("backend.page.title"), props2);
	}
	
	public String getRequiredRole() {
		return "backend";
	}
}
