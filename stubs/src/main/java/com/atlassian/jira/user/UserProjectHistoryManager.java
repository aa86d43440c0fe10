/*
 * Stand-in for the host (Jira): the projects a user viewed, latest first, from the stand-in
 * database's userhistoryitem table.
 */
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ofbiz.StandInDatabase;

import java.util.ArrayList;
import java.util.List;

public class UserProjectHistoryManager {

    public List<UserHistoryItem> getProjectHistoryWithoutPermissionChecks(User user) {
        List<UserHistoryItem> items = new ArrayList<UserHistoryItem>();
        if (user != null) {
            for (String entityId : StandInDatabase.<String>column("SELECT entityid FROM userhistoryitem"
                    + " WHERE entitytype = 'Project' AND username = ? ORDER BY lastviewed DESC", user.getName())) {
                items.add(new UserHistoryItem(entityId));
            }
        }
        return items;
    }
}
