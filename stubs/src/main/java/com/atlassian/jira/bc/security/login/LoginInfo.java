/*
 * Stand-in for the host (Jira): what is known of a user's logins.
 */
package com.atlassian.jira.bc.security.login;

public class LoginInfo {

    private final Long previousLoginTime;

    LoginInfo(Long previousLoginTime) {
        this.previousLoginTime = previousLoginTime;
    }

    public Long getPreviousLoginTime() {
        return previousLoginTime;
    }
}
