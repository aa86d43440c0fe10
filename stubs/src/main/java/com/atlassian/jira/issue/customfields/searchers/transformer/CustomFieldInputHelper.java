/*
 * Stand-in for the host (Jira): helps searchers read search form input; the stand-in has no search form.
 */
package com.atlassian.jira.issue.customfields.searchers.transformer;

public class CustomFieldInputHelper {
}
