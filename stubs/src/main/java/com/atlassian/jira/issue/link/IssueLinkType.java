/*
 * Stand-in for the host (Jira): a link type of the stand-in database's issuelinktype table.
 */
package com.atlassian.jira.issue.link;

import java.util.Map;

public class IssueLinkType {

    private final Map<String, Object> row;

    IssueLinkType(Map<String, Object> row) {
        this.row = row;
    }

    public Long getId() {
        return (Long) row.get("id");
    }

    public String getName() {
        return (String) row.get("linkname");
    }

    public String getInward() {
        return (String) row.get("inward");
    }

    public String getOutward() {
        return (String) row.get("outward");
    }
}
