/*
 * Stand-in for the host (Jira): the type of a custom field, which reads its value of an issue.
 */
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

public interface CustomFieldType {

    Object getValueFromIssue(CustomField field, Issue issue);
}
