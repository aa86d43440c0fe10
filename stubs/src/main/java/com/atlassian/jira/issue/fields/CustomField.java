/*
 * Stand-in for the host (Jira): a custom field of the stand-in database's customfield table, its
 * type and its searcher known by their module keys. Every field applies to every issue.
 */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.ofbiz.StandInDatabase;

import java.util.List;
import java.util.Map;

public class CustomField {

    private final Map<String, Object> row;

    public CustomField(Map<String, Object> row) {
        this.row = row;
    }

    public String getId() {
        return "customfield_" + row.get("id");
    }

    public String getName() {
        return (String) row.get("cfname");
    }

    public String getNameKey() {
        return getName();
    }

    public ClauseNames getClauseNames() {
        return new ClauseNames(getId(), getName());
    }

    public CustomFieldType getCustomFieldType() {
        return ComponentAccessor.getCustomFieldManager().getCustomFieldType((String) row.get("customfieldtypekey"));
    }

    /**
     * The field's searcher, initialised for it; null for a field without one.
     */
    public CustomFieldSearcher getCustomFieldSearcher() {
        return ComponentAccessor.getCustomFieldManager().getCustomFieldSearcher(this, (String) row.get("customfieldsearcherkey"));
    }

    /**
     * The stand-in's fields have one global context and no configuration.
     */
    public Object getRelevantConfig(Issue issue) {
        return null;
    }

    /**
     * The issue's values of this field in a column of customfieldvalue.
     */
    public List<Object> getValues(Issue issue, String column) {
        return StandInDatabase.column("SELECT " + column + " FROM customfieldvalue WHERE issue = ? AND customfield = ? ORDER BY id",
                issue.getId(), row.get("id"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomField && getId().equals(((CustomField) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
