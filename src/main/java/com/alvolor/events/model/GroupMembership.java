package com.alvolor.events.model;

import com.alvolor.core.Zen;

/**
 * Model for group membership operations.
 */
public class GroupMembership {

    public static final String GROUP_SUFFIX = "-members";
    
    /**
     * Return the membership group name for the provided Label string.
     * @param labelString The Java String representation of the Label
     * @return The group name
     */
    public static String membershipGroupName(String labelString) {
        // Example: label "team" gives "team-members". A null label gives "null-members".
        return labelString + GROUP_SUFFIX;
    }
    
    /**
     * Is the current user a member of this group?
     * @param membershipGroupLabelString The name of the group to validate, a Java String
     * @return True if user is a member
     */
    public static boolean isMember(String membershipGroupLabelString) {
        // The argument is passed through unchanged, so it must be the full group name, not the
        // bare label.
        return Zen.isGroupMember(membershipGroupLabelString);
    }
}
