package com.branemex.xgw2000.services.common.time;

/**
 * 
 * Branemex specific API to the DateTime Service
 *
 */
public interface BranemexTimeService {
    
    /**
     * Sets the system date.
     * @param year
     * @param month
     * @param day
     */
    public void setDate(int year, int month, int day) throws UnsupportedOperationException;
    
    /**
     * Sets the Timezone offset
     */
    public void setTimezoneOffset(int offset) throws UnsupportedOperationException;

    /**
     * Set the time in HH:MM:SS
     * @param hours
     * @param minutes
     * @param seconds
     */
    public void setTime(int hours, int minutes, int seconds) throws UnsupportedOperationException;
    
    /**
     * Synchronizes the system time with the NTP server.
     * The ntpServer is defined by the getNTPServer method
     */
    public void syncNetTime() throws UnsupportedOperationException;
    
    /**
     * Returns the NTP server that the system synchronizes itself with
     */
    public String getNTPServer();
    
    /**
     * Returns the list of NTP servers that can be used by the system.
     */
    public String[] getNTPServerList();
    
    /**
     * Sets the NTP server to be used when a call to syncNetTime is performed
     * @param server The server to set
     */
    public boolean setNTPServer(String server);
}
