/*
 * Stand-in for the host (Jira): the type of the values a JQL function returns.
 */
package com.atlassian.jira;

public class JiraDataType {

    private final String name;

    JiraDataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
