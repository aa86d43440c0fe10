/*
 * Stand-in for the host (Jira): an issue of the stand-in database's jiraissue table. Its
 * versions and components come from nodeassociation, its parent and sub-tasks from the system's
 * sub-task links.
 */
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.ofbiz.StandInDatabase;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Jira's Issue has typed getters such as getSummary, getAssignee and getCreated; this stub has
 * none of them and gives jiraissue columns only raw, through getValue.
 */
public class Issue {

    private final Map<String, Object> row;

    Issue(Map<String, Object> row) {
        this.row = row;
    }

    public Long getId() {
        return (Long) row.get("id");
    }

    public String getKey() {
        return row.get("pkey") + "-" + row.get("issuenum");
    }

    /**
     * A column of the issue's row, such as summary or created.
     */
    public Object getValue(String column) {
        return row.get(column);
    }

    public Project getProjectObject() {
        return new ProjectManager().getProjectObj((Long) row.get("project"));
    }

    public IssueType getIssueTypeObject() {
        return new ConstantsManager().getIssueType((String) row.get("issuetype"));
    }

    public Status getStatusObject() {
        for (Status status : new ConstantsManager().getStatusObjects()) {
            if (status.getId().equals(row.get("issuestatus"))) {
                return status;
            }
        }
        return null;
    }

    public boolean isSubTask() {
        return getIssueTypeObject().isSubTask();
    }

    public Issue getParentObject() {
        List<Issue> parents = IssueManager.issues("SELECT l.source FROM issuelink l JOIN issuelinktype t ON t.id = l.linktype"
                + " WHERE t.pstyle = 'jira_subtask' AND l.destination = ?", getId());
        return parents.isEmpty() ? null : parents.get(0);
    }

    public Collection<Issue> getSubTaskObjects() {
        return IssueManager.issues("SELECT l.destination FROM issuelink l JOIN issuelinktype t ON t.id = l.linktype"
                + " WHERE t.pstyle = 'jira_subtask' AND l.source = ?", getId());
    }

    public Collection<Version> getFixVersions() {
        return versions("IssueFixVersion");
    }

    public Collection<Version> getAffectedVersions() {
        return versions("IssueVersion");
    }

    public Collection<ProjectComponent> getComponentObjects() {
        List<ProjectComponent> components = new ArrayList<ProjectComponent>();
        for (Long id : sinks("IssueComponent")) {
            components.add(new ProjectComponentManager().find(id));
        }
        return components;
    }

    public Object getCustomFieldValue(CustomField customField) {
        return customField.getCustomFieldType().getValueFromIssue(customField, this);
    }

    private List<Version> versions(String associationType) {
        List<Version> versions = new ArrayList<Version>();
        for (Long id : sinks(associationType)) {
            versions.add(new VersionManager().getVersion(id));
        }
        return versions;
    }

    private List<Long> sinks(String associationType) {
        return StandInDatabase.column("SELECT sink_node_id FROM nodeassociation WHERE source_node_entity = 'Issue'"
                + " AND source_node_id = ? AND association_type = ? ORDER BY sink_node_id", getId(), associationType);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Issue && getId().equals(((Issue) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getKey();
    }
}
