/*
 * Stand-in for the host (Jira): the text custom field type; its value is the text that
 * customfieldvalue.stringvalue holds, null when there is none.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

public class GenericTextCFType implements CustomFieldType {

    public Object getValueFromIssue(CustomField field, Issue issue) {
        List<Object> texts = field.getValues(issue, "stringvalue");
        return texts.isEmpty() ? null : texts.get(0);
    }
}
