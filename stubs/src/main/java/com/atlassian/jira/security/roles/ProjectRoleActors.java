/*
 * Stand-in for the host (Jira): the users who hold a role in a project.
 */
package com.atlassian.jira.security.roles;

import com.atlassian.crowd.embedded.api.User;

import java.util.Set;

public class ProjectRoleActors {

    private final Set<User> users;

    ProjectRoleActors(Set<User> users) {
        this.users = users;
    }

    public Set<User> getUsers() {
        return users;
    }
}
