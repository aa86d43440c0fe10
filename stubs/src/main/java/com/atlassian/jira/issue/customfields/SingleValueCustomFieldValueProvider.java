/*
 * Stand-in for the host (Jira): gives a renderer a field's single value from form input; a type
 * only here, as the stand-in has no search form.
 */
package com.atlassian.jira.issue.customfields;

public class SingleValueCustomFieldValueProvider {
}
