/*
 * Decides for each HTTP request whether the caller may go on. With login off, every request
 * passes. Otherwise a request passes if its session holds an Authorization or if its Basic
 * credentials pass the SimpleLogin service; any other request gets a 401 challenge with the
 * configured realm. Resources are resolved against the class given to the constructor.
 */
package com.branemex.xgw2000.impl.homebus.admin;

import com.branemex.xgw2000.services.gateway.utils.BasicAuthenticationUtil;
import com.zalnoren.mbs.services.useradmin.Authorization;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;

import java.io.IOException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.service.http.HttpContext;

/**
 * AppApplicationContext is the HttpContext implementation for the
 * HttpService. When a login is required, it accepts requests whose session
 * already holds an Authorization or which carry valid Basic authentication
 * data; otherwise it answers with 401 and the configured realm.
 *
 */
public class AppApplicationContext implements HttpContext {

  private static final long ONE_YEAR = 31535996400L;
  private SimpleLogin simpleLogin;
  private String realm = "Basic realm=\"mBedded Server\"";
  private Class loader;

  AppApplicationContext(Class loader) {
    this.loader = loader;
  }

  public String getMimeType(String name) {
    // Returning null leaves the choice of MIME type to the Http Service.
    return null;
  }

  public URL getResource(String name) {
    return this.loader.getResource(name);
  }

  public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException {
    if (Settings.LOGIN_REQUIRED) {
      boolean test = this.handleSecurityInternal(request, response);
      System.out.println("Logged in " + test);
      return test;
    } else {
      return true;
    }
  }

  public boolean handleSecurityInternal(HttpServletRequest request, HttpServletResponse response) throws IOException {

    // getSession() creates a session when none exists, so even a request that is not logged in
    // gets one.
    HttpSession session = request.getSession();
    Object tmp = session.getAttribute("org.osgi.service.useradmin.authorization");
    if (tmp instanceof Authorization) {
      return true;
    } else {
      String header = null;
      try {
        // Any failure while reading the header counts as no credentials and leads to the 401
        // below.
        header = BasicAuthenticationUtil.getAuthData(request);
      } catch (Exception e) {
      }
      if (this.simpleLogin != null && header != null) {
        // Splits at the first colon, so "bob:a:b" gives user "bob" and password "a:b"; with no
        // colon both stay null and are still passed to login.
        int index = header.indexOf(':');
        String username = null;
        String password = null;
        if (index != -1) {
          username = header.substring(0, index);
          password = header.substring(index + 1);
        }
        try {
          com.zalnoren.mbs.services.useradmin.Authorization authorization = this.simpleLogin.login(username, password);
          // The old session is dropped and a fresh one holds the authorization, so a session id
          // issued before login is not carried past it.
          session.invalidate();
          session = request.getSession(true);
          session.setAttribute("org.osgi.service.useradmin.authorization", authorization);
          session.setAttribute("org.osgi.service.http.authentication.remote.user", username);
          request.setAttribute(HttpContext.AUTHENTICATION_TYPE, "Basic");
          request.setAttribute(HttpContext.REMOTE_USER, username);
          request.setAttribute(HttpContext.AUTHORIZATION, authorization);
          return true;
        } catch (Exception e) {
          // A login that throws is printed, and the request then gets the challenge below.
          e.printStackTrace();
        }
      }

      /* if "Basic login failed" or unauthenticated */
      response.setHeader("WWW-Authenticate", this.realm);
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      response.setContentLength(0);
      // flushBuffer commits the empty 401 response; returning false tells the Http Service not to
      // serve the request.
      response.flushBuffer();
      return false;
    }
  }

  public void setRealm(String realm) {
    this.realm = realm;
  }

  public void setSimpleLogin(SimpleLogin sl) {
    this.simpleLogin = sl;
  }
}
