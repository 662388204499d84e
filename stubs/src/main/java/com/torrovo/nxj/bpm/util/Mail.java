/*
 * Stand-in for the NXJ BPM engine: sends a plain text mail through the SMTP
 * server on the host named, at the port in the system property mail.smtp.port when set.
 */
package com.torrovo.nxj.bpm.util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class Mail {

	public static void sendmail(String to, String from, String subject, String message, String host) {
		Properties properties = new Properties();
		properties.put("mail.smtp.host", host);
		if (System.getProperty("mail.smtp.port") != null) {
			properties.put("mail.smtp.port", System.getProperty("mail.smtp.port"));
		}
		try {
			MimeMessage mail = new MimeMessage(Session.getInstance(properties));
			mail.addFrom(InternetAddress.parse(from));
			mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
			mail.setSubject(subject);
			mail.setText(message == null ? "" : message);
			Transport.send(mail);
		} catch (MessagingException x) {
			throw new IllegalStateException("Could not send mail to " + to + " through " + host + ": " + x.getMessage(), x);
		}
	}
}
