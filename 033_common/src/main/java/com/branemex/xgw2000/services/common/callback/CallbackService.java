/*
 * Exposes a single OSGi User account through one getter.
 */
package com.branemex.xgw2000.services.common.callback;

import org.osgi.service.useradmin.User;

public interface CallbackService {
	
	User getUserAccount();

}
