/*
 * Stand-in for the host (Jira): a search that could not run.
 */
package com.atlassian.jira.issue.search;

public class SearchException extends RuntimeException {

    public SearchException(String message) {
        super(message);
    }
}
