package com.intuit.cto.cicd.ibp.macfarm_certification_manager;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Email class
 *
 */
public class Email {
	private Config config;
	private String message;

	/**
	 * Constructor
	 * @param message
	 * @param config
	 */
	public Email(String message, Config config){
		this.message = message;
		this.config = config;
	}

	/**
	 * @return javax.mail.Session object primed and ready for email transfer
	 */
	private javax.mail.Session createEmailSession(){
		// Entries are written into the JVM-wide system properties object, not into a separate
		// copy.
		Properties properties = System.getProperties();
		properties.put("mail.smtp.host", config.getEMAIL_HOST());
		// EMAIL_PORT supplies both the socket factory port and the SMTP port.
		properties.put("mail.smtp.socketFactory.port", config.getEMAIL_PORT());
		properties.put("mail.smtp.socketFactory.class", config.getSOCKET_FACTORY_CLASS());
		properties.put("mail.smtp.auth", config.isSMTP_AUTH());
		properties.put("mail.smtp.port", config.getEMAIL_PORT());
		javax.mail.Session session = javax.mail.Session.getDefaultInstance(properties, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// JavaMail asks this authenticator only when mail.smtp.auth is true.
				return new PasswordAuthentication(config.getEMAIL_USERNAME(), config.getEMAIL_PASSWORD());
			}
		});
		return session;
	}

	/**
	 * Prepares and sends email to the recipients from the sender and the message body provided by config.properties
	 */
	public void send(){
		javax.mail.Session session = createEmailSession();
		 try{
		    MimeMessage message = new MimeMessage(session);
		    message.setFrom(new InternetAddress(config.getEMAIL_SENDER()));
		    for(String r : config.getEMAIL_RECIEPIENTS())
		    	message.addRecipient(Message.RecipientType.TO,new InternetAddress(r));
		    // Set Subject: header field
		    message.setSubject(config.getEMAIL_SUBJECT());
		    // Now set the actual message
		    message.setText(this.message);
		    // Send message
		    Transport.send(message);
		    System.out.println("Sent message");
		 }catch (MessagingException mex) {
		    mex.printStackTrace();
		 }
	}
}
