package com.branemex.xgw2000.gateway.remote;

import java.util.Map;

/**
 * This interface is used for controlling the network of the gateway.
 */
public interface XGWNetwork {
  /**
   * Returns the Mac Address Property.
   * @return The value of the Mac Address Property.
   */
  String getMACAddress();

  /**
   * Returns the property DHCP enabled, which is used for checking whether the DHCP is enabled.
   * @return the property DHCP enabled.
   */
  boolean isDHCPEnabled();

  /**
   * Enables DHCP property.
   * @param enable indicates whether the DHCP should be enabled or disabled.
   */
  void setDHCPEnabled(boolean enable);

  /**
   * Returns the IP address that is used as a basis for generating the friendly name.
   * @return The basis IP address.
   */
  int[] getBaseIPAddress();

  /**
   * Returns the subnet mask that is used as a basis for generating the friendly name.
   * @return The basis subnet mask.
   */
  int[] getBaseSubnetMask();

  /**
   * Returns the IP address.
   * @return the current IP address.
   */
  int[] getIPAddress();

  /**
   * Returns the IP address.
   * @return the current IP address.
   * If DHCP is enabled, checks in the interfaces for an IP address.
   */
  int[] getRealIPAddress();

  /**
   * Sets the IP address Property.
   * @param address in bytes.
   * @throws IllegalArgumentException if the IP Address is wrong or if DHCP is enabled.
   */
  void setIPAddress(int[] address) throws IllegalArgumentException;

  /**
   * Returns the Subnet Mask.
   * @return The Subnet Mask.
   */
  int[] getSubnetMask();

  /**
   * Sets the Subnet Mask Property.
   * @param subnetMask in bytes.
   * @throws IllegalArgumentException If the Subnet Mask is wrong or if DHCP is enabled.
   */
  void setSubnetMask(int[] subnetMask) throws IllegalArgumentException;

  /**
   * Returns the Default Gateway that in bytes.
   * @return the Default Gateway.
   */
  int[] getDefaultGateway();

  /**
   * Sets the Default Gateway Property.
   * @param defaultGateway in bytes.
   * @throws IllegalArgumentException if the Default Gateway is wrong or if DHCP is enabled.
   */
  void setDefaultGateway(int[] defaultGateway) throws IllegalArgumentException;

  /**
   * Returns the DNS Entries, which contain four values in bytes.
   * @return the DNS Entries matrix.
   */
  int[][] getDNSEntries();

  /**
   * Sets DNS Entries property.
   * @param dnsEntries DNS entries in bytes.
   * @throws IllegalArgumentException If the DNS Entries are wrong or if DHCP is enabled.
   */
  void setDNSEntries(int[][] dnsEntries) throws IllegalArgumentException;

  /**
   * Returns the Host Name.
   * @return the Host Name
   */
  String getHostName();

  /**
   * Sets the Host Name Property.
   * @param hostName the Host Name.
   * @throws IllegalArgumentException if the Host Name has a wrong format.
   */
  void setHostName(String hostName) throws IllegalArgumentException;

  /**
   * Returns the Friendly Name.
   * @return the Friendly Name.
   */
  String getFriendlyName();

  /**
   * Sets Friendly Name property.
   * @param friendlyName the new Friendly Name.
   */
  void setFriendlyName(String friendlyName);

  /**
   * Sets the network properties to the network properties architecture.
   * @param DHCPEnabled whether DHCP is enabled.
   * @param hostName the hostname of the gateway.
   * @param friendlyName the friendlyName of the gateway.
   * @param IPAddress the ip address in bytes.
   * @param subnetMask the subnet Mask in bytes.
   * @param defaultGateway the default Gateway in bytes.
   * @param DNSEntriesaer the DNS Entries arrays in bytes.
   * @throws IllegalArgumentException if any parameter has wrong format.
   */
  void setNetworkProperties(boolean DHCPEnabled,
                            String hostName,
                            String friendlyName,
                            int[] IPAddress,
                            int[] subnetMask,
                            int[] defaultGateway,
                            int[][] DNSEntriesaer) throws IllegalArgumentException;

  /**
   * Returns network properties from architecture.
   * @return the network properties.
   */
  Map getNetworkProperties();

  /**
   * Returns the runtime network information.
   * @return the network properties actually used for networking.
   */
  Map getRuntimeNetworkInfo();

  /**
   * Returns the interface networks status.
   * @return the statuses.
   */
  Map[] getNetworkStatus();
}
