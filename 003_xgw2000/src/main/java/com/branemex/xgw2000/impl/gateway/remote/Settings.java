/*
 * Holds the remote update settings in static fields with built-in defaults. update() overwrites
 * the download address and the list of allowed device categories from a configuration dictionary,
 * and isAutoUpdateAllowed checks the gateway's device category against that list.
 */
package com.branemex.xgw2000.impl.gateway.remote;

import com.branemex.xgw2000.services.gateway.utils.GWUtils;

import java.util.Dictionary;

/**
 * This class holds the settings of this bundle.
 *
 */
public class Settings {

	public static final String PID 					= "branemex.remote.update.config";
	public static final String URL_PROP 			= "url";
	public static final String ALLOWED_LIST 		= "allowedList";
	
	public static String url = "http://www.vendor.example/media/haushalt/VG_D/xgw2000_version4x.bin";
	public static String[] allwedList = new String[]{
		"xgw2000"																// only xgw
	};

	public static void update(Dictionary dict) {
		if (dict == null) {
			return;
		}

		// Each key replaces its field only when present, so a dictionary without it keeps the
		// earlier value.
		String tmp = (String) dict.get(URL_PROP);
		if (tmp != null) {
			url = tmp;
		}

		String[] tmpArr = (String[]) dict.get(ALLOWED_LIST);
		if (tmpArr != null) {
			allwedList = tmpArr;
		}
	}

	public static boolean isAutoUpdateAllowed() {
		String currentType = GWUtils.getDeviceCategory();
		
		for (int i = 0; i < allwedList.length; i++) {
			// Case is ignored, so a category reported as XGW2000 matches the default entry.
			if (allwedList[i].equalsIgnoreCase(currentType)) {
				return true;
			}
		}
		
		return false;
	}

	public static String getUpdateURL() {
		return url;
	}
}
