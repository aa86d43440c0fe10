/*
 * Stand-in for the host (Jira): who calls a service.
 */
package com.atlassian.jira.bc;

import com.atlassian.crowd.embedded.api.User;

public interface JiraServiceContext {

    User getLoggedInUser();
}
