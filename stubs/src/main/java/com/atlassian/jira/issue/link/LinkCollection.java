/*
 * Stand-in for the host (Jira): the issues linked to an issue, by link type name; inward issues
 * link to it, it links to outward issues.
 */
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class LinkCollection {

    private final Map<String, List<Issue>> inward;
    private final Map<String, List<Issue>> outward;

    LinkCollection(Map<String, List<Issue>> inward, Map<String, List<Issue>> outward) {
        this.inward = inward;
        this.outward = outward;
    }

    public List<Issue> getInwardIssues(String linkTypeName) {
        return inward.get(linkTypeName);
    }

    public List<Issue> getOutwardIssues(String linkTypeName) {
        return outward.get(linkTypeName);
    }

    public Collection<Issue> getAllIssues() {
        Collection<Issue> issues = new LinkedHashSet<Issue>();
        for (List<Issue> linked : inward.values()) {
            issues.addAll(linked);
        }
        for (List<Issue> linked : outward.values()) {
            issues.addAll(linked);
        }
        return new ArrayList<Issue>(issues);
    }
}
