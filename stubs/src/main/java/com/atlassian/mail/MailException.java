// Stand-in for Atlassian's MailException: mail that can't be sent.
package com.atlassian.mail;

public class MailException extends Exception {
    public MailException(String message) {
        super(message);
    }
}
