/*
 * Stand-in for the host (Jira): looks users up in the stand-in database's cwd_user table.
 */
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ofbiz.StandInDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserUtils {

    public static Collection<User> getAllUsers() {
        List<User> users = new ArrayList<User>();
        for (String name : StandInDatabase.<String>column("SELECT user_name FROM cwd_user ORDER BY user_name")) {
            users.add(new User(name));
        }
        return users;
    }

    public static User getUser(String name) {
        return userExists(name) ? new User(name) : null;
    }

    /**
     * This stub compares case-sensitively under H2's default, while Jira ignores case in user
     * names.
     */
    public static boolean userExists(String name) {
        return !StandInDatabase.rows("SELECT id FROM cwd_user WHERE user_name = ?", name).isEmpty();
    }
}
