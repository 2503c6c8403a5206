/* Stands in for the platform's API, written from its callers in this repo. */
package com.zalnoren.mbs.services.mailclient;

import java.util.Dictionary;

/**
 * Sends mail over SMTP. The account names the server and the sender: smtp_host, smtp_port,
 * smtp_secure_connection_type ("ssl", "starttls"; any other value sends plain), e_mail and display_name.
 */
public interface MailClient {

	public void sendMail(Dictionary account, String to, String subject, String text) throws MailException;
}
