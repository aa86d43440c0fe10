/*
 * Stand-in for the host (Jira): a link from an issue to a page elsewhere, from the remotelink
 * table.
 */
package com.atlassian.jira.issue.link;

public class RemoteIssueLink {

    private final String url;
    private final String relationship;

    RemoteIssueLink(String url, String relationship) {
        this.url = url;
        this.relationship = relationship;
    }

    public String getUrl() {
        return url;
    }

    public String getRelationship() {
        return relationship;
    }
}
