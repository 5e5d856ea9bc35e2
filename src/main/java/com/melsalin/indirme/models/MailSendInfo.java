/*
 * Serializable holder for SMTP connection settings and one recipient, all stored as strings.
 */
package com.melsalin.indirme.models;

import java.io.Serializable;

public class MailSendInfo implements Serializable {
    public String sender;
    public String port;
    public String host;
    public String senderpass;
    public String receiver;
}
