package com.branemex.xgw2000.services.gateway.whitelist;

import java.util.Dictionary;

/**
 * <i><b>Title:</b>White List Service (API)<br>
 * <b>Description:</b>Allows to access the contents (white list) of a given device set.
 * Each device is represented by an instance of {@link WhiteListDevice}</i>
 */

public interface WhiteListService
{
    /**
     * Returns the first WhiteListDevice with properties matching the given properties criteria
     * (non-<code>null</code> properties/values) or null if not found. Example: to return the
     * dishwasher from the vendor 'vm'. Criteria: properties.put(WhiteListDevice.TYPE, "dishwasher");
     * properties.put(WhiteListDevice.VENDOR, "vm");
     * @param properties non-<code>null</code> properties values are compared as filters
     * @return WhiteListDevice oject matching the given properties or null
     */
    WhiteListDevice getDevice(Dictionary properties);
    
    /**
     * Creates a new WhiteListDevice object with the given properties but <b>does not</b> add it into the white list.
     */
    WhiteListDevice createDevice(Dictionary properties);
    
    /**
     * Creates a new WhiteListDevice object with the given properties but <b>does not</b> add it into the white list.
     */
    WhiteListDevice createDevice(WhiteListDevice properties);
    
    /**
     * Returns all WhiteListDevice's with properties matching the given properties criteria
     * (non-<code>null</code> properties/values).
     * @param properties non-<code>null</code> properties values are compared as filters
     * @return WhiteListDevice objects matching the given properties criteria
     */
    WhiteListDevice[] getDevices(Dictionary properties);
    
    
    /**
     * Returns nothing, so its effect can only be seen through later getDevice or getDevices calls.
     * Devices made by createDevice are not in the white list, so those lookups do not return them.
     */
    void updateWhiteList();
}
