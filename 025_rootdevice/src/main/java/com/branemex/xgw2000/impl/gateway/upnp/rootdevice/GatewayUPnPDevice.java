/*
 * Describes the gateway as a UPnP root device that carries one GatewayUPnPService. Its description
 * dictionary is built on first request from fixed model data, the serial, the HTTP port and the
 * service's root URL, then cached. After that, only the friendly name changes, through
 * setNetworkService.
 */
package com.branemex.xgw2000.impl.gateway.upnp.rootdevice;

import com.branemex.xgw2000.services.common.network.NetworkService;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.zalnoren.mbs.services.upnp.abstractdevice.AbstractUPnPDevice;
import com.zalnoren.mbs.services.upnp.abstractdevice.AbstractUPnPService;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.upnp.UPnPIcon;

public class GatewayUPnPDevice extends AbstractUPnPDevice {
    
    static String PRESENTATION_URL = "presentation.html";
    
    /**
     * Read once when the class loads; it selects which device type URN the description reports.
     */
    protected static final boolean RWE_RELEASE =
        Boolean.getBoolean("branemex.rwe.release");

    private Dictionary props;
    private UPnPIcon[] icons;
    
    private String serialNumber;
    
    private NetworkService networkService;
    private GatewayUPnPService gwService;

    public GatewayUPnPDevice(GatewayUPnPService service, String serial) {
        super(new AbstractUPnPService[]{service}, null);
        
        // a serial containing "WI" is replaced by the current time
        if (serial.indexOf("WI") > -1) {
            // Any serial containing "WI" is replaced by the current millisecond time, so such a
            // device gets a new serial and UDN on every construction.
            serial = String.valueOf(System.currentTimeMillis());
        }
        serialNumber = serial;
        gwService = service;
    }
    
    /**
     * Built lazily on first call and shared by all callers; the locale is ignored. The Icon
     * arguments are height, width and depth.
     */
    public UPnPIcon[] getIcons(String locale) {
        if (icons == null) {
            icons = new Icon[4];
            icons[0] = new Icon(16, 16, 8, "image/png", "/branemex.png");
            icons[1] = new Icon(32, 32, 8, "image/png", "/branemex32.png");
            icons[2] = new Icon(48, 48, 8, "image/png", "/branemex48.png");
            icons[3] = new Icon(92, 92, 8, "image/png", "/branemex92.png");
        }
        return icons;
    }

    /**
     * The locale is ignored, and the dictionary is built only once. The HTTP port and presentation
     * URL are therefore snapshots from the first call, and later gwService.update calls do not
     * change them.
     */
    public Dictionary getDescriptions(String locale) {
        
        String name = networkService == null ? "Branemex@home Gateway" : networkService.getFriendlyName();
        
        if (props == null) {
            props = new Hashtable();
            
            // device properties
            props.put("UPnP.device.UDN", "uuid:BranemexAtHome-Gateway-" + serialNumber);
            props.put("UPnP.device.type", RWE_RELEASE ? "urn:schemas-branemex-rwe-gateway:device:BranemexAtHome-Gateway:1" : "urn:schemas-branemex-gateway:device:BranemexAtHome-Gateway:1");
            props.put("UPnP.device.friendlyName", name);
            props.put("UPnP.device.manufacturer", "Branemex and Cie. KG");
            props.put("UPnP.device.manufacturerURL", "http://www.manufacturer.example");
            props.put("UPnP.device.modelDescription", "Branemex@home XGW2000 Residential Gateway");
            props.put("UPnP.device.modelName", "XGW2000");
            props.put("UPnP.device.modelNumber",  GWUtils.getReleaseVersion());
            props.put("UPnP.device.modelURL", "http://www.manufacturer.example");
            props.put("UPnP.device.UPC", "2000");
            props.put("UPnP.device.serialNumber", serialNumber);
            props.put("UPnP.export", "YES");
            
            // add the http port dynamic property
            String openPort = String.valueOf(GatewayUPnPActivator.getHttpPort());
            props.put("X_MBS_HTTP_PORT", openPort);
            
            // set the root URL of the Gateway for the presentation URL
            props.put("UPnP.presentationURL", gwService.rootURL);
        }
        
        return props;
    }

    protected NetworkService getNetworkService() {
        return networkService;
    }
    
    /**
     * Writes the new friendly name into the cached dictionary if it already exists; otherwise the
     * name is picked up when the dictionary is first built.
     */
    protected void setNetworkService(NetworkService networkService) {
        this.networkService = networkService;
        
        String name = this.networkService == null ? "Branemex@home Gateway" : networkService.getFriendlyName();

        if (props != null) {
            props.put("UPnP.device.friendlyName", name);
        }
    }
}
