package com.branemex.xgw2000.services.gateway.whitelist;

import java.util.Dictionary;

/**
 * <i><b>Title:</b>White List Device (API)<br>
 * <b>Description:</b>Represents a single white listed device.<br></i>
 */
public interface WhiteListDevice
{
    /** 
     * Key used to store/retrieve the unique in-application type of a device.
     */
    String TYPE = "TYPE";
    
    /** 
     * Key used to store/retrieve the top-level device category of a device.
     */
    String CATEGORY = "DEVICE_CATEGORY";
    
    /**
     * Key used to store/retrieve the description (usage details) about a device.
     */
    String DESCRIPTION = "DESCRIPTION";
    
    /** 
     * Key used to store/retrieve the UI user-readable name of a device.
     */
    String DISPLAY_NAME = "DISPLAY_NAME";
    
    /**
     * Key used to store/retrieve the vendor of a device.
     */
    String VENDOR = "VENDOR";
    
    /**
     * Key used to store/retrieve the model of a device.
     */
    String MODEL = "MODEL";
    
    
    /**
     * Returns the category of the represented device.
     * @return Category
     */
    String getCategory();
    
    /**
     * Returns the type of the represented device.
     * @return type
     */
    String getType();
    
    /**
     * Returns the vendor of the represented device.
     * @return vendor
     */
    String getVendor();
    
    /**
     * Returns the model of the represented device.
     * @return model
     */
    String getModel();
    
    /**
     * Returns the usage details of this device. Used in the UI to describe a device.
     * @return Description
     */
    String getDescription();
    
    /**
     * Returns the UI user-readable name of a device.
     * @return displayName
     */
    String getDisplayName();
    
    /**
     * Returns the value of an arbitrary property from the white list configuration.
     * @param key properties key
     * @return property value
     */
    String getProperty(String key);
    
    /**
     * Returns all properties specified in the white list configuration
     * @return properties
     */
    Dictionary getProperties();
}
