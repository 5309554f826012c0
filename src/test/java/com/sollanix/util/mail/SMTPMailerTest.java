package com.sollanix.util.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

// L4: GreenMail as the SMTP server on localhost:25, the mailers' default port
public class SMTPMailerTest {

	@Test
	public void plainAndHtmlMailWithAttachmentArrive(@TempDir File dir) throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		smtp.setUser("ops@corp.example", "ops", "pw");
		smtp.start();
		try {
			File report = new File(dir, "report.txt");
			Files.writeString(report.toPath(), "3 servers built");
			SMTPMailer.sendEMail("localhost", "ops@corp.example", "tools@corp.example", "plain", "build done", null);
			// two recipients separated by ';', so this send delivers two messages
			HTMLSMTPMailer.sendEMail("localhost", "ops@corp.example;dev@corp.example", "tools@corp.example", "html", "<b>build done</b>", new String[] { report.getPath() });
			// a mail with a login after one without gets its own session
			HTMLSMTPMailer.sendEMail("localhost", 25, "ops", "pw", "ops@corp.example", "tools@corp.example", "signed in", "<b>build done</b>", null);
			// 1 plain + 2 HTML + 1 signed-in = 4 messages
			assertTrue(smtp.waitForIncomingEmail(5000, 4));
			// sent after the wait, so the rejected address cannot change the count above
			assertThrows(RuntimeException.class, () -> SMTPMailer.sendEMail("localhost", "bad address@", "tools@corp.example", "plain", "build done", null));
			MimeMessage[] mails = smtp.getReceivedMessages();
			// received in send order: 0 is the plain mail, 1 the first HTML copy
			assertEquals("plain", mails[0].getSubject());
			assertTrue(GreenMailUtil.getBody(mails[0]).contains("build done"));
			MimeMultipart html = (MimeMultipart) mails[1].getContent();
			// part 0 holds the HTML body, part 1 the attachment
			assertEquals("report.txt", html.getBodyPart(1).getFileName());
			assertEquals("3 servers built", html.getBodyPart(1).getContent());
		} finally {
			smtp.stop();
		}
	}
}
