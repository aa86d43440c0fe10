/*
 * Stand-in for the host (Jira): a version of a project, from the stand-in database's
 * projectversion table.
 */
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.Date;
import java.util.Map;

/**
 * A class built from one table row, where Jira's Version is an interface.
 */
public class Version {

    private final Long id;
    private final Long projectId;
    private final String name;
    private final Long sequence;
    private final Date releaseDate;

    Version(Map<String, Object> row) {
        id = (Long) row.get("id");
        projectId = (Long) row.get("project");
        name = (String) row.get("vname");
        sequence = (Long) row.get("sequence");
        releaseDate = (Date) row.get("releasedate");
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getSequence() {
        return sequence;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public Project getProjectObject() {
        return new ProjectManager().getProjectObj(projectId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && id.equals(((Version) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
