/*
 * Runs the version and component JQL functions through the host as the users fred and mary. It
 * compares the newline-separated ids each clause yields, or the single ERROR line it reports. Each
 * test gets fresh data from start(): versions of projects 10000 (key ABC) and 10001 (key BETA) and
 * three components. Most release dates are set relative to the current time, so which versions lie
 * in the future is the same on every run. The expectations show that fred may browse both projects
 * and mary only ABC.
 */
package com.obsavan.function;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.ComponentManager;
import com.obsavan.TestHost;
import com.obsavan.util.PropertyUtil;

import org.junit.Before;
import org.junit.Test;

import static jirahost.JiraHost.jql;
import static org.junit.Assert.assertEquals;

/**
 * The version and component functions, run as the host runs them.
 */
public class VersionComponentFunctionsTest {

    @Before
    public void start() throws Exception {
        // Releases relative to now: 101 is 17 days past, 103, 200 and 102 are 10, 5 and 30 days
        // ahead, 104 has none, and 100 has a fixed past date. In ABC the sequence order is 100 to
        // 104, so the future versions order differently by sequence (102 before 103) and by date
        // (103 before 102).
        TestHost.startWithProjects("INSERT INTO projectversion (id, project, vname, sequence, releasedate) VALUES"
                        + " (100, 10000, '1.0', 1, TIMESTAMP '2026-01-10 00:00:00'),"
                        + " (101, 10000, '1.1', 2, DATEADD('DAY', -17, CURRENT_TIMESTAMP)),"
                        + " (102, 10000, '2.0', 3, DATEADD('DAY', 30, CURRENT_TIMESTAMP)),"
                        + " (103, 10000, '3.0', 4, DATEADD('DAY', 10, CURRENT_TIMESTAMP)),"
                        + " (104, 10000, '4.0', 5, NULL),"
                        + " (200, 10001, '1.0', 1, DATEADD('DAY', 5, CURRENT_TIMESTAMP))",
                "INSERT INTO component (id, project, cname) VALUES (300, 10000, 'Backend'), (301, 10000, 'Frontend'), (302, 10001, 'Backup')");
        // The functions refuse to run without a licence, so one is installed for every test.
        TestHost.licence();
    }

    @Test
    public void dueVersionsAreTheFutureOnesTheUserMayBrowse() {
        // Only future release dates count: 100 and 101 lie in the past and 104 has no date, so
        // they drop out. mary loses 200 because she may not browse BETA.
        assertEquals("102\n103\n200\n", jql("fred", "fixVersion in dueVersions()"));
        assertEquals("200\n", jql("fred", "fixVersion in dueVersions(BETA)"));
        assertEquals("102\n103\n", jql("mary", "fixVersion in dueVersions()"));
    }

    @Test
    public void currentVersionsAreTheNextFutureVersionOfEachProjectBySequenceOrDate() {
        // Per project, the future version with the lowest sequence wins: in ABC 102 (sequence 3)
        // beats 103 (sequence 4), and BETA has only 200.
        assertEquals("102\n200\n", jql("fred", "fixVersion in currentVersionsBySeq()"));
        // A number moves along the project's future versions: ABC by sequence is 102 then 103, so
        // 1 gives 103.
        assertEquals("103\n", jql("fred", "fixVersion in currentVersionsBySeq(ABC, 1)"));
        // By date, ABC's next release is 103 (10 days ahead) rather than 102 (30 days ahead).
        assertEquals("103\n200\n", jql("fred", "fixVersion in currentVersionsByDate()"));
        // The expectations show the position capped at the last future version. ABC by date is 103
        // then 102 and BETA has only 200, so 1 gives 102 and 200, and 5 for ABC still gives 102.
        assertEquals("102\n200\n", jql("fred", "fixVersion in currentVersionsByDate(1)"));
        assertEquals("102\n", jql("fred", "fixVersion in currentVersionsByDate(ABC, 5)"));
        // A negative position gives no versions, not an error.
        assertEquals("", jql("fred", "fixVersion in currentVersionsByDate(-2)"));
        assertEquals("", jql("fred", "fixVersion in currentVersionsBySeq(ABC, -2)"));
    }

    @Test
    public void versionsByReleaseDate() {
        // The day after 100's release: 100 and the dateless 104 drop out.
        assertEquals("101\n102\n103\n200\n", jql("fred", "fixVersion in versionsAfterDate(2026/01/11)"));
        // false turns the comparison round, leaving only the version released before that day.
        assertEquals("100\n", jql("fred", "fixVersion in versionsAfterDate(2026/01/11, false)"));
        // Relative dates count from now: -1d leaves out 101, released 17 days ago.
        assertEquals("102\n103\n200\n", jql("fred", "fixVersion in versionsAfterDate(-1d)"));
        assertEquals("100\n", jql("fred", "fixVersion in releasedOn(2026/01/10)"));
        // 2 weeks and 3 days is 17 days back, the day of 101's release.
        assertEquals("101\n", jql("fred", "fixVersion in releasedOn(\"-2w 3d\")"));
    }

    @Test
    public void versionsAfterAndBeforeCompareSequencesInTheVersionsProject() {
        // Despite the names, versionsAfter(102) gives the versions of 102's project with a lower
        // sequence than its 3. versionsBefore(101) gives those above 101's 2. BETA's 200 never
        // appears.
        assertEquals("100\n101\n", jql("fred", "fixVersion in versionsAfter(102)"));
        assertEquals("102\n103\n104\n", jql("fred", "fixVersion in versionsBefore(101)"));
    }

    @Test
    public void matchesByPattern() {
        // 1.[0-9] matches the names 1.0 and 1.1 in both projects; mary again loses BETA's 200.
        assertEquals("100\n101\n200\n", jql("fred", "fixVersion in versionMatches(\"1.[0-9]\")"));
        assertEquals("100\n101\n", jql("mary", "fixVersion in versionMatches(\"1.[0-9]\")"));
        // Back.* takes Backend and BETA's Backup but not Frontend.
        assertEquals("300\n302\n", jql("fred", "component in componentMatches(\"Back.*\")"));
    }

    @Test
    public void mappedProjectsRestrictVersionsAndComponents() {
        ActiveObjects ao = ComponentManager.getComponent(ActiveObjects.class);
        // Limits dueVersions and componentMatches to project 10001 (BETA) for all groups, with no
        // delay given.
        PropertyUtil.saveFnConfig("dueVersions", "10001", "JQLT_ALL", null, ao);
        PropertyUtil.saveFnConfig("componentMatches", "10001", "JQLT_ALL", null, ao);
        assertEquals("200\n", jql("fred", "fixVersion in dueVersions()"));
        // Naming a project outside the mapping is an error rather than an empty result.
        assertEquals("ERROR: The Project ABC is not configured to use JQL Tricks Plugin\n", jql("fred", "fixVersion in dueVersions(ABC)"));
        assertEquals("302\n", jql("fred", "component in componentMatches(\"Back.*\")"));
    }

    @Test
    public void validateReportsBadArguments() {
        assertEquals("ERROR: Invalid Project Key in dueVersions\n", jql("fred", "fixVersion in dueVersions(XYZ)"));
        // A project the user may not browse is refused, not silently skipped.
        assertEquals("ERROR: You don't have BROWSE permissions in project BETA for currentVersionsBySeq\n",
                jql("mary", "fixVersion in currentVersionsBySeq(BETA)"));
        assertEquals("ERROR: Invalid number as second argument in currentVersionsByDate\n",
                jql("fred", "fixVersion in currentVersionsByDate(ABC, first)"));
        assertEquals("ERROR: The argument should be a valid Version ID in versionsAfter\n", jql("fred", "fixVersion in versionsAfter(one)"));
        // 999 is a well-formed id that no version has, and it gets its own message, unlike the
        // malformed one above.
        assertEquals("ERROR: Invalid Version ID in versionsBefore\n", jql("fred", "fixVersion in versionsBefore(999)"));
        assertEquals("ERROR: Second argument in versionsAfterDate must be true or false\n",
                jql("fred", "fixVersion in versionsAfterDate(2026/01/11, later)"));
        // February has no 30th day, so the date is rejected.
        assertEquals("ERROR: Invalid Date as argument in releasedOn. Use yyyy/MM/dd format or relative dates"
                + " (y for year, w for weeks, d for days, h for hours, m for minutes)\n", jql("fred", "fixVersion in releasedOn(2026/02/30)"));
        // A leading * gets a message pointing to .*, while other broken patterns, such as an
        // unclosed group, get the generic one.
        assertEquals("ERROR: The regex pattern in componentMatches cannot start with '*'. Use '.*' instead.\n",
                jql("fred", "component in componentMatches(\"*end\")"));
        assertEquals("ERROR: The regex pattern in componentMatches is not a valid regular expression.\n",
                jql("fred", "component in componentMatches(\"(Back\")"));
        assertEquals("ERROR: The regex pattern in versionMatches is not a valid regular expression.\n",
                jql("fred", "fixVersion in versionMatches(\"1.[\")"));
        // A decimal such as 1.5 is refused like any other non-integer id.
        assertEquals("ERROR: The argument should be a valid Version ID in versionsAfter\n", jql("fred", "fixVersion in versionsAfter(\"1.5\")"));
    }
}
