/*
 * Stand-in for the host (Jira): the date picker custom field type; its value is the date that
 * customfieldvalue.datevalue holds, null when there is none.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

public class DateCFType implements CustomFieldType {

    public Object getValueFromIssue(CustomField field, Issue issue) {
        List<Object> dates = field.getValues(issue, "datevalue");
        return dates.isEmpty() ? null : dates.get(0);
    }
}
