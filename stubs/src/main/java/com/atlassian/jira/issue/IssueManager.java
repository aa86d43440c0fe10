/*
 * Stand-in for the host (Jira): finds the issues of the stand-in database's jiraissue table.
 */
package com.atlassian.jira.issue;

import com.atlassian.jira.ofbiz.StandInDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IssueManager {

    private static final String SELECT = "SELECT i.*, p.pkey FROM jiraissue i JOIN project p ON p.id = i.project";

    public Issue getIssueObject(Long id) {
        List<Issue> issues = issues("SELECT id FROM jiraissue WHERE id = ?", id);
        return issues.isEmpty() ? null : issues.get(0);
    }

    public Issue getIssueObject(String key) {
        List<Issue> issues = issues("SELECT i.id FROM jiraissue i JOIN project p ON p.id = i.project WHERE CONCAT(p.pkey, '-', i.issuenum) = ?",
                key == null ? null : key.toUpperCase());
        return issues.isEmpty() ? null : issues.get(0);
    }

    /**
     * Every issue, in the order of their ids.
     */
    public List<Issue> getIssueObjects() {
        return issues("SELECT id FROM jiraissue");
    }

    /**
     * The issues whose ids the query selects, in the order of their ids.
     */
    static List<Issue> issues(String idQuery, Object... params) {
        List<Issue> issues = new ArrayList<Issue>();
        for (Map<String, Object> row : StandInDatabase.rows(SELECT + " WHERE i.id IN (" + idQuery + ") ORDER BY i.id", params)) {
            issues.add(new Issue(row));
        }
        return issues;
    }
}
