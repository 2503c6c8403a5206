package com.branemex.xgw2000.services.common.xmlprovider;

import java.io.InputStream;

/**
 * Supplies the appliance XML tables as streams, selected by device or program name, serial number
 * or language.
 */
public interface XMLResourceProvider {
    
    /**
     * Returns the parameters table.
     */
    public InputStream getParametersTable(String deviceName, String language);

    /**
     * Returns the default parameters table.
     * @param systemSerialNumber the serial number of the system
     */
    public InputStream getDefaultParametersTable(String systemSerialNumber);
    
    /**
     * Returns the messages table.
     * @param systemSerialNumber the serial number of the system
     */
    public InputStream getMessagesTable(String systemSerialNumber);
    
    /**
     * Returns the programs table.
     * @param programName The name of the program whose parameters are requested
     * @param language The language that is to be used for translating the parameters
     */
    public InputStream getProgramsTable(String programName, String language);
}
