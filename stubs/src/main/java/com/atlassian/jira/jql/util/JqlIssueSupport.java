/*
 * Stand-in for the host (Jira): an issue that a user may browse, else null.
 */
package com.atlassian.jira.jql.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;

/**
 * A concrete class that makes its own managers, where Jira's JqlIssueSupport is an interface.
 */
public class JqlIssueSupport {

    public Issue getIssue(long id, User user) {
        Issue issue = new IssueManager().getIssueObject(id);
        return issue != null && new PermissionManager().hasPermission(Permissions.BROWSE, issue.getProjectObject(), user) ? issue : null;
    }

    public Issue getIssue(long id, ApplicationUser user) {
        return getIssue(id, user == null ? null : user.getDirectoryUser());
    }
}
