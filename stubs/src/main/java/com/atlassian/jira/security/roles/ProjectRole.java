/*
 * Stand-in for the host (Jira): a project role of the stand-in database's projectrole table.
 */
package com.atlassian.jira.security.roles;

public class ProjectRole {

    private final Long id;
    private final String name;

    ProjectRole(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
