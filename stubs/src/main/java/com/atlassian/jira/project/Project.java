/*
 * Stand-in for the host (Jira): a project of the stand-in database's project table.
 */
package com.atlassian.jira.project;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.UserUtils;

import java.util.Collection;
import java.util.Map;

/**
 * A class built from one table row, where Jira's Project is an interface; each getter for
 * versions, components or lead queries the database again.
 */
public class Project {

    private final Long id;
    private final String key;
    private final String name;
    private final String lead;

    Project(Map<String, Object> row) {
        id = (Long) row.get("id");
        key = (String) row.get("pkey");
        name = (String) row.get("pname");
        lead = (String) row.get("lead");
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public User getLead() {
        return lead == null ? null : UserUtils.getUser(lead);
    }

    public Collection<Version> getVersions() {
        return new VersionManager().getVersions(id);
    }

    public Collection<ProjectComponent> getProjectComponents() {
        return new ProjectComponentManager().findAllForProject(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Project && id.equals(((Project) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
