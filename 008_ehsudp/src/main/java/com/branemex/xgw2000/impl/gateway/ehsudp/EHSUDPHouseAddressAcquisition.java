package com.branemex.xgw2000.impl.gateway.ehsudp;

import java.io.IOException;

/**
 * Acquires the house address by broadcasting HA distribution frames and collecting the replies. When all frames have
 * been sent, the last received HA is reported to the connection manager.
 *
 */
public class EHSUDPHouseAddressAcquisition implements Runnable {
  public static byte[] MNGM_HA_DISTRIBUTE_FRAME = {(byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xfe,
                                                   (byte) 0x00};
  private EHSUDPConnectionManagerImpl conMan;
  int receivedHA = -1;
  private boolean isRunning = false;

  /**
   * Creates a new house address acquisition instance..
   *
   * @param conMan the connection manager that created this instance
   */
  protected EHSUDPHouseAddressAcquisition(final EHSUDPConnectionManagerImpl conMan) {
    this.conMan = conMan;
  }

  /**
   * Starts the house address acquisition service.
   */
  protected void start() {
    isRunning = true;
    Thread thread = new Thread(this, "[EHS via UDP] House Address Acquisition Thread");
    thread.start();
  }

  /**
   * Broadcasts the HA distribution frame and reports the received HA when finished.
   */
  public void run() {
    EHSUDPActivator.info("[HA Acquisition] Starting house address acquisition procedure.");

    /* Send the HA distribution frame the configured number of times */
    int cnt = 0;
    while (cnt < EHSUDPConfiguration.acquisitionTimes) {
      if (!isRunning) {
        return;
      }
      try {
        // A failed send is logged and the round still counts toward acquisitionTimes.
        conMan.broadcast.sendMessage(MNGM_HA_DISTRIBUTE_FRAME);
      } catch (IOException e) {
        EHSUDPActivator.error("[HA Acquisition] Cannot send HA acquisition frame: " + e.toString(), e);
      }
      synchronized (this) {
        try {
          wait(EHSUDPConfiguration.acquisitionTimeout);
        } catch (InterruptedException e) {
          // Nothing to do here.
        }
        cnt++;
      }
    }
    // receivedHA stays -1 when no address arrived during any round.
    conMan.haAcquisitionFinished(receivedHA);
  }

  /**
   * Stops the house address acquisition procedure immediately.
   */
  protected void stop() {
    isRunning = false;
    synchronized (this) {
      // Wakes run() from its wait so it need not sit out the timeout. If that was the last round,
      // the loop ends and the result is still reported.
      notify();
    }
  }

  /**
   * Called when a house address is received.
   *
   * @param address the received address.
   */
  protected void addressReceived(final int address) {
    // The first address is stored and logged. A differing later one replaces it, so the last one
    // wins, and a repeat of the same address changes nothing.
    if (receivedHA == -1) {
      this.receivedHA = address;
      EHSUDPActivator.info("[HA Acquisition] HA received: " + Integer.toString(address, 0x10).toUpperCase());
    } else if (receivedHA != address) {
      EHSUDPActivator.info("[HA Acquisition] Different HA received: " + Integer.toString(address, 0x10).toUpperCase());
      this.receivedHA = address;
    }
  }
}
