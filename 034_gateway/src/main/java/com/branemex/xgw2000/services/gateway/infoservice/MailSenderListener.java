package com.branemex.xgw2000.services.gateway.infoservice;

/**
 *  Listener used by the {@link InfoService} to watch the statuses of the
 *  sent mails.
 */
public interface MailSenderListener {
	
	/** Is returned as a status for a successfully sent mail. */
	public final static int MAIL_SENT_STATUS_OK = 0;
	/** Is returned as a status in case when the mail sending failed. */
	public final static int MAIL_SENT_STATUS_FAIL = -1;
	
	/**
	 * This is the notification received when the mail with a given id has
	 * been sent.
	 * @param user_data_id The id of the mail notification.
	 * @param status The status of this mail sending (one of the 
	 *               MAIL_SENT_STATUS_* codes).
	 */
	void mailStatusNotification(int user_data_id, int status);
}
