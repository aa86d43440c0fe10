/*
 * Stand-in for the host (Jira): who runs a search, as a Crowd user and as an application user.
 * The stand-in never overrides security.
 */
package com.atlassian.jira.jql.query;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;

public class QueryCreationContext {

    private final User user;

    public QueryCreationContext(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public ApplicationUser getApplicationUser() {
        return user == null ? null : new ApplicationUser(user);
    }

    public boolean isSecurityOverriden() {
        return false;
    }
}
