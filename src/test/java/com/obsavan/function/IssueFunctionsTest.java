/*
 * Runs each issue function through a JQL search in the host and compares the keys returned with
 * those the fixture rows imply. ISSUES adds three issues in ABC and one in BETA, with comments,
 * attachments, change history, versions, components and custom-field values; start loads them,
 * turns attachments on and injects a licence. Only developers may browse BETA, so results for mary
 * leave out BETA-1, which several tests use to show that permissions still apply.
 */
package com.obsavan.function;

import com.atlassian.jira.ofbiz.StandInDatabase;
import com.obsavan.TestHost;

import org.junit.Before;
import org.junit.Test;

import static jirahost.JiraHost.jql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The issue functions on comments, attachments, moves, same values, same versions and a
 * project's components, run as the host runs them.
 */
public class IssueFunctionsTest {

    /**
     * The BETA-1 comment is dated two hours before the current time, so the relative-duration
     * tests hold whenever they run; the other rows use fixed times.
     */
    private static final String[] ISSUES = {
        "INSERT INTO issuetype (id, pname) VALUES ('1', 'Bug'), ('3', 'Task')",
        "INSERT INTO jiraissue (id, issuenum, project, issuetype, summary, assignee, reporter, created, duedate,"
                + " timeoriginalestimate, timespent) VALUES"
                + " (1, 1, 10000, '1', 'One', 'fred', 'fred', TIMESTAMP '2025-03-02 10:00:00', TIMESTAMP '2025-03-02 00:00:00', 7200, 7200),"
                + " (2, 2, 10000, '3', 'Two', 'fred', 'mary', TIMESTAMP '2025-03-03 10:00:00', TIMESTAMP '2025-03-05 00:00:00', 3600, 1800),"
                + " (3, 3, 10000, '1', 'Three', 'mary', 'mary', TIMESTAMP '2025-03-04 10:00:00', NULL, 3600, 3630),"
                + " (4, 1, 10001, '1', 'Four', 'fred', 'fred', TIMESTAMP '2025-03-05 10:00:00', NULL, NULL, NULL)",
        "INSERT INTO jiraaction (issueid, author, actiontype, updateauthor, created, updated) VALUES"
                + " (1, 'fred', 'comment', 'fred', TIMESTAMP '2025-03-02 12:00:00', TIMESTAMP '2025-03-02 12:00:00'),"
                + " (2, 'mary', 'comment', 'fred', TIMESTAMP '2025-03-03 12:00:00', TIMESTAMP '2025-03-06 12:00:00'),"
                + " (4, 'fred', 'comment', 'fred', DATEADD('HOUR', -2, CURRENT_TIMESTAMP), DATEADD('HOUR', -2, CURRENT_TIMESTAMP))",
        "INSERT INTO fileattachment (issueid, author) VALUES (1, 'fred'), (1, 'fred'), (2, 'mary'), (4, 'fred')",
        "INSERT INTO changegroup (id, issueid) VALUES (1, 1), (2, 2), (3, 3), (4, 4)",
        "INSERT INTO changeitem (groupid, field, oldstring, newstring) VALUES (1, 'project', 'Beta', 'Alpha'),"
                + " (2, 'issuetype', 'Bug', 'Task'), (3, 'status', 'Open', 'Closed'), (4, 'project', 'Alpha', 'Beta')",
        "INSERT INTO projectversion (id, project, vname, sequence) VALUES (100, 10000, '1.0', 1), (101, 10000, '2.0', 2)",
        "INSERT INTO component (id, project, cname) VALUES (300, 10000, 'Backend'), (301, 10000, 'Frontend'),"
                + " (302, 10001, 'Backend')",
        "INSERT INTO nodeassociation (source_node_id, source_node_entity, sink_node_id, sink_node_entity, association_type) VALUES"
                + " (1, 'Issue', 100, 'Version', 'IssueFixVersion'), (1, 'Issue', 100, 'Version', 'IssueVersion'),"
                + " (2, 'Issue', 101, 'Version', 'IssueFixVersion'), (2, 'Issue', 100, 'Version', 'IssueVersion'),"
                + " (3, 'Issue', 100, 'Version', 'IssueFixVersion'), (3, 'Issue', 101, 'Version', 'IssueFixVersion'),"
                + " (3, 'Issue', 101, 'Version', 'IssueVersion'), (3, 'Issue', 100, 'Version', 'IssueVersion'),"
                + " (1, 'Issue', 300, 'Component', 'IssueComponent'), (2, 'Issue', 301, 'Component', 'IssueComponent'),"
                + " (4, 'Issue', 302, 'Component', 'IssueComponent')",
        "INSERT INTO customfield (id, customfieldtypekey, cfname) VALUES"
                + " (10, 'com.atlassian.jira.plugin.system.customfieldtypes:version', 'Target Version'),"
                + " (11, 'com.atlassian.jira.plugin.system.customfieldtypes:userpicker', 'Tester'),"
                + " (12, 'com.atlassian.jira.plugin.system.customfieldtypes:datepicker', 'Deadline'),"
                + " (13, 'com.atlassian.jira.plugin.system.customfieldtypes:float', 'Points'),"
                + " (14, 'com.atlassian.jira.plugin.system.customfieldtypes:float', 'Estimate'),"
                + " (15, 'com.atlassian.jira.plugin.system.customfieldtypes:textfield', 'Notes'),"
                + " (16, 'com.atlassian.jira.plugin.system.customfieldtypes:textfield', 'Remarks')",
        "INSERT INTO customfieldvalue (issue, customfield, stringvalue, numbervalue, datevalue) VALUES"
                + " (2, 10, '101', NULL, NULL), (2, 11, 'fred', NULL, NULL), (3, 12, NULL, NULL, TIMESTAMP '2025-03-04 00:00:00'),"
                + " (1, 13, NULL, 3, NULL), (1, 14, NULL, 3, NULL), (2, 13, NULL, 3, NULL), (2, 14, NULL, 5, NULL),"
                + " (1, 15, 'same', NULL, NULL), (1, 16, 'same', NULL, NULL)"
    };

    @Before
    public void start() throws Exception {
        TestHost.startWithProjects(ISSUES);
        TestHost.option("jira.option.allowattachments");
        TestHost.licence();
    }

    @Test
    public void withoutLicenceEveryFunctionRefusesAndReturnsNothing() throws Exception {
        // Starting again runs TestHost.start, which clears the licence injected by start above, so
        // every function below runs unlicensed.
        TestHost.startWithProjects(ISSUES);
        TestHost.option("jira.option.allowattachments");
        for (String clause : new String[] {"issue in commentedByUser()", "issue in commentedOnDate(2025/03/03)",
                "issue in commentedAfterDate(2025/03/03)", "issue in attachedByUser()", "issue in hasAttachments()",
                "issue in movedIssues()", "issue in hasSameValues(assignee, reporter)", "issue in hasSameVersions()",
                "issue in componentsFromProject(ABC)"}) {
            // The clause is the failure message, so a failing assertion names the function.
            assertEquals(clause, "ERROR: No Valid license installed for JQL Tricks plugin\n", jql("fred", clause));
        }
    }

    @Test
    public void commentedByUser() {
        // fred wrote the comments on issues 1 and 4, and mary wrote the one on issue 2.
        assertEquals("ABC-1\nBETA-1\n", jql("fred", "issue in commentedByUser()"));
    }

    @Test
    public void commentedOnDate() {
        assertEquals("ABC-2\n", jql("fred", "issue in commentedOnDate(2025/03/03)"));
    }

    @Test
    public void commentedAfterDate() {
        // Comments from the given day itself count: issue 2's comment, written at noon that day,
        // is found along with the recent one on BETA-1.
        assertEquals("ABC-2\nBETA-1\n", jql("fred", "issue in commentedAfterDate(2025/03/03)"));
    }

    @Test
    public void attachedByUser() {
        // fred added both attachments on issue 1 and the one on issue 4; mary added the one on
        // issue 2.
        assertEquals("ABC-1\nBETA-1\n", jql("fred", "issue in attachedByUser()"));
    }

    @Test
    public void hasAttachments() {
        assertEquals("ABC-1\nABC-2\nBETA-1\n", jql("fred", "issue in hasAttachments()"));
    }

    @Test
    public void movedIssuesAreThoseTheSearcherMayBrowse() {
        // Issues 1 and 4 changed project and issue 2 changed issue type; issue 3's status change
        // is not a move.
        assertEquals("ABC-1\nABC-2\nBETA-1\n", jql("fred", "issue in movedIssues()"));
        assertEquals("ABC-1\nABC-2\n", jql("mary", "issue in movedIssues()"));
    }

    @Test
    public void hasSameValues() {
        // Assignee equals reporter on issues 1, 3 and 4; issue 2 has fred against mary.
        assertEquals("ABC-1\nABC-3\nBETA-1\n", jql("fred", "issue in hasSameValues(assignee, reporter)"));
    }

    @Test
    public void hasSameVersions() {
        // Issue 1 has version 1.0 as both fix and affects version, and issue 3 has 1.0 and 2.0 on
        // both sides in a different row order, which still counts as the same; issue 2 has 2.0
        // against 1.0.
        assertEquals("ABC-1\nABC-3\n", jql("fred", "issue in hasSameVersions()"));
    }

    @Test
    public void componentsFromProjectMatchTheirNamesInEveryProject() {
        // ABC's components are Backend and Frontend; BETA-1 carries BETA's own component, also
        // named Backend, so it matches by name.
        assertEquals("ABC-1\nABC-2\nBETA-1\n", jql("fred", "issue in componentsFromProject(ABC)"));
    }

    @Test
    public void commentDatesAndRelativeDurations() {
        assertEquals("BETA-1\n", jql("fred", "issue in commentedAfterDate(-1d)"));
        // A window of one hour thirty minutes does not reach back the two hours to the BETA-1
        // comment.
        assertEquals("", jql("fred", "issue in commentedAfterDate(\"-1h 30m\")"));
        // With UPDATE, edit times are compared, and issue 2's comment was edited three days after
        // it was written.
        assertEquals("ABC-2\n", jql("fred", "issue in commentedAfterDate(2025/03/04, UPDATE)"));
        assertEquals("ABC-2\n", jql("fred", "issue in commentedOnDate(2025/03/06, UPDATE)"));
    }

    @Test
    public void theUserArgumentNamesAnAuthorAndDefaultsToTheSearcher() {
        assertEquals("ABC-2\n", jql("mary", "issue in commentedByUser()"));
        assertEquals("ABC-1\n", jql("mary", "issue in commentedByUser(fred)"));
        // fred is the update author of all three comments, but only issue 2's comment was edited
        // after it was created, so only ABC-2 matches.
        assertEquals("ABC-2\n", jql("fred", "issue in commentedByUser(UPDATE)"));
        assertEquals("", jql("fred", "issue in commentedByUser(mary, UPDATE)"));
        // The second argument names the author, and issue 2's comment on that day is mary's, so
        // fred finds none.
        assertEquals("", jql("fred", "issue in commentedOnDate(2025/03/03, fred)"));
        assertEquals("ABC-2\n", jql("fred", "issue in commentedOnDate(2025/03/03, mary, CREATE)"));
        assertEquals("ABC-2\n", jql("fred", "issue in commentedAfterDate(2025/03/01, mary)"));
        assertEquals("ABC-1\n", jql("mary", "issue in attachedByUser(fred)"));
        // CURRENT_USER is not taken as a user name; each function reports it as invalid, in its
        // own wording.
        assertEquals("ERROR: Invalid User or action in commentedByUser\n", jql("fred", "issue in commentedByUser(CURRENT_USER)"));
        assertEquals("ERROR: Invalid User:CURRENT_USER in attachedByUser\n", jql("fred", "issue in attachedByUser(CURRENT_USER)"));
    }

    @Test
    public void attachmentCountsCompareWithTheGivenOperator() {
        assertEquals("ABC-1\n", jql("fred", "issue in hasAttachments(2)"));
        // The operator compares each issue's count with the number: ABC-2 and BETA-1 have one
        // attachment, which is less than two.
        assertEquals("ABC-2\nBETA-1\n", jql("fred", "issue in hasAttachments(2, \"<\")"));
        assertEquals("ABC-1\nABC-2\n", jql("mary", "issue in hasAttachments(1, \">=\")"));
    }

    @Test
    public void movedIssuesByFieldAndValues() {
        assertEquals("ABC-2\n", jql("fred", "issue in movedIssues(issuetype)"));
        // The values are project names matched against the old and new values of the change: issue
        // 1 went from Beta to Alpha.
        assertEquals("ABC-1\n", jql("fred", "issue in movedIssues(project, Beta, Alpha)"));
        assertEquals("BETA-1\n", jql("fred", "issue in movedIssues(project, ANY, Beta)"));
        assertEquals("BETA-1\n", jql("fred", "issue in movedIssues(project, Alpha, ANY)"));
        assertEquals("ABC-1\nBETA-1\n", jql("fred", "issue in movedIssues(project, ANY, ANY)"));
    }

    @Test
    public void hasSameValuesForEachKindOfField() {
        // A third argument is a JQL query that narrows the issues compared, here leaving BETA-1
        // out; an ORDER BY in it is accepted too.
        assertEquals("ABC-1\nABC-3\n", jql("fred", "issue in hasSameValues(assignee, reporter, \"project = ABC\")"));
        assertEquals("ABC-1\nABC-3\n", jql("fred", "issue in hasSameValues(assignee, reporter, \"project = ABC ORDER BY key\")"));
        // A user custom field compares with a system user field: Tester is fred on issue 2, and so
        // is its assignee.
        assertEquals("ABC-2\n", jql("fred", "issue in hasSameValues(Tester, assignee)"));
        assertEquals("ABC-1\nABC-3\n", jql("fred", "issue in hasSameValues(fixVersion, affectedVersion)"));
        // The version custom field holds version id 101, which is 2.0, issue 2's fix version.
        assertEquals("ABC-2\n", jql("fred", "issue in hasSameValues(\"Target Version\", fixVersion)"));
        // Dates compare by day: issue 1 was created in the morning of its due date, and the due
        // date has no time of day.
        assertEquals("ABC-1\n", jql("fred", "issue in hasSameValues(created, duedate)"));
        assertEquals("ABC-3\n", jql("fred", "issue in hasSameValues(Deadline, created)"));
        // Issue 3 spent 3630 seconds against an estimate of 3600 and still matches, so these
        // durations are not compared to the second; issue 2, with 3600 against 1800, does not
        // match.
        assertEquals("ABC-1\nABC-3\n", jql("fred", "issue in hasSameValues(timeoriginalestimate, timespent)"));
        assertEquals("ABC-1\n", jql("fred", "issue in hasSameValues(Points, Estimate)"));
        String refused = "ERROR: The arguments either do not match or not Searchable in hasSameValues\n";
        // Text fields are refused even though both hold the same text on issue 1.
        assertEquals(refused, jql("fred", "issue in hasSameValues(Notes, Remarks)"));
        assertEquals(refused, jql("fred", "issue in hasSameValues(assignee, created)"));
    }

    @Test
    public void attachmentFunctionsNeedAttachmentsEnabled() {
        // Setting every stored number to 0 turns off the attachments option switched on in start.
        StandInDatabase.update("UPDATE propertynumber SET propertyvalue = 0");
        assertEquals("ERROR: Attachments Not enabled for attachedByUser\n", jql("fred", "issue in attachedByUser()"));
        assertEquals("ERROR: Attachments are not enabled!\n", jql("fred", "issue in hasAttachments()"));
    }

    @Test
    public void validateReportsBadArguments() {
        // The month has no such day, so the date is refused.
        assertEquals("ERROR: Invalid Date as argument in commentedOnDate. Use yyyy/MM/dd format or relative dates"
                + " (y for year, w for weeks, d for days, h for hours, m for minutes)\n", jql("fred", "issue in commentedOnDate(2025/02/30)"));
        assertEquals("ERROR: Third argument in commentedAfterDate must be CREATE or UPDATE\n",
                jql("fred", "issue in commentedAfterDate(-1d, fred, DELETE)"));
        assertEquals("ERROR: Invalid User:nobody in commentedByUser\n", jql("fred", "issue in commentedByUser(nobody, CREATE)"));
        assertEquals("ERROR: Cannot have more than one argument in attachedByUser\n", jql("fred", "issue in attachedByUser(fred, mary)"));
        assertEquals("ERROR: First argument should be a number for hasAttachments\n", jql("fred", "issue in hasAttachments(two)"));
        assertEquals("ERROR: Invalid Operator as 2nd argument for hasAttachments\n", jql("fred", "issue in hasAttachments(1, \"<>\")"));
        assertEquals("ERROR: First argument should be 'project' or 'issuetype' in movedIssues\n", jql("fred", "issue in movedIssues(status)"));
        assertEquals("ERROR: You need to provide a FROM and TO value in movedIssues. Use ANY for any project/issuetype\n",
                jql("fred", "issue in movedIssues(project, Beta)"));
        assertEquals("ERROR: No of arguments cannot be less than two for hasSameValues\n", jql("fred", "issue in hasSameValues(assignee)"));
        assertEquals("ERROR: Field 'nofield' does not exist or you do not have permission to view it.\n",
                jql("fred", "issue in hasSameValues(assignee, reporter, \"nofield = 1\")"));
        assertEquals("ERROR: Function 'hasSameVersions' expected 0 argument(s) but received 1.\n", jql("fred", "issue in hasSameVersions(ABC)"));
        assertEquals("ERROR: Invalid Project XYZ in componentsFromProject\n", jql("fred", "issue in componentsFromProject(XYZ)"));
        assertEquals("ERROR: Function 'componentsFromProject' expected 1 argument(s) but received 0.\n",
                jql("fred", "issue in componentsFromProject()"));
    }

    @Test
    public void hasSameValuesQuotesValuesAndFieldNames() {
        // In SQL, '' inside a literal is one apostrophe and the backslash is kept as written,
        // giving the users o'neil and dom\fred.
        StandInDatabase.update("INSERT INTO cwd_user (user_name) VALUES ('o''neil'), ('dom\\fred')");
        StandInDatabase.update("UPDATE jiraissue SET assignee = 'dom\\fred' WHERE id = 4");
        StandInDatabase.update("INSERT INTO customfieldvalue (issue, customfield, stringvalue) VALUES (4, 11, 'dom\\fred')");
        // BETA-1 now matches too, so a value that holds a backslash is compared as written.
        assertEquals("ABC-2\nBETA-1\n", jql("fred", "issue in hasSameValues(Tester, assignee)"));
        StandInDatabase.update("UPDATE jiraissue SET assignee = 'o''neil' WHERE id = 3");
        StandInDatabase.update("INSERT INTO customfield (id, customfieldtypekey, cfname) VALUES"
                + " (17, 'com.atlassian.jira.plugin.system.customfieldtypes:userpicker', 'Fred''s pick')");
        StandInDatabase.update("INSERT INTO customfieldvalue (issue, customfield, stringvalue) VALUES (3, 11, 'o''neil'), (1, 17, 'fred')");
        // A value with an apostrophe is compared as written as well, which adds ABC-3.
        assertEquals("ABC-2\nABC-3\nBETA-1\n", jql("fred", "issue in hasSameValues(assignee, Tester)"));
        // A field name that holds an apostrophe and is quoted in the JQL is found, and issue 1's
        // value fred matches its assignee.
        assertEquals("ABC-1\n", jql("fred", "issue in hasSameValues(\"Fred's pick\", assignee)"));
    }

    @Test
    public void anAnonymousSearcherHasCommentedAndAttachedNothing() {
        // An anonymous searcher authored nothing, so these functions find no issues rather than
        // failing.
        assertEquals("", jql(null, "issue in commentedByUser()"));
        assertEquals("", jql(null, "issue in commentedByUser(UPDATE)"));
        assertEquals("", jql(null, "issue in attachedByUser()"));
    }

    @Test
    public void databaseErrorsAreReportedNotAnsweredEmpty() {
        // Each dropped table makes the functions that read it fail, and the failure comes back as
        // an ERROR line, not as an empty result that would look like no matches.
        StandInDatabase.update("DROP TABLE changeitem");
        assertTrue(jql("fred", "issue in movedIssues()").startsWith("ERROR: "));
        StandInDatabase.update("DROP TABLE jiraaction");
        assertTrue(jql("fred", "issue in commentedByUser()").startsWith("ERROR: "));
        StandInDatabase.update("DROP TABLE fileattachment");
        assertTrue(jql("fred", "issue in attachedByUser()").startsWith("ERROR: "));
        assertTrue(jql("fred", "issue in hasAttachments()").startsWith("ERROR: "));
        StandInDatabase.update("DROP TABLE customfieldvalue");
        assertTrue(jql("fred", "issue in hasSameValues(Points, Estimate)").startsWith("ERROR: "));
        StandInDatabase.update("DROP TABLE nodeassociation");
        assertTrue(jql("fred", "issue in hasSameValues(fixVersion, affectedVersion)").startsWith("ERROR: "));
    }
}
