/*
 * Repeatedly sends a UDP multicast beacon that carries an HTTP URL for this host's /homebus/ path,
 * so clients on the network can find the gateway. The constructor starts a background thread that
 * opens the socket, applies the TTL from Settings, then loops: send one beacon, sleep
 * Settings.INTERVAL seconds, repeat. Interrupting the thread wakes it early, either to stop, after
 * destroy clears the running flag, or to pick up a new interval, after changedInterval. Settings
 * calls setTTL and changedInterval when its configuration changes, so Settings.TIME_TO_LIVE and
 * Settings.INTERVAL must be set before this server is created.
 */
package com.branemex.xgw2000.impl.homebus.admin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class MulticastServer implements Runnable {

    /**
     * Read once when the class loads; the system property branemex.homebus.beacon.group overrides
     * the built-in group address.
     */
    public static final String MCAST_ADDR = System.getProperty("branemex.homebus.beacon.group", "239.255.68.138");
    public static final int MCAST_PORT = 1609;
    /**
     * Volatile so the loop thread sees the false written by destroy from another thread.
     */
    private volatile boolean running = true;
    /**
     * Cleared by destroy; getLocalHost copies it into a local once, so the null check and the
     * lookup use the same value.
     */
    private volatile BundleContext bc;
    private Thread thread;
    private MulticastSocket socket = null;

    public MulticastServer(BundleContext bc) throws Exception {
        this.bc = bc;
        thread = new Thread(this, "Homebus Multicast Server");
        thread.start();
    }

    public void run() {
        try {
            InetAddress group = InetAddress.getByName(MCAST_ADDR);
            // The socket is only used for sending, so it is never bound to the port or joined to
            // the group.
            socket = new MulticastSocket();

            dump("Multicast server started on port: " + MCAST_PORT + ", group: " + group);

            socket.setTimeToLive(Settings.TIME_TO_LIVE.intValue());
		
            dump("New Time-To-Live: " + socket.getTimeToLive());

            byte[] buf = null;
            while (running) {
                try {
                    try {
                    String urlPort = "http://" + getLocalHost() + "/homebus/";

                    buf = urlPort.getBytes();
                    DatagramPacket pack = new DatagramPacket(buf, urlPort.length(), group, MCAST_PORT);
                    socket.send(pack);
                    } catch (IOException ioe) {
                        dump("Multicast send failed: ");
                        ioe.printStackTrace();
                    }

                    dump("waiting for " + Settings.INTERVAL + "s");

                    // INTERVAL is in seconds and is read fresh on each pass, e.g. 60 becomes a
                    // 60000 ms sleep.
                    Thread.sleep(Settings.INTERVAL.intValue() * 1000);

                } catch (InterruptedException ie) {
                    //interrupt by destroy()
                    //or when the wait time changes
                }
            } 
        } catch (IOException ex) {
            // Only failures outside the loop, resolving the group or creating or configuring the
            // socket, end the thread here.
            dump("Multicast server exception: ");
            ex.printStackTrace();
        }

        dump("Multicast server stopped");
        // The socket is still null if creating it failed.
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * Picks the first address of the local host name that is not in the skip list, which includes
     * the loopback address. If every address is skipped, it falls back to
     * InetAddress.getLocalHost(). It then appends ":" plus the HttpService's "openPort" property
     * when that service and property exist.
     */
    private String getLocalHost() throws UnknownHostException {
        String addstr = InetAddress.getLocalHost().getHostAddress();
        InetAddress me = InetAddress.getLocalHost();
        InetAddress[] addrs = InetAddress.getAllByName( me.getHostName() );
        for ( int i = 0; i < addrs.length; i++ ) {
            String tmpAddr = addrs[i].getHostAddress();
            if(tmpAddr.equals("127.0.0.1") || tmpAddr.equals("192.168.10.90"))
                continue;
            addstr = tmpAddr;
            break;
        }
        // Open port
        BundleContext ctx = bc;
        // The HttpService class is loaded on first use and cached in the static field; after
        // destroy, bc is null and no port is appended.
        ServiceReference servRef = ctx == null ? null : ctx.getServiceReference((httpServiceClass == null ? (httpServiceClass = loadClass("org.osgi.service.http.HttpService")) : httpServiceClass).getName());
        if (servRef != null) {
            Object port = servRef.getProperty("openPort");
            if (port != null) {
                addstr += ':' + port.toString();
            }
        }
        return addstr;
    }

    /**
     * running is cleared before the interrupt so the woken loop exits instead of sending another
     * beacon.
     */
    public void destroy() {
        running = false;
        thread.interrupt();
        bc = null;
    }

    /**
     * Called by Settings.updated when the configured ttl changes.
     */
    protected void setTTL(int i) {
        try {
            socket.setTimeToLive(i);
            dump("Changed Time-To-Live: " + socket.getTimeToLive());

        } catch (IOException ex) {
            dump("cannot change multicast socket time to live:");
            ex.printStackTrace();
        }
    }

    /**
     * The interrupt cuts the current sleep short, so a beacon goes out at once and the next sleep
     * uses the new Settings.INTERVAL.
     */
    public void changedInterval() {
        dump("changed time interval for multicast messages");
        thread.interrupt();
    }

    public static void dump(String str) {
        Settings.dump(str);
    }

static Class httpServiceClass;

/**
 * Turns a missing class into NoClassDefFoundError, so callers need no checked-exception handling.
 */
static Class loadClass(String name)
{
	try
	{
		return Class.forName(name);
	}
	catch(ClassNotFoundException e)
	{
		throw new NoClassDefFoundError(e.getMessage());
	}
}

}
