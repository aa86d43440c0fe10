/*
 * Stand-in for the host (Jira): the user limit of Jira's own licence, from the system property
 * jira.license.users (a negative or missing value means unlimited). This is the host's licence,
 * not the plug-in's.
 */
package com.atlassian.jira.license;

public class LicenseDetails {

    public int getMaximumNumberOfUsers() {
        return Integer.getInteger("jira.license.users", -1);
    }

    public boolean isUnlimitedNumberOfUsers() {
        return getMaximumNumberOfUsers() < 0;
    }
}
