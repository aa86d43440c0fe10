/*
 * Stand-in for the host (Jira): the link types of the stand-in database's issuelinktype table,
 * but for the system's own (pstyle starting jira_).
 */
package com.atlassian.jira.issue.link;

import com.atlassian.jira.ofbiz.StandInDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class IssueLinkTypeManager {

    private static final String SELECT = "SELECT * FROM issuelinktype WHERE (pstyle IS NULL OR pstyle NOT LIKE 'jira\\_%')";

    public Collection<IssueLinkType> getIssueLinkTypes() {
        return linkTypes(SELECT + " ORDER BY linkname");
    }

    public List<IssueLinkType> getIssueLinkTypesByInwardDescription(String description) {
        return linkTypes(SELECT + " AND LOWER(inward) = LOWER(?) ORDER BY linkname", description);
    }

    public List<IssueLinkType> getIssueLinkTypesByOutwardDescription(String description) {
        return linkTypes(SELECT + " AND LOWER(outward) = LOWER(?) ORDER BY linkname", description);
    }

    private static List<IssueLinkType> linkTypes(String sql, Object... params) {
        List<IssueLinkType> linkTypes = new ArrayList<IssueLinkType>();
        for (Map<String, Object> row : StandInDatabase.rows(sql, params)) {
            linkTypes.add(new IssueLinkType(row));
        }
        return linkTypes;
    }
}
