/*
 * Serves the homebus XML interface over HTTP under /homebus. It uses a ServiceTracker so the
 * servlet is registered with each HttpService that appears and unregistered when the current one
 * goes away. A GET on /device returns one appliance's information or runs an action on it, any
 * path under /resources gets a 404, and every other path returns the full appliance list. Both
 * data replies honour the x-homebus-if-modified-since header: when nothing changed they answer
 * "<empty></empty>", otherwise they send x-homebus-last-modified with the data. Failures are
 * written as an <error> document whose error-type comes from the HomebusException type.
 */
package com.branemex.xgw2000.impl.homebus.admin;

import com.zalnoren.util.text.DateFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Servlet extends HttpServlet implements ServiceTrackerCustomizer{

    public static final String ALIAS = "/homebus";
    public static final String DEVICE = "/device";
    /**
     * "/homebus/device", handed to the listener and appliances so the XML they build can point
     * back at the device handler.
     */
    public static final String ALIAS_DEVICE = ALIAS + DEVICE;

    public static final String RESOURCES = "/resources";

    BundleContext bc;
    private HttpService httpSrv;
    private ServiceTracker tracker;

    private HomebusAdmin listener;
    /**
     * Passed to HttpService.registerServlet as the HTTP context for this servlet's alias.
     */
    private AppApplicationContext context;

    public Servlet(BundleContext bc, HomebusAdmin listener, AppApplicationContext context){
        this.bc = bc;
        this.listener = listener;
        this.context = context;

        //track the service http service registered by the http service registry service
        try {
            // Builds the filter "(objectClass=org.osgi.service.http.HttpService)"; the class name
            // is resolved lazily and cached.
            String http = (httpServiceClass == null ? (httpServiceClass = loadClass("org.osgi.service.http.HttpService")) : httpServiceClass).getName();
            String filterString = "(objectClass=" + http + ")";
            // listener and context are assigned before open(), because open() calls addingService
            // for each HttpService already present.
            tracker = new ServiceTracker(bc, bc.createFilter(filterString), this);
            tracker.open();
        } catch (InvalidSyntaxException ex) {
            // With an invalid filter the tracker stays null and the servlet is never registered.
            ex.printStackTrace();
        }
    }

    private void registerServlet() {
        //register servlet
        try {
            // Called only from addingService, right after httpSrv is assigned, so httpSrv is not
            // null here.
            httpSrv.registerServlet(ALIAS, this, null, context);
            dump("registered servlet for " + ALIAS);
        } catch (ServletException ex) {
            ex.printStackTrace();
        } catch (NamespaceException ex) {
            ex.printStackTrace();
        }
    }

    private void unregisterServlet() {
        if (httpSrv != null) {
            //unregister servlet
            httpSrv.unregister(ALIAS);

            dump("unregistered servlet for " + ALIAS);
        }
    }

    // implements ServiceTrackerCustomizer:
    public Object addingService(ServiceReference reference) {
        // After destroy, bc is null, so null is returned and the tracker does not track the
        // service.
        Object serv = bc == null ? null : bc.getService(reference);
        // Each HttpService that arrives becomes the current httpSrv and gets the servlet
        // registered on it.
        if (serv instanceof HttpService) {
            httpSrv = (HttpService) serv;

            registerServlet();
        }
        return serv;
    }

    public void modifiedService(ServiceReference reference, Object service) {
    }

    public void removedService(ServiceReference reference, Object service) {
        dump("removed http service");
        // Only losing the current HttpService unregisters the servlet; httpSrv then falls back to
        // another service the tracker still holds, or null.
        if (httpSrv == service) {
            unregisterServlet();
            httpSrv = tracker == null ? null : (HttpService) tracker.getService();
        }
        if (bc != null) {
            // Releases the reference taken with getService in addingService.
            bc.ungetService(reference);
        }
    }

    public void destroy() {
        super.destroy();

        dump("destroyed servlet for " + ALIAS);

        // Closing the tracker calls removedService for each service it still tracks, before the
        // tracker is cleared.
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
        unregisterServlet();
        httpSrv = null;
        listener = null;

        bc = null;
    }

    /**
     * Routes by path info. For example, /homebus/device gives "/device" and the device handler,
     * /homebus/resources/x gives a 404, and /homebus or /homebus/ goes to the list.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String pathInfo = req.getPathInfo();
        dump("DOGET pathInfo: " + pathInfo);

        // The match is exact, so "/device/" or "/device/x" falls through to the appliance list.
        if (pathInfo != null && DEVICE.equals(pathInfo)) {
            // identify device
            handleDeviceInfo(req, res);

        } else if(pathInfo != null && pathInfo.startsWith(RESOURCES)){
            res.sendError(HttpServletResponse.SC_NOT_FOUND,
                "URI " + req.getRequestURI() + " Not Found");

        } else {
            // device discovery
            handleDeviceList(req, res);

        }
    }


    /**
     * Writes the list of appliances as XML, or "<empty></empty>" when nothing
     * has changed since the date in the x-homebus-if-modified-since header.
     *
     * @param req
     * @param res
     * @throws IOException
     */
    private void handleDeviceList(HttpServletRequest req, HttpServletResponse res) throws IOException {

        // The reply always has the XML content type; the "details" parameter only needs to be
        // present, and its value is ignored.
        res.setContentType("text/xml; charset=UTF-8");
        PrintWriter out = res.getWriter();
        String mod = req.getHeader("x-homebus-if-modified-since");
        boolean details = (req.getParameter("details") != null);

        // An unparsable date is logged and treated as "modified", so the full list is sent.
        if(mod != null){
            try {
                long moded = DateFormat.parse(mod);
                // Only a successfully parsed date with no change since then gives the short empty
                // reply.
                if(!listener.isModifiedSince(moded)){
                    res.setStatus(HttpServletResponse.SC_OK);
                    addNoCacheHeaders(res);
                    out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                    out.println("<empty></empty>");
                    out.close();
                    return;
                }
            } catch (Exception e) {
                dump("Invalid date: " + mod);
                e.printStackTrace();
            }

        }

        //there is update
        res.addHeader("x-homebus-last-modified", DateFormat.format(listener.getLastModified()));
        addNoCacheHeaders(res);
        // The locale comes from the "language" parameter; the Accept-Language header is not
        // consulted.
        Locale locale = getLocale(req);

        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // The server name and port of the request are passed so the generated list can hold URLs
        // that reach this server.
        out.println(listener.getAppliancesList(req.getServerName(), req.getServerPort(), ALIAS_DEVICE, locale, details));

        out.close();
    }

    /**
     * Parses "language" as language plus optional country. For example, "de_AT" gives de/AT,
     * "pt-BR" gives pt/BR, "en" and "en-" give en with no country, and a missing or empty value
     * gives the JVM default locale.
     */
    private Locale getLocale(HttpServletRequest req) {
        Locale locale;
        String l = req.getParameter("language");
        if(l == null || l.length() == 0){
            locale = Locale.getDefault();

        } else {
            //extract country if exist
            int i = l.indexOf('_');
            // An underscore is searched for first; a hyphen is only used when there is no
            // underscore.
            if(i == -1)
                i = l.indexOf('-');
            // A separator in the last position has no country after it, so the whole string is
            // used as the language.
            if(i == -1 || i == l.length()-1){
                locale = new Locale(l, "");

            } else {
                locale = new Locale(l.substring(0, i), l.substring(i+1));
            }
        }
        return locale;
    }

    /**
     * Added to every reply so clients and proxies always fetch fresh XML.
     */
    private void addNoCacheHeaders(HttpServletResponse res) {
        res.addHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
        res.addHeader("Expires", "Mon, 2 Sun 2001 05:00:00 GMT");
        res.addHeader("Pragma", "no-cache");
    }

    /**
     * Handles .../homebus/device?type={type}&id={id}
     *
     * 	1) without an "action" parameter the information about the CU is returned,
     * 		or "<empty></empty>" when nothing has changed since the date in the
     * 		x-homebus-if-modified-since header.
     *
     * 	2) with an "action" parameter the action is executed on the CU, e.g.
     * 			 .../homebus/device?type={type}&id={id}&action=turnOn
     * 		and an "<ok>" or "<error>" reply is returned.
     *
     * @param req
     * @param res
     * @throws IOException
     */
    private void handleDeviceInfo(HttpServletRequest req, HttpServletResponse res) throws IOException
    {
        // Without an action it returns appliance info, with the same if-modified-since handling as
        // the list. With an action it runs executeAction and replies <ok>; any exception becomes
        // an <error> reply.
        res.setContentType("text/xml; charset=UTF-8");
        String cuType = req.getParameter("type");
        String cuId = req.getParameter("id");
        boolean details = (req.getParameter("details") != null);

        DefinitionAppliance appl = null;

        PrintWriter out = res.getWriter();

        // type and id must both be present and non-empty before the listener is asked; otherwise
        // appl stays null.
        if(cuType != null && cuId != null
                && cuType.length() > 0 && cuId.length() > 0){
            // The listener's result is cast to DefinitionAppliance, and later to HomebusAppliance,
            // so it has to be both.
            appl = (DefinitionAppliance)listener.getAppliance(cuType, cuId);
        }

        if(appl == null){
            Locale locale = getLocale(req);
            // Type 0 is what errorActionProblem reports as APPLIANCE_MISSING.
            HomebusException ex = new HomebusException(
                0,
                "error.appliance.missing", new String[]{cuType, cuId},
                locale, listener.resourceProvider);
            errorNoAppliance(req, res, out, cuType, cuId, ex);
            return;
        }

        // when an action is set, invoke it on the device
        String action = req.getParameter("action");

        // An empty action counts as no action, so the request returns info instead.
        if(action != null && action.length() != 0){
            try {
                dump("invoke action " + action);

                Locale locale = getLocale(req);
                ((HomebusAppliance)appl).executeAction(action, req, locale);

                res.setContentType("text/xml");
                addNoCacheHeaders(res);
                out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                // The resource strings are written as they are; only the request values below are
                // escaped.
                out.println("<ok title=\""+ listener.resourceProvider.getString("info.label", locale, null) +"\">");
                out.println("<action>"+ escapeXml(action) +"</action>");
                out.println("<cu-type>"+ escapeXml(cuType) +"</cu-type>");
                out.println("<cu-id>"+ escapeXml(cuId) +"</cu-id>");
                String message = listener.resourceProvider.getString("action.ok", locale, null);
                out.println("<message>"+ message +"</message>");
                out.println("</ok>");
                out.close();

            } catch (Exception e) {
                // Any exception from the action, including a failed cast, ends in an <error> reply
                // whose type comes from the exception.
                errorActionProblem(req, res, out, cuType, cuId, action, e);
            }

        } else {
            // Uses the same rules as the list, but against this appliance's own modification time.
            String mod = req.getHeader("x-homebus-if-modified-since");
            if(mod != null){
                try {
                    long moded = DateFormat.parse(mod);
                    if(!appl.isModifiedSince(moded)){
                        res.setStatus(HttpServletResponse.SC_OK);
                        addNoCacheHeaders(res);
                        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                        out.println("<empty></empty>");
                        out.close();
                        return;
                    }
                } catch (Exception e) {
                    dump("Invalid date: " + mod);
                    e.printStackTrace();
                }

            }

            //there is update
            res.addHeader("x-homebus-last-modified", DateFormat.format(appl.getLastModified()));
            addNoCacheHeaders(res);
            Locale locale = getLocale(req);

            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // Appliance info is built with the request's server name and port and the device
            // alias, like the list.
            out.println(((HomebusAppliance)appl).getApplianceInfo(req.getServerName(),
                    req.getServerPort(), ALIAS_DEVICE, locale, details));

            out.close();
        }
    }

    /**
     * Passes a null action; since the exception type is 0, no action-id element is written.
     */
    private void errorNoAppliance(HttpServletRequest req, HttpServletResponse res, PrintWriter out, String cuType, String cuId, HomebusException hex) throws IOException {
        Settings.error("No such appliance: type = \"" + cuType + "\", id = \"" + cuId + "\"", hex);
        errorActionProblem(req, res, out, cuType, cuId, null, hex);
    }

    /**
     * Writes the <error> document and adds an x-homebus-error header with the current time.
     */
    private void errorActionProblem(HttpServletRequest req, HttpServletResponse res, PrintWriter out, String cuType, String cuId, String action, Exception ex) throws IOException {
        Settings.error("No such appliance: type = \"" + cuType + "\", id = \"" + cuId + "\"", ex);

        Locale locale = getLocale(req);
        res.setContentType("text/xml");
        addNoCacheHeaders(res);
        res.addHeader("x-homebus-error", DateFormat.format(System.currentTimeMillis()));
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        out.println("<error title=\""+ listener.resourceProvider.getString("failure.label", locale, null) +"\">");
        // -1 stands for any exception that is not a HomebusException, which falls to
        // ACTION_EXECUTE.
        int hexType = -1;
        if(ex instanceof HomebusException)
            hexType = ((HomebusException)ex).getType();
        
        // Types 0, 10, 11 and 12 have their own tags; any other type, including -1, is reported as
        // ACTION_EXECUTE.
        switch(hexType){
            case 0:
                out.println("<error-type>APPLIANCE_MISSING</error-type>");
                break;
            case 10:
                out.println("<error-type>ACTION_MISSING</error-type>");
                break;
            case 11:
            case 12:
                out.println("<error-type>ACTION_INCORRECT_PARAMS</error-type>");
                break;
            default:
                out.println("<error-type>ACTION_EXECUTE</error-type>");
        }
        out.println("<cu-type>"+ escapeXml(cuType) +"</cu-type>");
        out.println("<cu-id>"+ escapeXml(cuId) +"</cu-id>");
        // action-id is left out only for a missing appliance.
        if(hexType != 0)
            out.println("<action-id>"+ escapeXml(action) +"</action-id>");
        
        listener.resourceProvider.getString("action.error", locale, null);

        // A null message passes through escapeXml as null, and the concatenation writes "null".
        out.println("<message>"+ escapeXml(ex.getMessage()) +"</message>");
        out.println("</error>");
        out.close();
    }

    // escapes request values written into the XML replies
    private static String escapeXml(String s) {
        // A null input returns null, which the concatenation in the callers prints as "null".
        if (s == null) {
            return null;
        }
        // Escapes the four characters that would break element text or a double-quoted attribute,
        // e.g. a<b&c becomes a&lt;b&amp;c; every other character is copied unchanged.
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    public static void dump(String str) {
        Settings.dump(str);
    }

    private void writeSGDetails(PrintWriter out, String type, String id) {
    }

static Class httpServiceClass;

static Class loadClass(String name)
{
	try
	{
		return Class.forName(name);
	}
	catch(ClassNotFoundException e)
	{
		throw new NoClassDefFoundError(e.getMessage());
	}
}

}
