package com.branemex.xgw2000.gateway.remote.status;

import java.util.Map;

/**
 * This class stores the information about a status.
 */
public class BranemexStatusInfo {
    /**
     * The title of the information.
     */
    private String title;

    /**
     * The information. Every value of the Map should be a String and every key -
     * a key in the resource.
     */
    private Map[] infos;

    /**
     * Creates a new instance of the Status Information.
     * @param title the title of the information.
     * @param infos the information. Every value of the Map should be a String and every key - a key in the resource.
     */
    public BranemexStatusInfo(String title, Map[] infos) {
        // The array is stored by reference, not copied, so later changes the caller makes to it
        // show up through getInfos.
        this.title = title;
        this.infos = infos;
    }

    /**
     * Returns the title of the information.
     * @return the title of the information.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the information.
     * @return the information. Every value of the Map should be a String and every key - a key in the resource.
     */
    public Map[] getInfos() {
        // Returns the same array held by this instance; writes by a caller change what other
        // readers see.
        return infos;
    }
}
