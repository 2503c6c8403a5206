// Stands in for the platform: the mail service; Jakarta Mail sends the mail over SMTP.
package stubs.mail;

import com.zalnoren.mbs.services.mailclient.MailClient;
import com.zalnoren.mbs.services.mailclient.MailClientFactory;
import com.zalnoren.mbs.services.mailclient.MailException;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Dictionary;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.service.useradmin.User;

/** Every user gets the same client: the server and the sender come with each mail's account. */
public class MailClientFactoryImpl implements MailClientFactory, MailClient {

	public static void start(BundleContext bc) {
		bc.registerService(MailClientFactory.class.getName(), new MailClientFactoryImpl(), null);
	}

	public MailClient getMailClient(User user) {
		return this;
	}

	public void sendMail(Dictionary account, String to, String subject, String text) throws MailException {
		Properties props = new Properties();
		props.put("mail.smtp.host", String.valueOf(account.get("smtp_host")));
		if (account.get("smtp_port") != null) {
			props.put("mail.smtp.port", String.valueOf(account.get("smtp_port")));
		}
		Object security = account.get("smtp_secure_connection_type");
		props.put("mail.smtp.ssl.enable", String.valueOf("ssl".equals(security)));
		props.put("mail.smtp.starttls.enable", String.valueOf("starttls".equals(security)));
		props.put("mail.smtp.connectiontimeout", "10000");
		props.put("mail.smtp.timeout", "10000");
		// Jakarta Mail finds its providers through the context class loader; inside OSGi that is
		// this bundle's loader, which holds the embedded Jakarta Mail.
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(getClass().getClassLoader());
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(new InternetAddress((String) account.get("e_mail"), (String) account.get("display_name")));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			message.setSubject(subject);
			message.setText(text);
			Transport.send(message);
		} catch (Exception e) {
			throw new MailException("Cannot send the mail to " + to, e);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
