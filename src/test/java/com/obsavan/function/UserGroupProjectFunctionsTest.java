/*
 * Runs JQL through the host as admin, fred or mary to check the user, group, project and date
 * functions. Each assertion compares the returned user names, group names, project ids or values,
 * one per line, or the error lines. The setup rows carry no licence, so each test but the first
 * calls TestHost.licence itself. Some tests then change group rights, project mappings or the
 * cache delay through PropertyUtil, or add rows with direct SQL, before querying again.
 */
package com.obsavan.function;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.ofbiz.StandInDatabase;
import com.obsavan.TestHost;
import com.obsavan.util.PropertyUtil;

import org.junit.Before;
import org.junit.Test;

import static jirahost.JiraHost.jql;
import static org.junit.Assert.assertEquals;

/**
 * The user, group, project and date functions, run as the host runs them.
 */
public class UserGroupProjectFunctionsTest {

    @Before
    public void start() throws Exception {
        // admin, fred and mary are active and gone is not. fred's last login and the timezones of
        // fred, mary and the default are stored as properties, while admin and gone have none of
        // their own. On project 10001 the Developers role is the developers group and Testers is
        // mary alone.
        TestHost.start("INSERT INTO cwd_user (id, user_name, active) VALUES (1, 'admin', 1), (2, 'fred', 1), (3, 'mary', 1), (4, 'gone', 0)",
                "INSERT INTO cwd_group (group_name) VALUES ('admins'), ('developers'), ('testers')",
                "INSERT INTO cwd_membership (parent_name, child_name) VALUES ('admins', 'admin'), ('developers', 'fred'),"
                        + " ('developers', 'mary'), ('testers', 'mary')",
                "INSERT INTO cwd_user_attributes (user_id, attribute_name, attribute_value) VALUES (2, 'login.previousLoginMillis', '1765929600000')",
                "INSERT INTO project (id, pname, pkey, lead) VALUES (10000, 'Alpha', 'ABC', 'admin'), (10001, 'Beta', 'BETA', 'fred')",
                "INSERT INTO projectrole (id, name) VALUES (1, 'Developers'), (2, 'Testers')",
                "INSERT INTO projectroleactor (pid, projectroleid, roletype, roletypeparameter) VALUES"
                        + " (10000, 1, 'atlassian-user-role-actor', 'fred'), (10001, 1, 'atlassian-group-role-actor', 'developers'),"
                        + " (10001, 2, 'atlassian-user-role-actor', 'mary')",
                "INSERT INTO projectpermission (project, permission, perm_type, perm_parameter) VALUES"
                        + " (10000, 10, 'group', NULL), (10001, 10, 'group', 'developers')",
                "INSERT INTO userhistoryitem (entitytype, entityid, username, lastviewed) VALUES"
                        + " ('Project', '10001', 'fred', 100), ('Project', '10000', 'fred', 200), ('Project', '99', 'fred', 300)",
                "INSERT INTO external_entities (id, name, entitytype) VALUES (1, 'fred', 'User'), (2, 'mary', 'User')",
                "INSERT INTO propertyentry (id, entity_name, entity_id, property_key, propertytype) VALUES"
                        + " (1, 'ExternalEntity', 1, 'jira.user.timezone', 5), (2, 'ExternalEntity', 2, 'jira.user.timezone', 5),"
                        + " (3, 'jira.properties', 1, 'jira.default.timezone', 5)",
                "INSERT INTO propertystring (id, propertyvalue) VALUES (1, 'Europe/Paris'), (2, 'Asia/Tokyo'), (3, 'Europe/London')");
    }

    @Test
    public void withoutLicenceEveryFunctionRefusesAndReturnsNothing() {
        String refused = "ERROR: No Valid license installed for JQL Tricks plugin\n";
        for (String clause : new String[] {"assignee in membersOfGroups(developers)", "assignee = projectLead(ABC)",
                "assignee in projectLeads()", "assignee in usersInTimezone(Europe/Paris)", "assignee in userMatches(\"fr.*\")",
                "assignee in usersInRole(ABC, Developers)", "project in projectWithUserInRole(Developers)",
                "project in recentProjects()", "group in groupMatches(\"dev.*\")", "group in groupsOfUser(fred)",
                "updated > lastLoginOf(fred)"}) {
            // The clause is the assertion message, so a failure names the function that did not
            // refuse.
            assertEquals(clause, refused, jql("fred", clause));
        }
        // inactiveUsers differs: without a licence it returns an empty list, not the error line.
        assertEquals("", jql("fred", "assignee in inactiveUsers()"));
    }

    @Test
    public void userFunctions() throws Exception {
        TestHost.licence();
        assertEquals("gone\n", jql("fred", "assignee in inactiveUsers()"));
        // mary belongs to developers and testers but appears once. The expected order follows the
        // group arguments, not the membership rows.
        assertEquals("fred\nmary\nadmin\n", jql("fred", "assignee in membersOfGroups(developers, testers, admins)"));
        assertEquals("admin\n", jql("fred", "assignee = projectLead(ABC)"));
        assertEquals("admin\nfred\n", jql("fred", "assignee in projectLeads()"));
        assertEquals("fr.*", "fred\n", jql("fred", "assignee in userMatches(\"fr.*\")"));
        assertEquals("fred\n", jql("fred", "assignee in usersInRole(ABC, Developers)"));
        // On BETA the Developers role is held by the developers group, so its members fred and
        // mary are returned.
        assertEquals("fred\nmary\n", jql("fred", "assignee in usersInRole(BETA, Developers)"));
    }

    @Test
    public void usersInTimezoneIncludesUsersWithoutOneInTheDefaultZone() throws Exception {
        TestHost.licence();
        // fred's own zone is Europe/Paris, and mary's Asia/Tokyo matches neither query.
        assertEquals("fred\n", jql("fred", "assignee in usersInTimezone(Europe/Paris)"));
        // admin and gone have no zone of their own and take the default Europe/London, and gone is
        // listed although inactive.
        assertEquals("admin\ngone\n", jql("fred", "assignee in usersInTimezone(Europe/London)"));
    }

    @Test
    public void groupProjectAndDateFunctions() throws Exception {
        TestHost.licence();
        // admins ends in ins, so .*ers matches only developers and testers.
        assertEquals("developers\ntesters\n", jql("fred", "group in groupMatches(\".*ers\")"));
        assertEquals("developers\ntesters\n", jql("fred", "group in groupsOfUser(mary)"));
        assertEquals("developers\n", jql("fred", "group in groupsOfUser()"));
        // fred holds the ABC Developers role directly and the BETA one through the developers
        // group.
        assertEquals("10000\n10001\n", jql("fred", "project in projectWithUserInRole(Developers)"));
        // fred viewed 10001, 10000 and 99, but 99 is not a project, so only the two real projects
        // come back.
        assertEquals("10000\n10001\n", jql("fred", "project in recentProjects()"));
        // The stored login attribute is returned as the value compared against updated.
        assertEquals("1765929600000\n", jql("fred", "updated > lastLoginOf(fred)"));
    }

    @Test
    public void projectsWithUserInRoleNeedTheSearchersBrowsePermission() throws Exception {
        TestHost.licence();
        // The projectpermission rows name no group for 10000 and developers for 10001. mary is in
        // developers and gets both projects, while admin is not and gets only 10000.
        assertEquals("10000\n10001\n", jql("mary", "project in projectWithUserInRole(Developers, fred)"));
        assertEquals("10000\n", jql("admin", "project in projectWithUserInRole(Developers, fred)"));
        // fred holds no Testers role in any project, so nothing is returned.
        assertEquals("", jql("admin", "project in projectWithUserInRole(Testers, fred)"));
    }

    @Test
    public void validateReportsBadArguments() throws Exception {
        TestHost.licence();
        assertEquals("ERROR: Invalid Group:nobody in membersOfGroups\n", jql("fred", "assignee in membersOfGroups(developers, nobody)"));
        assertEquals("ERROR: Invalid Project Key in projectLead\n", jql("fred", "assignee = projectLead(XYZ)"));
        assertEquals("ERROR: Function 'projectLead' expected 1 argument(s) but received 2.\n", jql("fred", "assignee = projectLead(ABC, BETA)"));
        assertEquals("ERROR: Invalid Project Key in usersInRole\nERROR: Invalid Project Role in usersInRole\n",
                jql("fred", "assignee in usersInRole(XYZ, Cooks)"));
        assertEquals("ERROR: Invalid timezone in usersInTimezone\n", jql("fred", "assignee in usersInTimezone(Mars/Olympus)"));
        assertEquals("ERROR: Invalid User:nobody in groupsOfUser\n", jql("fred", "group in groupsOfUser(nobody)"));
        assertEquals("ERROR: Cannot have more than two arguments in projectWithUserInRole\n",
                jql("fred", "project in projectWithUserInRole(Developers, fred, mary)"));
        assertEquals("ERROR: Invalid User:nobody in lastLoginOf\n", jql("fred", "updated > lastLoginOf(nobody)"));
        assertEquals("ERROR: Function 'recentProjects' expected 0 argument(s) but received 1.\n", jql("fred", "project in recentProjects(ABC)"));
    }

    @Test
    public void userMatchesAndGroupMatchesNeedFourCharactersNotStartingWithStar() throws Exception {
        TestHost.licence();
        assertEquals("ERROR: The pattern in userMatches should have atleast 4 characters\n", jql("fred", "assignee in userMatches(fre)"));
        // A leading * gets its own message, separate from the invalid-pattern error checked in the
        // next two lines.
        assertEquals("ERROR: The regex pattern in groupMatches cannot start with '*'. Use '.*' instead.\n", jql("fred", "group in groupMatches(\"*ers\")"));
        assertEquals("ERROR: The regex pattern in groupMatches is not a valid regular expression.\n", jql("fred", "group in groupMatches(\"dev[\")"));
        assertEquals("ERROR: The regex pattern in userMatches is not a valid regular expression.\n", jql("fred", "assignee in userMatches(\"(fred\")"));
    }

    @Test
    public void groupsNotAllowedAreRefused() throws Exception {
        TestHost.licence();
        // Only the admins group may now run the functions: fred is refused, and admin, a member of
        // admins, is served.
        PropertyUtil.setGroups("admins");
        assertEquals("ERROR: You do not have the permission to execute this function. Please contact the Administrator for details\n",
                jql("fred", "assignee in membersOfGroups(developers)"));
        assertEquals("fred\nmary\n", jql("admin", "assignee in membersOfGroups(developers)"));
    }

    @Test
    public void mappedProjectsRestrictProjectFunctions() throws Exception {
        TestHost.licence();
        ActiveObjects ao = ComponentManager.getComponent(ActiveObjects.class);
        // Maps recentProjects to 10001, so of fred's two recent projects only that id remains.
        PropertyUtil.saveFnConfig("recentProjects", "10001", "JQLT_ALL", null, ao);
        assertEquals("10001\n", jql("fred", "project in recentProjects()"));
        // The mapping names 10000 and 10002, and fred's roles are in 10000 and 10001, so only
        // 10000 is kept.
        PropertyUtil.saveFnConfig("projectWithUserInRole", "10000#&&#10002", "JQLT_ALL", null, ao);
        assertEquals("10000\n", jql("fred", "project in projectWithUserInRole(Developers)"));
    }

    @Test
    public void secondCallIsServedFromTheCacheUnlessItsDelayIsZero() throws Exception {
        TestHost.licence();
        assertEquals("admin\n", jql("fred", "assignee in membersOfGroups(admins)"));
        StandInDatabase.update("INSERT INTO cwd_membership (parent_name, child_name) VALUES ('admins', 'fred')");
        // fred's new membership in admins is not seen, because fred's result comes from the cache.
        assertEquals("admin\n", jql("fred", "assignee in membersOfGroups(admins)"));
        // mary gets a fresh answer that includes fred, so cached results are kept per searching
        // user.
        assertEquals("admin\nfred\n", jql("mary", "assignee in membersOfGroups(admins)"));

        // A delay of zero for membersOfGroups, over all projects and groups, stops the cache
        // serving fred's earlier result, so both added members appear.
        PropertyUtil.saveFnConfig("membersOfGroups", "JQLT_ALL", "JQLT_ALL", 0, ComponentManager.getComponent(ActiveObjects.class));
        StandInDatabase.update("INSERT INTO cwd_membership (parent_name, child_name) VALUES ('admins', 'mary')");
        assertEquals("admin\nfred\nmary\n", jql("fred", "assignee in membersOfGroups(admins)"));
    }
}
