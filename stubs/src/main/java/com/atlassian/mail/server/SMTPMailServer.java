// Stand-in for Atlassian's SMTPMailServer: prints each mail it is given to standard output.
package com.atlassian.mail.server;

import com.atlassian.mail.Email;

public class SMTPMailServer {
    public void quietSend(Email email) {
        System.out.println("MAIL to: " + email.getTo());
        System.out.println("from: " + email.getFromName() + (email.getFrom() == null ? "" : " <" + email.getFrom() + ">"));
        System.out.println("subject: " + email.getSubject());
        System.out.println("content-type: " + email.getMimeType());
        System.out.println();
        System.out.println(email.getBody());
        System.out.println("END MAIL");
    }
}
