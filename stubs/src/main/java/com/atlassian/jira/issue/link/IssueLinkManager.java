/*
 * Stand-in for the host (Jira): the links of the stand-in database's issuelink table, but for the
 * system's own; linking is on when the application property jira.option.issuelinking is.
 */
package com.atlassian.jira.issue.link;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.ofbiz.StandInDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class IssueLinkManager {

    public boolean isLinkingEnabled() {
        return new ApplicationProperties().getOption("jira.option.issuelinking");
    }

    public LinkCollection getLinkCollectionOverrideSecurity(Issue issue) {
        return new LinkCollection(linked(issue, "destination", "source"), linked(issue, "source", "destination"));
    }

    /**
     * The issues at the far end of the issue's links, by link type name.
     */
    private static Map<String, List<Issue>> linked(Issue issue, String end, String farEnd) {
        Map<String, List<Issue>> linked = new TreeMap<String, List<Issue>>();
        IssueManager issueManager = new IssueManager();
        for (Map<String, Object> row : StandInDatabase.rows("SELECT t.linkname, l." + farEnd + " FROM issuelink l JOIN issuelinktype t ON t.id = l.linktype"
                + " WHERE l." + end + " = ? AND (t.pstyle IS NULL OR t.pstyle NOT LIKE 'jira\\_%') ORDER BY l.id", issue.getId())) {
            List<Issue> issues = linked.computeIfAbsent((String) row.get("linkname"), name -> new ArrayList<Issue>());
            issues.add(issueManager.getIssueObject((Long) row.get(farEnd)));
        }
        return linked;
    }
}
