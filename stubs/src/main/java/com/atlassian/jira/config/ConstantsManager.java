/*
 * Stand-in for the host (Jira): the issue types and statuses of the stand-in database's issuetype
 * and issuestatus tables.
 */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.ofbiz.StandInDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Serves only issue types and statuses; Jira's ConstantsManager also serves priorities and
 * resolutions.
 */
public class ConstantsManager {

    public Collection<IssueType> getAllIssueTypeObjects() {
        return issueTypes("SELECT * FROM issuetype ORDER BY id");
    }

    public IssueType getIssueType(String id) {
        List<IssueType> issueTypes = issueTypes("SELECT * FROM issuetype WHERE id = ?", id);
        return issueTypes.isEmpty() ? null : issueTypes.get(0);
    }

    public Collection<Status> getStatusObjects() {
        List<Status> statuses = new ArrayList<Status>();
        for (Map<String, Object> row : StandInDatabase.rows("SELECT * FROM issuestatus ORDER BY id")) {
            statuses.add(new Status((String) row.get("id"), (String) row.get("pname")));
        }
        return statuses;
    }

    public Status getStatusByName(String name) {
        for (Status status : getStatusObjects()) {
            if (status.getName().equals(name)) {
                return status;
            }
        }
        return null;
    }

    private static List<IssueType> issueTypes(String sql, Object... params) {
        List<IssueType> issueTypes = new ArrayList<IssueType>();
        for (Map<String, Object> row : StandInDatabase.rows(sql, params)) {
            issueTypes.add(new IssueType((String) row.get("id"), (String) row.get("pname"), "jira_subtask".equals(row.get("pstyle"))));
        }
        return issueTypes;
    }
}
