/*
 * Stand-in for the host (Jira): the worklog service; time tracking is on when the application
 * property jira.option.timetracking is.
 */
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.jira.config.properties.ApplicationProperties;

public class WorklogService {

    public boolean isTimeTrackingEnabled() {
        return new ApplicationProperties().getOption("jira.option.timetracking");
    }
}
