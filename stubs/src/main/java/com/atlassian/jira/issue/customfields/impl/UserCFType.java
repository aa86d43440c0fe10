/*
 * Stand-in for the host (Jira): the user picker custom field type; its value is the user whose
 * name customfieldvalue.stringvalue holds.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.UserUtils;

public class UserCFType extends AbstractSingleFieldType {

    public UserCFType() {
        super("stringvalue");
    }

    @Override
    public Object getValueFromIssue(CustomField field, Issue issue) {
        Object name = super.getValueFromIssue(field, issue);
        return name == null ? null : UserUtils.getUser((String) name);
    }
}
