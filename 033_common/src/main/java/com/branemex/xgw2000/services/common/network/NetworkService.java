/*
 * Reads and changes a device's network settings: DHCP on or off, addresses, masks and gateway as
 * int arrays of octets, DNS servers as an array of such arrays, and the host and friendly names.
 * Each setter declares IllegalArgumentException for bad input. setNetworkProperties takes every
 * setting in one call. The string constants name the settings.
 */
package com.branemex.xgw2000.services.common.network;

import java.util.Map;

public interface NetworkService {
	
	final static String DHCP = "DHCP";
	
	final static String FRIENDLY_NAME = "FRIENDLY_NAME";
	
	final static String HOST = "HOST";
	
	final static String IP = "IP";
	
	final static String MASK = "MASK";
	
	final static String GW = "GW";

	/**
	 * Returns the MAC address
	 */
	String getMACAddress();

	/**
	 * Returns true if the DHCP is enabled
	 */
	boolean isDHCPEnabled();

	/**
	 * Enable or disable the DHCP
	 */
	void setDHCPEnabled(boolean value);
	
	/**
	 * Returns the base IP address as four octets
	 */
	int[] getBaseIPAddress();
	
	int[] getBaseSubnetMask();
	
	int[] getIPAddress();

	int[] getRealIPAddress();

	/**
	 * NetworkUtils.checkIPAdress and checkHostName raise this same exception type, for arrays that
	 * are not four values in 0..255 and for host names with other symbols than letters, digits or
	 * hyphens.
	 */
	void setIPAddress(int[] address) throws java.lang.IllegalArgumentException;

	int[] getSubnetMask();

	void setSubnetMask(int[] address) throws java.lang.IllegalArgumentException;

	int[] getDefaultGateway();

	void setDefaultGateway(int[] address)
			throws java.lang.IllegalArgumentException;

	int[][] getDNSEntries();

	void setDNSEntries(int[][] dns) throws java.lang.IllegalArgumentException;

	String getHostName();
	
	void setHostName(String hostName) throws java.lang.IllegalArgumentException;
	
	public String getFriendlyName();
	
	public void setFriendlyName(String friendlyName);
	
	public Map getRuntimeNetworkInfo();
	
	public void setNetworkProperties(boolean dhcpState, String host_name, String friendly_name,
									 int[] ip, int[] mask, int[] gw, int[][] dns) throws IllegalArgumentException;

}
