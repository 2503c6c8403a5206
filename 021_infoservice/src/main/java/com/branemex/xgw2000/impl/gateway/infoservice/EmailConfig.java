package com.branemex.xgw2000.impl.gateway.infoservice;

import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/** A ManagedService implementation that stores the e-mail data passed via the configuration. 
 * It is registered as ManagedService with its own service PID.
*/
public class EmailConfig implements ManagedService
{
  /** The ManagedService registration under the ManagedService PID. */
  private ServiceRegistration emailConfigReg;
  
  /** ManagedService PID as to be used. */
  private static final String INFOSERVICE_PID = "branemex.email.config.pid";
  
  /**Configuration key used for email security type */
  private static final String SECURITY_TYPE = "securityType";
  
  /**Configuration key used for email port */
  private static final String SMTP_PORT = "smtpPort";
  
  /** Dictionary object to store the configuration data */
  public Hashtable dic = new Hashtable(10);
  
  /** Variable used for regurl */
  public String regUrl;
  
  /** The parent activator. */
  InfoServiceActivator activator;

  /** Cached ManagedService class. */
  static Class managedServiceClass;

  /** Constructor, registers this object as ManagedService with the e-mail configuration PID.
   * @param activator - the parent activator
   * @param bc - the bundle context
   * @param log - the logging service
   */
  public EmailConfig(InfoServiceActivator activator, BundleContext bc, Log log)
  {
    this.activator = activator;
    Hashtable hash = new Hashtable(3);
    hash.put(Constants.SERVICE_PID, INFOSERVICE_PID);
    // Registering with service.pid makes Configuration Admin deliver the configuration for that
    // PID to updated(). The ManagedService class is looked up once and cached in the static field.
    emailConfigReg = bc.registerService(((managedServiceClass == null) ? (managedServiceClass = classForName("org.osgi.service.cm.ManagedService")) : managedServiceClass).getName(), this, hash);
  }

  /** Unregisters the current e-mail configuration ManagedService. */
  public void cleanConfiguration()
  {
    // Nulling the registration makes a second call do nothing.
    if (emailConfigReg != null)
    {
      emailConfigReg.unregister();
      emailConfigReg = null;
    }
  }
  
  /**
   * Receives the configuration. The regURL value is stored in regUrl, the ping time is passed to the activator,
   * the information securityType is converted to smtp_secure_connection_type together with smtp_port.
   * The other values are copied to the Hashtable dic, and display_name is set from e_mail. 
   * @param props - the configuration properties.
   * @exception ConfigurationException - not thrown.
   */  
   public void updated(Dictionary props) throws ConfigurationException
    {
    // The keys removed here (regURL, ping.hour and ping.minutes) are taken out of the passed
    // dictionary, so the loop below does not copy them into dic.
    if (props == null)
    {
      props = new Hashtable();
    }
    regUrl = (String)props.remove("regURL");
    
    int hour = -1;
    int minutes = -1;
    
    // Both ping values must be Integer objects. A missing value leaves -1, and -1 in either one
    // disables the daily ping in setPingHour.
    Integer tmpI = (Integer) props.remove("ping.hour");
    if(tmpI != null){
      hour = tmpI.intValue();
    }
    
    tmpI = (Integer) props.remove("ping.minutes");
    if(tmpI != null){
      minutes = tmpI.intValue();
    }
    activator.setPingHour(hour, minutes);
    
    // dic is never cleared, so keys from earlier updates stay unless they are overwritten.
    Enumeration enumer = props.keys();
    String tmp = null;
        
    while (enumer.hasMoreElements())
    {
      tmp = (String) enumer.nextElement();
      // smtpPort is stored only as smtp_port, together with a non-empty securityType. The else
      // branch skips the raw smtpPort key.
      if (tmp.equals(SECURITY_TYPE)){
        String value = (String) props.get(tmp);
        
        // An empty securityType stores neither key and keeps any earlier values. If smtpPort is
        // absent, String.valueOf(null) stores the text "null".
        if (value.length()>0)
        {  // Set key and value according to service.
           dic.put("smtp_secure_connection_type", value);
           // set port value together with the security type
           
           dic.put("smtp_port", String.valueOf(props.get(SMTP_PORT)));
                 
        }
      }
      else if (!tmp.equals(SMTP_PORT))
      {
       dic.put(tmp, props.get(tmp));
      }
    }
     
    // display_name mirrors e_mail when present. This overwrites any display_name key copied in the loop.
    if (props.get("e_mail") != null)
    {
      dic.put("display_name", props.get("e_mail"));
    }
    }
   
   /** Transfers a String class name into a Class object
   * @param className - the String representation
   * @return Class - the Class represented
   */
  static Class classForName(String className)
  {
    try
    {
      // The checked ClassNotFoundException is rethrown as an unchecked error, so this can be
      // called inside field initializers.
      return Class.forName(className);
    } catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
