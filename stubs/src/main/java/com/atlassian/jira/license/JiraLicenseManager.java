/*
 * Stand-in for the host (Jira): Jira's own server id, from the system property jira.server.id,
 * and its licence details. This is the host's licence, not the plug-in's.
 */
package com.atlassian.jira.license;

public class JiraLicenseManager {

    public String getServerId() {
        return System.getProperty("jira.server.id", "B1T2-S3A4-N5D6-I7N8");
    }

    public LicenseDetails getLicense() {
        return new LicenseDetails();
    }
}
