/*
 * Stand-in for the host (Jira): a user as Jira's application API knows it, a type apart from the
 * Crowd user it stands for.
 */
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public class ApplicationUser {

    private final User directoryUser;

    public ApplicationUser(User directoryUser) {
        this.directoryUser = directoryUser;
    }

    public User getDirectoryUser() {
        return directoryUser;
    }
}
