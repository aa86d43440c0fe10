/*
 * Runs the worklog JQL functions through the host and checks, in order, the issue keys they return
 * or the ERROR and WARNING lines. Each test starts from WORKLOGS with time tracking on and a
 * licence installed. Tests that need either missing undo it first, by restarting without the
 * licence or by zeroing the stored option. Issues 1 to 5 are ABC-1 to ABC-5 in project 10000 and
 * issue 6 is BETA-1 in project 10001, each with one worklog.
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
import static org.junit.Assert.assertTrue;

/**
 * The worklog functions, run as the host runs them.
 */
public class WorklogFunctionsTest {

    /**
     * ABC-1 is logged at the first second of one day, ABC-2 at its last, ABC-3 at the next
     * midnight and ABC-4 at the last second of the day before. Authors alternate fred and mary.
     * Issue 5 was logged 2 hours and started 3 hours before setup, in local time. Issue 6's
     * created, updated and start fall on three different days, so each date function finds it on
     * its own day only.
     */
    private static final String[] WORKLOGS = {
        "INSERT INTO issuetype (id, pname) VALUES ('1', 'Bug')",
        "INSERT INTO jiraissue (id, issuenum, project, issuetype) VALUES (1, 1, 10000, '1'), (2, 2, 10000, '1'),"
                + " (3, 3, 10000, '1'), (4, 4, 10000, '1'), (5, 5, 10000, '1'), (6, 1, 10001, '1')",
        "INSERT INTO worklog (issueid, author, created, updated, startdate, timeworked) VALUES"
                + " (1, 'fred', TIMESTAMP '2020-03-10 00:00:00', TIMESTAMP '2020-03-10 00:00:00', TIMESTAMP '2020-03-10 00:00:00', 3600),"
                + " (2, 'mary', TIMESTAMP '2020-03-10 23:59:59', TIMESTAMP '2020-03-10 23:59:59', TIMESTAMP '2020-03-10 23:59:59', 1800),"
                + " (3, 'fred', TIMESTAMP '2020-03-11 00:00:00', TIMESTAMP '2020-03-11 00:00:00', TIMESTAMP '2020-03-11 00:00:00', 600),"
                + " (4, 'mary', TIMESTAMP '2020-03-09 23:59:59', TIMESTAMP '2020-03-09 23:59:59', TIMESTAMP '2020-03-09 23:59:59', 60),"
                + " (5, 'fred', DATEADD('HOUR', -2, LOCALTIMESTAMP), DATEADD('HOUR', -2, LOCALTIMESTAMP), DATEADD('HOUR', -3, LOCALTIMESTAMP), 600),"
                + " (6, 'fred', TIMESTAMP '2020-05-01 10:00:00', TIMESTAMP '2020-05-03 10:00:00', TIMESTAMP '2020-04-30 10:00:00', 7200)"
    };

    @Before
    public void start() throws Exception {
        TestHost.startWithProjects(WORKLOGS);
        TestHost.option("jira.option.timetracking");
        TestHost.licence();
    }

    @Test
    public void withoutLicenceEveryFunctionRefuses() throws Exception {
        // Restarting without licence() drops the licence that start() installed. Time tracking is
        // switched on again, so the licence check is what refuses.
        TestHost.startWithProjects(WORKLOGS);
        TestHost.option("jira.option.timetracking");
        for (String clause : new String[] {"issue in workLoggedOn(2020/05/01)", "issue in workStartedOn(2020/04/30)",
                "issue in workUpdatedOn(2020/05/03)", "issue in workLoggedAfter(2020/03/11)",
                "issue in workLoggedBetween(2020/03/10, 2020/03/11)"}) {
            assertEquals(clause, "ERROR: No Valid license installed for JQL Tricks plugin\n", jql("fred", clause));
        }
    }

    @Test
    public void workLoggedOn() {
        // Only BETA-1's worklog was created that day; mary may not browse BETA and gets nothing.
        assertEquals("BETA-1\n", jql("fred", "issue in workLoggedOn(2020/05/01)"));
        assertEquals("", jql("mary", "issue in workLoggedOn(2020/05/01)"));
    }

    @Test
    public void workStartedOn() {
        // Matched by its start date, a day before the worklog was created.
        assertEquals("BETA-1\n", jql("fred", "issue in workStartedOn(2020/04/30)"));
    }

    @Test
    public void workUpdatedOn() {
        // Matched by the update date, two days after creation.
        assertEquals("BETA-1\n", jql("fred", "issue in workUpdatedOn(2020/05/03)"));
    }

    @Test
    public void workLoggedAfter() {
        // The bound is inclusive: ABC-3, logged exactly at that midnight, is in, and ABC-2, one
        // second earlier, is out. ABC-5's recent worklog and BETA-1's also qualify.
        assertEquals("ABC-3\nABC-5\nBETA-1\n", jql("fred", "issue in workLoggedAfter(2020/03/11)"));
    }

    @Test
    public void workLoggedBetween() {
        // The span covers the first day only. ABC-1 at its midnight and ABC-2 at its last second
        // are in. ABC-3 at the second date's midnight and ABC-4 the second before the first date
        // are out.
        assertEquals("ABC-1\nABC-2\n", jql("fred", "issue in workLoggedBetween(2020/03/10, 2020/03/11)"));
    }

    @Test
    public void theDayRunsFromItsMidnightToJustBeforeTheNext() {
        for (String name : new String[] {"workLoggedOn", "workStartedOn", "workUpdatedOn"}) {
            // Issues 1 to 4 hold the same instant in all three date columns, so each function must
            // draw the same day boundaries.
            assertEquals(name, "ABC-1\nABC-2\n", jql("fred", "issue in " + name + "(2020/03/10)"));
        }
    }

    @Test
    public void relativeDurationsCountFromNow() {
        // -1d keeps only ABC-5, logged 2 hours before setup.
        assertEquals("ABC-5\n", jql("fred", "issue in workLoggedAfter(-1d)"));
        // ABC-5 was logged 2 hours before setup, and the query runs a moment after setup, so that
        // worklog lies just before -2h and is left out.
        assertEquals("", jql("fred", "issue in workLoggedAfter(-2h)"));
        assertEquals("ABC-5\n", jql("fred", "issue in workLoggedOn(\"-1d 1h\")"));
    }

    @Test
    public void anAuthorOrCurrentUserRestrictsTheWorklogs() {
        // A user name as second argument keeps only that author's worklogs: mary wrote ABC-2 and
        // ABC-4.
        assertEquals("ABC-2\nABC-4\n", jql("fred", "issue in workLoggedAfter(2020/03/01, mary)"));
        // CURRENT_USER stands for the searcher, so fred and mary each find only their own worklog
        // of that day.
        assertEquals("ABC-1\n", jql("fred", "issue in workLoggedOn(2020/03/10, CURRENT_USER)"));
        assertEquals("ABC-2\n", jql("mary", "issue in workLoggedOn(2020/03/10, CURRENT_USER)"));
        // workLoggedBetween takes the author third; for mary the span also keeps ABC-4 from the
        // day before.
        assertEquals("ABC-2\nABC-4\n", jql("mary", "issue in workLoggedBetween(2020/03/01, 2020/03/11, CURRENT_USER)"));
        assertEquals("ABC-2\n", jql("fred", "issue in workStartedOn(2020/03/10, mary)"));
        assertEquals("ABC-1\n", jql("fred", "issue in workUpdatedOn(2020/03/10, fred)"));
    }

    @Test
    public void anAnonymousSearchersCurrentUserHasLoggedNoWork() {
        // With no searcher, CURRENT_USER matches no author, which gives an empty result rather
        // than an error.
        assertEquals("", jql(null, "issue in workLoggedBetween(2020/03/01, 2020/03/11, CURRENT_USER)"));
        for (String name : new String[] {"workLoggedOn", "workStartedOn", "workUpdatedOn", "workLoggedAfter"}) {
            assertEquals(name, "", jql(null, "issue in " + name + "(2020/03/10, CURRENT_USER)"));
        }
    }

    @Test
    public void databaseErrorsAreReportedNotAnsweredEmpty() {
        // Dropping the table makes every worklog query fail; each function must turn that into an
        // ERROR line instead of no issues.
        StandInDatabase.update("DROP TABLE worklog");
        for (String name : new String[] {"workLoggedOn", "workStartedOn", "workLoggedAfter"}) {
            assertTrue(name, jql("fred", "issue in " + name + "(2020/03/10)").startsWith("ERROR: "));
        }
        assertTrue(jql("fred", "issue in workLoggedBetween(2020/03/01, 2020/03/11)").startsWith("ERROR: "));
    }

    @Test
    public void mappedProjectsRestrictTheWorklogsAndWarn() {
        PropertyUtil.saveFnConfig("workLoggedAfter", "10001", "JQLT_ALL", null, ComponentManager.getComponent(ActiveObjects.class));
        // The warning comes first, then BETA-1 alone; ABC-3 and ABC-5, which otherwise match, are
        // dropped.
        assertEquals("WARNING: This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects\n"
                + "BETA-1\n", jql("fred", "issue in workLoggedAfter(2020/03/01)"));
    }

    @Test
    public void withTimeTrackingOffEveryFunctionRefuses() {
        // Sets every stored numeric property to 0, which switches off the time-tracking option
        // turned on in start().
        StandInDatabase.update("UPDATE propertynumber SET propertyvalue = 0");
        for (String name : new String[] {"workLoggedOn", "workStartedOn", "workUpdatedOn", "workLoggedAfter", "workLoggedBetween"}) {
            // The time-tracking check comes before the argument checks: a date as second argument
            // of workLoggedOn would otherwise give the invalid-user error.
            assertEquals("ERROR: Time Tracking is not enabled for " + name + "\n", jql("fred", "issue in " + name + "(2020/03/01, 2020/03/10)"));
        }
    }

    @Test
    public void validateReportsBadArguments() {
        // Each function words its messages differently, so each is pinned exactly.
        assertEquals("ERROR: Minimum date required for workLoggedOn\n", jql("fred", "issue in workLoggedOn()"));
        assertEquals("ERROR: Minimum date argument required for workLoggedAfter\n", jql("fred", "issue in workLoggedAfter()"));
        assertEquals("ERROR: Minimum 2 arguments required for workLoggedBetween\n", jql("fred", "issue in workLoggedBetween(2020/03/09)"));
        // workStartedOn shares workLoggedAfter's limit of two arguments, with other wording;
        // workLoggedBetween allows three.
        assertEquals("ERROR: No of arguments cannot be more than two for workStartedOn\n",
                jql("fred", "issue in workStartedOn(2020/03/10, fred, mary)"));
        assertEquals("ERROR: No of arguments cannot be more than 2 for workLoggedAfter\n",
                jql("fred", "issue in workLoggedAfter(2020/03/10, fred, mary)"));
        assertEquals("ERROR: No of arguments cannot be more than 3 for workLoggedBetween\n",
                jql("fred", "issue in workLoggedBetween(2020/03/09, 2020/03/10, fred, mary)"));
        String badDate = " Use yyyy/MM/dd format or relative dates (y for year, w for weeks, d for days, h for hours, m for minutes)\n";
        assertEquals("ERROR: Invalid Date as argument in workUpdatedOn." + badDate, jql("fred", "issue in workUpdatedOn(2020/02/30)"));
        // The second value is not accepted as a date, so workLoggedBetween refuses it.
        assertEquals("ERROR: Invalid Date as argument in workLoggedBetween." + badDate, jql("fred", "issue in workLoggedBetween(2020/03/09, 1d2h)"));
        // The second argument must name an existing user.
        assertEquals("ERROR: Invalid User as 2nd argument in workLoggedOn\n", jql("fred", "issue in workLoggedOn(2020/03/10, nobody)"));
        assertEquals("ERROR: Invalid User as 2nd argument in workLoggedBetween\n",
                jql("fred", "issue in workLoggedBetween(2020/03/09, 2020/03/10, nobody)"));
    }
}
