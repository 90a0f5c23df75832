// Stand-in for Atlassian's User: a name, full name and e-mail; users are equal by name.
package com.atlassian.user;

public class User {
    private final String name;
    private final String fullName;
    private final String email;

    public User(String name, String fullName, String email) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    public String getName() { return name; }
    public String getFullName() { return fullName; }
    public String getEmail() { return email; }

    public boolean equals(Object other) {
        return other instanceof User && name.equals(((User) other).name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
