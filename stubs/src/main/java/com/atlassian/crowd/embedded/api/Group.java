/*
 * Stand-in for the host (Jira's Crowd API): a group of the stand-in's database, known by name.
 */
package com.atlassian.crowd.embedded.api;

public class Group {

    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Group && name.equals(((Group) o).name);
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
