/*
 * Keeps the gateway's LAN settings (DHCP flag, host name, address, mask, default gateway, up to
 * two DNS servers, plus a base address and mask) in a key=value text file and publishes them as an
 * OSGi service. start() registers the object as ManagedService and NetworkService, loads the
 * settings and MAC files, and binds a Timer that serviceChanged tracks from then on. Getters
 * re-read the settings file on each call, while setters validate their input and rewrite the file
 * only when a value really changed. Each rewrite also stops the bundle offering the PowerMan
 * service, writes a network restart command and has the timer call timer() later to start that
 * bundle again. The friendly name is kept in ConfigurationAdmin rather than the file, and
 * updated() delivers it together with the file location.
 */
package com.branemex.xgw2000.impl.services.common.network;

import com.branemex.xgw2000.services.common.network.NetworkService;
import com.branemex.xgw2000.services.common.network.NetworkUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class NetworkServiceImpl implements NetworkService, BundleActivator, ManagedService, TimerListener, ServiceListener{
	
	/**
	 * IP Address indicating local host (equivalent to "localhost").
	 */
	static final String LOCAL_IP = "127.0.0.1";
	/**
	 * Key for the DNS1 settings.
	 */
	public static final String DNS1 = "DNS1";
	/**
	 * Key for the DNS2 settings.
	 */
	public static final String DNS2 = "DNS2";
	
	/**
	 * Key for the manual address config 
	 */
	public static final String MAN_CONF_IP = "MAN_CONF_IP";
	
	/**
	 * Key for the manual address config 
	 */
	public static final String MAN_CONF_MASK = "MAN_CONF_MASK";
	
	/**
	 * DHCP enabled.
	 */
	private boolean isDHCP;
	/**
	 * IP Address. Four integer array.
	 */
	private int[] address;
	/**
	 * Subnet Mask. Four integer array.
	 */
	private int[] mask;
	/**
	 * Default Gateway. Four integer array.
	 */
	private int[] gateway;
	
	/**
	 * DNS entries (up to two), each a four integer array.
	 */
	private int[][] dnsEntries;
	  
	/**
	 * Host Name (in LAN). 
	 */
	private  String hostName;
	  
	/**
	 * Name of the Gateway as shown to the users.
	 */
	private String friendlyName = "Branemex@home Gateway";
	
	/**
	 * Base address from the MAN_CONF_IP line; only readSettings assigns it, and saveSettings
	 * writes it back as it was read.
	 */
	private int[] man_conf_addr;
	
	/**
	 * Base mask from the MAN_CONF_MASK line; handled in the same way as man_conf_addr.
	 */
	private int[] man_conf_mask;
	/**
	 * Location of the file used to store/retrieve the network settings.
	 */
	private String fileLocation = "/etc/network_configuration";
	
	/**
	 * Location of the file used to retrieve the runtime network settings.
	 */
	private String ipFile = "/tmp/ip";
	
	/**
	 * Location of the file used to retrieve the gateway's MAC address.
	 */
	private String macFileLocation = "/etc/macaddr";
	/**
	 * Command to refresh/restart the UDHCP client.
	 */
	private String dhcpRestart = "/etc/init.d/udhcpc restart";

	/**
	 * Lease timeout in minutes for a manual network configuration.
	 */
	private int minutesForRefresh = 30;
	  /**
	   * PID of the Network Service.
	   */
	  public static final String NETWORK_PID = "branemex.network.pid";
	  /**
	   * Location of the Network Configuration file
	   */
	  public static final String FILE_LOCATION_PROP = "file.location";
	  /**
	   * Friendly Name property.
	   */
	  public static final String NAME_PROP = "friendly.name";
	  /**
	   * Expiration timeout for manual network setup.
	   */
	  public static final String TIMEOUT_PROP = "lease.timeout";
	  /**
	   * Indicates whether the infromation about the current setup own has ben printed.
	   */
	  private boolean logPrinted = false;
	  /**
	   * Log service instance.
	   */
	  public Log log;
	
	/**
	 * Service registration.
	 */
	private ServiceRegistration reg;
	/**
	 * Reference of the bound Timer service; it is null whenever no timer is bound, and stop() and
	 * serviceChanged clear it together with timer.
	 */
	private ServiceReference timerRef;
	private Timer timer;
	
	/**
	 * MAC Address as read from the MAC address file.
	 */
	private String macAddr = null;
	/**
	 * Context saved by start(); setFriendlyName, saveCommand and saveSettings(key, value) use it,
	 * so they need start() to have run first.
	 */
	private BundleContext bc;
	/**
	 * Cleared by updated() around its setFriendlyName call, so that a name which came from
	 * ConfigurationAdmin is not written back to it.
	 */
	private boolean store = true;
	/**
	 * Bundle stopped by saveCommand and waiting for timer(1) to start it again; it is null when no
	 * restart is pending.
	 */
	Bundle upnp = null;
	/**
	 * These class objects are loaded by classForName on first use and then reused; they only
	 * supply names for registration, lookups and filters.
	 */
	static Class managedServiceClass;
	static Class networkServiceClass;
	static Class timerClass;
	static Class configurationAdminClass;
	
	/**
	 * Registers first, then loads the files, then binds a timer; the registration lets
	 * ConfigurationAdmin deliver the NETWORK_PID configuration to updated().
	 */
	public void start(BundleContext bc) throws Exception {
		this.bc = bc;
		log = new Log(bc);
		// The service.pid property is what ConfigurationAdmin uses to match this ManagedService to
		// the NETWORK_PID configuration.
		Hashtable hashServ = new Hashtable(1,(float)1);
	    hashServ.put("service.pid", NETWORK_PID);
		reg = bc.registerService(new String[] {(managedServiceClass == null ? (managedServiceClass = classForName("org.osgi.service.cm.ManagedService")) : managedServiceClass).getName(), (networkServiceClass == null ? (networkServiceClass = classForName("com.branemex.xgw2000.services.common.network.NetworkService")) : networkServiceClass).getName()}, this, hashServ);
		
		readSettings();
		readMACSettings();
		// A Timer that is already registered is bound now; the listener added next picks up one
		// that is registered later.
		timerRef = bc.getServiceReference((timerClass == null ? (timerClass = classForName("com.zalnoren.util.timer.Timer")) : timerClass).getName());
		if(timerRef != null)
			timer = (Timer)bc.getService(timerRef);
		// The filter has the form (objectClass=<Timer class name>), so serviceChanged receives
		// events for Timer services only.
		bc.addServiceListener(this, new StringBuffer().append("(objectClass=").append((timerClass == null ? (timerClass = classForName("com.zalnoren.util.timer.Timer")) : timerClass).getName()).append(')').toString());
	}


	/**
	 * Removes both timer listeners before the Timer is released, then withdraws the service
	 * registration and closes the log.
	 */
	public void stop(BundleContext bc) throws Exception {
		if(timerRef != null){
			//remove listeners
			timer.removeListener(this, 0);
			timer.removeListener(this, 1);
			timer = null;
			bc.ungetService(timerRef);
			timerRef = null;
		}
		reg.unregister();
		reg = null;
		log.close();
		log =null;
	}

	public String getMACAddress() {
		return macAddr;
	}


	public boolean isDHCPEnabled() {
		return isDHCP;
	}


	/**
	 * Only a real change rewrites the file, because every save also triggers a network restart.
	 */
	public void setDHCPEnabled(boolean enabled) {
		if(isDHCP != enabled){
			isDHCP = enabled;
			saveSettings();
		}
	}
	/**
	 * Returns the field as it was last read and does not re-read the file, unlike getIPAddress.
	 */
	public int[] getBaseIPAddress(){
		return man_conf_addr ;
	}
	public int[] getBaseSubnetMask(){
		return man_conf_mask;
	}
	/**
	 * Reads the file again, so an edit on disk shows up here; if the file is missing, the last
	 * value held in memory is returned.
	 */
	public int[] getIPAddress() {
		readSettings();
		return address;
	}

	/**
	 * Takes the address from the runtime file when it has an IP line, and otherwise falls back to
	 * the configured address.
	 */
	public int[] getRealIPAddress() {
		//we are actually reading the real IP, from a file written by an initly to this effect.
		String realAddress = (String)getRuntimeNetworkInfo().get("IP");
		return (realAddress == null) ? getIPAddress() : NetworkUtils.parseIPAddress(realAddress, false);
	}
	
	/**
	 * The check throws before any field changes, and notEquals makes an identical address a no-op;
	 * the caller's array itself is stored.
	 */
	public void setIPAddress(int[] address) throws IllegalArgumentException {
		NetworkUtils.checkIPAdress(address, false);
		if(notEquals(this.address, address)){
			this.address = address;
			saveSettings();
		}
	}

	public int[] getSubnetMask() {
		readSettings();
		return mask;
	}

	public void setSubnetMask(int[] mask)
			throws IllegalArgumentException {
		// The true flag asks NetworkUtils to validate the value as a mask rather than as a host
		// address.
		NetworkUtils.checkIPAdress(mask, true);
		if(notEquals(this.mask, mask)){
			this.mask = mask;
			saveSettings();
		}
	}


	public int[] getDefaultGateway() {
		readSettings();
		return gateway;
	}

	public void setDefaultGateway(int[] address)
			throws IllegalArgumentException {
		NetworkUtils.checkIPAdress(address, false);
		if(notEquals(this.gateway, address)){
			this.gateway = address;
			saveSettings();
		}
	}

	public int[][] getDNSEntries() {
		readSettings();
		return dnsEntries;
	}

	public void setDNSEntries(int[][] entries)
			throws IllegalArgumentException {
		// Accepts 0, 1 or 2 entries; an empty array passes this check but leaves the stored
		// entries and the file unchanged.
		if(entries == null || (entries.length != 0 && entries.length != 1 && entries.length != 2))
			throw new IllegalArgumentException("Invalid DNS entries list!");
		if(entries.length > 0){
			for(int i = 0; i < entries.length; i++)
				NetworkUtils.checkIPAdress(entries[i], false);
			this.dnsEntries = entries;
			saveSettings();
		}
	}

	public String getFriendlyName() {
		readSettings();
		return friendlyName;
	}


	/**
	 * The name is trimmed and must then be 1 to 64 characters long; for example "  Home  " becomes
	 * "Home", while a blank or null name throws.
	 */
	public void setFriendlyName(String name) {
		if(name == null || name.trim().length() == 0)
			throw new IllegalArgumentException(new StringBuffer().append("Invalid friendly name: ").append(name).toString());
		name = name.trim();
		if(name.length() > 64)
			throw new IllegalArgumentException(new StringBuffer().append("Friendly name too long: ").append(name).toString());
		
		if(friendlyName == null || !friendlyName.equals(name)){
			friendlyName = name;
			// When updated() is the caller, store is false and the name is not written back to
			// ConfigurationAdmin.
			if(store)
				saveSettings(NAME_PROP, friendlyName);
			//restart the gateway's UPnP Device used to identify the Gateway in the LAN 
			//to reflect the new friendly name
			ServiceReference[] refs = null;
			try {
				// Looks up UPnP devices by a manufacturer property; only the bundle behind the
				// first match is restarted so that it announces the new name.
				refs = bc.getServiceReferences("org.osgi.service.upnp.UPnPDevice", "(UPnP.device.manufacturer=Branemex and Cie. KG)");
			} catch (InvalidSyntaxException  e) {}
			if(refs != null && refs.length > 0){
				Bundle gatewayDevice = refs[0].getBundle();
				try {
					//first stop the UPnP device
					gatewayDevice.stop();
					//then wait 300ms before restarting it
					synchronized (name) {
						try{
							name.wait(300);
						}catch(Throwable th){}
					}
					//restart the UPnP device
					gatewayDevice.start();
				} catch (BundleException e) {
					log.error(new StringBuffer().append("[Network Service] Cannot restart the Gateway UPnP Device: ").
							append(e.toString()).toString(), e);
				}
			}
		}
	}

		
	/**
	 * Reads the settings from the DHCP file.
	 */
	public Map getRuntimeNetworkInfo() {
		// Always holds HOST, FRIENDLY_NAME and DHCP; IP, MASK and GW are added only if the runtime
		// file contains them, and the first two calls re-read the settings file.
		Map returnMap = new HashMap(5);
		returnMap.put("HOST", this.getHostName());
		returnMap.put("FRIENDLY_NAME", getFriendlyName());
		returnMap.put("DHCP", (isDHCP) ? Boolean.TRUE : Boolean.FALSE);
		FileInputStream fis = null;
		InputStreamReader reader = null;
		BufferedReader bReader = null;
		try{
			File settingsFile = new File(ipFile);
			// If the runtime file is missing, the map is returned with only the three entries
			// added above.
			if(!settingsFile.exists())
				return returnMap;
			fis = new FileInputStream(settingsFile);
			reader = new InputStreamReader(fis);
			bReader = new BufferedReader(reader, 2048);
			String line = bReader.readLine();
			while(line != null){
				line = line.trim();
				line = line.toUpperCase();
				if(line.startsWith("IP")){
					String tmp = line.substring(3);
					returnMap.put("IP",tmp);
				}else if(line.startsWith("MASK")){
					String tmp = line.substring(5);
					returnMap.put("MASK",tmp);
				}else if(line.startsWith("GW")){
					String tmp = line.substring(3);
					returnMap.put("GW",tmp);
				}
				line = bReader.readLine();
			}
		}catch(Throwable th){
			log.error(new StringBuffer().append("[Network Service] Cannot parse the network info file: ").
					append(th.toString()).toString(), th);
		}finally{
			if(bReader != null){
				try{
					bReader.close();
					bReader = null;
				}catch(Throwable th){}
			}
			if(reader != null){
				try{
					reader.close();
				}catch(Throwable th){}
			}
			if(fis != null){
				try{
					fis.close();
				}catch(Throwable th){}
			}
		}
		return returnMap;
	}
	
	/**
	 * Validates and applies every field, then rewrites the file at most once. Checks run in
	 * argument order, so a bad later argument throws after earlier fields, isDHCP included, were
	 * already changed in memory. Unlike setFriendlyName, it stores the name without looking at
	 * store and does not restart the UPnP device.
	 */
	public void setNetworkProperties(boolean isDHCP, String friendlyName,
			String hostName, int[] ipAddress, int[] mask, int[] gw,int[][] dsnEntries) throws IllegalArgumentException {
		boolean toSave = false;
		if(this.isDHCP != isDHCP){
			this.isDHCP = isDHCP;
			toSave = true;
		}
		if(friendlyName == null || friendlyName.trim().length() == 0)
			throw new IllegalArgumentException(new StringBuffer().append("Invalid friendly name: ").append(friendlyName).toString());
		friendlyName = friendlyName.trim();
		if(friendlyName.length() > 64)
			throw new IllegalArgumentException(new StringBuffer().append("Friendly name too long: ").append(friendlyName).toString());
		if(this.friendlyName == null || !this.friendlyName.equals(friendlyName)){
			this.friendlyName = friendlyName;
			saveSettings(NAME_PROP, friendlyName);
		}
		
		NetworkUtils.checkHostName(hostName);
		if(this.hostName == null || !this.hostName.equals(hostName)){
			this.hostName = hostName;
			toSave = true;
		}
		NetworkUtils.checkIPAdress(ipAddress, false);
		if(notEquals(this.address, ipAddress)){
			this.address = ipAddress;
			toSave = true;
		}
		NetworkUtils.checkIPAdress(mask, true);
		if(notEquals(this.mask, mask)){
			this.mask = mask;
			toSave = true;
		}

		NetworkUtils.checkIPAdress(gw, false);
		if(notEquals(this.gateway, gw)){
			this.gateway = gw;
			toSave = true;
		}
		// Same DNS rule as in setDNSEntries, but here a non-empty list always counts as a change,
		// even when it equals the current entries.
		if(dsnEntries == null || (dsnEntries.length != 0 && dsnEntries.length != 1 && dsnEntries.length != 2))
			throw new IllegalArgumentException("Invalid DNS entries list!");
		if(dsnEntries.length > 0){
			for(int i = 0; i < dsnEntries.length; i++)
				NetworkUtils.checkIPAdress(dsnEntries[i], false);
			this.dnsEntries = dsnEntries;
			toSave = true;
		}
		if(toSave)
			saveSettings();
	}
	
	public String getHostName() {
		readSettings();
		return hostName;
	}


	/**
	 * The name is stored as given; readSettings upper-cases every line, so a later getHostName
	 * returns it in upper case.
	 */
	public void setHostName(String name) throws IllegalArgumentException {
		NetworkUtils.checkHostName(name);
		if(this.hostName == null || !this.hostName.equals(name)){
			this.hostName = name;
			saveSettings();
		}
	}


	/**
	 * Writes the DHCP flag, host name (LAN), IP Address, Subnet Mask, Default Gateway
	 * and DNS Entries to the file and requests a network restart.
	 */
	private void saveSettings(){
		// Rewrites the whole file from the current fields, so every key, the base address and mask
		// included, is written out each time.
		FileOutputStream fos = null;
		BufferedWriter bw = null;
		PrintWriter writer = null;
		
		try{
			//first save the settins to the file
			File location = new File(fileLocation);
			fos = new FileOutputStream(location);
			bw = new BufferedWriter(new OutputStreamWriter(fos), 2048);
			writer = new PrintWriter(bw);
			writer.println(new StringBuffer().append("DHCP=").append(isDHCP ? '1' : '0').toString());
			writer.println(new StringBuffer().append("MAN_CONF_IP=").append(NetworkUtils.ipToString(man_conf_addr)).toString());
			writer.println(new StringBuffer().append("MAN_CONF_MASK=").append(NetworkUtils.ipToString(man_conf_mask)).toString());
			
			// A null or blank host name is written as "Unspecified".
			writer.println(new StringBuffer().append("HOST=").append((hostName != null && hostName.trim().length() != 0) ? hostName.trim() : "Unspecified").toString());
			writer.println(new StringBuffer().append("IP=").append(NetworkUtils.ipToString(address)).toString());
			writer.println(new StringBuffer().append("MASK=").append(NetworkUtils.ipToString(mask)).toString());
			writer.println(new StringBuffer().append("GW=").append(NetworkUtils.ipToString(gateway)).toString());
			// DNS lines are written only for one or two entries, always DNS1 first, which is the
			// order readSettings needs to rebuild a two-entry array.
			if(dnsEntries != null && (dnsEntries.length == 1 || dnsEntries.length == 2)){
				writer.println(new StringBuffer().append("DNS1=").append(NetworkUtils.ipToString(dnsEntries[0])).toString());
				if(dnsEntries.length == 2)
					writer.println(new StringBuffer().append("DNS2=").append(NetworkUtils.ipToString(dnsEntries[1])).toString());
			}
		}catch(Throwable th){
			log.error(new StringBuffer().append("[Network Service]Cannot save the network configuration file: ").
					append(th.toString()).toString(), th);
		}finally{
			// The streams are closed from the outermost wrapper inward; errors while closing are
			// ignored so that each close is still attempted.
			if(writer != null){
				try{
					writer.flush();
					writer.close();
					writer = null;
				}catch(Throwable th){}
			}
			if(bw != null){
				try{
					bw.flush();
					bw.close();
				}catch(Throwable th){}
			}
			if(fos != null){
				try{
					fos.flush();
					fos.close();
				}catch(Throwable th){}
			}
		}
		// Runs even when writing the file failed, because the catch above only logs the error.
		saveCommand();
	}
	
	/**
	 * Reads the settings from the network configuration file.
	 */
	private void readSettings(){
		// Overwrites only the fields whose lines are present; if the file is missing, every field
		// keeps its current value.
		FileInputStream fis = null;
		InputStreamReader reader = null;
		BufferedReader bReader = null;
		try{
			File settingsFile = new File(fileLocation);
			if(!settingsFile.exists())
				return;
			
			fis = new FileInputStream(settingsFile);
			reader = new InputStreamReader(fis);
			bReader = new BufferedReader(reader, 2048);
			String line = bReader.readLine();
			while(line != null){
				line = line.trim();
				// Upper-casing makes keys case-insensitive, but it also upper-cases the host name
				// that is stored in hostName.
				line = line.toUpperCase();
				if(line.startsWith("DHCP")){
					// substring(5) skips "DHCP=", so "DHCP=1" enables DHCP and any other value
					// disables it.
					String tmp = line.substring(5);
					isDHCP = tmp.equals("1");
				}else if(line.startsWith("HOST"))
					hostName = line.substring(5);
				else if(line.startsWith("IP")){
					String tmp = line.substring(3);
					address = NetworkUtils.parseIPAddress(tmp, false);
				}else if(line.startsWith("MASK")){
					String tmp = line.substring(5);
					mask = NetworkUtils.parseIPAddress(tmp, true);
				}else if(line.startsWith("GW")){
					String tmp = line.substring(3);
					gateway= NetworkUtils.parseIPAddress(tmp, false);
				}else if(line.startsWith("DNS1")){
					// A DNS1 line starts a fresh one-entry array; a following DNS2 line grows it
					// to [DNS1, DNS2].
					dnsEntries = new int[1][];
					String tmp = line.substring(5);
					dnsEntries[0] = NetworkUtils.parseIPAddress(tmp, false);
				}else if(line.startsWith("DNS2")){
					String tmp = line.substring(5);
					int index = 0;
					// A DNS2 line that comes without an earlier DNS1 becomes the only entry.
					if(dnsEntries == null){
						dnsEntries = new int[1][];
						index = 0;
					}else if(dnsEntries.length == 1){
						int[] dnsTmp = dnsEntries[0];
						dnsEntries = new int[2][];
						dnsEntries[0] = dnsTmp;
						index = 1;
					}
					dnsEntries[index] = NetworkUtils.parseIPAddress(tmp, false);					
				}else if(line.startsWith("MAN_CONF_IP")){
					// substring(12) skips "MAN_CONF_IP=" and substring(14) below skips
					// "MAN_CONF_MASK="; the earlier IP and MASK checks never match these lines,
					// since they start with MAN.
					String tmp = line.substring(12).trim();
					man_conf_addr = NetworkUtils.parseIPAddress(tmp, false);
				}else if(line.startsWith("MAN_CONF_MASK")){
					String tmp = line.substring(14);
					man_conf_mask = NetworkUtils.parseIPAddress(tmp, true);
				}
				line = bReader.readLine();
			}
			
			//print network settings info
			if(!logPrinted){
				log.info(new StringBuffer().append("[Network Service] DHCP enabled: ").append(isDHCP).toString());
				log.info(new StringBuffer().append("[Network Service] Host Name: ").append(hostName).toString());
				log.info(new StringBuffer().append("[Network Service] IP Address: ").append(NetworkUtils.ipToString(address)).toString());
				log.info(new StringBuffer().append("[Network Service] Subnet Mask: ").append(NetworkUtils.ipToString(mask)).toString());
				log.info(new StringBuffer().append("[Network Service] Default Gateway: ").append(NetworkUtils.ipToString(gateway)).toString());
				log.info(new StringBuffer().append("[Network Service] Base IP Address:").append(NetworkUtils.ipToString(man_conf_addr)).toString());
				log.info(new StringBuffer().append("[Network Service] Base Subnet Mack:").append(NetworkUtils.ipToString(man_conf_mask)).toString());

				if(dnsEntries != null)
					for(int i = 0; i < dnsEntries.length; i++)
						log.info(new StringBuffer().append("[Network Service] DNS: ").append(NetworkUtils.ipToString(dnsEntries[i])).toString());
				logPrinted = true;
			}
			
		}catch(Throwable th){
			log.error(new StringBuffer().append("[Network Service]Cannot parse the network configuration file: ").
					append(th.toString()).toString(), th);
		}finally{
			if(bReader != null){
				try{
					bReader.close();
					bReader = null;
				}catch(Throwable th){}
			}
			if(reader != null){
				try{
					reader.close();
				}catch(Throwable th){}
			}
			if(fis != null){
				try{
					fis.close();
				}catch(Throwable th){}
			}
		}
	}
	  /**
	   * Reads the MAC address from the MAC address file.
	   */
	  private void readMACSettings(){
		  FileInputStream fis = null;
			InputStreamReader reader = null;
			BufferedReader bReader = null;
			try{
				File settingsFile = new File(macFileLocation);
				if(!settingsFile.exists())
					return;
				
				fis = new FileInputStream(settingsFile);
				reader = new InputStreamReader(fis);
				bReader = new BufferedReader(reader, 2048);
				String line = bReader.readLine();
				while(line != null){
					line = line.trim();
					line = line.toUpperCase();
					if(line.startsWith("MAC_ADDRESS")){
						String tmp = line.substring(12);
						macAddr = tmp.trim();
					}
					line = bReader.readLine();
				}
				log.info(new StringBuffer().append("[Network Service] MAC Address: ").append(macAddr).toString());
			}catch(Throwable th){
				log.error(new StringBuffer().append("[Network Service]Cannot parse the MAC address configuration file: ").
						append(th.toString()).toString(), th);
			}finally{
				if(bReader != null){
					try{
						bReader.close();
						bReader = null;
					}catch(Throwable th){}
				}
				if(reader != null){
					try{
						reader.close();
					}catch(Throwable th){}
				}
				if(fis != null){
					try{
						fis.close();
					}catch(Throwable th){}
				}
			}
	  }
	/**
	 * Configures the service with the passed settings.
	 * In the passed configuration the following parameters are supported:
	 * <ol>
	 *  <li>{@link #FILE_LOCATION_PROP} - location of the file containing the network settings.</li>
	 *  <li>{@link #NAME_PROP} - user friendly name of the Gateway.</li>
	 *  <li>{@link #TIMEOUT_PROP} - lease timeout (in minutes) for a manual network configuration.</li>
	 * </ol>
	 */
	public void updated(Dictionary props) throws ConfigurationException {
		// Null props means ConfigurationAdmin has no configuration for NETWORK_PID yet; that case
		// is only logged.
		if(props != null){
			String str = (String)props.get(FILE_LOCATION_PROP);
			if(str == null || str.trim().length() <= 0)
				log.error(new StringBuffer().append("[Network Service] Incorrect file location: ").append(str).toString(), null);
			else{
				str = str.trim();
				boolean update = false;
				// Only a new file location triggers a re-read; the same location leaves the cached
				// fields untouched.
				if(!str.equals(fileLocation)){
					update = true;
					fileLocation = str;
				}
				if(update)
					readSettings();
			}
			//update the friendly name
			String name = (String)props.get(NAME_PROP);
			// A missing or blank name falls back to the default name, which setFriendlyName then
			// applies.
			if(name == null || name.trim().length() == 0)
				name = "Branemex@home Gateway";
			
			//lease timeout
			Integer tmpInt = (Integer)props.get(TIMEOUT_PROP);
			// A positive value different from the current one replaces minutesForRefresh and
			// removes timer listener 0; a zero, negative or missing value keeps the old timeout.
			if(tmpInt != null && tmpInt.intValue() > 0){
				if(tmpInt.intValue() != minutesForRefresh){
					//stop the timer used to refresh the manual network configuration
					if(timer != null)
						timer.removeListener(this, 0);
					//set the new expiration time
					minutesForRefresh = tmpInt.intValue();
				}
			}
			// Calling update() on the configuration would make ConfigurationAdmin call updated()
			// again, so storing is switched off during this call.
			store = false;
			setFriendlyName(name);
			store = true;
		}else
			log.error(new StringBuffer().append("[Network Service] Incorrect configuration: ").append(props).toString(), null);
	}
/**
	 * Stores the property with the passed key and value in the Network Service ConfigAdmin service.
	 * @param key Key used to store the property
	 * @param value Value of the property
	 */
	private void saveSettings(Object key, Object value){
		// ConfigurationAdmin is held only for this call; if it is absent, the value is kept in
		// memory only and nothing is logged.
		ServiceReference caRef = bc.getServiceReference((configurationAdminClass == null ? (configurationAdminClass = classForName("org.osgi.service.cm.ConfigurationAdmin")) : configurationAdminClass).getName());
		if(caRef != null){
			ConfigurationAdmin ca = (ConfigurationAdmin)bc.getService(caRef);
			try{
				Configuration hash = ca.getConfiguration(NETWORK_PID);
				Dictionary props = hash.getProperties();
				// A configuration that has never been updated has no properties yet, so a new
				// dictionary is started.
				if(props == null)
					props = new Hashtable(2);
				props.put(key, value);
				hash.update(props);
			}catch(IOException e){
				log.error(new StringBuffer().append("[Network Service] Cannot store the settings: ").
						append(e.toString()).toString(), e);
			}finally{
				bc.ungetService(caRef);
			}
		}
	}

	/**
	 * Stops the bundle offering the PowerMan service, writes a network restart line to
	 * /tmp/commandsfile, and schedules that bundle's restart 30 seconds later.
	 */
	private void saveCommand(){
		ServiceReference ref = bc.getServiceReference("com.zalnoren.mbs.services.upnp.PowerMan");
		upnp = null;
		if(ref != null){
			upnp = ref.getBundle();
			try {
				upnp.stop();
			} catch (BundleException e) {
				log.error(new StringBuffer().append("[Network Service] Cannot stop the UPnP Stack: ").
						append(e.toString()).toString(), e);
			}
		}
		FileOutputStream out;
		try {
			// Each call replaces the command file with a single restart line; if it cannot be
			// opened, the stopped bundle stays in upnp and no restart is scheduled.
			out = new FileOutputStream("/tmp/commandsfile");
		} catch (FileNotFoundException e) {
			log.error(new StringBuffer().append("[Network Service] Cannot force the network update: ").
					append(e.toString()).toString(), e);
			return;
		}
		PrintWriter writer = new PrintWriter(out, true);
		writer.println(new StringBuffer().append("/etc/init.d/network restart").toString());
		writer.flush();
		writer.close();
		// The bundle is started again only through timer(), so without a bound Timer it stays
		// stopped.
		if(timer != null)
			//restart the UPNP stack after 30 seconds
			timer.addNotifyListener(this, 5, 0, 30000, 1);
	}
	
	/**
	 * True when there is no current value or any of the four parts differs; for example,
	 * [192,168,1,2] against [192,168,1,3] differs at index 3.
	 */
	private boolean notEquals(int[] host, int[] address) {
		return host == null || host[0] != address[0] || host[1] != address[1] || host[2] != address[2] || host[3] != address[3];
	}

	/**
	 * Reacts only to id 1 and clears upnp even when start fails, so the next save looks up and
	 * stops the bundle afresh.
	 */
	public void timer(int timerId) {
		if(timerId == 1){//restart the UPnP stack
			if(upnp != null){
				try {
					upnp.start();
				} catch (BundleException e) {
					log.error(new StringBuffer().append("[Network Service] Cannot start the UPnP Stack: ").
							append(e.toString()).toString(), e);
				}
			}
			upnp = null;
		}
	}

	public void serviceChanged(ServiceEvent event) {
		ServiceReference ref = event.getServiceReference();
		switch(event.getType()){
		case ServiceEvent.REGISTERED:
			// An existing binding is kept, so a second Timer that registers later is ignored.
			if(timerRef != null && timer != null)
				return;
			timerRef = ref;
			timer = (Timer)bc.getService(timerRef);
			break;
		case ServiceEvent.UNREGISTERING:
			// Only the bound reference is released; if another Timer unregisters, the current
			// binding is left as it is.
			if(timerRef != null && timerRef.equals(ref)){
				timer.removeListener(this, 0);
				timer.removeListener(this, 1);
				timer = null;
				bc.ungetService(timerRef);
				timerRef = null;
			}
		}
		
	}
	  /**
	   * Turns ClassNotFoundException into NoClassDefFoundError, so start() and saveSettings need
	   * no checked handling for it.
	   */
	  static Class classForName(String className) {
	    try {
	      return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	      throw new NoClassDefFoundError(e.getMessage());
	    }
	  }
}
