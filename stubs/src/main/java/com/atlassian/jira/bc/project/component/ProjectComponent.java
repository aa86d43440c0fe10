/*
 * Stand-in for the host (Jira): a component of a project, from the stand-in database's component
 * table.
 */
package com.atlassian.jira.bc.project.component;

import java.util.Map;

/**
 * Only id, project and name; Jira's ProjectComponent also gives a description and lead.
 */
public class ProjectComponent {

    private final Long id;
    private final Long projectId;
    private final String name;

    ProjectComponent(Map<String, Object> row) {
        id = (Long) row.get("id");
        projectId = (Long) row.get("project");
        name = (String) row.get("cname");
    }

    public Long getId() {
        return id;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProjectComponent && id.equals(((ProjectComponent) o).id);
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
