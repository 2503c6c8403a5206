/* Stands in for the platform's API, written from its callers in this repo. */
package com.zalnoren.mbs.services.mailclient;

import org.osgi.service.useradmin.User;

/**
 * The mail service: hands out a client that sends mail for a user (null for no particular user).
 */
public interface MailClientFactory {

	public MailClient getMailClient(User user) throws MailException;
}
