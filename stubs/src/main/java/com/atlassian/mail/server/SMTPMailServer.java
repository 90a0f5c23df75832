// Stand-in for Atlassian's SMTPMailServer: prints each mail it is given to standard output, and
// rejects a recipient that is not a mail address, as a real server would.
package com.atlassian.mail.server;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;

public class SMTPMailServer {
    public void send(Email email) throws MailException {
        if (email.getTo() != null && email.getTo().indexOf('@') < 0) {
            throw new MailException("Recipient rejected: " + email.getTo());
        }
        System.out.println("MAIL to: " + email.getTo());
        System.out.println("from: " + email.getFromName() + (email.getFrom() == null ? "" : " <" + email.getFrom() + ">"));
        System.out.println("subject: " + email.getSubject());
        System.out.println("content-type: " + email.getMimeType());
        System.out.println();
        System.out.println(email.getBody());
        System.out.println("END MAIL");
    }
}
