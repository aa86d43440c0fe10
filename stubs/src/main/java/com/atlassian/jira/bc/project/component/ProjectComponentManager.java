/*
 * Stand-in for the host (Jira): the components of the stand-in database's component table.
 */
package com.atlassian.jira.bc.project.component;

import com.atlassian.jira.ofbiz.StandInDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * find gives null for an unknown id, where Jira's ProjectComponentManager throws
 * EntityNotFoundException.
 */
public class ProjectComponentManager {

    public ProjectComponent find(Long id) {
        List<ProjectComponent> components = components("SELECT * FROM component WHERE id = ?", id);
        return components.isEmpty() ? null : components.get(0);
    }

    public ProjectComponent findByComponentName(Long projectId, String name) {
        List<ProjectComponent> components = components("SELECT * FROM component WHERE project = ? AND cname = ?", projectId, name);
        return components.isEmpty() ? null : components.get(0);
    }

    public List<ProjectComponent> findAll() {
        return components("SELECT * FROM component ORDER BY project, cname");
    }

    public List<ProjectComponent> findAllForProject(Long projectId) {
        return components("SELECT * FROM component WHERE project = ? ORDER BY cname", projectId);
    }

    private static List<ProjectComponent> components(String sql, Object... params) {
        List<ProjectComponent> components = new ArrayList<ProjectComponent>();
        for (Map<String, Object> row : StandInDatabase.rows(sql, params)) {
            components.add(new ProjectComponent(row));
        }
        return components;
    }
}
