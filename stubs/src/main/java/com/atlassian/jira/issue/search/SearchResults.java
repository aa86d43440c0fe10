/*
 * Stand-in for the host (Jira): the issues a search found.
 */
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public class SearchResults {

    private final List<Issue> issues;

    public SearchResults(List<Issue> issues) {
        this.issues = issues;
    }

    public List<Issue> getIssues() {
        return issues;
    }
}
