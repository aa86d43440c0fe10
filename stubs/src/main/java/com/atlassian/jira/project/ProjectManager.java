/*
 * Stand-in for the host (Jira): the projects of the stand-in database's project table.
 */
package com.atlassian.jira.project;

import com.atlassian.jira.ofbiz.StandInDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A class used through new, where Jira's ProjectManager is an interface; each call reads the
 * database afresh.
 */
public class ProjectManager {

    public Project getProjectObj(Long id) {
        return first(projects("SELECT * FROM project WHERE id = ?", id));
    }

    public Project getProjectObjByKey(String key) {
        return first(projects("SELECT * FROM project WHERE pkey = ?", key));
    }

    public Project getProjectObjByName(String name) {
        return first(projects("SELECT * FROM project WHERE pname = ?", name));
    }

    public List<Project> getProjectObjects() {
        return projects("SELECT * FROM project ORDER BY pname");
    }

    private static List<Project> projects(String sql, Object... params) {
        List<Project> projects = new ArrayList<Project>();
        for (Map<String, Object> row : StandInDatabase.rows(sql, params)) {
            projects.add(new Project(row));
        }
        return projects;
    }

    private static Project first(List<Project> projects) {
        return projects.isEmpty() ? null : projects.get(0);
    }
}
