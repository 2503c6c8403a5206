/*
 * Static helpers that format dotted IPv4 addresses, parse and range-check them, and validate host
 * names. parseIPAddress splits the text and then calls checkIPAdress. checkIPAdress uses
 * ipToString to build its error messages. Every failure is reported as IllegalArgumentException.
 */
package com.branemex.xgw2000.services.common.network;

import java.util.StringTokenizer;

public final class NetworkUtils {

	private NetworkUtils() {
	}

	public static final String ipToString(int[] address) {
		if (address == null)
			return "";
		StringBuffer b = new StringBuffer(16);

		for (int i = 0; i < address.length; i++) {
			b.append(address[i]);
			if (i < address.length - 1)
				b.append('.');
		}

		return b.toString();
	}

	/**
	 * Needs exactly four values. The first must be 1..255, or 0..255 when checking a subnet mask,
	 * so {0, 0, 0, 0} passes only as a mask. The other three must be 0..255.
	 */
	public static final void checkIPAdress(int[] address, boolean subnetmask)
			throws IllegalArgumentException {
		if (address == null || address.length != 4)
			throw new IllegalArgumentException("Incorrect IP Address - ["
					+ ipToString(address) + ']');

		if (address[0] > 255 || address[0] < (subnetmask ? 0 : 1))
			throw new IllegalArgumentException("Incorrect IP Address - ["
					+ ipToString(address) + ']');

		for (int i = 1; i < address.length; i++)
			if (address[i] > 255 || address[i] < 0)
				throw new IllegalArgumentException("Incorrect IP Address - ["
						+ ipToString(address) + ']');

	}

	public static final int[] parseIPAddress(String address,
			boolean subnetmask) {
		StringTokenizer tokens = new StringTokenizer(address, ".");

		// StringTokenizer skips empty parts, so "1..2.3.4" still counts four tokens.
		int count = tokens.countTokens();
		if (count != 4)
			throw new IllegalArgumentException("Incorrect IP Address: "
					+ address);

		int[] toReturn = new int[4];

		for (int i = 0; i < 4; i++) {
			String tmp = tokens.nextToken().trim();
			// Non-numeric parts throw NumberFormatException, which is a subclass of
			// IllegalArgumentException.
			toReturn[i] = Integer.parseInt(tmp);
		}

		checkIPAdress(toReturn, subnetmask);
		return toReturn;
	}
	
	
	
	public static final void checkHostName(String name)
    throws IllegalArgumentException {

		// Null, empty or blank names fail before the symbol loop runs.
		if (name == null || name.trim().length() == 0)
			throw new IllegalArgumentException("Invalid host name - " + name);
	
		name = name.trim();
		
		// Only the trimmed name is checked and nothing is returned. "my-host1" passes and
		// "my_host" fails.
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (! ((ch >= 'a' && ch <= 'z')
				|| (ch >= 'A' && ch <= 'Z')
				|| (ch >= '0' && ch <= '9')
				|| ch == '0'
				|| ch == '-' )
			)
				throw new IllegalArgumentException("Incorrect host name symbols - " + name);
		}
		
	}
}
