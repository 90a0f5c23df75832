// Stand-in for Crowd's GroupNotFoundException: a group name the host doesn't know.
package com.atlassian.crowd.exception;

public class GroupNotFoundException extends Exception {
    public GroupNotFoundException(String groupName) {
        super("Group <" + groupName + "> does not exist");
    }
}
