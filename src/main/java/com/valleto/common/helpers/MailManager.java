/*
 * Builds multipart emails from comma-separated recipient lists and SMTP settings, then either
 * sends them at once or leaves them to a background sender. A single shared instance is created
 * when the class loads, and its constructor starts a thread that sleeps Constants.LONG_M_DELAY
 * between passes and sends at most one queued message per pass. sendMail without settings loads
 * the stored notification settings and queues the message. sendMail with settings given treats it
 * as a test mail, logs those settings and sends in the caller's thread, so send errors reach the
 * caller.
 */
package com.valleto.common.helpers;

import com.valleto.common.domains.EmailSettings;
import com.valleto.common.enums.EmailAuthenticationType;
import com.valleto.common.services.CommonLogService;
import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.util.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.mail.ByteArrayDataSource;
import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;

public class MailManager {

    /**
     * Created eagerly, so the sender thread starts as soon as the class is loaded; each further
     * construction starts another thread with its own queue.
     */
    private static MailManager instance = new MailManager();
    /**
     * A concurrent queue lets caller threads add while the sender thread polls, without extra
     * locking.
     */
    private Queue<MultiPartEmail> emailQueue = new ConcurrentLinkedQueue<>();

    public MailManager() {
        Thread emailThread = new Thread() {
            public void run() {
                try {
                    while (true) {
                        // The sleep comes before each send, so a message waits at least one delay,
                        // and a backlog of n messages needs about n delays to drain.
                        Thread.sleep(Constants.LONG_M_DELAY);
                        try {
                            processEmail();
                        } catch (Exception ex) {
                            // a failed mail is dropped; the thread goes on with the next one
                            CommonLogService.getInstance().logError("Error sending mail ", ex);
                        }
                    }
                } catch (Exception ex) {
                    // Reached when the sleep is interrupted; the loop then ends and nothing more
                    // is sent from this queue.
                    CommonLogService.getInstance().logDebug("Error in mail thread ",ex);
                }
            }
        };

        emailThread.start();
    }

    /**
     * Only the sender thread polls, so once isEmpty is false the poll below returns a message
     * rather than null.
     */
    protected void processEmail() throws EmailException {
        if (emailQueue.isEmpty()) {
            return;
        }
        CommonLogService.getInstance().logDebug("sending email");
        MultiPartEmail email = emailQueue.poll();
        email.send();
    }

    public static MailManager getInstance() {
        return instance;
    }

    /**
     * Passing null settings means stored settings are used and the message is queued rather than
     * sent now.
     */
    public void sendMail(String emails, String ccEmails, String subject, String emailMsg, String attachmentName, byte[] attachData, String contentType) throws EmailException, IOException, SQLException {
        sendMail(emails, ccEmails, subject, emailMsg, attachmentName, attachData, contentType, null);
    }

    /**
     * Nothing is built or queued when the To list is null or empty, or when any of server, from
     * address, user name, password or port is null; each case only logs an error.
     */
    public void sendMail(String emails, String ccEmails, String subject, String emailMsg, String attachmentName, byte[] attachData, String contentType, EmailSettings settings) throws EmailException, IOException, SQLException {
        MultiPartEmail emailObj = new MultiPartEmail();
        if (!Utils.checkNullEmpty(emails)) {
            List<String> items = Arrays.asList(emails.split("\\s*,\\s*"));
            for (String email : items) {
                emailObj.addTo(email);
            }

            if (!Utils.checkNullEmpty(ccEmails)) {
                List<String> ccList = Arrays.asList(ccEmails.split("\\s*,\\s*"));
                for (String email : ccList) {
                    emailObj.addCc(email);
                }
            }
            // Explicit settings mark a test mail: it is sent synchronously and its settings are
            // logged.
            boolean isTestEmail = false;
            if (settings == null) {
                settings = CommonServiceManager.getInstance().getCommonNotificationMailService().getEmailSettings();
            } else {
                isTestEmail = true;
            }

            String mailServer = settings.getMailServer();
            String fromEmail = settings.getFromEmail();
            String username = settings.getUserName();
            String password = settings.getPassword();
            Integer port = settings.getPort();
            if (mailServer != null && fromEmail != null && username != null && password != null && port != null) {

                emailObj.setHostName(mailServer);
                emailObj.setFrom(fromEmail);
                emailObj.setSubject(subject);
                // With an attachment the message is a body part of its own, since raw content would
                // replace the parts.
                if (attachmentName == null) {
                    emailObj.setContent(emailMsg, contentType);
                } else {
                    emailObj.addPart(emailMsg, contentType);
                }
                // SSL_TLS connects over SSL on the port given as text; STARTTLS upgrades a plain
                // SMTP connection; any other type uses plain SMTP on the same port.
                if (settings.getAuthentication() == EmailAuthenticationType.SSL_TLS) {
                    emailObj.setSSLOnConnect(true);
                    emailObj.setSslSmtpPort(Utils.getString(port));
                } else if (settings.getAuthentication() == EmailAuthenticationType.STARTTLS) {
                    emailObj.setStartTLSEnabled(true);
                    emailObj.setSmtpPort(port);
                } else {
                    emailObj.setSmtpPort(port);
                }
                if (attachmentName != null) {
                    // Without bytes, the attachment's content is the text of attachmentName
                    // itself; the same contentType is used for the body and the attachment.
                    ByteArrayDataSource datasource = attachData != null
                            ? new ByteArrayDataSource(attachData, contentType)
                            : new ByteArrayDataSource(attachmentName, contentType);
                    emailObj.attach(datasource, attachmentName, attachmentName);
                }

                // Credentials are set for every authentication type, including the plain-SMTP
                // case.
                emailObj.setAuthenticator(new DefaultAuthenticator(username, password));

                if (isTestEmail) {
                    String str = String.format("Sending test mail TO : %s, CC :  %s with subject : %s ", emails, ccEmails, subject);
                    CommonLogService.getInstance().logInfo(str);
                    // The logged settings leave out the password.
                    CommonLogService.getInstance().logInfo("Using Email Settings :\n Mail Server : " + settings.getMailServer() + "\nPort : " + settings.getPort() + "\n From Email : " + settings.getFromEmail() + "\n User Name : " + settings.getUserName() + "\n Authentication : " + settings.getAuthentication());
                } else {
                    String str = String.format("Sending mail TO : %s, CC : %s with subject : %s ", emails, ccEmails, subject);
                    CommonLogService.getInstance().logInfo(str);
                }

                // Test mail errors propagate as EmailException here; queued mail errors are only
                // logged later by the sender thread.
                if (isTestEmail) {
                    emailObj.send();
                } else {
                    emailQueue.add(emailObj);
                }
            } else {
                CommonLogService.getInstance().logError("Mail Properties does not found in config.json");
            }
        } else {
            CommonLogService.getInstance().logError("To mail is empty.");
        }
    }

    /**
     * Recipients come from the settings and no attachment is added; passing the settings makes the
     * mail go out at once.
     */
    public void sendTestMail(String subject, String emailMsg, String contentType, EmailSettings settings) throws EmailException, IOException, SQLException {
        sendMail(settings.getEmailTo(), settings.getEmailCc(), subject, emailMsg, null, null, contentType, settings);
    }
}
