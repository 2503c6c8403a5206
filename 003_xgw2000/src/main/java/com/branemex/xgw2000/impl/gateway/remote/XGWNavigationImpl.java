/*
 * Publishes itself as the remote XGWNavigation service and answers navigation, status and update
 * requests. The constructor opens a tracker over BranemexWebApplication services and one over
 * UserAdmin, then registers with properties that list the exported methods. close undoes both
 * steps. getApplications keeps only the available applications whose required group contains the
 * calling user, directly or through nested groups, sorts them by priority order and turns each
 * into a map with ID, Name and optional Link and Help entries. The help entries get a
 * locale-specific page name. The update methods download a release archive named mbs.zip, run an
 * update script or delete that archive.
 */
package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.gateway.remote.XGWNavigation;
import com.branemex.xgw2000.gateway.remote.status.BranemexStatusInfo;
import com.branemex.xgw2000.services.common.utils.CommonUtils;
import com.branemex.xgw2000.services.gateway.locale.LocaleService;
import com.branemex.xgw2000.services.gateway.utils.GWUtils;
import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;
import com.branemex.xgw2000.services.gateway.webapp.BranemexWebApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Implementation for Navigation.
 */
public class XGWNavigationImpl implements XGWNavigation {
    
    /** The pid of the exported service. */
    public final static String PID = "XGWNavigation";
    
    /** Exports all interfaces. */
    private static final String[] STAR = new String[]{"*"};

    /**
     * Each name is prefixed with the pid and '/' in the remote.exported.methods property, e.g.
     * "XGWNavigation/getApplications".
     */
    public static final String GET_APPLICATIONS_METHOD = "getApplications";

    public static final String GET_SUB_APPLICATIONS_METHOD = "getSubApplications";
    
    public static final String GET_STATUS_INFO_METHOD = "getStatusInfo";
    
    public static final String RELEASE_UPDATE ="releaseUpdate";
    
    public static final String DOWNLOAD_RELEASE ="downloadAutomaticUpdate";
    
    public static final String GET_VERSION_METHOD = "getGatewayVersion";
    
    public static final String INTERNET_CONN = "isConnectedToInternet";
    
    public static final String AUTO_UPDATE_ALLOWED = "isAutoUpdateAllowed";
    
    public static final String DELETE_UPLOADED_RELEASE_METHOD = "deleteUploadedRelease";
    
    /**
     * Default help extension
     */
    public static final String DEFAULT_HELP_EXTENSION = "_en_GB.html";
    
    /**
     * Cleared after unregistering, so a second close does not unregister again.
     */
    private ServiceRegistration reg;
    
    /**
     * Tracks every BranemexWebApplication service. getApplications and getSubApplications read its
     * current snapshot on each call.
     */
    public ServiceTracker tracker;
    
    private ServiceTracker userAdminTracker;
    
    /**
     * Location of the upload dir.
     */
    private String uploadDirName = "/tmp";
    
    
    public XGWNavigationImpl(BundleContext context){
        // The capacity of 8 covers the five properties put below.
        Hashtable props = new Hashtable(8);
        props.put(Constants.SERVICE_PID, PID);
        props.put("remote.session.arguments.enabled", "");
        props.put("service.secure.custom", 
            "remote.authenticator.pid");
        props.put("service.exported.interfaces", STAR);
        // Only the methods listed here are named as exported. Adding a remote method requires a
        // name constant and an entry here.
        props.put("remote.exported.methods", new String[]{
            PID + '/' + GET_APPLICATIONS_METHOD,
            PID + '/' + GET_SUB_APPLICATIONS_METHOD,
            PID + '/' + GET_STATUS_INFO_METHOD, 
            PID + '/' + RELEASE_UPDATE,
            PID + '/' + GET_VERSION_METHOD,
            PID + '/' + DELETE_UPLOADED_RELEASE_METHOD,
            PID + '/' + DOWNLOAD_RELEASE,
            PID + '/' + INTERNET_CONN,
            PID + '/' + AUTO_UPDATE_ALLOWED});
        // A null customizer means default tracking. The tracker must be opened before getServices
        // returns anything.
        tracker  = 
            new ServiceTracker(
                context, 
                ((webApplicationClass == null)
                ? (webApplicationClass = classForName("com.branemex.xgw2000.services.gateway.webapp.BranemexWebApplication"))
                : webApplicationClass).getName(), 
                null);
        tracker.open();
        
        userAdminTracker  = 
            new ServiceTracker(
                context, 
                ((userAdminClass == null)
                ? (userAdminClass = classForName("org.osgi.service.useradmin.UserAdmin"))
                : userAdminClass).getName(), 
                null);
        userAdminTracker.open();
        
        // Registration comes last, so both trackers are already open when the service becomes
        // visible and calls can arrive.
        reg = 
            context.registerService(
                ((navigationClass == null)
                ? (navigationClass = classForName("com.branemex.xgw2000.gateway.remote.XGWNavigation"))
                : navigationClass).getName(), 
                this, 
                props);
    }

    
    /**
     * Unregisters first so no new remote calls come in, then closes both trackers.
     */
    public void close(){
        if(reg != null){
            reg.unregister();
            reg = null;
        }
        
        if(tracker != null){
            tracker.close();
        }
        
        if(userAdminTracker != null){
            userAdminTracker.close();
        }
    }
    
    
    /**
     * Depth-first search of the group. A USER role matches by exact name, a GROUP role is searched
     * recursively, and other role types are ignored. For example, if user "ann" is in group B and
     * group B is a member of group A, then hasMember(A, "ann") recurses into B and returns true.
     */
    protected static boolean hasMember(Group group, String user){
        Role[] roles = group.getMembers();
        if(roles != null){
            for(int i = 0; i < roles.length; i++){
                if(roles[i].getType() == Role.USER){
                    if(roles[i].getName().equals(user)){
                        return true;
                    }
                }
                else if(roles[i].getType() == Role.GROUP){
                    boolean hasRole = hasMember((Group)roles[i], user);
                    if(hasRole){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    
    /**
     * Gets whether network is up and automatic update is allowed.
     * 
     * @return whether network is up and automatic update is allowed
     */
    public boolean isAutoUpdateAllowed(Map props){
        // Short-circuits, so the auto-update setting is only read when the connection check
        // passes. null is passed because isConnectedToInternet does not read its argument.
        return isConnectedToInternet(null) && Settings.isAutoUpdateAllowed();
    }
    
    
    /**
     * Gets whether network is up.
     * 
     * @return whether network is up
     */
    public boolean isConnectedToInternet(Map props){
        return CommonUtils.isConnectedToInternet();
    }
    
    /**
     * Gets the navigation structure for a user.
     * 
     * @return the navigation structure for a user
     */
    public Map[] getApplications(Map props){
        // Handles security
        String userStr = (String)props.get(
            "org.osgi.service.http.authentication.remote.user");
        // The caller is identified by the authenticated remote user entry in the session
        // arguments. Without it, no application list is given.
        if(userStr == null){
            throw new IllegalArgumentException("Not logged");
        }

        UserAdmin ua = (UserAdmin)userAdminTracker.getService();
        if(ua == null){
            throw new IllegalArgumentException(
                "Missing UserAdmin service.");
        }
        
        
        // A null snapshot means no web application service is tracked, and the caller gets null
        // rather than an empty array.
        Object[] services = tracker.getServices();
        if(services == null){
            return null;
        }
        BranemexWebApplication webApp = null;
        int appCount = services.length;
        ArrayList webApps = new ArrayList(appCount);
        for(int i = 0; i < appCount; i++){
            webApp = (BranemexWebApplication)services[i];
            // An application is skipped if it is unavailable, declares no required role, or names
            // a role UserAdmin does not know. The role found is treated as a Group.
            if(webApp.isAvailable() == false){
                continue;
            }
            String required = webApp.getRequiredRole();
            if(required == null){
                continue;
            }
            Group group = (Group)ua.getRole(required);
            if(group == null){
                continue;
            }
            if(hasMember(group, userStr)){
                webApps.add(webApp);
            }
        }

        // From here on, appCount is the number of applications the user may see, not the number
        // tracked.
        appCount = webApps.size();
        BranemexWebApplication[] appsArray = new BranemexWebApplication[appCount];
        webApps.toArray(appsArray);
        
        // sort applications w\ priority
        for(int i = 0; i < appCount; i++){
            // An exchange sort into ascending priority order, which is O(n²). For priorities
            // [3,1,2]: at i=0, 3>1 swaps to [1,3,2] and 1>2 does not swap; at i=1, 3>2 swaps to
            // [1,2,3].
            for(int j = i+1; j < appCount; j++){
                if(appsArray[i].getPriorityOrder() > 
                    appsArray[j].getPriorityOrder()){
                    BranemexWebApplication temp = appsArray[i];
                    appsArray[i] = appsArray[j];
                    appsArray[j] = temp;
                }
            }
        }
        
        Map[] map = new Map[appCount];
        for(int i = 0; i < appCount; i++){
            map[i] = createApplication(appsArray[i]);
        }
        return map;
    }
    
    
    public Map[] getSubApplications(Map props, String appID){
        // Checks web application id.
        if(appID == null){
            throw new IllegalArgumentException(
                "The web application id is null");
        }

        // Surrounding blanks are removed before the empty check and the id match, so " hub "
        // matches id "hub".
        appID = appID.trim();
        if(appID.equals("")){
            throw new IllegalArgumentException(
                "The web application id is an empty string");
        }

        Object[] services = tracker.getServices();
        if(services == null){
            return null;
        }
        
        // Checks the web application id.
        BranemexWebApplication app = null;
        // The first application whose id equals appID is used. No user or role check is made here,
        // unlike getApplications.
        for(int i = 0; i < services.length; i++){
            BranemexWebApplication candidate = (BranemexWebApplication)services[i];
            String id = candidate.getID();
            if(id.equals(appID)){
                app = candidate;
                break;
            }
        }
        
        if(app == null){
            throw new IllegalArgumentException(
                "Not a valid web application id");
        }
        
        // Gets the subpages.
        ApplicationSubpage[] subPgs = app.getApplicationSubpages();
        // An application without subpages yields null, not an empty array.
        if(subPgs == null){
            return null;
        }
        
        int appsLen = subPgs.length;
        Map[] map = new Map[subPgs.length];
        for(int i = 0; i < appsLen; i++){
            map[i] = createSubApplication(subPgs[i]);
        }
        return map;
    }
    
    
    /**
     * ID and Name are always put, even if null. Link and Help are added only when non-null, so
     * callers must allow those keys to be missing.
     */
    private static Map createApplication(BranemexWebApplication app){
        if(app == null){
            return null;
        }
        
        HashMap application = new HashMap(5, (float)1);
        application.put("ID", app.getID());
        application.put("Name", app.getAppName());
        
        String link = app.getApplicationAlias();
        if(link != null){
            application.put("Link", link);
        }
        String help = getApplicationHelpResource(app.getHelpResource());
        if(help != null){
            application.put("Help", help);
        }
        
        return application;
    }

    
    /**
     * Same map layout as createApplication but built from a subpage. There is no null check on the
     * subpage itself.
     */
    private static Map createSubApplication(ApplicationSubpage app){
        HashMap application = new HashMap(4, (float)1);
        application.put("ID", app.getID());
        
        String link = app.getPageAlias();
        application.put("Name", app.getPageName());
        if(link != null){
            application.put("Link", link);
        }
        String help = getApplicationHelpResource(app.getHelpResource());
        if(help != null){
            application.put("Help", help);
        }
        return application;
    }
    
    
    /**
     * Get the runtime status information from the system and devices.
     */ 
    public BranemexStatusInfo[] getStatusInfo(Map props){
        // Handles security
        String userStr = (String)props.get(
            "org.osgi.service.http.authentication.remote.user");
        // Same login and UserAdmin checks as getApplications. The filtering of status entries for
        // the user is left to Activator.getAllStatusInfo.
        if(userStr == null){
            throw new IllegalArgumentException("Not logged");
        }

        UserAdmin ua = (UserAdmin)userAdminTracker.getService();
        if(ua == null){
            throw new IllegalArgumentException(
                "Missing UserAdmin service.");
        }
        
        return Activator.getAllStatusInfo(ua, userStr);
    }
    
    
    /**
     * Gets the gateway version
     */ 
    public String getGatewayVersion(Map props){
        return GWUtils.getReleaseVersion();
    }
    
    
    /**
     * Downloads the automatic update
     */
    public int downloadAutomaticUpdate(Map props){
        // Copies the content at Settings.url into mbs.zip in the upload servlet's directory and
        // returns the result of UploadServletImpl.generateCheckStatus. Any failure, including a
        // malformed URL, is logged and gives 0.
        URL downloadURL = null;
        BufferedInputStream bin = null;
        BufferedOutputStream bout = null;
        try{
            downloadURL = new URL(Settings.url);
            File upFile = new File(UploadServletImpl.getUploadDir(), 
                "mbs.zip");
            bin = new BufferedInputStream(downloadURL.openStream());
            bout = new BufferedOutputStream(new FileOutputStream(upFile));
            
            // Copies in 10 KiB chunks until read returns 0 or -1.
            byte[] buff = new byte[10*1024];
            int read = bin.read(buff);
            while(read > 0){
                bout.write(buff, 0, read);
                read = bin.read(buff);
            }
            bout.flush();
            // The output is flushed and closed here so the archive is complete on disk before
            // generateCheckStatus runs. The finally block closes both streams again and ignores
            // any error that causes.
            bout.close();
            bout.close();
            return UploadServletImpl.generateCheckStatus();
        }
        catch(Throwable th){
            Activator.log.error(
                    "[Automatic Remote Update] "
                        + "Cannot download the remte release from '" 
                        + Settings.url
                        + "': " 
                        + th, th);
        }
        finally{
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output be closed.
            try{
                if(bin != null){
                    bin.close();
                }
            }
            catch(Throwable ignore){
            }
            
            try{
                if(bout != null){
                    bout.flush();
                    bout.close();
                }
            }
            catch(Throwable ignore){
            }
        }
        // Reached only after an exception was caught and logged.
        return 0;
    }
    
    
    /**
     * Runs the update script.
     */ 
    public void releaseUpdate(Map props){
        // Takes no user check or argument. The script path is passed to CommonUtils.executeCommad
        // with a trailing newline.
        CommonUtils.executeCommad(null, "/static/update.sh\n");
    }
    
    
    /**
     * Deletes the uploaded release file.
     */ 
    public void deleteUploadedRelease(Map props){
        // The directory comes from getUploadDirName, not from UploadServletImpl.getUploadDir,
        // which downloadAutomaticUpdate uses. The boolean result of delete is ignored, so a
        // missing file raises no error.
        File upFile = new File(getUploadDirName(), "mbs.zip");
        upFile.delete();
    }
    
    /**
     * Gets the location of the upload dir.
     * @return the location of the upload dir
     */
    private String getUploadDirName(){
        // The system property branemex.upload.dir, when set, overrides the "/tmp" default.
        Object o = System.getProperty("branemex.upload.dir");
        return (o != null) ? o.toString() : uploadDirName;
    }
    
    /**
     * Gets the HTML resource name for a specific application
     * @param appDefined the default resource name for the application
     */ 
    private static String getApplicationHelpResource(String appDefined){
        // Gives null when the application names no help resource or the locale service is not
        // active, so no Help entry is added.
        if(appDefined == null){
            return null;
        }
        
        LocaleService localeService = Activator.localeService;
        if(localeService == null){
            return null; // the service is not active
        }
            
        // Compose the resource name
        String appendix = localeService.getLanguage();
        // A language without '_' gets the upper-cased country appended. For language "de" and
        // country "at", a resource "help" becomes "help_de_AT.html". A language that is already
        // "en_US" is used as is.
        if(appendix.indexOf('_') == -1){
            appendix = appendix + '_' 
                + localeService.getCountry().toUpperCase();
        }
        String tmpLocation = 
            appDefined + '_' + appendix + ".html";
        
        // The check is relative to the process working directory. If the localized page is
        // missing, it falls back to "/help_en_GB.html".
        File helpFile = new File("../../../www", tmpLocation);
        if(helpFile.exists()){
            return '/' + tmpLocation;
        }
        else{
            return '/' + appDefined + DEFAULT_HELP_EXTENSION;
        }
    }

    
    /**
     * Loads a class by name, reporting a missing class 
     * as <code>NoClassDefFoundError</code>.
     * 
     * @param className the fully qualified class name
     * @return the loaded class
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Class caches filled lazily by the constructor the first time it runs.
     */
    static Class webApplicationClass;
    static Class userAdminClass;
    static Class navigationClass;

}
