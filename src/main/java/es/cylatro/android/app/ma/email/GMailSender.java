/*
 * Builds one MIME message from plain strings and sends it over an authenticated transport that is
 * opened and closed within each call. The session properties take the system properties as
 * defaults, so process-wide settings apply, while the auth and SSL protocol settings set here
 * reach only this session.
 */
package es.cylatro.android.app.ma.email;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain text messages through the Gmail SMTP server (over SSL) with the user's account.
 * 
 * The server is taken from the system properties ma.email.smtp.host, ma.email.smtp.port and
 * ma.email.smtp.protocol (Gmail's smtp.gmail.com, 465 and smtps by default); the other system
 * properties are passed on to the mail session (mail.smtps.ssl.trust and the like).
 */
public class GMailSender
{
	private String user = null;
	private String password = null;
	
	public GMailSender(String user, String password)
	{
		this.user = user;
		this.password = password;
	}
	
	/**
	 * Sends a message; the address lists are separated by commas, and CC and BCC may be empty
	 */
	public void sendMail(String subject, String body, String sender, String to, String cc, String bcc) throws MessagingException
	{
		// The protocol name is spliced into the property keys below, so smtps yields keys such as
		// mail.smtps.auth.
		String protocol = System.getProperty("ma.email.smtp.protocol", "smtps");
		
		// Because the system properties are only defaults, setProperty here never changes them.
		Properties props = new Properties(System.getProperties());
		props.setProperty("mail." + protocol + ".auth", "true");
		// javax.mail 1.4 offers only TLSv1 over SSL, which the servers no longer accept
		props.setProperty("mail." + protocol + ".ssl.protocols", System.getProperty("mail." + protocol + ".ssl.protocols", "TLSv1.2"));
		
		Session session = Session.getInstance(props);
		
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sender));
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		// InternetAddress.parse of an empty string returns an empty array, so an empty CC or BCC
		// adds no recipients.
		message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
		message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
		message.setSubject(subject);
		message.setText(body);
		message.setSentDate(new Date());
		// saveChanges fills in the derived headers before the message is sent.
		message.saveChanges();
		
		Transport transport = session.getTransport(protocol);
		
		try
		{
			transport.connect(System.getProperty("ma.email.smtp.host", "smtp.gmail.com"),
					Integer.parseInt(System.getProperty("ma.email.smtp.port", "465")), user, password);
			
			// getAllRecipients merges TO, CC and BCC, so BCC addresses are delivered too.
			transport.sendMessage(message, message.getAllRecipients());
		}
		finally
		{
			// The transport is closed whether connect or send fails, and the exception still
			// reaches the caller.
			transport.close();
		}
	}
}
