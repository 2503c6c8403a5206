/*
 * Reads HTTP Basic credentials from a request's Authorization header and checks whether the
 * session holds a user-admin Authorization object; both methods are static and the class has no
 * instances.
 */
package com.branemex.xgw2000.services.gateway.utils;

import com.zalnoren.mbs.services.useradmin.Authorization;
import com.zalnoren.util.encode.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This utility class is used to obtain the user name and
 * password from a servlet request.
 */
public class BasicAuthenticationUtil {
    
    private BasicAuthenticationUtil(){}
    
    public static final String getAuthData(HttpServletRequest request) throws Exception 
    {
        String result = null;
        String authorizationHeader = request.getHeader("Authorization");

        if (authorizationHeader != null) 
        {
            int bIndex = authorizationHeader.indexOf("Basic ");
            // Returns null when there is no "Basic " marker or nothing follows it; for example,
            // the header "Basic " has length 6, so bIndex+6 = 6 fails the check.
            if (bIndex == -1 || bIndex+6 >= authorizationHeader.length()) 
            {   
                return result;
            } 

            byte[] bs = authorizationHeader.substring(bIndex+6).getBytes();

            // decoded result should be in the next form "username:password"
            result = new String(Base64.decode(bs));
        }
        return result;
    }
    
    public static boolean isLogged(HttpServletRequest request)
    {
        boolean result = false;
        // getSession() with no argument creates a session when none exists, so this check can
        // start one for an anonymous request.
        HttpSession session = request.getSession();

        Object tmp = session.getAttribute("org.osgi.service.useradmin.authorization");

        if (tmp != null && tmp instanceof Authorization) 
        {
            result = true;
        }
        return result;
    }
}
