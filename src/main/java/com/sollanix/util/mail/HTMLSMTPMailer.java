package com.sollanix.util.mail;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Description:SMTPMailer is class for sending emails
 * </p>
 */

public class HTMLSMTPMailer {
	private static final Log log = LogFactory.getLog(HTMLSMTPMailer.class);

	/**
	 * Smtp port by default. (Use in simple send email).
	 */
	private static final int CONST_DEFAULT_PORT = 25;

	/**
	 * Send HTML email with attachements.
	 * 
	 * @param host
	 *            SMTP server address.
	 * @param to
	 *            list users to email addresses splitted with ';'
	 * @param from
	 *            email from address
	 * @param subject
	 *            subjects text.
	 * @param content
	 *            message content.
	 * @param attachements
	 *            array with filename to attachments.
	 */
	public static void sendEMail(String host, String to, String from, String subject, String content, String attachements[]) {
		// Uses port 25 and null credentials, so no SMTP authentication is attempted.
		sendEMail(host, CONST_DEFAULT_PORT, null, null, to, from, subject, content, attachements);
	}

	/**
	 * Send HTML email with attachements using login and password (PLAIN)
	 * 
	 * @param host
	 *            SMTP server address.
	 * @param to
	 *            list users to email addresses splitted with ';'
	 * @param from
	 *            email from address
	 * @param subject
	 *            subjects text.
	 * @param content
	 *            message content.
	 * @param attachements
	 *            array with filename to attachments.
	 */

	public static void sendEMail(String host, int port, final String user, final String password, String to, String from, String subject, String content,
			String attachements[]) {
		try {
			Transport transport = null;
			// System properties act only as defaults; the puts below stay in this local copy and
			// leave the JVM-wide properties unchanged.
			Properties props = new Properties(System.getProperties());
			props.put("mail.smtp.host", host);
			props.put("mail.smtp.port", port);

			Session session;
			// Authentication is enabled only when both user and password are non-null; if either
			// is null the mail is sent unauthenticated.
			if ((user != null) && (password != null)) {
				props.put("mail.smtp.auth", "true");

				// The session calls this authenticator to obtain the credentials when the server
				// asks for login.
				session = Session.getInstance(props, new javax.mail.Authenticator() {

					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(user, password);
					}
				});
			} else {
				session = Session.getInstance(props, null);
			}

			session.setDebug(true);
			// Create a new message
			Message msg = new MimeMessage(session);

			// Set the FROM and TO fields
			msg.setFrom(new InternetAddress(from));
			String array_to[] = to.split(";");
			InternetAddress arr_to[] = new InternetAddress[array_to.length];
			for (int i = 0; i < array_to.length; i++) {
				log.debug("SMTPMailer::sendEMail:adr:" + array_to[i]);
				arr_to[i] = new InternetAddress(array_to[i]);
			}
			msg.setRecipients(Message.RecipientType.TO, arr_to);

			// Set the subject and text

			msg.setSubject(subject);
			MimeBodyPart html = new MimeBodyPart();
			// The HTML part is added first, so attachments always follow the message body.
			html.setContent(content, "text/html");

			log.debug("SMTPMailer::sendEMail assembling...");
			Multipart mp = new MimeMultipart();
			mp.addBodyPart(html);

			// A null or empty array sends only the HTML part.
			if ((attachements != null) && (attachements.length > 0)) {
				for (String filePath : attachements) {
					// The file is not read here; a missing or unreadable file fails only when the
					// message is written during sending.
					FileDataSource fds = new FileDataSource(filePath);
					MimeBodyPart mbp = new MimeBodyPart();
					if (mbp != null) {
						mbp.setDataHandler(new DataHandler(fds));
						// The attachment is named after the file's base name, not its full path.
						mbp.setFileName(fds.getName());
						mp.addBodyPart(mbp);
					}
				}
			}
			msg.setContent(mp);

			// Set some other header information
			msg.setSentDate(new Date());

			// Send the message
			log.debug("SMTPMailer::sendEMail sending...");
			try {
				Transport.send(msg);
			} catch (SendFailedException e) {
				log.debug("SMTPMailer::sendEMail:SendFailedException:" + e.toString());
				// Rejected addresses are logged before the exception is rethrown.
				Address invalid[] = e.getInvalidAddresses();
				if (invalid != null) {
					for (int i = 0; i < invalid.length; i++) {
						log.debug("SMTPMailer::sendEMail exception:" + invalid[i].toString());
					}
				}
				throw e;
			} catch (Exception e) {
				log.debug("SMTPMailer::sendEMail:Exception:" + e.toString());
				throw e;
			}
		} catch (Exception e) {
			log.error("SMTPMailer::sendEMail:Exception:" + e.toString());
			// Every failure, checked or not, reaches the caller as an unchecked RuntimeException
			// with the original as its cause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Function sends email with attachments to objectserver,
	 * 
	 * @param host
	 *            SMTP server address.
	 * @param port
	 *            SMTP server port
	 * @param using_ssl
	 *            using SSL flag.
	 * @param user
	 *            smtp auth login name
	 * @param password
	 *            email auth password
	 * @param to
	 *            list users to email addresses splitted with ';'
	 * @param from
	 *            email from address
	 * @param subject
	 *            subjects text.
	 * @param content
	 *            message content.
	 * @param attachements
	 *            array with filename to attachments.
	 * @param strID
	 *            id object
	 */
	public static void sendObjectEmail(String host, int port, boolean using_ssl, String user, String password, String to, String from, String subject,
			String content, String attachements[], String strID) {
		// The object id is carried in a custom header rather than in the body.
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-CTL-WSS-OBJ", strID);
		sendObjectEmail(host, port, using_ssl, user, password, to, from, subject, content, attachements, headers);
	}

	/**
	 * Function sends email with attachments to objectserver,
	 * 
	 * @param host
	 *            SMTP server address.
	 * @param port
	 *            SMTP server port
	 * @param using_ssl
	 *            using SSL flag.
	 * @param user
	 *            smtp auth login name
	 * @param password
	 *            email auth password
	 * @param to
	 *            list users to email addresses splitted with ';'
	 * @param from
	 *            email from address
	 * @param subject
	 *            subjects text.
	 * @param content
	 *            message content.
	 * @param attachements
	 *            array with filename to attachments.
	 * @param headers
	 *            additional headers for adding.
	 */
	public static void sendObjectEmail(String host, int port, boolean using_ssl, final String user, final String password, String to, String from,
			String subject, String content, String attachements[], Map<String, String> headers) {
		try {
			Transport transport = null;
			Properties props = new Properties(System.getProperties());
			props.put("mail.debug", "true");
			props.put("mail.smtp.host", host);
			// The port is stored as a String here.
			props.put("mail.smtp.port", Integer.toString(port));

			Session session;
			// SSL settings are applied only together with credentials; with using_ssl but no user
			// or password, the mail goes through the plain Transport.send path without them.
			if ((user != null) && (password != null)) {
				props.put("mail.smtp.auth", "true");
				if (using_ssl) {
					props.put("mail.smtp.ssl.enable", "true");
					props.put("mail.transport.protocol", "smtps");
					props.put("mail.smtp.socketFactory.port", Integer.toString(port));
					props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");

					props.put("mail.smtp.ssl.trust", host);
				}

				session = Session.getInstance(props, new javax.mail.Authenticator() {

					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(user, password);
					}
				});
			} else {
				session = Session.getInstance(props, null);
			}

			session.setDebug(true);
			// Create a new message
			MimeMessage msg = new MimeMessage(session);

			// Custom headers are set before from, to, subject and date, so a header with one of
			// those names is overwritten by the later setters.
			if ((headers != null) && (headers.size() > 0)) {
				Iterator<String> it = headers.keySet().iterator();
				while (it.hasNext()) {
					String keyName = it.next();
					String keyValue = headers.get(keyName);
					msg.setHeader(keyName, keyValue);
				}
			}

			// Set the FROM and TO fields
			msg.setFrom(new InternetAddress(from));
			// Same ';' split as sendEMail, and arr_to is reused as the explicit recipient list on
			// the SSL path.
			String array_to[] = to.split(";");
			InternetAddress arr_to[] = new InternetAddress[array_to.length];
			for (int i = 0; i < array_to.length; i++) {
				arr_to[i] = new InternetAddress(array_to[i]);
			}
			msg.setRecipients(Message.RecipientType.TO, arr_to);

			// Set the subject and text

			msg.setSubject(subject);
			MimeBodyPart html = new MimeBodyPart();
			html.setContent(content, "text/html");

			log.debug("SMTPMailer::sendEMail assembling...");
			Multipart mp = new MimeMultipart();
			mp.addBodyPart(html);

			if ((attachements != null) && (attachements.length > 0)) {
				for (String filePath : attachements) {
					FileDataSource fds = new FileDataSource(filePath);
					if (fds != null) {
						MimeBodyPart mbp = new MimeBodyPart();
						if (mbp != null) {
							mbp.setDataHandler(new DataHandler(fds));
							mbp.setFileName(fds.getName());
							mp.addBodyPart(mbp);
						}
					}
				}
			}
			msg.setContent(mp);

			// Set some other header information
			msg.setSentDate(new Date());

			// Send the message
			log.debug("SMTPMailer::sendEMail sending...");
			try {
				// The SSL path opens an smtps transport and connects with the credentials itself,
				// sending only to arr_to.
				if (using_ssl) {
					transport = session.getTransport("smtps");
					transport.connect(host, port, user, password);
					transport.sendMessage(msg, arr_to);
					transport.close();
				} else {
					// The plain path relies on the session properties and authenticator for host,
					// port and login.
					Transport.send(msg);

				}
			} catch (SendFailedException e) {
				log.debug("SMTPMailer::sendEMail:SendFailedException:" + e.toString());
				Address invalid[] = e.getInvalidAddresses();
				if (invalid != null) {
					for (int i = 0; i < invalid.length; i++) {
						log.debug("SMTPMailer::sendEMail exception:" + invalid[i].toString());
					}
				}
				throw e;
			} catch (Exception e) {
				log.debug("SMTPMailer::sendEMail:Exception:" + e.toString());
				throw e;
			}
		} catch (Exception e) {
			// All failures reach the caller wrapped in RuntimeException.
			log.error("SMTPMailer::sendEMail:Exception:" + e.toString());
			throw new RuntimeException(e);
		}
	}
}
