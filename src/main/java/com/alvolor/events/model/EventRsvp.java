package com.alvolor.events.model;

import com.atlassian.confluence.json.parser.JSONException;
import com.atlassian.confluence.json.parser.JSONObject;
import com.atlassian.user.User;
import com.alvolor.core.Zen;

/**
 * Represents an RSVP.
 */
public class EventRsvp {
	
	public static final String RSVP_YES = "Yes";
	public static final String RSVP_MAYBE = "Maybe";
	public static final String RSVP_NO = "No";
	
	private static final String USERNAME_KEY = "username";
	private static final String RESPONSE_KEY = "response";
	private static final String COMMENT_KEY = "comment";
	
	/**
	 * Holds username, response and comment under the keys above. It may be the caller's own object
	 * (see the JSONObject constructor).
	 */
	private JSONObject rsvpData;
	
	/**
	 * Create a new empty RSVP object.
	 * @throws JSONException 
	 */
	public EventRsvp() throws JSONException {
		this((String)null);
	}
	
	/**
	 * Create a new RSVP object with the provided JSON object.  Important: <b>this object is used as-is</b>
	 * -- ie, it is <b>not</b> copied for internal use!
	 * @param jsonObject The JSON object - if null, new empty JSON object is created.
	 */
	public EventRsvp(JSONObject jsonObject) {
		this.setRsvpData(jsonObject != null ? jsonObject : new JSONObject());
	}

	/**
	 * Create a new RSVP object with provided data (json string).
	 * @param jsonString The json string for the RSVP data
	 * @throws JSONException
	 */
	public EventRsvp(String jsonString) throws JSONException {
		// An unset string gives an empty object. A malformed string throws JSONException.
		this(Zen.isSet(jsonString) ? new JSONObject(jsonString) : new JSONObject());
	}
	/**
	 * Create a new RSVP object with provided data.
	 * @param aUser The User object
	 * @param response can user attend?
	 * @param comment additional info
	 * @throws JSONException
	 */
	public EventRsvp(User aUser, String response, String comment) throws JSONException {
		// Starts from an empty object, then fills the three fields.
		this((String)null);
		this.setUser(aUser);
		this.setResponse(response);
		this.setComment(comment);
	}
	
	/**
	 * Get comment/'message' value.
	 */
	public String getComment() {
		// The cast fails if the stored value is not a String.
		return (String)getRsvpData().opt(COMMENT_KEY);
	}
	
	/**
	 * Return email for RSVP.
	 */
	public String getEmail() {
		User user = getUser();
		return user == null ? null : user.getEmail();
	}
	
	/**
	 * Return full name for RSVP.
	 */
	public String getName() {
		User user = getUser();
		if (user == null) {
			// Returns a placeholder rather than null when the username does not resolve to a user.
			return "<User not found>";
		}
		return user.getFullName();
	}
	
	/**
	 * Return Yes/Maybe/No.
	 */
	public String getResponse() {
		return (String)getRsvpData().opt(RESPONSE_KEY);
	}

	/**
	 * Get JSON object representation of rsvp data.
	 */
	protected JSONObject getRsvpData() {
		return rsvpData;
	}
	
	/**
	 * Return User object for RSVP.
	 */
	public User getUser() {
		// Looked up on every call; nothing is cached here.
		return Zen.getUser(getUsername());
	}
	
	/**
	 * Return username for RSVP.
	 */
	public String getUsername() {
		return (String)getRsvpData().opt(USERNAME_KEY);
	}
	
	/**
	 * Response is 'Yes'?
	 */
	public boolean isComing() {
		// Ignores case. A null response matches none of yes, maybe or no.
		return RSVP_YES.equalsIgnoreCase(getResponse());
	}
	
	/**
	 * Response is 'Maybe'?
	 */
	public boolean isMaybeComing() {
		return RSVP_MAYBE.equalsIgnoreCase(getResponse());
	}

	/**
	 * Response is 'No'?
	 */
	public boolean isNotComing() {
		return RSVP_NO.equalsIgnoreCase(getResponse());
	}
	
	/**
	 * Set comment/'message' value for RSVP.
	 */
	public void setComment(String comment) throws JSONException {
		getRsvpData().put(COMMENT_KEY, comment);
	}

	/**
	 * Set Yes/Maybe/No state.
	 */
	public void setResponse(String response) throws JSONException {
		getRsvpData().put(RESPONSE_KEY, response);
	}
	
	protected void setRsvpData(JSONObject rsvpData) {
		this.rsvpData = rsvpData;
	}
	
	/**
	 * Set User for RSVP.
	 */
	public void setUser(User aUser) throws JSONException {
		// Only the username is stored; aUser must not be null.
		setUsername(aUser.getName());
	}
	
	/**
	 * Set username for RSVP.
	 */
	public void setUsername(String username) throws JSONException {
		getRsvpData().put(USERNAME_KEY, username);
	}
	
	/**
	 * Return string representation of object.
	 * @return JSON string
	 */
	public String toString() {
		// The constructors always supply an object, so null only arises through setRsvpData.
		return getRsvpData() == null ? "No RSVPs" : getRsvpData().toString();
	}
}
