/*
 * Stand-in for the host (Jira): a version of a project.
 */
package com.atlassian.jira.project.version;

import java.util.Date;

public interface Version {

    Long getSequence();

    Date getReleaseDate();
}
