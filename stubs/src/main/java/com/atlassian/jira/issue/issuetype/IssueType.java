/*
 * Stand-in for the host (Jira): an issue type of the stand-in database's issuetype table.
 */
package com.atlassian.jira.issue.issuetype;

public class IssueType {

    private final String id;
    private final String name;
    private final boolean subTask;

    public IssueType(String id, String name, boolean subTask) {
        this.id = id;
        this.name = name;
        this.subTask = subTask;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSubTask() {
        return subTask;
    }
}
