package com.branemex.xgw2000.impl.gateway.ehsudp;

/**
 * A convenience class containing useful methods that provide additional functionality widely used in the EHS via UDP
 * protocol.
 *
 */
public class EHSUDPUtils {
  /**
   * Dumps the array in the following form:
   * <p>
   * <blockquote><code>
   * 0A,00,2F,32,00,20
   * </code></blockquote>
   *
   * @return a string representation of the msg bytes
   */
  public static String byteArrayToString(final byte[] msg) {
    if (msg == null) {
      return "NULL";
    }
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < msg.length; i++) {
      // toHexString sign-extends negative bytes, so (byte) 0xAB yields "FFFFFFAB" and only the
      // last two characters are kept.
      String sByte = Integer.toHexString(msg[i]).toUpperCase();
      if (sByte.length() == 1) {
        buf.append('0').append(sByte).append(',');
      } else {
        buf.append(sByte.substring(sByte.length() - 2)).append(',');
      }
    }
    // Drops the trailing comma. An empty array gives an empty string.
    if (buf.length() > 0) {
      buf.deleteCharAt(buf.length() - 1);
    }
    return buf.toString();
  }

  /**
   * Returns management frame Session ID from the bytes 3 and 4 of the frame if the frame is not <code>null</code> and
   * the length of the frame is at least four bytes.
   *
   * @param msg the frame to be examined
   * @return a number between 0 and 65 535
   */
  public static int getManagementFrameSessionID(final byte[] msg) {
    if (msg == null || msg.length < 4) {
      return -1;
    }
    // Masking with 0xff stops sign extension. With msg[2] = 0x12 and msg[3] = 0xAB the result is
    // 0x12AB (4779).
    return ((msg[2] & 0xff) << 8) | (msg[3] & 0xff);
  }

  /**
   * Returns EHS Frame Session ID from the bytes 5 and 6 of the frame if the frame is not <code>null</code> and the
   * length of the frame is at least six bytes.
   *
   * @param msg the frame to be examined
   * @return a number between 0 and 65 535
   */
  public static int getEHSFrameSessionID(final byte[] msg) {
    if (msg == null || msg.length < 6) {
      return -1;
    }
    return ((msg[4] & 0xff) << 8) | (msg[5] & 0xff);
  }

  /**
   * Returns EHS Framework Address from the bytes 2 and 3 of the frame if the frame is not <code>null</code> and the
   * length of the frame is at least six bytes.
   *
   * @param msg the frame to be examined
   * @return a number between 0 and 65 535; a -1 if the frame is incompatible
   */
  public static int getEHSFrameworkAddress(final byte[] msg) {
    if (msg == null || msg.length < 6) {
      return -1;
    }
    // Reads bytes 1 and 2 but still requires at least six bytes, otherwise -1.
    return ((msg[1] & 0xff) << 8) | (msg[2] & 0xff);
  }

  /**
   * Compares two array bytes.
   *
   * @param b1 the first byte array
   * @param b2 the second byte array
   * @return <code>true</code> if <code>b1</code> and <code>b2</code> are same; <code>false</code> otherwise
   */
  public static boolean compare(final byte[] b1, final byte[] b2) {
    // Returns false if either array is null, even when both are.
    if (b1 == null || b2 == null || b1.length != b2.length) {
      return false;
    }
    for (int i = 0; i < b1.length; i++) {
      if (b1[i] != b2[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Extracts the MAC Address from an array. Please note that this method assumes that the frame includes a MAC address
   * and accesses only the bytes at offset <code>pos</code> to <code>pos + 11</code>. It is the user's responsibility to
   * make sure that the range of bytes as defined above contain a MAC address.
   *
   * @param msg the byte array
   * @param pos the position of the MAC address in the array
   * @return MAC address as a 12-byte array
   */
  public static byte[] getMACAddr(final byte[] msg, final int pos) {
    byte[] macAddr = new byte[12];
    // Returns a new array. Throws if fewer than 12 bytes exist from pos.
    System.arraycopy(msg, pos, macAddr, 0, 12);
    return macAddr;
  }

  /**
   * Returns the device description of a device.
   *
   * @param msg the frame to be examined
   * @param pos the position of the description in the array
   * @return a 16-bit device descriptor
   */
  public static int getDeviceDescriptor(final byte[] msg, final int pos) {
    // No bounds check, so pos + 1 must be inside msg. The 0xff00 mask clears sign bits: (byte)
    // 0x80, 0x01 gives 0x8001.
    return ((msg[pos] << 8) & 0xff00) + (msg[pos + 1] & 0xff);
  }

  /**
   * Converts a MAC address to its string representation.
   *
   * @param mmac the MAC address as a 12-byte array
   * @return a string representation of the MAC address
   */
  public static String macAddrsToString(final byte[] mmac) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < mmac.length; i++) {
      buf.append(Integer.toHexString((mmac[i])).toUpperCase());
    }
    return buf.toString();
  }

}
