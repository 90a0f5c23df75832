// Stand-in for Atlassian's MailServerManager: the configured SMTP server, null when none is.
package com.atlassian.mail.server;

public class MailServerManager {
    private SMTPMailServer defaultSmtpServer;

    public SMTPMailServer getDefaultSMTPMailServer() {
        return defaultSmtpServer;
    }

    public void setDefaultSMTPMailServer(SMTPMailServer server) {
        this.defaultSmtpServer = server;
    }
}
