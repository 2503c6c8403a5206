/*
 * A background thread repeatedly multicasts a UDP datagram holding an HTTP URL that points at this
 * host's "/export/" path, then sleeps for Settings.INTERVAL seconds. The constructor starts the
 * thread at once. destroy clears the running flag and interrupts the sleep, so the loop ends and
 * the socket is closed. changedInterval also interrupts the sleep, so the next wait reads the
 * interval again.
 */
package com.branemex.xgw2000.impl.homebus.export;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

public class MulticastServer implements Runnable {

	public static final String MCAST_ADDR = "224.255.68.138";
	public static final int MCAST_PORT = 1609;
	
	/**
	 * Volatile because destroy writes it from another thread while the loop in run reads it.
	 */
	private volatile boolean running = true;
	private volatile BundleContext bc;
	private Thread thread;
	private MulticastSocket socket = null;
	
	/**
	 * MulticastServer constructor. Initializes the server and starts the 
	 * multicasting thread.
	 */
	public MulticastServer(BundleContext bc) throws Exception {
		super();
		this.bc = bc;
		this.thread = new Thread(this, "Homebus Multicast Server");
		this.thread.start();
	}

	public void run() {
		try {
			InetAddress address = InetAddress.getByName(MCAST_ADDR);
			this.socket = new MulticastSocket();
			dump("Multicast server started on port: " + MCAST_PORT + ", group: " + address);
			this.socket.setTimeToLive(Settings.TIME_TO_LIVE); 
			dump("New Time-To-Live: " + this.socket.getTimeToLive());
			
			byte[] data = null;
			while (running) {
				try {
					try {
					String url = new StringBuffer().append("http://").append(getLocalHost()).append("/export/").toString();
					data = url.getBytes();
					DatagramPacket packet = new DatagramPacket(data, url.length(), address, MCAST_PORT);
					this.socket.send(packet);
					} catch (IOException ioe) {
						dump("Multicast send failed: ");
						ioe.printStackTrace();
					}
					dump("waiting for " + Settings.INTERVAL + "s");
					// An interrupt from destroy or changedInterval lands in the catch below, and
					// the loop then checks running again.
					Thread.sleep(Settings.INTERVAL.intValue() * 1000);
				} catch (InterruptedException e) {
					//interrupt or switch thread
				}
			}
		} catch (IOException e) {
			dump("Multicast server exception: ");
			e.printStackTrace();
		}
		dump("Multicast server stopped");
		// The socket is null here if creating it failed.
		if(socket != null) {
			this.socket.close();
		}
	}

	private String getLocalHost() throws UnknownHostException {
		// This is the fallback value, used when every resolved address is one of the two excluded
		// below.
		String host = InetAddress.getLocalHost().getHostAddress(); 
		InetAddress local = InetAddress.getLocalHost();
		InetAddress[] locals = InetAddress.getAllByName(local.getHostName());
		//exclude local host addresses
		for (int i = 0; i < locals.length; i++) {
			String tmpAddr = locals[i].getHostAddress();
			// The first address that is not excluded is used.
			if (!tmpAddr.equals("127.0.0.1") && !tmpAddr.equals("192.168.10.90")) {
				host = tmpAddr;
				break;
			}
		}
		
		//append the gateway port if possible		
		BundleContext ctx = bc;
		ServiceReference servRef = ctx != null ? ctx.getServiceReference(HttpService.class.getName()) : null;
		if (servRef != null) {
			Object port = servRef.getProperty("openPort");
			if (port != null) 
				host = new StringBuffer().append(host).append(':').append(port.toString()).toString();
		}
		return host;
	}

	public void destroy() {
		this.running = false;
		this.thread.interrupt();
		bc = null;
	}

	protected void setTTL(int ttl) {
		try {
			this.socket.setTimeToLive(ttl);
			dump("Changed Time-To-Live: " + this.socket.getTimeToLive());
		} catch (IOException e) {
			dump("cannot change multicast socket time to live:");
			e.printStackTrace();
		}
	}
	
	/**
	 * Wakes the multicast thread so the new interval takes effect.
	 */
	public void changedInterval() {
		dump("changed time interval for multicast messages");
		this.thread.interrupt();
	}
	
	/*********************************************************
	 * Logging methods
	 *********************************************************/
	public static void dump(String message) {
		Settings.dump(message);
	}
}
