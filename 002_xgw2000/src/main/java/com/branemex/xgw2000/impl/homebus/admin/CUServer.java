/*
 * Sends short text events as UDP datagrams to a multicast group, whose address comes from a system
 * property with a fixed default, on a fixed port. The constructor builds one reusable packet aimed
 * at that group and opens a multicast socket with the TTL from Settings. Failing to resolve the
 * group or open the socket becomes an IllegalStateException. sendData swaps its message into the
 * shared packet and sends it, and does nothing while event sending is off in Settings. destroy
 * closes the socket.
 */
package com.branemex.xgw2000.impl.homebus.admin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import org.osgi.framework.BundleContext;

/**
 * Creates a Multicast server and broadcasts all events. 
 */
public class CUServer {

	/**
	 * Read once, when the class loads, so the group must be set as a system property before first
	 * use.
	 */
	public final static String MCAST_ADDR = System.getProperty("branemex.homebus.events.group", "239.255.68.139");
	public final static int MCAST_PORT = 2810;
	private boolean running = true;
	
	private BundleContext bc = null;

	
	private MulticastSocket socket = null;	
	private DatagramPacket packet;	
	
	public CUServer(BundleContext bc) throws Exception {
		this.bc = bc;
		initSocket();
	}

	private void initSocket() {
		// Only a starting buffer: sendData replaces it with each message's own bytes, so messages
		// are not capped at 1024 bytes.
		byte[] data = new byte[1024];
		InetAddress group = null;
		try {
			group = InetAddress.getByName(MCAST_ADDR);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			throw new IllegalStateException("cannot resolve multicast group: " + MCAST_ADDR, e1);
		}
		packet = new DatagramPacket(data, data.length, group, MCAST_PORT);

		// UDP Multicast server implementation
		try {
			// A MulticastSocket made with no arguments binds to any free local port and joins no
			// group, so it is used only for sending.
			socket = new MulticastSocket();
			socket.setTimeToLive(Settings.TIME_TO_LIVE);
			dump("New Time-To-Live: " + socket.getTimeToLive());
			dump("Multicast server started on port: " + MCAST_PORT + ", group: " + group);
		} catch (IOException e) {
			e.printStackTrace();
			// Guards the case where the constructor itself threw, leaving socket null.
			if (socket != null) {
				socket.close();
				socket = null;
			}
			throw new IllegalStateException("cannot start multicast server", e);
		}		
	}
	
    public void destroy() {
        //just in case
        this.running = false;
        
        this.bc = null;
        
        //finally close the socket!
        this.socket.close();
    }
 
	protected void sendData(String toSend) {
		if(!Settings.SEND_EVENTS) {
			// event broadcast is off, return at start !
			return;
		}
		// Converts with the platform default charset.
		byte[] data = toSend.getBytes();
		packet.setData(data, 0, data.length);
		try {
			// A send failure is printed and swallowed, so callers never learn that an event was
			// lost.
			socket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Customize the TTL for a change of sight range of the events 
	 */
	protected void setTTL(int ttl) {
		try {
			// MulticastSocket rejects values outside 0 to 255 with an IllegalArgumentException,
			// which this catch does not handle.
			socket.setTimeToLive(ttl);
			dump("Changed Time-To-Live: " + socket.getTimeToLive());
		} catch (IOException e) {
			dump("cannot change multicast socket time to live:");
			e.printStackTrace();
		}
	}
	
	public static void dump(String message) {
		Settings.dump(message);
	}

}
