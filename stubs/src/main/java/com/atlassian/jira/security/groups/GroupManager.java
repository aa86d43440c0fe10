/*
 * Stand-in for the host (Jira): groups and memberships from the stand-in database's cwd_group and
 * cwd_membership tables.
 */
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ofbiz.StandInDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GroupManager {

    public Collection<Group> getAllGroups() {
        List<Group> groups = new ArrayList<Group>();
        for (String name : StandInDatabase.<String>column("SELECT group_name FROM cwd_group ORDER BY group_name")) {
            groups.add(new Group(name));
        }
        return groups;
    }

    public Group getGroup(String name) {
        return groupExists(name) ? new Group(name) : null;
    }

    /**
     * This stub matches the name exactly as the database compares text, which is case-sensitive
     * under H2's default, while Jira ignores case in group names.
     */
    public boolean groupExists(String name) {
        return !StandInDatabase.rows("SELECT id FROM cwd_group WHERE group_name = ?", name).isEmpty();
    }

    public Collection<String> getGroupNamesForUser(String userName) {
        return StandInDatabase.column("SELECT parent_name FROM cwd_membership WHERE child_name = ? ORDER BY parent_name", userName);
    }

    public Collection<String> getGroupNamesForUser(User user) {
        return getGroupNamesForUser(user.getName());
    }

    public Collection<String> getUserNamesInGroup(Group group) {
        return StandInDatabase.column("SELECT child_name FROM cwd_membership WHERE parent_name = ? ORDER BY child_name", group.getName());
    }
}
