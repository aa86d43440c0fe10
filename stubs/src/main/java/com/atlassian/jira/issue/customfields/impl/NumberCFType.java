/*
 * Stand-in for the host (Jira): the number custom field type; its value is the number that
 * customfieldvalue.numbervalue holds, null when there is none.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

public class NumberCFType implements CustomFieldType {

    public Object getValueFromIssue(CustomField field, Issue issue) {
        List<Object> numbers = field.getValues(issue, "numbervalue");
        return numbers.isEmpty() ? null : numbers.get(0);
    }
}
