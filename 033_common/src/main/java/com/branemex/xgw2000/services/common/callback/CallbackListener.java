/*
 * Receives account changes as one of three int type codes (created, modified, deleted) together
 * with the affected OSGi User.
 */
package com.branemex.xgw2000.services.common.callback;

import org.osgi.service.useradmin.User;

public interface CallbackListener {
	
	static final int ACCOUNT_CREATED = 1;
	static final int ACCOUNT_MODIFIED = 2;
	static final int ACCOUNT_DELETED = 3;

	void accountChanged(int type, User user);

}
