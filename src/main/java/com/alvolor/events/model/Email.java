package com.alvolor.events.model;

import com.atlassian.mail.MailException;
import com.opensymphony.util.TextUtils;
import com.alvolor.core.Zen;

/**
 * Extension of com.atlassian.mail.Email with convenience helpers.
 */
public class Email extends com.atlassian.mail.Email {
	
	protected boolean isFromRequired = false;
	
	public Email() {
		// placeholder 'to' for the super constructor, cleared right away
		super("hack");
		// Leaves 'to' null, so send() rejects the message unless some recipient is set later.
		setTo(null);
	}
	
	/**
	 * Set 'from' and 'from name' to current logged-in user.
	 */
	public void fromCurrentUser() {
		// For anonymous users, from and fromName stay as they were.
		if (!Zen.isAnonymousUser()) {
			setFrom(Zen.getUser().getEmail());
			setFromName(Zen.getUser().getFullName());
		}
	}
	
	/**
	 * Is 'from' required?<br/>
	 * Default is false.
	 */
	public boolean isFromRequired() {
		return isFromRequired;
	}
	
	/**
	 * Is the mime type of this message html?
	 */
	public boolean isHtml() {
		// getMimeType() must not be null here, or this throws.
		return getMimeType().equalsIgnoreCase("text/html");
	}
	
	/**
	 * Send the email.
	 */
	public void send() throws Exception {
		// Any one of to, cc or bcc is enough to send.
		if (!TextUtils.stringSet(getTo())
		    && !TextUtils.stringSet(getCc())
		    && !TextUtils.stringSet(getBcc())) {
			throw new IllegalArgumentException("TO: is missing");
		}
		if (isFromRequired() && !TextUtils.stringSet(getFrom())) {
			throw new IllegalArgumentException("FROM: is missing");
		}
		// Checked first so a missing server is reported with a configuration hint.
		if (Zen.getSmtpMailServer() == null)
            throw new MailException("No mail server is configured. Please configure one " +
                                    "in the Confluence Administration Console." );
		try {
            // re-apply the body before sending
            this.setBody(getBody());
    	    Zen.getSmtpMailServer().send(this);
        }
        catch (Exception ex) {
            // Logged and then rethrown, so callers still see the failure.
            System.out.println("Error sending email:");
            ex.printStackTrace();
            throw ex;
        }
	}
	
	/**
	 * Set whether this email requires a 'from' value.
	 */
	public void setFromRequired(boolean aFromRequired) {
		isFromRequired = aFromRequired;
	}
	
	/**
	 * Set the mime type of the message to 'text/html' (isHtml==true) or 'text/plain' (isHtml==false).
	 */
	public void setHtml(boolean isHtml) {
		this.setMimeType(isHtml ? "text/html" : "text/plain");
	}
}
