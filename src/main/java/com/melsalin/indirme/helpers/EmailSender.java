/*
 * Sends one plain-text SMTP message with password login, entirely inside the constructor: creating
 * the object performs the send. Any failure in address parsing, login or delivery comes out as the
 * constructor's exception.
 */
package com.melsalin.indirme.helpers;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailSender {
    public EmailSender(String host, String port, final String sender, final String senderpass, String receiver, String subject, String body, String confirmation) throws Exception {

        // System.getProperties() returns the live JVM-wide object, so these settings stay in place
        // for later sessions in the same process.
        Properties properties = System.getProperties();
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.port", port);
        properties.put("mail.smtp.host", host);
        // Implicit TLS (SMTPS), so the login and the message cross the network encrypted, to a
        // server whose certificate names the host.
        properties.put("mail.smtp.ssl.enable", "true");
        properties.put("mail.smtp.ssl.checkserveridentity", "true");

        // sender is both the login name and the From address.
        Session session = Session.getInstance(properties,new Authenticator() {

            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(sender, senderpass);
            }

        });
        Message message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sender));
        // InternetAddress.parse accepts a comma-separated list, so receiver may name several
        // recipients.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(receiver));
        message.setSubject(subject);
        message.setText(body);
        // Replies go to the confirmation address, not to the sender.
        message.setReplyTo(InternetAddress.parse(confirmation));

        // This is a blocking network call, so on Android the constructor must run off the main
        // thread.
        Transport.send(message);
    }

}
