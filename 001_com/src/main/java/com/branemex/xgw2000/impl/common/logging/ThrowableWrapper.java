package com.branemex.xgw2000.impl.common.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

import org.osgi.framework.BundleException;

/*
 * Provides a simple wrapper for the original exception.
 * Based on the fact that the original exception might be
 * represented as a byte array of its stack trace, the
 * ThrowableWrapper is a Throwable class that takes this
 * byte array and prints exactly the same stack trace when
 * the method printStackTrace() is invoked.
 */
public class ThrowableWrapper extends Throwable {

  protected byte[] stackTrace = null;
  private String message = null;
  private String lMessage = null;
  private String toString = null;

  /*
   * Captures the stack trace and the messages of the given throwable.
   */
  public ThrowableWrapper(Throwable th) {
    // Captures the printed trace as bytes in the platform encoding.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
    PrintStream ps = new PrintStream(baos, true);
    try {
      th.printStackTrace(ps);
      // A BundleException's cause is appended after a "The cause is: " line.
      if (th instanceof BundleException) {
        BundleException be = (BundleException)th;
        if (be.getCause() != null) {
          ps.println("The cause is: ");
          be.getCause().printStackTrace(ps);
        }
      }
    } catch (NullPointerException npe) {
      //a failing printStackTrace is ignored
    }
    stackTrace = baos.toByteArray();
    message = th.getMessage();
    toString = th.toString();
    try {
      // On runtimes lacking getLocalizedMessage, lMessage stays null.
      lMessage = th.getLocalizedMessage();
    } catch (NoSuchMethodError nsm) {
    }
  }

  /*
   * A message and a stack trace needs to be provided.
   */
  public ThrowableWrapper(byte[] stackTrace, String message) {
    // This form leaves lMessage and toString null.
    this.stackTrace = stackTrace;
    this.message = message;
  }

  public String getLocalizedMessage() {
    return lMessage;
  }

  /*
   * Returns the message of the original exception.
   */
  public String getMessage() {
    return message;
  }

  /*
   * Prints the exact same string to the standard output
   * stream that were saved in the byte array.
   */
  public void printStackTrace() {
    if (stackTrace == null) {
      return;
    }
    System.out.write(stackTrace, 0, stackTrace.length);
  }

  /*
   * Prints the exact same string to the specified print stream
   * that were saved in the byte array.
   */
  public void printStackTrace(PrintStream ps) {
    if (stackTrace == null) {
      return;
    }
    ps.write(stackTrace, 0, stackTrace.length);
  }

  /*
   * Prints the exact same string to the specified print writer
   * that were saved in the byte array.
   */
  public void printStackTrace(PrintWriter pw) {
    if (stackTrace == null) {
      return;
    }
    // the bytes were captured in the platform encoding
    pw.print(new String(stackTrace));
  }

  /*
   * Returns the string representation of the initial exception
   * thus mimicking the inherited functionality of the Throwable
   * class even if the exact stack trace is kept elsewhere.
   */
  public String toString() {
    return toString;
  }

  /**
   * No frames are captured; only the saved bytes are ever printed.
   */
  public Throwable fillInStackTrace() {
    //does not do anything in this implementation
    return this;
  }
}
