/*
 * Sends short text notices as UDP datagrams to a fixed multicast group and port, reusing one
 * packet and one socket. The socket only sends and never joins the group. Its time-to-live starts
 * from Settings and can be changed later through setTTL. Sending is skipped entirely while
 * Settings.SEND_EVENTS is false.
 */
package com.branemex.xgw2000.impl.homebus.export;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import org.osgi.framework.BundleContext;

public class CUServer {

  public static final String MCAST_ADDR = "224.255.68.139";

  public static final int MCAST_PORT = 2810;

  private boolean running = true;

  private BundleContext bc;

  private MulticastSocket socket = null;

  private DatagramPacket packet;

  public CUServer(BundleContext bc) throws Exception {
    this.bc = bc;

    initSocket();
  }

  private void initSocket() {
    byte[] data = new byte[1024];
    InetAddress address = null;

    try {
      // If the lookup fails, the exception is printed and address stays null for the packet.
      address = InetAddress.getByName(MCAST_ADDR);
    }
    catch (UnknownHostException e) {
      e.printStackTrace();
    }

    packet = new DatagramPacket(data, data.length, address, MCAST_PORT);

    try {
      socket = new MulticastSocket();
      socket.setTimeToLive(Settings.TIME_TO_LIVE);
      dump("New Time-To-Live: " + socket.getTimeToLive());
      dump("Multicast server started on port: " + MCAST_PORT + ", group: " + address);
    }
    catch (IOException e) {
      // Closes a partly created socket, then throws IllegalStateException, which makes the
      // constructor, and therefore bundle start, fail.
      if (socket != null) {
        socket.close();
      }
      throw new IllegalStateException("cannot create multicast socket", e);
    }
  }

  public void destroy() {
    running = false;
    bc = null;
    socket.close();
  }

  protected void sendData(String toSend) {
    if (!Settings.SEND_EVENTS) {
      return;
    }
    // getBytes uses the platform default charset, and the shared packet's buffer is replaced by
    // this array on each call.
    byte[] data = toSend.getBytes();
    packet.setData(data, 0, data.length);
    try {
      socket.send(packet);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  protected void setTTL(int ttl) {
    try {
      socket.setTimeToLive(ttl);
      dump("Changed Time-To-Live: " + socket.getTimeToLive());
    }
    catch (IOException e) {
      dump("cannot change multicast socket time to live:");
      e.printStackTrace();
    }
  }

  public static void dump(String message) {
    Settings.dump(message);
  }

}
