/*
 * Sends a plain-text email to one or more recipients through an SMTP host, with the body wrapped
 * in a one-part MIME multipart message. Any failure is logged and rethrown as an unchecked
 * RuntimeException.
 */
package com.sollanix.util.mail;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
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
 * <p>Description:SMTPMailer is class for sending emails</p>
 */

public class SMTPMailer {
  private static final Log log = LogFactory.getLog(SMTPMailer.class);

  static public void sendEMail(String host, String to, String from, String subject,String text, String array_name[]) {
    try {
      // System.getProperties() returns the live JVM-wide properties object, so setting the SMTP
      // host here changes it for the whole process and not just for this message.
      Properties props = System.getProperties();
      props.put("mail.smtp.host", host);
        // Get a Session object
        Session session = Session.getDefaultInstance(props, null);
        session.setDebug(true);
        // Create a new message
        Message msg = new MimeMessage(session);

        // Set the FROM and TO fields
        msg.setFrom(new InternetAddress(from));
        String array_to[] = to.split(";");
        InternetAddress arr_to[] = new InternetAddress[array_to.length];
        for (int i=0;i<array_to.length;i++){
          log.debug("SMTPMailer::sendEMail:adr:"+array_to[i]);
          arr_to[i] =  new InternetAddress(array_to[i]);
        }
        msg.setRecipients(Message.RecipientType.TO,arr_to);

        // Set the subject and text
        msg.setSubject(subject);
        // setText makes this body part plain text, in contrast to the HTML parts built by
        // HTMLSMTPMailer.
        MimeBodyPart mbp = new MimeBodyPart();
        mbp.setText(text);
        log.debug("SMTPMailer::sendEMail assembling...");
        MimeBodyPart mbp2 = new MimeBodyPart();
        Multipart mp = new MimeMultipart();
        mp.addBodyPart(mbp);
        msg.setContent(mp);

        // Set some other header information
        msg.setSentDate(new Date());

        // Send the message
        log.debug("SMTPMailer::sendEMail sending...");
        // The inner handlers only log, listing any rejected addresses first, and then rethrow. The
        // outer catch logs the error again and wraps it, so callers never see a checked exception.
        try{
          Transport.send(msg);
        }catch(SendFailedException e){
          log.error("SMTPMailer::sendEMail:SendFailedException:"+e.toString(), e);
          Address invalid[] = e.getInvalidAddresses();
          if(invalid!=null){
            for (int i=0;i<invalid.length;i++) {
              log.error("SMTPMailer::sendEMail exception:"+invalid[i].toString());
            }
          }
          throw e;
        }catch(Exception e){
          log.error("SMTPMailer::sendEMail:Exception:"+e.toString(), e);
          throw e;
        }
    } catch (Exception e) {
      log.error("SMTPMailer::sendEMail:Exception:"+e.toString(), e);
      throw new RuntimeException(e);
    }
  }
}
