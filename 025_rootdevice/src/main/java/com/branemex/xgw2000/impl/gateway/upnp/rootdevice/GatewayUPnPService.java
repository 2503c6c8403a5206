package com.branemex.xgw2000.impl.gateway.upnp.rootdevice;

import com.zalnoren.mbs.services.upnp.abstractdevice.AbstractUPnPService;
import com.zalnoren.mbs.services.upnp.abstractdevice.StateVariable;

import java.util.Hashtable;

public class GatewayUPnPService extends AbstractUPnPService
{
  public GatewayUPnPService(String host, String aliasGwAdmin, String aliasMiniBrowser)
  {
    // Each variable starts with the URL built from the constructor's host and alias.
    super(new StateVariable[]{
                              new StateVariable(URL_GW_ADMIN, ((class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String)), "string", getFullURL(host, aliasGwAdmin), null, null, null, null, true)
                              , new StateVariable(URL_MINI_BROWSER, ((class$java$lang$String == null ? (class$java$lang$String = class$("java.lang.String")) : class$java$lang$String)), "string", getFullURL(host, aliasMiniBrowser), null, null, null, null, true)
                             }, null);
    
    gwAdminURL = getFullURL(host, aliasGwAdmin);
    // Unlike the variable URLs, rootURL has no alias and no trailing slash.
    rootURL = new StringBuffer().append("http://").append(host).toString();
  }
  
  public String getId()
  {
    return SERVICE_ID;
  }

  public String getType()
  {
    return SERVICE_TYPE;
  }

  public String getVersion()
  {
    return SERVICE_VERSION;
  }
  
  /**
   * Both variables go into every event, even when only one of them changed.
   */
  void update(String host, String aliasGwAdmin, String aliasMiniBrowser) {
      this.gwAdminURL = getFullURL(host, aliasGwAdmin);
      this.rootURL = new StringBuffer().append("http://").append(host).toString(); 
      
      // Sized for exactly the two entries, with a load factor of 1.
      Hashtable vars = new Hashtable(2, 1);
      vars.put(URL_GW_ADMIN, gwAdminURL);
      vars.put(URL_MINI_BROWSER, getFullURL(host, aliasMiniBrowser));
      generateEvent(vars);
  }

  private static final String URL_GW_ADMIN = "Gateway_Admin_Interface_URL";

  private static final String URL_MINI_BROWSER = "Mini_Browser_URL";
  
  String gwAdminURL = null;
  
  String rootURL = null;

  private static final String SERVICE_ID = "urn:schemas-branemex-gateway:serviceId:URLService";

  private static final String SERVICE_TYPE = "urn:schemas-branemex-gateway:service:URLService";

  private static final String SERVICE_VERSION = "1";

  private static final String getFullURL(String host, String alias)
  {
    return new StringBuffer().append("http://").append(host).append(alias).append('/').toString();
  }

  /**
   * Resolves a class by name for class$java$lang$String, turning ClassNotFoundException into
   * NoClassDefFoundError.
   */
  static Class class$(String x0)
  {
    try
    {
      return Class.forName(x0);
    }
    catch (ClassNotFoundException x1)
    {
      throw new NoClassDefFoundError(x1.getMessage());
    }
  }

  static Class class$java$lang$String;
}
