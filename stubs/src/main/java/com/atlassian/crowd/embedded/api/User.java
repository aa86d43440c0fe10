/*
 * Stand-in for the host (Jira's Crowd API): a user of the stand-in's database, known by name.
 */
package com.atlassian.crowd.embedded.api;

public class User {

    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && name.equals(((User) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
