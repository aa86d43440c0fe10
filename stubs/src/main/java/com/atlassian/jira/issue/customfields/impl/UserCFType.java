/*
 * Stand-in for the host (Jira): the user picker custom field type; its value is the user whose
 * name customfieldvalue.stringvalue holds, null when there is none.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.UserUtils;

import java.util.List;

public class UserCFType implements CustomFieldType {

    public Object getValueFromIssue(CustomField field, Issue issue) {
        List<Object> names = field.getValues(issue, "stringvalue");
        return names.isEmpty() ? null : UserUtils.getUser((String) names.get(0));
    }
}
