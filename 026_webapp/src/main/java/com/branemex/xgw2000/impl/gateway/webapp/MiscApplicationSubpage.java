/*
 * Miscellaneous subpage, placed last in the settings page's subpage array. It provides a localized
 * name, a fixed alias and help resource, and an ID.
 */
package com.branemex.xgw2000.impl.gateway.webapp;

import com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage;

public class MiscApplicationSubpage implements ApplicationSubpage {

	/* (non-Javadoc)
	 * @see com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage#getPageName()
	 */
	public String getPageName() {
		// The name is resolved on every call, so it reflects whichever ResourceProvider is tracked
		// at that moment. When none is tracked, the raw key is returned.
		return Activator.getResource("title.settings.miscellaneous");
	}

	/* (non-Javadoc)
	 * @see com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage#getPageAlias()
	 */
	public String getPageAlias() {
		return "misc.html";
	}

	/* (non-Javadoc)
	 * @see com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage#getHelpResource()
	 */
	public String getHelpResource() {
		return "help/settings/settings_misc";
	}

	/* (non-Javadoc)
	 * @see com.branemex.xgw2000.services.gateway.webapp.ApplicationSubpage#getID()
	 */
	public String getID() {
		return "misc_id";
	}

}
