package com.branemex.xgw2000.impl.homebus.tool;

import com.branemex.xgw2000.services.common.utils.CommonUtils;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;

/**
 * Manages ths serving of static content
 * <p/>
 */
public class HTTPContextImpl implements HttpContext {
    protected static final String ALIAS = "/branemex";
    protected static final String BUNDLE_PATH = "/static";
    protected static final String BUNDLE_PATH_SLASH = BUNDLE_PATH + "/";
    protected static final String MAIN_PAGE = BUNDLE_PATH + "/frameset.html";

    /**
     * One day: 24 * 60 * 60 = 86,400 seconds.
     */
    private static final long cacheSeconds = 24l * 60l * 60l;
    /**
     * 86,400 * 1000 = 86,400,000 milliseconds, used for the Expires date.
     */
    private static final long cacheMiliSeconds = cacheSeconds * 1000l;

    private Bundle bundle;

    /**
     * Constructor
     * 
     * @param bundle
     *            Reference to the containing bundle
     */
    public HTTPContextImpl(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * A little tidy up
     */
    public void destroy() {
        bundle = null;
    }

    /**
     * Do not do security, just add the cache header
     * 
     * @param req
     *            Servet request
     * @param res
     *            Servet response
     * @return always true, so the request is serviced.
     */
    public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res) throws IOException {
        // Called before each request is served, so every resource response carries the one-day
        // cache headers.
        addCacheTime(res);
        return true;
    }

    /**
     * Add an expires header when the response expires.
     * 
     * @param res
     *            Servet Response
     */
    private void addCacheTime(HttpServletResponse res) {
        long current = CommonUtils.currentTimeMillis();
        long expires = current + cacheMiliSeconds;
        // Expires and max-age both give one day from now, so clients that follow either header
        // cache for the same time.
        res.addDateHeader("Expires", expires);
        res.addHeader("Cache-Control", "public, max-age=" + cacheSeconds);
    }

    /**
     * Gets the URL for the requested resource
     * 
     * @param resource
     *            Requested resource
     * @return URL for the resource
     */
    public URL getResource(String resource) {
        // The HttpService replaces the alias with the bundle path, so a request for "/branemex/"
        // arrives here as "/static/" and is served the frameset page.
        if (resource.equals(BUNDLE_PATH) || resource.equals(BUNDLE_PATH_SLASH)) {
            resource = MAIN_PAGE;
        }
        return bundle.getResource(resource);
    }

    /**
     * Get the MIME type for the resource
     * 
     * @param resource
     *            Requested resource
     * @return MMIME type to be given to the resource
     */
    public String getMimeType(String resource) {
        if (resource.endsWith(".xml")) {
            return "text/xml";
        } else {
            if (resource.equals(BUNDLE_PATH) || resource.equals(BUNDLE_PATH_SLASH)) {
                return "text/html";
            }

            // Returning null leaves the choice of MIME type to the HttpService.
            return null;
        }
    }

}
