package com.branemex.xgw2000.impl.homebus.export;

import com.zalnoren.util.text.DateFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 *
 * This class supports the device/appliance information export service.
 * It registers a servlet on every available http service, which
 * gives the list of the registered appliances as well as the
 * information about a concrete device, including the execution of
 * its actions.
 */
public class Servlet extends HttpServlet implements ServiceTrackerCustomizer {

  /**
   * Base URI alias for the appliance information service.
   */
  public static final String ALIAS = "/export" ; //$NON-NLS-1$

  /**
   * Sub path for the device specific appliance management.
   */
  public static final String DEVICE = "/device" ; //$NON-NLS-1$

  /**
   * Full URI alias for the device axis of the appliance management.
   */
  public static final String ALIAS_DEVICE = ALIAS + DEVICE ;

  /**
   * Alias for resources.
   */
  public static final String RESOURCES = "/resources" ; //$NON-NLS-1$


  /**
   * The associated bundle context.
   */
  BundleContext bc ;

  /**
   * The http service that is used to register the servlet.
   */
  private HttpService httpSrv ;

  /**
   * The http service tracker.
   */
  private ServiceTracker tracker ;

  /**
   * The appliance listener.
   */
  private HomebusAdmin listener ;


  /**
   * Creates the servlet and starts tracking the http service, which is
   * used for registering it.
   *
   * @param bc       The bundle context.
   * @param listener The appliance listener.
   */
  public Servlet (BundleContext bc, HomebusAdmin listener) {
    super () ;
    this.bc = bc ;
    this.listener = listener ;
    try {
      String filter = "(" + Constants.OBJECTCLASS + "="
                          + (HttpService.class).getName ()
                          + ")" ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      tracker = new ServiceTracker (bc, bc.createFilter (filter), this) ;
      tracker.open () ;
      } catch (InvalidSyntaxException e) {
      e.printStackTrace () ;
      }
    }

  private void registerServlet () {
    try {
      httpSrv.registerServlet (ALIAS, this, null, null) ;
      dump ("registered servlet for " + ALIAS) ; //$NON-NLS-1$
      } catch (ServletException e) {
      e.printStackTrace () ;
      } catch (NamespaceException e) {
      e.printStackTrace () ;
      }
    }

  private void unregisterServlet () {
    if (httpSrv!=null) {
      httpSrv.unregister (ALIAS) ;
      dump ("unregistered servlet for " + ALIAS) ; //$NON-NLS-1$
      }
    }

  public Object addingService (ServiceReference sr) {
    Object serv = (bc==null) ? null : bc.getService (sr) ;
    if (serv instanceof HttpService) {
      httpSrv = (HttpService) serv ;
      registerServlet () ;
      }
    return serv ;
    }

  public void modifiedService (ServiceReference reference, Object service) {
    }

  public void removedService (ServiceReference reference, Object service) {
    dump ("removed http service") ; //$NON-NLS-1$
    BundleContext context = bc ;
    ServiceTracker t = tracker ;
    if (httpSrv == service) {
      httpSrv = (t == null) ? null : (HttpService) t.getService () ;
      }
    try {
      ((HttpService) service).unregister (ALIAS) ;
      dump ("unregistered servlet for " + ALIAS) ; //$NON-NLS-1$
      } catch (IllegalArgumentException e) {
      // the alias was not registered on this service
      }
    if (context != null) {
      context.ungetService (reference) ;
      }
    }


 /**
  * Notifies the servlet that it is being taken out of service. Stops tracking the http
  * service, unregisters the servlet and releases all references.
  */
  public void destroy () {
    super.destroy () ;
    dump ("destroyed servlet for " + ALIAS) ; //$NON-NLS-1$

    if (tracker!=null) {
      tracker.close () ;
      tracker = null ;
      }
    unregisterServlet () ;

    httpSrv  = null ;
    listener = null ;
    bc = null ;
    }


  /**
   * Processes HTTP GET request. Services both kinds of requests - the top-level GET and
   * the device-specific GET.
   */
  protected void doGet (HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

    String pathInfo = req.getPathInfo () ;
    dump ("DOGET pathInfo: " + pathInfo) ; //$NON-NLS-1$

    if (pathInfo!=null && DEVICE.equals (pathInfo)) {
      // Device information ; forward to the appliances for details
      handleDeviceInfo (req, res) ;
      }

    else if (pathInfo!=null && pathInfo.startsWith (RESOURCES)) {
      res.sendError (404, "URI " + req.getRequestURI ()+" Not Found") ;  //$NON-NLS-1$ //$NON-NLS-2$
      }

    else {
      // assume list
      handleDeviceList (req, res) ;
      }

    }


  /*
   * Fills the response stream with the XML formatted information about all devices that are supported.
   */
  private void handleDeviceList (HttpServletRequest req, HttpServletResponse res)
    throws IOException {

    res.setContentType ("text/xml; charset=UTF-8") ;
    PrintWriter out = res.getWriter () ;

    String ifModSince = req.getHeader ("x-homebus-if-modified-since") ; //$NON-NLS-1$
    if (ifModSince!=null) {
      try {
        long dateTime = com.zalnoren.util.text.DateFormat.parse (ifModSince) ;
        if (!listener.isModifiedSince (dateTime)) {
          res.setStatus (HttpServletResponse.SC_OK) ;
          addNoCacheHeaders (res) ;
          out.println ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") ; //$NON-NLS-1$
          out.println ("<empty></empty>") ; //$NON-NLS-1$
          out.close () ;
          return ;
          }
        } catch (Exception e) {
        dump ("Invalid date: "+ifModSince) ; // exceptional case //$NON-NLS-1$
        e.printStackTrace () ;
        }
      }

    res.addHeader ("x-homebus-last-modified", //$NON-NLS-1$
                   com.zalnoren.util.text.DateFormat.format (listener.getLastModified ())) ;
    addNoCacheHeaders (res) ;

    // compute the locale for any eventual metadata translation
    Locale locale = getLocale(req);

    // print the list of all supported devices
    out.println ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") ; //$NON-NLS-1$
    out.println (listener.getAppliancesList (
                   req.getServerName (),
                   req.getServerPort (),
                   Servlet.ALIAS_DEVICE,
                   locale
                   ));

    out.close () ;
    }

  /*
   * Parses and extracts the locale from the request.
   */
  private Locale getLocale(HttpServletRequest req) {
    String lang = req.getParameter("language");
    Locale locale;
    if (lang == null || lang.length() == 0) {
      locale = Locale.getDefault();
    } else {
      int dashIndex = lang.indexOf('_');
      if (dashIndex == -1) dashIndex = lang.indexOf('-');
      if (dashIndex == -1 || dashIndex == (lang.length() - 1)) {
        locale = new Locale(lang,"");
      } else {
        locale = new Locale(lang.substring(0,dashIndex), lang.substring(dashIndex+1));
      }
    }
    return locale;
  }


  /*
   * Tells the browser that the result from this page should not be cached.
   */
  private void addNoCacheHeaders(HttpServletResponse res) {
    res.addHeader ("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0") ;
    res.addHeader ("Expires", "Mon, 2 Sun 2001 05:00:00 GMT") ;
    res.addHeader ("Pragma", "no-cache") ;
  }


  /*
   * Handles requests for a specific device.
   */
  private void handleDeviceInfo (HttpServletRequest req, HttpServletResponse res)
      throws IOException {

    res.setContentType ("text/xml; charset=UTF-8"); //$NON-NLS-1$

    String type = req.getParameter ("type") ; //$NON-NLS-1$
    String id   = req.getParameter ("id") ; //$NON-NLS-1$

    DefinitionAppliance app = null ;

    PrintWriter out = res.getWriter () ;
    if (type!=null && id!=null && type.length ()>0 && id.length ()>0) {
      app = (DefinitionAppliance) listener.getAppliance (type, id) ;
      }

    if (app==null) {
      Locale locale = getLocale(req);
      HomebusException exc = new HomebusException (0, "error.appliance.missing", new String[] {type, id},locale, listener.resourceProvider );
      errorNoAppliance (res, out, type, id, exc) ;
      return ;
      }

    String action = req.getParameter ("action") ; //$NON-NLS-1$
    if (action!=null && action.length ()!=0) {
      // execute the action on the appliance
      try {
        dump ("invoke action " + action ) ; //$NON-NLS-1$
        Locale locale = getLocale(req);
        ((HomebusAppliance) app).executeAction (action, req, locale) ;
        res.setContentType           ("text/xml"); //$NON-NLS-1$
        addNoCacheHeaders (res) ;

        // confirm the executed action
        out.println ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") ; //$NON-NLS-1$
        out.println ("<ok>") ; //$NON-NLS-1$
        out.println ("<action>" + escapeXml (action) + "</action>") ; //$NON-NLS-1$ //$NON-NLS-2$
        out.println ("<cu-type>" + escapeXml (type) + "</cu-type>") ; //$NON-NLS-1$ //$NON-NLS-2$
        out.println ("<cu-id>" + escapeXml (id) + "</cu-id>") ; //$NON-NLS-1$ //$NON-NLS-2$
        out.println ("</ok>") ; //$NON-NLS-1$
        out.close () ;
        }
      catch (Exception e) {
        errorActionProblem (res, out, type, id, action, e) ;
        }
      return ;
      }

    String ifModSince = req.getHeader ("x-homebus-if-modified-since") ; //$NON-NLS-1$
    if (ifModSince != null) {
      try {
        long dateTime = com.zalnoren.util.text.DateFormat.parse (ifModSince) ;
        if (!app.isModifiedSince (dateTime)) {
          res.setStatus (HttpServletResponse.SC_OK) ;
          addNoCacheHeaders (res) ;
          out.println ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") ; //$NON-NLS-1$
          out.println ("<empty></empty>") ; //$NON-NLS-1$
          out.close () ;
          return ;
          }
        } catch (Exception e) {
        dump ("Invalid date: "+ifModSince) ; // exceptional case //$NON-NLS-1$
        e.printStackTrace () ;
        }
      }

    res.addHeader ("x-homebus-last-modified", //$NON-NLS-1$
                   com.zalnoren.util.text.DateFormat.format (app.getLastModified ())) ;
    addNoCacheHeaders (res) ;

    // compute the locale for any eventual metadata translation
    Locale locale = getLocale(req);

    out.println ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") ; //$NON-NLS-1$
    out.println(((HomebusAppliance)app).getApplianceInfo(
            req.getServerName (),
            req.getServerPort (),
            Servlet.ALIAS_DEVICE,
            locale
            ));
    out.close () ;

    }

  /*
   * No appliance really exists.
   */
  private void errorNoAppliance (HttpServletResponse res, PrintWriter out, String type, String id, HomebusException e)
      throws IOException {

    Settings.error ("No such appliance: type = \"" + type + "\", id = \"" + id + "\"", e) ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    errorActionProblem (res, out, type, id, null, e) ;
    }


  /*
   * Error all sorts
   */
  private void errorActionProblem (HttpServletResponse res, PrintWriter out, String type, String id, String action, Exception e)
      throws IOException {

    Settings.error ("No such appliance: type = \"" + type + "\", id = \"" + id + "\"", e) ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    res.setContentType            ("text/xml"); //$NON-NLS-1$
    addNoCacheHeaders (res) ;
    res.addHeader ("x-homebus-error", com.zalnoren.util.text.DateFormat.format (System.currentTimeMillis ())) ; //$NON-NLS-1$

    // print the error description
    out.println ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") ; //$NON-NLS-1$
    out.println ("<error>") ; //$NON-NLS-1$

    int excType = -1 ;
    if (e instanceof HomebusException)
      excType = ((HomebusException) e).getType () ;

    switch (excType) {
    case 11 :
    case 12 :
      out.println ("<error-type>ACTION_INCORRECT_PARAMS</error-type>") ; //$NON-NLS-1$
      break ;
    case 10 :
      out.println ("<error-type>ACTION_MISSING</error-type>") ; //$NON-NLS-1$
      break ;
    case 0 :
      out.println ("<error-type>APPLIANCE_MISSING</error-type>") ; //$NON-NLS-1$
      break ;
    default:
      out.println ("<error-type>ACTION_EXECUTE</error-type>") ; //$NON-NLS-1$
      break ;
      }

    out.println ("<cu-type>" + escapeXml (type) + "</cu-type>") ; //$NON-NLS-1$ //$NON-NLS-2$
    out.println ("<cu-id>" + escapeXml (id) + "</cu-id>") ; //$NON-NLS-1$ //$NON-NLS-2$
    if (excType!=0)
      out.println ("<action-id>" + escapeXml (action) + "</action-id>") ; //$NON-NLS-1$ //$NON-NLS-2$
    out.println ("<message>" + escapeXml (e.getMessage ()) + "</message>") ; //$NON-NLS-1$ //$NON-NLS-2$
    out.println ("</error>") ; //$NON-NLS-1$

    out.close () ;
    }


  /*
   * Escapes the XML special characters of the given text; null is written as "null".
   */
  private static String escapeXml (String text) {
    String s = String.valueOf (text) ;
    StringBuffer buf = new StringBuffer (s.length ()) ;
    for (int i = 0; i < s.length (); i++) {
      char c = s.charAt (i) ;
      switch (c) {
      case '<' : buf.append ("&lt;") ; break ; //$NON-NLS-1$
      case '>' : buf.append ("&gt;") ; break ; //$NON-NLS-1$
      case '&' : buf.append ("&amp;") ; break ; //$NON-NLS-1$
      case '"' : buf.append ("&quot;") ; break ; //$NON-NLS-1$
      case '\'' : buf.append ("&apos;") ; break ; //$NON-NLS-1$
      default : buf.append (c) ; break ;
        }
      }
    return buf.toString () ;
    }


  /** Dumps a trace message through the settings. */
  public static void dump (String message) {
    Settings.dump (message) ;
    }

}
