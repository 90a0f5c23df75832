// Stand-in for Atlassian's Email: one message; text/plain unless told otherwise.
package com.atlassian.mail;

public class Email {
    private String to;
    /**
     * No setters for cc and bcc here, so both stay null; Atlassian's Email has setCc and setBcc.
     */
    private String cc;
    private String bcc;
    private String from;
    private String fromName;
    private String subject;
    private String body;
    private String mimeType = "text/plain";

    public Email(String to) {
        this.to = to;
    }

    public String getTo() { return to; }
    public void setTo(String to) { this.to = to; }
    public String getCc() { return cc; }
    public String getBcc() { return bcc; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public String getFromName() { return fromName; }
    public void setFromName(String fromName) { this.fromName = fromName; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
}
