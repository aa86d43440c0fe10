/*
 * Stand-in for the host (Jira): who runs a search. The stand-in never overrides security.
 */
package com.atlassian.jira.jql.query;

import com.atlassian.crowd.embedded.api.User;

public class QueryCreationContext {

    private final User user;

    public QueryCreationContext(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public boolean isSecurityOverriden() {
        return false;
    }
}
