/*
 * Stand-in for the host (Jira): the names a field goes by in JQL; it holds what it is given.
 */
package com.atlassian.jira.issue.search;

import java.util.Arrays;
import java.util.List;

public class ClauseNames {

    private final List<String> names;

    public ClauseNames(String... names) {
        this.names = Arrays.asList(names);
    }
}
