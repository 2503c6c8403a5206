package com.branemex.xgw2000.impl.gateway.ehsudp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * The configuration of the EHS via UDP bundle.
 */
public class EHSUDPConfiguration implements ManagedService
{

  /**
   * The configuration properties names.
   */
  final protected static String PORT = "port";

  /**
   * This file holds the house address. It lives in the directory named by the system property
   * branemex.ha.dir, which defaults to the working directory.
   */
  final protected static String FILE_NAME = "ha";

  final protected static String HA_CHECK_TIMEOUT = "ha_check_timeout";

  final protected static String HA_CHECK_TIMES = "ha_check_times";

  final protected static String CREATE_HA = "chreate_ha";

  protected static String ENROLL_TIMEOUT = "enroll_timeout";

  protected static String ALWAYS_RESPONSE_HA = "always_response_ha";

  protected static String HA_DISTRIBUTION_TIMEOUT = "ha_distribution_timeout";

  protected static String HA_ACQ_TIMES = "ha_acquisition_times";

  protected static String HA_ACQ_TIMEOUT = "ha_aqcuisition_timeout";

  protected static String DISCONNECT_HANDLING = "disconnect";

  protected static String DEBUG = "debug";

  /**
   * The persistent identifier
   */
  protected static String PID = "branemex.ehsudp.pid";

  /**
   * The connection manager.
   */
  private EHSUDPConnectionManagerImpl conMan;

  /**
   * Constructs the configuration.
   */
  public EHSUDPConfiguration(EHSUDPConnectionManagerImpl conMan)
  {
    this.conMan = conMan;

    // Defaults are set first, so a valid address in the file overrides the -1 default.
    initDefaults();
    readHA();
  }

  /**
   * Reads the house address from the file system.
   */
  private void readHA()
  {
    String path = System.getProperty("branemex.ha.dir", ".");
    FileInputStream fis;
    BufferedReader reader;
    int tmp;
    String ha;
    try
    {
      File file = new File(path, FILE_NAME);
      // Without the file, the house address stays -1 and nothing is logged.
      if (!file.exists())
      {
        return;
      }
      fis = new FileInputStream(file);
      reader = new BufferedReader(new InputStreamReader(fis));
      ha = reader.readLine();
      reader.close();
      // The address is stored as hexadecimal without a prefix, as saveHA writes it. An empty file
      // or non-hex text throws here and is only logged.
      tmp = Integer.parseInt(ha, 16);
      // Only 1 to 0xFFFE is accepted. Any other value leaves the current address unchanged.
      if (tmp > 0 && tmp < 0xFFFF)
      {
        houseAddress = tmp;
        EHSUDPActivator.info("[Configuration] The read house address is " + ha);
      }

    }
    catch (Throwable t)
    {
      EHSUDPActivator.error("[Configuration] Cannot read the house address file: " + t.toString(), t);
    }
  }

  /**
   * Saves the house address to file system.
   */
  protected static void saveHA(int ha)
  {
    String path = System.getProperty("branemex.ha.dir", ".");
    PrintWriter pw;
    FileOutputStream fos;
    // The address is set before writing, so the in-memory value changes even if the file cannot be
    // written. For example, 43981 is written as "abcd".
    houseAddress = ha;
    try
    {
      File file = new File(path, FILE_NAME);
      fos = new FileOutputStream(file);
      pw = new PrintWriter(new OutputStreamWriter(fos));
      pw.println(Integer.toString(ha, 16));

      pw.flush();
      pw.close();
    }
    catch (Throwable t)
    {
      EHSUDPActivator.error("[Configuration] Cannot store the house address file: " + t.toString(), t);
    }
  }

  /**
   * The house address.
   */
  protected static int houseAddress;

  /**
   * The port the broadcast server is listening on.
   */
  protected static int port;

  /**
   * The time between two HA verification tries in milliseconds.
   */
  protected static int haCheckTimeOut;

  /**
   * Number of iterations of the HA verification scenario.
   */
  protected static int haCheckCount;

  /**
   * The enroll timeout.
   */
  protected static int enrollTimeout;

  /**
   * The house address distribution timeout.
   */
  protected static int haDistributionTimeout;

  /**
   * Number of acquisition tries.
   */
  protected static int acquisitionTimes;

  /**
   * The acquisition timeout.
   */
  protected static int acquisitionTimeout;

  /**
   * Whether a house address should be created.
   */
  protected static boolean createHA;
  /**
   * Whether the house address is always granted in the response.
   */
  protected static boolean alwaysResponse;

  /**
   * Disconnect handling.
   */
  protected static boolean disconnectHandling;

  /**
   * Debug level configured.
   */
  protected static boolean debug;

  /**
   * Init the default values.
   */
  private void initDefaults()
  {
    // All settings are static, so every instance shares them and constructing one resets them to
    // these values. A value of -1 means no house address is known.
    houseAddress = -1;
    port = 2000;
    haCheckTimeOut = 100; // 100 ms
    haCheckCount = 1000; // 1000 times
    enrollTimeout = 10000;
    haDistributionTimeout = 420;
    acquisitionTimes = 50;
    acquisitionTimeout = 500;
    createHA = true;
    disconnectHandling = false;
    debug = true;
  }

  /**
   * Called when the configuration is updated.
   */
  public void updated(Dictionary props) throws ConfigurationException
  {
    // A restart is triggered only by changes to the port, HA check timeout, HA check count and
    // create-HA settings. The other values take effect without one.
    boolean restart = false;
    Integer tmpInt;
    Boolean tmpB;

    // no configuration available, keep the current values
    if (props == null)
    {
      return;
    }

    // check for port parameter
    tmpInt = (Integer) props.get(PORT);
    // Values must be Integer here and Boolean below, or the cast throws ClassCastException. The
    // comparison unboxes, so an unchanged value does not trigger a restart.
    if (tmpInt != null && tmpInt != port)
    {
      restart = true;
      port = tmpInt;
    }

    // check for HA check timeout parameter
    tmpInt = (Integer) props.get(HA_CHECK_TIMEOUT);
    if (tmpInt != null && tmpInt != haCheckTimeOut)
    {
      restart = true;
      haCheckTimeOut = tmpInt;
    }

    // check for HA number of times parameter
    tmpInt = (Integer) props.get(HA_CHECK_TIMES);
    if (tmpInt != null && tmpInt != haCheckCount)
    {
      restart = true;
      haCheckCount = tmpInt;
    }

    // check for enroll timeout parameter
    tmpInt = (Integer) props.get(ENROLL_TIMEOUT);
    if (tmpInt != null && tmpInt != enrollTimeout)
    {
      enrollTimeout = tmpInt;
    }

    // check for HA distribution timeout parameter
    tmpInt = (Integer) props.get(HA_DISTRIBUTION_TIMEOUT);
    if (tmpInt != null && tmpInt != haDistributionTimeout)
    {
      haDistributionTimeout = tmpInt;
    }

    // check for acquisition times parameter
    tmpInt = (Integer) props.get(HA_ACQ_TIMES);
    if (tmpInt != null && tmpInt != acquisitionTimes)
    {
      acquisitionTimes = tmpInt;
    }

    // check for acquisition timeout parameter
    tmpInt = (Integer) props.get(HA_ACQ_TIMEOUT);
    if (tmpInt != null && tmpInt != acquisitionTimeout)
    {
      acquisitionTimeout = tmpInt;
    }

    // check for create ha parameter
    tmpB = (Boolean) props.get(CREATE_HA);
    if (tmpB != null && tmpB != createHA)
    {
      restart = true;
      createHA = tmpB;
    }

    // check for always response HA parameter
    tmpB = (Boolean) props.get(ALWAYS_RESPONSE_HA);
    if (tmpB != null && tmpB != alwaysResponse)
    {
      alwaysResponse = tmpB;
    }

    // check for disconnectHandling parameter
    tmpB = (Boolean) props.get(DISCONNECT_HANDLING);
    // This value is applied whenever it is present, without comparing it to the current one.
    if (tmpB != null)
    {
      disconnectHandling = tmpB;
    }

    // check for debug parameter
    tmpB = (Boolean) props.get(DEBUG);
    if (tmpB != null)
    {
      debug = tmpB;
      // This relies on the activator's log, which start creates before this service is registered.
      EHSUDPActivator.log.setDebug(debug);
      EHSUDPActivator.log.setPrintOnConsole(debug);
    }

    // restart connection manager
    if (restart)
    {
      EHSUDPActivator.info("[Configuration] The configuration is changed. Restarting the broadcast server.");
      // The manager is stopped and then started so the broadcast server reopens with the new port.
      conMan.stop();
      conMan.start();
    }
  }

}
