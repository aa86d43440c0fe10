/*
 * Stand-in for the host (Jira): the ids of permissions.
 */
package com.atlassian.jira.security;

public class Permissions {

    public static final int BROWSE = 10;
}
