/*
 * Stand-in for the host (Jira): the versions of the stand-in database's projectversion table, in
 * the order of their projects and sequences.
 */
package com.atlassian.jira.project.version;

import com.atlassian.jira.ofbiz.StandInDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A class used through new, where Jira's VersionManager is an interface; each call reads the
 * database afresh.
 */
public class VersionManager {

    public List<Version> getAllVersions() {
        return versions("SELECT * FROM projectversion ORDER BY project, sequence");
    }

    public Version getVersion(Long id) {
        List<Version> versions = versions("SELECT * FROM projectversion WHERE id = ?", id);
        return versions.isEmpty() ? null : versions.get(0);
    }

    public List<Version> getVersionsByName(String name) {
        return versions("SELECT * FROM projectversion WHERE vname = ? ORDER BY project, sequence", name);
    }

    public List<Version> getVersions(Long projectId) {
        return versions("SELECT * FROM projectversion WHERE project = ? ORDER BY sequence", projectId);
    }

    private static List<Version> versions(String sql, Object... params) {
        List<Version> versions = new ArrayList<Version>();
        for (Map<String, Object> row : StandInDatabase.rows(sql, params)) {
            versions.add(new Version(row));
        }
        return versions;
    }
}
