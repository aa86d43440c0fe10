/*
 * Stand-in for the host (Jira): the saved filters of the stand-in database's searchrequest table
 * that the caller owns or that are shared with the caller (globally or with one of the caller's
 * groups).
 */
package com.atlassian.jira.bc.filter;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.ofbiz.StandInDatabase;

import java.util.List;

public class SearchRequestService {

    public SearchRequest getFilter(JiraServiceContext context, Long id) {
        User user = context.getLoggedInUser();
        String name = user == null ? null : user.getName();
        List<String> jql = StandInDatabase.column("SELECT f.reqcontent FROM searchrequest f WHERE f.id = ? AND (f.username = ?"
                + " OR EXISTS (SELECT s.id FROM sharepermissions s WHERE s.entitytype = 'SearchRequest' AND s.entityid = f.id AND"
                + " (s.sharetype = 'global' OR s.sharetype = 'group' AND s.param1 IN (SELECT parent_name FROM cwd_membership WHERE child_name = ?))))",
                id, name, name);
        return jql.isEmpty() ? null : new SearchRequest(jql.get(0));
    }
}
