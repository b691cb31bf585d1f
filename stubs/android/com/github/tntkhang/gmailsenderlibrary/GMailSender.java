// Stand-in for com.github.tntkhang.gmailsenderlibrary.GMailSender: own code written from this app's calls.
package com.github.tntkhang.gmailsenderlibrary;

import android.util.Log;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one plain-text mail by SMTP from the account to one address, on its own thread. The server
 * is the system properties warrior.smtp.host (default localhost) and warrior.smtp.port (default
 * 25); the account logs in only when the server offers AUTH.
 */
public class GMailSender {
    private static final String TAG = "GMailSender";

    private final String account;
    private final String password;
    private String title = "";
    private String body = "";
    private String senderName;
    private String toAddress;

    private GMailSender(String account, String password) {
        this.account = account;
        this.password = password;
    }

    public static GMailSender withAccount(String account, String password) {
        return new GMailSender(account, password);
    }

    public GMailSender withTitle(String title) {
        this.title = title;
        return this;
    }

    public GMailSender withBody(String body) {
        this.body = body;
        return this;
    }

    /**
     * The name shown beside the account in From.
     */
    public GMailSender withSender(String senderName) {
        this.senderName = senderName;
        return this;
    }

    public GMailSender toEmailAddress(String toAddress) {
        this.toAddress = toAddress;
        return this;
    }

    /**
     * Starts the sending and returns at once; a failure is only logged.
     */
    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendNow();
                } catch (Exception e) {
                    Log.e(TAG, "mail to " + toAddress + " not sent", e);
                }
            }
        }).start();
    }

    private void sendNow() throws Exception {
        String host = System.getProperty("warrior.smtp.host", "localhost");
        int port = Integer.parseInt(System.getProperty("warrior.smtp.port", "25"));

        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", String.valueOf(port));
        Session session = Session.getInstance(props);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(account, senderName));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress));
        message.setSubject(title);
        message.setText(body);
        message.setSentDate(new Date());

        Transport transport = session.getTransport("smtp");
        try {
            transport.connect(host, port, account, password);
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }
    }
}
