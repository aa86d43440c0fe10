/*
 * Stand-in for the host (Jira): argument checks.
 */
package com.atlassian.jira.util.dbc;

public class Assertions {

    public static <T> T notNull(String name, T value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " should not be null!");
        }
        return value;
    }
}
