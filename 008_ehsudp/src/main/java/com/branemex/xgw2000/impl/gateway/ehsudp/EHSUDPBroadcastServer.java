package com.branemex.xgw2000.impl.gateway.ehsudp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The broadcast server. It receives and sends UDP broadcast frames.
 */
public class EHSUDPBroadcastServer implements Runnable
{
  /**
   * The buffer to read the frames.
   */
  private byte[] buffer = new byte[1024];

  /**
   * The frame receiver.
   */
  private EHSUDPFrameManager frameManager;

  /**
   * The broadcast socket.
   */
  private DatagramSocket broadcastSocket;

  /**
   * The broadcast packet
   */
  private DatagramPacket commPacket;

  /**
   * The thread is running.
   */
  private boolean running = false;

  /** The receive thread. */
  private Thread thread;

  /**
   * Constructs the server.
   */
  public EHSUDPBroadcastServer(EHSUDPFrameManager frameManager)
  {
    this.frameManager = frameManager;
  }

  /**
   * Starts the server.
   */
  protected void start() throws Exception
  {
    // An IOException is only logged and not rethrown, so no receive thread runs after a failed
    // start.
    try
    {
      // One packet and buffer are reused for every receive. Datagrams longer than 1024 bytes are
      // truncated.
      commPacket = new DatagramPacket(buffer, buffer.length); // create a frame packet (base buffer) for receiving
                                                              // bytes
      // The system property branemex.ehsudp.bind names the local address to bind (default: all).
      String bind = System.getProperty("branemex.ehsudp.bind");
      broadcastSocket = new DatagramSocket(EHSUDPConfiguration.port, bind == null ? null : InetAddress.getByName(bind)); // create the broadcast socket
      running = true;

      // create the thread
      running = true;
      (thread = new Thread(this, "[EHS via UDP] Broadcast Server")).start();
    }
    catch (IOException e)
    {
      EHSUDPActivator.error("[Broadcast Server] Cannot open the broadcast socket: " + e.toString(), e);
    }
  }

  /**
   * Stops the server.
   */
  public void stop()
  {
    try
    {
      running = false;
      // Closing the socket unblocks the pending receive in run, which then throws and finds
      // running false.
      broadcastSocket.close();
      // The port is free only once the receive thread has left the closed socket; a restart
      // binds it again at once.
      thread.join(1000);
    }
    catch (Throwable t)
    {
      EHSUDPActivator.error("[Broadcast Server] Cannot stop the broadcast socket: " + t.toString(), t);
    }
  }

  /**
   * Returns <code>true</code> if the server is running and <code>false</code> when is stopped.
   * 
   * @return server running status
   */
  public boolean isRunning()
  {
    return running;
  }

  public void run()
  {
    String address = null;

    while (running)
    {
      try
      {
        // receive shrinks the packet length to the last datagram. Restoring it before each receive
        // keeps later, longer datagrams from being cut to that size, also after a skipped one.
        commPacket.setLength(1024);
        // receive message
        broadcastSocket.receive(commPacket);

        // get messages's origin
        InetAddress inetaddress = commPacket.getAddress();
        if (inetaddress == null)
        {
          continue;
        }

        // prepare message structure
        address = inetaddress.getHostAddress();
        // The data is copied because the next receive overwrites the shared buffer.
        byte[] data = new byte[commPacket.getLength()];
        System.arraycopy(commPacket.getData(), 0, data, 0, data.length);

        // exclude message sent by one of the controlled hosts
        if (EHSUDPFrameManager.checkLocalAddress(address))
        {
          continue;
        }

        // process frame
        if (EHSUDPConfiguration.debug)
          EHSUDPActivator.debug("[Broadcast Server] Data received from adddress " + address + ":["
              + EHSUDPUtils.byteArrayToString(data) + ']');
        frameManager.frameReceived(address, data);
      }
      catch (Throwable t)
      {
        // Exceptions after stop come from the closed socket and are not logged.
        if (running)
        {
          EHSUDPActivator.error("[Broadcast Server] Exception during reading of the broadcast socket.", t);
        }
      }
    }
  }

  private InetAddress broad = null;
  DatagramPacket sendPacket;
  private Object sync = new Object();

  /**
   * Broadcast message.
   * 
   * @exception IOException
   *              if the broadcast packet cannot be send
   */
  public void sendMessage(byte data[]) throws IOException
  {
    if (broad == null)
      // The system property branemex.ehsudp.broadcast can point the broadcasts elsewhere.
      broad = InetAddress.getByName(System.getProperty("branemex.ehsudp.broadcast", "255.255.255.255"));

    // Send a broadcast packet using the broadcast socket
    final DatagramSocket socket = broadcastSocket;
    if (socket == null)
    {
      throw new IOException("[EHS via UDP] Broadcast Connection Closed!");
    }

    // sendPacket is shared, so setting its data and sending happen under one lock.
    synchronized (sync)
    {
      if (sendPacket == null)
      {
        byte buffer[] = new byte[512];
        sendPacket = new DatagramPacket(buffer, buffer.length);
        sendPacket.setAddress(broad);
        sendPacket.setPort(EHSUDPConfiguration.port);
      }
      if (EHSUDPConfiguration.debug)
        EHSUDPActivator.debug("[Broadcast Server] Data broadcast sending: " + EHSUDPUtils.byteArrayToString(data));

      // The packet refers to the caller's array, which replaces the initial 512-byte buffer.
      sendPacket.setData(data, 0, data.length);
      sendPacket.setLength(data.length);
      socket.send(sendPacket);
    }

  }

  /**
   * Sends the given packet using the broadcast socket.
   * 
   * @exception IOException
   *              if the packet cannot be send
   */
  public void sendPacket(DatagramPacket packet) throws IOException
  {
    // Send a packet using the broadcast socket
    final DatagramSocket socket = broadcastSocket;
    if (socket == null)
    {
      throw new IOException("[EHS via UDP] Broadcast Connection Closed!");
    }
    socket.send(packet);
  }

}
