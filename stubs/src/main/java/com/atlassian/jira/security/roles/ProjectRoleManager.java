/*
 * Stand-in for the host (Jira): project roles and their actors from the stand-in database; a
 * group actor gives the role to every member of the group.
 */
package com.atlassian.jira.security.roles;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ofbiz.StandInDatabase;
import com.atlassian.jira.project.Project;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProjectRoleManager {

    public ProjectRole getProjectRole(String name) {
        List<Map<String, Object>> rows = StandInDatabase.rows("SELECT id, name FROM projectrole WHERE name = ?", name);
        return rows.isEmpty() ? null : new ProjectRole((Long) rows.get(0).get("id"), name);
    }

    public ProjectRoleActors getProjectRoleActors(ProjectRole projectRole, Project project) {
        Set<User> users = new LinkedHashSet<User>();
        // This stub joins group members on the exact group name, case-sensitive under H2's
        // default, while Jira compares group names ignoring case.
        for (String name : StandInDatabase.<String>column("SELECT roletypeparameter FROM projectroleactor"
                + " WHERE pid = ? AND projectroleid = ? AND roletype = 'atlassian-user-role-actor' UNION"
                + " SELECT m.child_name FROM projectroleactor a JOIN cwd_membership m ON m.parent_name = a.roletypeparameter"
                + " WHERE a.pid = ? AND a.projectroleid = ? AND a.roletype = 'atlassian-group-role-actor' ORDER BY 1",
                project.getId(), projectRole.getId(), project.getId(), projectRole.getId())) {
            users.add(new User(name));
        }
        return new ProjectRoleActors(users);
    }

    public boolean isUserInProjectRole(User user, ProjectRole projectRole, Project project) {
        return getProjectRoleActors(projectRole, project).getUsers().contains(user);
    }
}
