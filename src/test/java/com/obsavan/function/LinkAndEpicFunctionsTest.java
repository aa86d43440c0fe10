/*
 * Runs JQL through the host as fred or mary to check the link-following and epic functions,
 * comparing the listed keys or error lines. The rows loaded before each test give ABC-2 and BETA-1
 * the Closed status and put ABC-1, ABC-3 and BETA-1 in a version named 1.0. They also give ABC-1
 * and ABC-3 the Backend component and create filter 1, saved by fred, and filter 2, saved by mary.
 * Some tests add rows, drop a table or zero properties with direct SQL before querying.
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
 * The link and epic functions, run as the host runs them. ABC-1 blocks ABC-2, ABC-2 blocks ABC-4,
 * ABC-1 relates to ABC-3, ABC-3 relates to BETA-1 (which only fred may browse); the epic ABC-5 holds
 * ABC-1 and ABC-2.
 */
public class LinkAndEpicFunctionsTest {

    @Before
    public void start() throws Exception {
        // Link type 3 carries the epic style, and no link function below returns ABC-5, so that
        // type is not followed as an ordinary link.
        TestHost.startWithProjects("INSERT INTO issuetype (id, pname) VALUES ('1', 'Bug'), ('3', 'Task'), ('6', 'Epic')",
                "INSERT INTO issuestatus (id, pname) VALUES ('1', 'Open'), ('6', 'Closed')",
                "INSERT INTO jiraissue (id, issuenum, project, issuetype, issuestatus) VALUES (1, 1, 10000, '1', '1'),"
                        + " (2, 2, 10000, '3', '6'), (3, 3, 10000, '3', '1'), (4, 4, 10000, '1', '1'), (5, 5, 10000, '6', '1'),"
                        + " (6, 1, 10001, '1', '6')",
                "INSERT INTO issuelinktype (id, linkname, inward, outward, pstyle) VALUES (1, 'Blocks', 'is blocked by', 'blocks', NULL),"
                        + " (2, 'Relates', 'relates to', 'relates to', NULL), (3, 'Epic-Story Link', 'has Epic', 'is Epic of', 'jira_gh_epic_story')",
                "INSERT INTO issuelink (linktype, source, destination) VALUES (1, 1, 2), (1, 2, 4), (2, 1, 3), (2, 3, 6), (3, 5, 1), (3, 5, 2)",
                "INSERT INTO projectversion (id, project, vname, sequence) VALUES (100, 10000, '1.0', 1), (101, 10000, '2.0', 2),"
                        + " (200, 10001, '1.0', 1)",
                "INSERT INTO component (id, project, cname) VALUES (300, 10000, 'Backend'), (301, 10000, 'Frontend')",
                "INSERT INTO nodeassociation (source_node_id, source_node_entity, sink_node_id, sink_node_entity, association_type) VALUES"
                        + " (1, 'Issue', 100, 'Version', 'IssueFixVersion'), (2, 'Issue', 101, 'Version', 'IssueFixVersion'),"
                        + " (3, 'Issue', 100, 'Version', 'IssueFixVersion'), (6, 'Issue', 200, 'Version', 'IssueFixVersion'),"
                        + " (1, 'Issue', 300, 'Component', 'IssueComponent'), (2, 'Issue', 301, 'Component', 'IssueComponent'),"
                        + " (3, 'Issue', 300, 'Component', 'IssueComponent')",
                "INSERT INTO searchrequest (id, filtername, username, reqcontent) VALUES"
                        + " (1, 'Open in ABC', 'fred', 'project = ABC AND status = Open ORDER BY key'), (2, 'Mine', 'mary', 'type = Bug')");
        TestHost.option("jira.option.issuelinking");
        TestHost.createJqltField();
        TestHost.licence();
    }

    @Test
    public void linkedAllIssuesFollowsLinksOfLinks() {
        // The walk goes through ABC-2 to ABC-4 and through ABC-3 to BETA-1, and leaves the start
        // issue out.
        assertEquals("ABC-2\nABC-3\nABC-4\nBETA-1\n", jql("fred", "issue in linkedAllIssues(ABC-1)"));
        assertEquals("ABC-2\nABC-3\nABC-4\n", jql("mary", "issue in linkedAllIssues(ABC-1)"));
        // Restricted to blocks, the walk follows ABC-1 to ABC-2 and ABC-2 to ABC-4 and never takes
        // a relates link.
        assertEquals("ABC-2\nABC-4\n", jql("fred", "issue in linkedAllIssues(ABC-1, blocks)"));
    }

    @Test
    public void linkedIssuesByDepthStopsAtTheDepth() {
        // Depth 1 gives ABC-1's direct neighbours, and depth 2 adds their neighbours ABC-4 and
        // BETA-1.
        assertEquals("ABC-2\nABC-3\n", jql("fred", "issue in linkedIssuesByDepth(ABC-1, 1)"));
        assertEquals("ABC-2\nABC-3\nABC-4\nBETA-1\n", jql("fred", "issue in linkedIssuesByDepth(ABC-1, 2)"));
        // Following is blocked by from ABC-4 reaches ABC-2 at depth 1 and ABC-1 at depth 2, after
        // which no such link remains, so depth 5 gives the same two.
        assertEquals("ABC-1\nABC-2\n", jql("fred", "issue in linkedIssuesByDepth(ABC-4, 5, \"is blocked by\")"));
    }

    @Test
    public void linkedIssuesByDepthFollowsAnIssueReachedDeeperFirst() {
        // ABC-2 relates to ABC-3 too, so ABC-3 is reached at depth 2 through ABC-2 before it is
        // followed at depth 1
        StandInDatabase.update("INSERT INTO issuelink (linktype, source, destination) VALUES (2, 2, 3)");
        // BETA-1 is still listed, so the earlier depth-2 visit of ABC-3 does not stop ABC-3 from
        // being followed at depth 1.
        assertEquals("ABC-2\nABC-3\nABC-4\nBETA-1\n", jql("fred", "issue in linkedIssuesByDepth(ABC-1, 2)"));
    }

    @Test
    public void linkedIssuesOfProjectsVersionsAndComponentsLeaveTheirOwnOut() {
        // ABC-3 relates to BETA-1, so it is the only ABC issue linked to BETA, and BETA-1 itself
        // is left out.
        assertEquals("ABC-3\n", jql("fred", "issue in linkedIssuesInProject(BETA)"));
        assertEquals("BETA-1\n", jql("fred", "issue in linkedIssuesInProject(ABC)"));
        // Version 100 holds ABC-1 and ABC-3, whose neighbours are ABC-2, BETA-1 and each other,
        // and both members are dropped.
        assertEquals("ABC-2\nBETA-1\n", jql("fred", "issue in linkedIssuesInVersion(100)"));
        // The name 1.0 matches version 100 in ABC and version 200 in BETA, so BETA-1 joins the
        // members and only ABC-2 remains.
        assertEquals("ABC-2\n", jql("fred", "issue in linkedIssuesInVersionByName(\"1.0\")"));
        assertEquals("ABC-2\nBETA-1\n", jql("fred", "issue in linkedIssuesInComponent(300)"));
        assertEquals("ABC-2\n", jql("fred", "issue in linkedIssuesInComponent(300, blocks)"));
        assertEquals("ABC-2\nBETA-1\n", jql("fred", "issue in linkedIssuesInComponentByName(Alpha, Backend)"));
    }

    @Test
    public void linkedIssuesOfStatusesQueriesAndFilters() {
        // ABC-1 and ABC-4 link to the Closed ABC-2, and ABC-3 links to the Closed BETA-1. The epic
        // ABC-5 also links to ABC-2 but is not listed.
        assertEquals("ABC-1\nABC-3\nABC-4\n", jql("fred", "issue in linkedIssuesHasStatus(Closed)"));
        // The link type is read from the matching issue's side: ABC-2 blocks ABC-4, while ABC-1,
        // which blocks ABC-2, is not returned.
        assertEquals("ABC-4\n", jql("fred", "issue in linkedIssuesHasStatus(Closed, blocks)"));
        // Several statuses come before the link type. With Open and Closed every issue matches,
        // and ABC-1 and ABC-2 are what ABC-2 and ABC-4 are blocked by.
        assertEquals("ABC-1\nABC-2\n", jql("fred", "issue in linkedIssuesHasStatus(Open, Closed, \"is blocked by\")"));
        assertEquals("ABC-2\nABC-3\n", jql("fred", "issue in linkedIssuesInQuery(\"type = Bug\")"));
        // Filter 1 gives ABC-1, ABC-3, ABC-4 and ABC-5. Unlike the version and component
        // functions, members linked to each other stay in, as ABC-1 and ABC-3 do.
        assertEquals("ABC-1\nABC-2\nABC-3\nBETA-1\n", jql("fred", "issue in linkedIssuesInFilter(1)"));
        assertEquals("ABC-2\n", jql("fred", "issue in linkedIssuesInFilter(1, \"blocks\")"));
    }

    @Test
    public void queriesAndFiltersWithOnlyAnOrderingOrEndingInOne() {
        assertEquals("ABC-1\nABC-2\n", jql("fred", "issue in issuesWhereEpicIn(\"project = ABC ORDER BY key\")"));
        assertEquals("ABC-1\nABC-2\n", jql("fred", "issue in issuesWhereEpicIn(\"ORDER BY key\")"));
        assertEquals("ABC-2\nABC-3\n", jql("fred", "issue in linkedIssuesInQuery(\"type = Bug ORDER BY key\")"));
        // Every issue but the epic ABC-5 has an ordinary link, so ABC-5 is absent.
        assertEquals("ABC-1\nABC-2\nABC-3\nABC-4\nBETA-1\n", jql("fred", "issue in linkedIssuesInQuery(\"ORDER BY key\")"));
        StandInDatabase.update("INSERT INTO searchrequest (id, filtername, username, reqcontent) VALUES (3, 'All', 'fred', 'ORDER BY key')");
        assertEquals("ABC-1\nABC-2\nABC-3\nABC-4\nBETA-1\n", jql("fred", "issue in linkedIssuesInFilter(3)"));
    }

    @Test
    public void epicsAndTheirIssues() {
        assertEquals("ABC-1\nABC-2\n", jql("fred", "issue in issuesWhereEpicIn(\"project = ABC\")"));
        assertEquals("ABC-5\n", jql("fred", "issue in epicsWhereIssueIn(\"status = Closed\")"));
        assertEquals("", jql("fred", "issue in epicsWhereIssueIn(\"type = Task AND status = Open\")"));
    }

    @Test
    public void validateReportsBadIssuesLinkTypesDepthsFiltersAndQueries() {
        assertEquals("ERROR: Invalid issue ABC-9 in linkedAllIssues\n", jql("fred", "issue in linkedAllIssues(ABC-9)"));
        assertEquals("ERROR: Invalid LinkType duplicates in linkedIssuesInProject\n", jql("fred", "issue in linkedIssuesInProject(ABC, duplicates)"));
        assertEquals("ERROR: Depth cannot be Zero or Negative for linkedIssuesByDepth\n", jql("fred", "issue in linkedIssuesByDepth(ABC-1, 0)"));
        // Filter 2 exists but is saved by mary, so fred gets the same error as for a non-numeric
        // id.
        assertEquals("ERROR: Invalid Filter Id in function: linkedIssuesInFilter\n", jql("fred", "issue in linkedIssuesInFilter(2)"));
        assertEquals("ERROR: Invalid Filter Id in function: linkedIssuesInFilter\n", jql("fred", "issue in linkedIssuesInFilter(first)"));
        assertEquals("ERROR: Invalid JQL Query in function: linkedIssuesInQuery\n", jql("fred", "issue in linkedIssuesInQuery(\"type = = Bug\")"));
        assertEquals("ERROR: Invalid Status Done in linkedIssuesHasStatus\n", jql("fred", "issue in linkedIssuesHasStatus(Done)"));
        assertEquals("ERROR: Invalid JQL Query in function: issuesWhereEpicIn\n", jql("fred", "issue in issuesWhereEpicIn(\"project = \")"));
        assertEquals("ERROR: The value 'Story' does not exist for the field 'type'.\n", jql("fred", "issue in issuesWhereEpicIn(\"type = Story\")"));
        assertEquals("ERROR: The value 'Done' does not exist for the field 'status'.\n", jql("fred", "issue in epicsWhereIssueIn(\"status = Done\")"));
        assertEquals("ERROR: Field 'team' does not exist or you do not have permission to view it.\n", jql("fred", "issue in linkedIssuesInQuery(\"team = A\")"));
    }

    @Test
    public void failuresAreReportedNotReturnedAsEmpty() {
        // With the link table gone, both functions must return an error line rather than an empty
        // list.
        StandInDatabase.update("DROP TABLE issuelink");
        assertTrue(jql("fred", "issue in epicsWhereIssueIn(\"status = Closed\")").startsWith("ERROR: "));
        assertTrue(jql("fred", "issue in linkedIssuesInComponentByName(Alpha, Backend)").startsWith("ERROR: "));
    }

    @Test
    public void linkingOffIsRefused() throws Exception {
        com.atlassian.jira.ofbiz.StandInDatabase.update("UPDATE propertynumber SET propertyvalue = 0");
        assertEquals("ERROR: Linking is not enabled for linkedAllIssues\n", jql("fred", "issue in linkedAllIssues(ABC-1)"));
    }
}
