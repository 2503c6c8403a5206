package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.gateway.remote.XGWResource;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * This class contains the methods that get the displayed strings for some Admin pages.
 * 
 */
public class XGWResourceImpl implements XGWResource {
	
	/**
	 * The object that is used to look-up the resources and retrieve their localized strings.
	 */
    private ResourceProvider resProvider;
    /**
	 * Prepared storage for the resources.
	 */
    private HashMap resources;

    /**
	 * Create a new instance of this class.
	 * 
	 * @param res the object that is used to look-up the resources and 
	 *        retrieve their localized strings
	 */
    public XGWResourceImpl(ResourceProvider res) {
        resProvider = res;
        resources = null;
    }

    /**
     * Get the resources with the given keys.
     *
     * @param types types of the resources
     * @param keys keys of the resources to be retrieved
     * @return a map containing the localized resources [K1,R1]...[Kn,Rn], where
     *         Ki's are the keys and Ri's are the retrieved resources
     */
    public synchronized Map getResources(String[] types, String[] keys) {
        // Null or empty keys are rejected before the stored map is touched.
        if (keys == null)
        	throw new IllegalArgumentException("Keys argument is null");
        if (keys.length == 0)
        	throw new IllegalArgumentException("No keys");
        // The same map is reused and cleared on each call, and a copy of it is returned to the
        // caller. Its capacity is the first call's key count with load factor 1, so that
        // many entries fit without rehashing.
        if (resources == null)
        	resources = new HashMap(keys.length, 1);
        else
        	resources.clear();
        for (int i = 0; i < keys.length; i++){
        	String res = resProvider.getString(types, keys[i]);
        	resources.put(keys[i], res);
        }
        return new HashMap(resources);
    }
}
