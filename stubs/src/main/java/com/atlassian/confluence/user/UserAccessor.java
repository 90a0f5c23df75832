// Stand-in for Confluence's UserAccessor: users and groups held in memory.
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserAccessor {
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Set<String>> groups = new LinkedHashMap<String, Set<String>>();

    public void addUser(User user) {
        users.put(user.getName(), user);
    }

    public User getUser(String name) {
        return name == null ? null : users.get(name);
    }

    /** Users here keep no time zone of their own, so each has the host's. */
    public TimeZone getUserTimeZone(User user) {
        return TimeZone.getDefault();
    }

    public boolean hasGroup(String group) {
        return groups.containsKey(group);
    }

    public void createGroup(String group) {
        if (!groups.containsKey(group)) groups.put(group, new LinkedHashSet<String>());
    }

    public boolean hasMembership(String group, String userName) {
        return groups.containsKey(group) && groups.get(group).contains(userName);
    }

    public void addMembership(String group, String userName) {
        groups.get(group).add(userName);
    }

    public void removeMembership(String group, String userName) {
        groups.get(group).remove(userName);
    }

    public List<String> getMemberNames(String group) {
        return groups.containsKey(group) ? new ArrayList<String>(groups.get(group)) : new ArrayList<String>();
    }
}
