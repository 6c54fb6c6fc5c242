/*
 * Sends one plain-text mail per constructed instance to the given address. The SMTP host, sender
 * name, sender address, subject and body come from birthday_details.properties in the working
 * directory. The host is written into the JVM-wide system properties, and the session
 * authenticates through the nested authenticator. Errors are printed rather than thrown, so a
 * caller cannot tell whether a send succeeded.
 */
package birthday;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SendMail {
	public SendMail(String mailid) {
		String sendTo = mailid, message, subject, name, sendFrom;
		Properties p = new Properties();
		// A missing or unreadable file is only printed; p then stays empty, and the host check
		// below returns early.
		try (FileInputStream in = new FileInputStream("birthday_details.properties")) {
			p.load(in);
		}catch(IOException io)
		{
			System.out.println(io.toString());
		}
        String smtpAddress = p.getProperty("Smtp_Address");
		if (smtpAddress == null) {
			System.out.println("No Smtp_Address in birthday_details.properties");
			return;
		}
		
		try {
			
			// System.getProperties returns the shared JVM object, so mail.smtp.host stays set for
			// later instances and for other code in the process.
			Properties props = System.getProperties();
			PopupAuthenticator popAuth = new PopupAuthenticator();
			props.put("mail.smtp.host", smtpAddress);
			Session session = Session.getInstance(props, popAuth);
			MimeMessage msg = new MimeMessage(session);
			name = p.getProperty("Name");
			System.out.println(name);
			sendFrom = p.getProperty("From");
			System.out.println(sendFrom);
			subject = p.getProperty("Subject");
			System.out.println(subject);
			
			message = p.getProperty("Message");
			System.out.println(message);
			
			msg.setFrom(new InternetAddress(sendFrom, name));
			
			// The recipient's display name is always the literal ToName, whatever address matched.
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(sendTo, "ToName"));
			
			msg.setSubject(subject);
			
			msg.setText(message);
			
			try {
				// Send failures are caught here, so the outer MessagingException handler only sees
				// errors raised while building the message.
				Transport.send(msg);
				System.out.println("Message "  + "successfully sent to  " + sendTo);
			}
			
			
			
			catch (Exception e) {
				System.out.println("Exception " + e);
			}
		}
		
		catch (MessagingException mex)
		{
			System.out.println(mex.toString());
		}
		catch (UnsupportedEncodingException uee){
			System.out.println(uee.toString());
		}
		
	}
	
	/**
	 * The session may ask this for credentials, and it always returns the same two fixed strings
	 * as username and password.
	 */
	static class PopupAuthenticator extends Authenticator {
		
		public PasswordAuthentication getPasswordAuthentication() {
			
			return new PasswordAuthentication("SMTP_USERNAME", "SMTP_PASSWORD");
			
		}
		
	}
		
}
