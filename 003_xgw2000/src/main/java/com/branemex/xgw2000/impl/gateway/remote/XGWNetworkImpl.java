/*
 * Exposes a NetworkService through the XGWNetwork remote interface and also acts as a status
 * provider for the network section. Almost every method forwards directly to the wrapped service.
 * getNetworkProperties collects the configured values into one map, and getNetworkStatus turns the
 * service's runtime info into a list of single-entry maps keyed by localized labels for the status
 * page. The constructor registers the instance with Activator as a status-info provider.
 */
package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.gateway.remote.XGWNetwork;
import com.branemex.xgw2000.gateway.remote.status.BranemexStatusInfo;
import com.branemex.xgw2000.gateway.remote.status.BranemexStatusProvider;
import com.branemex.xgw2000.services.common.network.NetworkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * <code>XGWNetworkImpl</code> is the remote service implementation 
 * of XGWNetwork.
 * 
 */
public class XGWNetworkImpl implements XGWNetwork, BranemexStatusProvider {
    
    /** The network service. */
    private NetworkService networkServ;
    
    /**
     * The service is stored without a null check. Registration as a status provider happens as
     * soon as the object is created.
     */
    public XGWNetworkImpl(NetworkService networkServ){
        this.networkServ = networkServ;
        Activator.addStatusInfoProvider(this);
    }
    
    /**
     * Like the other simple getters and setters here, this forwards to the network service
     * unchanged. Any argument checking happens in that service.
     */
    public String getMACAddress() {
        return networkServ.getMACAddress();
    }


    public boolean isDHCPEnabled() {
        return networkServ.isDHCPEnabled();
    }

    
    public void setDHCPEnabled(boolean enabled) {
        networkServ.setDHCPEnabled(enabled);
    }

    
    public int[] getBaseIPAddress() {
        return networkServ.getBaseIPAddress();
    }
    
    
    public int[] getBaseSubnetMask() {
        return networkServ.getBaseSubnetMask();
    }


    public int[] getIPAddress() {
        return networkServ.getIPAddress();
    }
    
    
    /**
     * Gets the real IP address.
     */
    public int[] getRealIPAddress(){
        return networkServ.getRealIPAddress();
    }

    
    public void setIPAddress(int[] address) 
        throws IllegalArgumentException {
        networkServ.setIPAddress(address);
    }

    
    public int[] getSubnetMask() {
        return networkServ.getSubnetMask();
    }

    
    public void setSubnetMask(int[] mask) 
        throws IllegalArgumentException {
        networkServ.setSubnetMask(mask);
    }

    
    public int[] getDefaultGateway() {
        return networkServ.getDefaultGateway();
    }

    
    public void setDefaultGateway(int[] address) 
        throws IllegalArgumentException {
        networkServ.setDefaultGateway(address);
    }

    
    public int[][] getDNSEntries() {
        return networkServ.getDNSEntries();
    }

    
    public void setDNSEntries(int[][] entries) 
        throws IllegalArgumentException {
        networkServ.setDNSEntries(entries);
    }

    
    public String getHostName() {
        return networkServ.getHostName();
    }
    
    
    public void setHostName(String name) throws IllegalArgumentException{
        networkServ.setHostName(name);
    }

    
    public String getFriendlyName() {
        return networkServ.getFriendlyName();
    }

    
    public void setFriendlyName(String name) {
        networkServ.setFriendlyName(name);
    }

    
    public void setNetworkProperties(
        boolean isDHCP, 
        String friendlyName, 
        String hostName, 
        int[] ipAddress, 
        int[] mask, 
        int[] gw, 
        int[][] dsnEntries)
        throws IllegalArgumentException{
        
        // With DHCP on, only the DHCP flag and the two names are set, and the address, mask,
        // gateway and DNS arguments are ignored. With DHCP off, everything goes to the service in
        // one call.
        if(isDHCP){ // set only the basic network settings
            networkServ.setDHCPEnabled(isDHCP);
            networkServ.setFriendlyName(friendlyName);
            networkServ.setHostName(hostName);
        }
        else{ // set all
            networkServ.setNetworkProperties(
                isDHCP, 
                friendlyName, 
                hostName, 
                ipAddress, 
                mask, 
                gw, 
                dsnEntries);
        }
    }

    
    public Map getNetworkProperties() {
        // Keys are put only for non-null values, except FriendlyName, which is always put, and
        // DHCPEnabled, which is always a Boolean. An empty DNS array is left out like a null one.
        Map networkSettings = new HashMap(7, (float)1);
        
        // Default gateway
        int[] defaultGateway = getDefaultGateway();
        if(defaultGateway != null){
            networkSettings.put("DefaultGateway", defaultGateway);
        }
        
        // Friendly name
        networkSettings.put("FriendlyName", getFriendlyName());
        
        // Host name
        String hostName = getHostName();
        if(hostName != null){
            networkSettings.put("HostName", hostName);
        }
        
        // IP address
        int[] ip = getIPAddress();
        if(ip != null){
            networkSettings.put("IPAddress", ip);
        }
        
        // Subnet mask
        int[] subnetMask = getSubnetMask();
        if(subnetMask != null){
            networkSettings.put("SubnetMask", subnetMask);
        }
        
        // DNS entries
        int[][] dnsEntries = getDNSEntries();
        if(dnsEntries != null && dnsEntries.length != 0){
            networkSettings.put("DNSEntries", dnsEntries);
        }
        
        // DHCP Status
        networkSettings.put(
            "DHCPEnabled",
            (isDHCPEnabled() ? Boolean.TRUE : Boolean.FALSE));
        
        return networkSettings;
    }
    
    
    public Map getRuntimeNetworkInfo(){
        return networkServ.getRuntimeNetworkInfo();
    }
    
    /**
     * A fixed priority reported to the status-info machinery.
     */
    public int getPriority(){
        return 200;
    }

    
    /**
     * Gets the network status.
     * Returns the name, DHCP, ip and gateway settings.
     *
     * @return the network status
     */
    public BranemexStatusInfo getStatusInfo() {
        
        // The title comes from the resource key title.settings.network, and the rows come from
        // getNetworkStatus.
        Map[] maps = getNetworkStatus();
        return new BranemexStatusInfo(
            Activator.getResource("title.settings.network"),
            maps);
    }
    
    
    /**
     * Gets the network status.
     * Returns the name, DHCP, ip and gateway settings.
     *
     * @return the network status
     */
    public Map[] getNetworkStatus() {
        // Each runtime value that is present becomes its own single-entry map keyed by a localized
        // label, in the order friendly name, host, DHCP, IP, mask, gateway. For runtime info
        // {HOST="gw", DHCP=true}, the result is [{host label: "gw"}, {DHCP status label: active
        // label}].
        ArrayList props = new ArrayList(10);
        Map networkProps = networkServ.getRuntimeNetworkInfo();

        // resolves friendly name
        Object tmp = networkProps.get("FRIENDLY_NAME");
        if(tmp != null){
            Map map = new HashMap(2);
            map.put(Activator.getResource(
                "network.friendly.name.label"), 
                tmp);
            props.add(map);
        }
        
        // resolves host name
        tmp = networkProps.get("HOST");
        if(tmp != null){
            Map map = new HashMap(2);
            map.put(Activator.getResource(
                "network.host.name.label"), 
                tmp);
            props.add(map);
        }
        
        // resolves DHCP status
        Boolean btmp = (Boolean)networkProps.get("DHCP");
        if(btmp != null){
            Map map = new HashMap(2);
            map.put(Activator.getResource(
                "network.dhcp.status"), 
                btmp.booleanValue() ? 
                    Activator.getResource(
                        "network.dhcp.active") : 
                    Activator.getResource(
                        "network.dhcp.inactive"));
            props.add(map);
        }
        
        // resolves ip address
        tmp = networkProps.get("IP");
        if(tmp != null){
            Map map = new HashMap(2);
            map.put(Activator.getResource(
                "network.ipaddress.label"), 
                tmp);
            props.add(map);
        }
        
        // resolves subnet mask
        tmp = networkProps.get("MASK");
        if(tmp != null){
            Map map = new HashMap(2);
            map.put(Activator.getResource(
                "network.subnet.mask.label"), 
                tmp);
            props.add(map);
        }
        
        // resolves gateway
        tmp = networkProps.get("GW");
        if(tmp != null){
            Map map = new HashMap(2);
            map.put(Activator.getResource(
                "network.gateway.label"), 
                tmp);
            props.add(map);
        }

        // An empty list gives an empty array, never null.
        Map[] maps = new Map[props.size()];
        props.toArray(maps);
        return maps;
    }


    /**
     * Declares no required role for this status provider.
     */
    public String getRequiredRole() {
        return null;
    }
}
