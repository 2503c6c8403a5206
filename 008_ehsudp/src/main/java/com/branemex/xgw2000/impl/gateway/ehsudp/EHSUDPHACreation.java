package com.branemex.xgw2000.impl.gateway.ehsudp;

public class EHSUDPHACreation implements Runnable {
  /* The broadcast server */
  private EHSUDPBroadcastServer broadcast;
  /* The connection manager */
  private EHSUDPConnectionManagerImpl conMan;
  /* The HA that will be detected */
  int currentHA = 0;
  /* Indicates whether the HA generation procedure must restart */
  volatile boolean restart = false;
  /* Indicates whether the HA generation is running */
  private volatile boolean running;

  /**
   * Constructs a new house address creation instance.
   *
   * @param conMan the connection manager that created this instance
   * @param broadcast the broadcast server
   */
  public EHSUDPHACreation(final EHSUDPConnectionManagerImpl conMan, final EHSUDPBroadcastServer broadcast) {
    this.broadcast = broadcast;
    this.conMan = conMan;
  }

  public void run() {
    EHSUDPActivator.info("[HA Generator] Starting house address generation...");
    byte[] data = new byte[8];
    data[0] = 0x02;
    data[1] = 0x00;
    data[2] = 0x00;
    data[3] = 0x00;
    data[4] = (byte) 0xff;
    data[5] = 0x02;
    // Big-endian split of the 16-bit house address: 0x1A2B gives data[6] = 0x1A and data[7] =
    // 0x2B.
    data[6] = (byte) ((currentHA & 0xff00) >> 8 & 0xff);
    data[7] = (byte) (currentHA & 0xff);
    int cnt = 0;
    while (cnt < EHSUDPConfiguration.haCheckCount) {
      if (!running) {
        return;
      }
      // reset() only sets this flag, so the running loop reloads the address bytes and restarts
      // the count, giving a new address the full haCheckCount rounds.
      if (restart) {
        cnt = 0;
        data[6] = (byte) ((currentHA & 0xff00) >> 8 & 0xff);
        data[7] = (byte) (currentHA & 0xff);
        restart = false;
      }
      try {
        broadcast.sendMessage(data);
      } catch (Throwable e) {
        EHSUDPActivator.error("Cannot send the HA creation message: " + e.toString(), e);
      }
      synchronized (this) {
        try {
          // stop() does not notify, so a stop takes effect only after the current wait ends.
          wait(EHSUDPConfiguration.haCheckTimeOut);
        } catch (Exception e) {
        }
        cnt++;
      }
    }
    // A creator that was stopped (or replaced) during its last wait hands on no address.
    if (conMan.haCreator != this) {
      return;
    }
    EHSUDPActivator.info("[HA Generator] House address generation is finished. House Address is "
               + Integer.toString(currentHA, 0x10).toUpperCase());
    // Reached only when every check round ran without a stop.
    conMan.haCreated(currentHA);
  }

  /**
   * Starts the HA generation thread.
   */
  public void start() {
    running = true;
    Thread t = new Thread(this, "[EHS via UDP] House Address Creation Thread");
    t.start();
  }

  /**
   * Generates a new House Address.
   */
  protected void generateHA() {
    // Keeps the low 16 bits of millis / 17: 1,700,000 ms gives 100000 = 0x186A0, masked to 0x86A0.
    currentHA = ((int) (System.currentTimeMillis() / 0x11)) & 0xffff;
  }

  /**
   * Resets the HA creation thread. All detections will start from zero.
   */
  protected void reset() {
    restart = true;
  }

  /**
   * Stops the HA creation thread.
   */
  protected void stop() {
    running = false;
  }
}
