/*
 * Publishes the gateway as a UPnP root device from an OSGi bundle and keeps the device's URLs
 * current. On start it watches for a NetworkService, works out the host address, and registers
 * itself as a ManagedService under its PID. It creates the device right away if the framework is
 * already running; otherwise it waits for the STARTED event. Configuration updates normalise the
 * two URL aliases and push fresh URLs to the live service as UPnP events. The static context is
 * shared so that GatewayUPnPDevice can read the HTTP port through getHttpPort.
 */
package com.branemex.xgw2000.impl.gateway.upnp.rootdevice;

import com.branemex.xgw2000.services.common.network.NetworkService;
import com.branemex.xgw2000.services.common.network.NetworkUtils;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.zalnoren.util.ref.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class GatewayUPnPActivator implements BundleActivator, ManagedService, ServiceListener, FrameworkListener {
    
    private Log log;
    /**
     * Static so the static getHttpPort can reach it; it is set in start and cleared in stop, so it
     * is only valid while the bundle is active.
     */
    private static BundleContext bc;

    private final static String PID=  "com.branemex.xgw2000.gateway.upnp.rootdevice.pid";
    
    private static final String PROP_GW_ADMIN = "aliasGwAdmin";
    private static final String PROP_MINI_BROWSER = "aliasMiniBrowser";
    
    /**
     * Holds "address" or "address:port" and is the host part of every URL handed to
     * GatewayUPnPService; it is recomputed before registration and on each configuration update.
     */
    private String localhost;

    /**
     * Defaults that updated() restores when a property is missing or empty.
     */
    private String aliasGwAdmin = "/gwadmin";
    private String aliasMiniBrowser = "/branemex";
    
    private ServiceRegistration configReg;
    private GatewayUPnPDevice gwDevice;
    private GatewayUPnPService gwService; 
    
    private ServiceReference networkRef;

    private NetworkService networkService;
    
    /**
     * The loopback address, which getLocalHost skips when it looks for a usable interface address.
     */
    static final String LOCAL_IP = "127.0.0.1";

    public void start(BundleContext bc) throws Exception {
        GatewayUPnPActivator.bc = bc;
        log = new Log(bc);
        
        // The listener is added before the lookup below, so a NetworkService registered after the
        // lookup still reaches serviceChanged; the filter limits events to that interface.
        bc.addServiceListener(this, "(objectClass=" + (class$com$branemex$xgw2000$services$common$network$NetworkService == null ? (class$com$branemex$xgw2000$services$common$network$NetworkService = class$("com.branemex.xgw2000.services.common.network.NetworkService")) : class$com$branemex$xgw2000$services$common$network$NetworkService).getName() + ')');
        networkRef = bc.getServiceReference((class$com$branemex$xgw2000$services$common$network$NetworkService == null ? (class$com$branemex$xgw2000$services$common$network$NetworkService = class$("com.branemex.xgw2000.services.common.network.NetworkService")) : class$com$branemex$xgw2000$services$common$network$NetworkService).getName());
        if (networkRef != null){
            networkService = (NetworkService)bc.getService(networkRef);
        }

        // determine the local host address
        localhost = getLocalHost();
        
        //register for configuration updates
        Hashtable configProps = new Hashtable(2);
        // The PID ties this ManagedService to its configuration; Configuration Admin calls
        // updated(), with null when no configuration exists.
        configProps.put(Constants.SERVICE_PID, PID);
        configReg = bc.registerService((class$org$osgi$service$cm$ManagedService == null ? (class$org$osgi$service$cm$ManagedService = class$("org.osgi.service.cm.ManagedService")) : class$org$osgi$service$cm$ManagedService).getName(), this, configProps);
        
        // Bundle 0 is the system bundle. If it is already ACTIVE, no STARTED event will follow, so
        // the device is registered now; otherwise registration is deferred to frameworkEvent.
        if (bc.getBundle(0).getState() == Bundle.ACTIVE) {
            log.info("[Gateway UPnP Device] Registering Gateway UPnP Device.");
            // The host is resolved again just before registering, so an HttpService port published
            // since the first lookup is included.
            localhost = getLocalHost();
            registerUpnpDevice(GWUtils.getMACAddress());
        } else {
            log.info("[Gateway UPnP Device] Waiting for Framework.STARTED event.");
            bc.addFrameworkListener(this);
        }
    }

    /**
     * gwService is assigned before the device is built, so sendEvent can reach it once
     * registration starts. The device gets the current NetworkService for its friendly name, and
     * is registered through the static bundle context.
     */
    private void registerUpnpDevice(String gwId) throws Exception {
        // instantiate device and service
        gwService = new GatewayUPnPService(localhost, aliasGwAdmin, aliasMiniBrowser);
        gwDevice = new GatewayUPnPDevice(gwService, gwId);
        gwDevice.setNetworkService(networkService);
        
        // register device
        gwDevice.registerDevice(bc);

        log.info("[Gateway UPnP Device] Registered is the Gateway UPnP Device with Presentation URL host " + localhost + " IP.");
    }
    
    /**
     * Returns the HttpService "openPort" property, or 80 when no HttpService is registered or it
     * has no Integer "openPort" property. The
     * device publishes this value as X_MBS_HTTP_PORT.
     */
    protected static int getHttpPort() {
        ServiceReference sref = bc.getServiceReference("org.osgi.service.http.HttpService");
        
        if (sref != null) {
            Object port = sref.getProperty("openPort");
            // Only an Integer counts: an openPort of Integer 8080 returns 8080, while a String
            // "8080" falls through to 80.
            if (port instanceof Integer) {
                return ((Integer) port).intValue();
            }
        }
        
        // default value
        return 80;
    }

    /**
     * The device is unregistered before the NetworkService is released and the static context is
     * cleared, because the device reads both. configReg must be non-null here, which holds once
     * start has registered it.
     */
    public void stop(BundleContext bc) throws Exception {
        if (gwDevice != null) {
            gwDevice.unregisterDevice();
            gwDevice = null;
            gwService = null;
        }
        
        if (networkRef != null) {
            bc.ungetService(networkRef);
            networkRef = null;
            networkService = null;
        }
        
        configReg.unregister();
        configReg = null;
        
        log.close();
        
        log = null;
        GatewayUPnPActivator.bc = null;
    }

    private String getLocalHost() throws UnknownHostException {
        String host = null;
        if (networkService != null) {
            String defIP = NetworkUtils.ipToString(networkService.getBaseIPAddress());
    
            InetAddress local = InetAddress.getLocalHost();
            InetAddress[] locals = InetAddress.getAllByName(local.getHostName());
    
            for (int i = 0; i < locals.length; i++) {
                String tmpAddr = locals[i].getHostAddress();
    
                // The base IP is compared as a string, so it must match the textual form that
                // getHostAddress produces.
                if (!tmpAddr.equals(LOCAL_IP) && !tmpAddr.equals(defIP)) {
                    host = tmpAddr;
                    break;
                }
            }
    
            if (host == null) {
                log.warning("[Gateway UPnP Device] No address but loopback and the base IP address; using " + local.getHostAddress() + '.', null);
                host = local.getHostAddress();
            }
            
            ServiceReference servRef = bc.getServiceReference((class$org$osgi$service$http$HttpService == null ? (class$org$osgi$service$http$HttpService = class$("org.osgi.service.http.HttpService")) : class$org$osgi$service$http$HttpService).getName());
            if (servRef != null) {
                Object port = servRef.getProperty("openPort");
                if (port != null) {
                    host = host + ':' + port.toString();
                }
            }
        } else {
            // Without a NetworkService there is no filtering, so the result may be the loopback
            // address.
            host = InetAddress.getLocalHost().getHostAddress();
            ServiceReference servRef = bc.getServiceReference((class$org$osgi$service$http$HttpService == null ? (class$org$osgi$service$http$HttpService = class$("org.osgi.service.http.HttpService")) : class$org$osgi$service$http$HttpService).getName());
            if (servRef != null) {
                Object port = servRef.getProperty("openPort");
                if (port != null) {
                    host = host + ':' + port.toString();
                }
            }
        }
        
        log.info("[Gateway UPnP Device] registering the presentation URL at " + host + " IP address.");
        
        return host;
    }

	/**
	 * A null dictionary or a missing or empty value restores the default. Any other value gets a
	 * leading slash if it lacks one, so "admin" becomes "/admin" and "/admin" stays unchanged.
	 */
	public void updated(Dictionary props) throws ConfigurationException {
	    if (props == null) {
	        // set defaults
	        aliasGwAdmin = "/gwadmin";
	        aliasMiniBrowser = "/branemex";
	    } else {
	        String tmp = (String) props.get(PROP_GW_ADMIN);
	        if (tmp == null || tmp.length() == 0) {
	            aliasGwAdmin = "/gwadmin";
	        } else {
	            aliasGwAdmin = tmp.charAt(0) == '/' ? tmp : ('/' + tmp);
	        }
	        
	        tmp = (String) props.get(PROP_MINI_BROWSER);
            if (tmp == null || tmp.length() == 0) {
                aliasMiniBrowser = "/branemex";
            } else {
                aliasMiniBrowser = tmp.charAt(0) == '/' ? tmp : ('/' + tmp);
            }
	    }
	    
	    // Before the device is registered, gwService is null and nothing is sent; the new aliases
	    // are then picked up by registerUpnpDevice.
	    sendEvent();
	}

	/**
	 * Re-resolves the host so that address or port changes reach subscribers too; if resolution
	 * fails, the previous localhost is reused.
	 */
	private void sendEvent() {
	    if (gwService != null) {
            try {
                localhost = getLocalHost();
            } catch (UnknownHostException e) {
                log.error("Cannot get local host", e);
            }
            gwService.update(localhost, aliasGwAdmin, aliasMiniBrowser);
        }
    }

    /**
     * Only the first NetworkService seen is held; further registrations are ignored while it is
     * held. Only the unregistration of that same reference releases it and resets the device's
     * friendly name; other event types are ignored.
     */
    public void serviceChanged(ServiceEvent event) {
        
        ServiceReference ref = event.getServiceReference();

        switch (event.getType()) {
            case ServiceEvent.REGISTERED:
                if (networkRef == null) {
                    networkRef = ref;
                    networkService = (NetworkService)bc.getService(networkRef);
                    if (gwDevice != null) {
                        gwDevice.setNetworkService(networkService);
                    }
                }
                break;
            case ServiceEvent.UNREGISTERING:
                if (ref.equals(networkRef)) {
                    bc.ungetService(networkRef);
                    networkRef = null;
                    networkService = null;
                    if (gwDevice != null) {
                        gwDevice.setNetworkService(null);
                    }
                }
                break;
        }
    }

    public void frameworkEvent(FrameworkEvent event) {
        if (event.getType() == FrameworkEvent.STARTED) {
            // The listener is removed first so that the device is registered only once.
            bc.removeFrameworkListener(this);
            try{
                log.info("[Gateway UPnP Device] Registering Gateway UPnP Device after Framework.STARTED event.");
                localhost = getLocalHost();
                registerUpnpDevice(GWUtils.getMACAddress());
            }catch(Exception exc){
                // Errors are logged rather than thrown because this runs in a framework event
                // callback.
                log.error("[Gateway UPnP Device] Cannot register the Gateway UPnP Device!", exc);
            }
        }
    }

    /**
     * Resolves a class by name for the cached Class fields below, turning ClassNotFoundException
     * into NoClassDefFoundError.
     */
    static Class class$(String x0) {
        try {
            return Class.forName(x0);
        } catch (ClassNotFoundException x1) {
            throw new NoClassDefFoundError(x1.getMessage());
        }
    }

    /**
     * Filled on first use by the lazy lookups in start and getLocalHost.
     */
    static Class class$com$branemex$xgw2000$services$common$network$NetworkService;
    static Class class$org$osgi$service$cm$ManagedService;
    static Class class$org$osgi$service$http$HttpService;

}
