/*
 * Stand-in for the host (Jira): the base of custom field types whose value of an issue is kept in
 * one column of customfieldvalue; null when there is none.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

public abstract class AbstractSingleFieldType implements CustomFieldType {

    private final String column;

    protected AbstractSingleFieldType(String column) {
        this.column = column;
    }

    public Object getValueFromIssue(CustomField field, Issue issue) {
        List<Object> values = field.getValues(issue, column);
        return values.isEmpty() ? null : values.get(0);
    }
}
