/*
 * Stand-in for the host (Jira): decides which fields an issue shows; the stand-in shows every field.
 */
package com.atlassian.jira.web;

public class FieldVisibilityManager {
}
