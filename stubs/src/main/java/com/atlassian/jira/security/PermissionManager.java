/*
 * Stand-in for the host (Jira): the permissions that the stand-in database's projectpermission
 * table grants in each project, to a group, to anyone or to a user.
 */
package com.atlassian.jira.security;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ofbiz.StandInDatabase;
import com.atlassian.jira.project.Project;

public class PermissionManager {

    public boolean hasPermission(int permission, Project project, User user) {
        String name = user == null ? null : user.getName();
        return !StandInDatabase.rows("SELECT id FROM projectpermission WHERE project = ? AND permission = ? AND ("
                + "perm_type = 'group' AND (perm_parameter IS NULL OR perm_parameter IN (SELECT parent_name FROM cwd_membership WHERE child_name = ?))"
                + " OR perm_type = 'user' AND perm_parameter = ?)", project.getId(), permission, name, name).isEmpty();
    }
}
