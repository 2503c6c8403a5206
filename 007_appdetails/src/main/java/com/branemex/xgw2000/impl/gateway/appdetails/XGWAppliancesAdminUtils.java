/*
 * Formats millisecond timestamps as clock times and minute counts as hours:minutes strings, and
 * forwards the release version from GWUtils.
 */
package com.branemex.xgw2000.impl.gateway.appdetails;

import com.branemex.xgw2000.services.gateway.utils.GWUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class XGWAppliancesAdminUtils {

    public static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

    /**
     * Uses the shared HH:mm formatter, which renders in the JVM default time zone.
     */
    public static String getTime(long millis) {
        Date time = new Date();
        time.setTime(millis);
        return dateFormat.format(time);
    }

    public static String getRelativeTimeString(long minutes) {
        StringBuffer sb = new StringBuffer(7);
        int hours = (int) minutes / 60;
        sb.append(hours).append(':');
        int min = (int) (minutes % 60);
        // Pads single-digit minutes, so 125 minutes gives 2:05 rather than 2:5; hours are never
        // padded.
        if (min < 10) {
            sb.append('0');
        }
        sb.append(min);
        return sb.toString();
    }

    public static String getApplicationVersion() {
        return GWUtils.getReleaseVersion();
    }
}
