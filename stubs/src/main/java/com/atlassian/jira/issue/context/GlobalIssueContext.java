/*
 * Stand-in for the host (Jira): the context of a custom field that applies to every project and
 * issue type, the only one the stand-in's fields have.
 */
package com.atlassian.jira.issue.context;

public class GlobalIssueContext {

    private static final GlobalIssueContext INSTANCE = new GlobalIssueContext();

    public static GlobalIssueContext getInstance() {
        return INSTANCE;
    }
}
