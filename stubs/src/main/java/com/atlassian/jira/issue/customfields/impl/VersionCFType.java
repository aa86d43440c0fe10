/*
 * Stand-in for the host (Jira): the version picker custom field type; its values are the versions
 * whose ids customfieldvalue.stringvalue holds, null when there are none.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import java.util.ArrayList;
import java.util.List;

public class VersionCFType implements CustomFieldType {

    public Object getValueFromIssue(CustomField field, Issue issue) {
        List<Version> versions = new ArrayList<Version>();
        for (Object id : field.getValues(issue, "stringvalue")) {
            versions.add(new VersionManager().getVersion(Long.valueOf(id.toString())));
        }
        return versions.isEmpty() ? null : versions;
    }
}
