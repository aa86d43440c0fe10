/*
 * Stand-in for the host (Jira): login times, kept as Jira keeps them in the user attribute
 * login.previousLoginMillis of the stand-in database's cwd_user_attributes table.
 */
package com.atlassian.jira.bc.security.login;

import com.atlassian.jira.ofbiz.StandInDatabase;

import java.util.List;

public class LoginService {

    public LoginInfo getLoginInfo(String userName) {
        List<String> millis = StandInDatabase.column("SELECT a.attribute_value FROM cwd_user_attributes a JOIN cwd_user u ON u.id = a.user_id"
                + " WHERE u.user_name = ? AND a.attribute_name = 'login.previousLoginMillis'", userName);
        return new LoginInfo(millis.isEmpty() ? null : Long.valueOf(millis.get(0)));
    }
}
