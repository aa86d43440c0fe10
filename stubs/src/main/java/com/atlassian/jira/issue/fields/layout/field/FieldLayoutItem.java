/*
 * Stand-in for the host (Jira): a field's place in an issue's layout; a type only here.
 */
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutItem {
}
