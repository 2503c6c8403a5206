// Stands in for a home appliance on the EHS-over-UDP bus (the device side, not part of the repo).
package stubs.appliance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * A UDP peer that announces itself to 008 (connection start, sent again every half second until
 * the gateway confirms it, as an appliance that stays on the bus does), answers the basic (0x0E8D) and
 * extended (0x0E8C) identification reads with the bytes it is given, records every frame it
 * receives and sends the EHS frames it is given. It binds its own loopback address (default
 * 127.0.0.2, since 008 drops frames from the gateway host's own addresses) on the gateway's port.
 */
public class Appliance implements Runnable
{
	private final DatagramSocket socket;
	private final InetSocketAddress gateway;
	private final byte[] mac;
	private final int dd;
	private final byte[] basicId;
	private final byte[] extId;
	private final List frames = new ArrayList();
	private int houseAddress = -1;
	private int session;
	/** The connection start that is sent again until the confirmation comes, or null. */
	private volatile byte[] announcement;

	public Appliance(String address, String gatewayAddress, int port, int dd, byte[] mac, byte[] basicId, byte[] extId)
		throws IOException
	{
		this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), port));
		this.gateway = new InetSocketAddress(InetAddress.getByName(gatewayAddress), port);
		this.dd = dd;
		this.mac = mac;
		this.basicId = basicId;
		this.extId = extId;
		socket.setSoTimeout(500);
		Thread t = new Thread(this, "Appliance " + address);
		t.setDaemon(true);
		t.start();
	}

	/** Sends the management frame "connection start": descriptor at 10-11, MAC at 13-24. */
	public void connect() throws IOException
	{
		byte[] f = new byte[25];
		f[0] = 0x02;
		f[4] = 0x02;
		f[10] = (byte) (dd >> 8);
		f[11] = (byte) dd;
		System.arraycopy(mac, 0, f, 13, 12);
		announcement = f;
		send(f);
	}

	/** Sends the management frame "disconnect". */
	public void disconnect() throws IOException
	{
		announcement = null;
		send(new byte[] {0x02, 0x00, 0x00, 0x00, 0x03});
	}

	/** Sends an EHS frame: 01 HA 00 session topic service length data. */
	public void send(int topic, int service, byte[] data) throws IOException
	{
		send(frame(houseAddress, ++session, topic, service, data));
	}

	public static byte[] frame(int ha, int session, int topic, int service, byte[] data)
	{
		byte[] f = new byte[10 + data.length];
		f[0] = 0x01;
		f[1] = (byte) (ha >> 8);
		f[2] = (byte) ha;
		f[4] = (byte) (session >> 8);
		f[5] = (byte) session;
		f[6] = (byte) (topic >> 8);
		f[7] = (byte) topic;
		f[8] = (byte) service;
		f[9] = (byte) data.length;
		System.arraycopy(data, 0, f, 10, data.length);
		return f;
	}

	public void send(byte[] frame) throws IOException
	{
		socket.send(new DatagramPacket(frame, frame.length, gateway));
	}

	public synchronized int getHouseAddress()
	{
		return houseAddress;
	}

	/** The frames received so far, oldest first. */
	public synchronized byte[][] getFrames()
	{
		return (byte[][]) frames.toArray(new byte[frames.size()][]);
	}

	/**
	 * Waits until an EHS frame with the given topic arrives after the first <code>skip</code> such
	 * frames, and returns it, or null after the timeout.
	 */
	public synchronized byte[] awaitFrame(int topic, int skip, long timeout) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeout;
		while (true)
		{
			int seen = 0;
			for (int i = 0; i < frames.size(); i++)
			{
				byte[] f = (byte[]) frames.get(i);
				if (f.length >= 10 && f[0] == 0x01 && (((f[6] & 0xFF) << 8) | (f[7] & 0xFF)) == topic && seen++ == skip)
					return f;
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
	}

	public void close()
	{
		socket.close();
	}

	public void run()
	{
		byte[] buf = new byte[1024];
		while (!socket.isClosed())
		{
			try
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try
				{
					socket.receive(p);
				}
				catch (SocketTimeoutException e)
				{
					// Nothing came for half a second: an unconfirmed announcement goes out again.
					byte[] f = announcement;
					if (f != null)
						send(f);
					continue;
				}
				byte[] f = new byte[p.getLength()];
				System.arraycopy(buf, 0, f, 0, f.length);
				received(f);
			}
			catch (SocketException e)
			{
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void received(byte[] f) throws IOException
	{
		synchronized (this)
		{
			frames.add(f);
			// The confirmation 02 00 00 00 01 02 HAhi HAlo tells the house address.
			if (f.length == 8 && f[0] == 0x02 && f[4] == 0x01)
			{
				houseAddress = ((f[6] & 0xFF) << 8) | (f[7] & 0xFF);
				announcement = null;
			}
			notifyAll();
		}
		if (f.length < 10 || f[0] != 0x01)
			return;
		int topic = ((f[6] & 0xFF) << 8) | (f[7] & 0xFF);
		int ha = ((f[1] & 0xFF) << 8) | (f[2] & 0xFF);
		int ses = ((f[4] & 0xFF) << 8) | (f[5] & 0xFF);
		if (topic == 0x0E8D)
			send(frame(ha, ses, topic, f[8], basicId));
		else if (topic == 0x0E8C)
			send(frame(ha, ses, topic, f[8], extId));
	}

	static byte[] hex(String s)
	{
		s = s.replaceAll("[^0-9A-Fa-f]", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static String hex(byte[] b)
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < b.length; i++)
			s.append(i == 0 ? "" : " ").append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1));
		return s.toString();
	}

	/**
	 * Command line: <code>java -cp stubs/target/classes stubs.appliance.Appliance [address]
	 * [gateway] [port] [descriptor] [mac] [basicId] [extId]</code> (hex byte strings), then typed
	 * lines: <code>send &lt;topic&gt; &lt;service&gt; &lt;hex data&gt;</code>, <code>frames</code>,
	 * <code>connect</code>, <code>disconnect</code>, <code>quit</code>.
	 */
	public static void main(String[] args) throws Exception
	{
		String[] a = {"127.0.0.2", "127.0.0.1", "2000", "0x5E04", "0A1B2C3D4E5F000000000000", "00005E04000100", "0001002A04"};
		System.arraycopy(args, 0, a, 0, Math.min(args.length, a.length));
		Appliance app = new Appliance(a[0], a[1], Integer.parseInt(a[2]), Integer.decode(a[3]).intValue(), hex(a[4]), hex(a[5]), hex(a[6]));
		app.connect();
		System.out.println("appliance " + a[0] + " announced to " + a[1] + ":" + a[2]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");)
		{
			String[] w = line.trim().split("\\s+", 4);
			if (w[0].equals("send") && w.length >= 3)
				app.send(Integer.decode(w[1]).intValue(), Integer.decode(w[2]).intValue(), hex(w.length > 3 ? w[3] : ""));
			else if (w[0].equals("frames"))
			{
				byte[][] f = app.getFrames();
				for (int i = 0; i < f.length; i++)
					System.out.println(hex(f[i]));
			}
			else if (w[0].equals("connect"))
				app.connect();
			else if (w[0].equals("disconnect"))
				app.disconnect();
			else if (w[0].length() > 0)
				System.out.println("send <topic> <service> <hex data> | frames | connect | disconnect | quit");
			System.out.println("house address: " + Integer.toHexString(app.getHouseAddress()));
		}
		app.close();
	}
}
