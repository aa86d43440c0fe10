/*
 * Stand-in for the host (Jira): the remote links of the stand-in database's remotelink table.
 */
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.ofbiz.StandInDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RemoteIssueLinkManager {

    public List<RemoteIssueLink> getRemoteIssueLinksForIssue(Issue issue) {
        List<RemoteIssueLink> links = new ArrayList<RemoteIssueLink>();
        for (Map<String, Object> row : StandInDatabase.rows("SELECT url, relationship FROM remotelink WHERE issueid = ? ORDER BY id", issue.getId())) {
            links.add(new RemoteIssueLink((String) row.get("url"), (String) row.get("relationship")));
        }
        return links;
    }
}
