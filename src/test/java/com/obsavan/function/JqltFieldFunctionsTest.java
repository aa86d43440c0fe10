/*
 * Runs JQL through the host as a named user to check the functions that search on jqltField and
 * the tokens its indexer writes. Each assertion compares the newline-joined issue keys or error
 * lines. Each test starts from the ISSUES rows, the subtask option, the field and a licence, and
 * some tests then change rows or function settings before querying.
 */
package com.obsavan.function;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.ofbiz.StandInDatabase;
import com.obsavan.TestHost;
import com.obsavan.util.PropertyUtil;

import org.junit.Before;
import org.junit.Test;

import static com.obsavan.TestHost.search;
import static jirahost.JiraHost.jql;
import static org.junit.Assert.assertEquals;

/**
 * jqltField, its searcher and indexer, and the functions that search on it, run as the host runs
 * them.
 */
public class JqltFieldFunctionsTest {

    /**
     * Ids 1 to 5 become ABC-1 to ABC-5 and id 6 becomes BETA-1. Sub-task and Review carry the
     * subtask style, and link type 3 makes ABC-2 the parent of ABC-3 and ABC-4. ABC-5 gets an
     * affected version and two values of version custom field 10010.
     */
    private static final String[] ISSUES = {
        "INSERT INTO issuetype (id, pname, pstyle) VALUES ('1', 'Bug', NULL), ('3', 'Task', NULL),"
                + " ('5', 'Sub-task', 'jira_subtask'), ('7', 'Review', 'jira_subtask')",
        "INSERT INTO jiraissue (id, issuenum, project, issuetype) VALUES (1, 1, 10000, '1'), (2, 2, 10000, '3'),"
                + " (3, 3, 10000, '5'), (4, 4, 10000, '7'), (5, 5, 10000, '3'), (6, 1, 10001, '1')",
        "INSERT INTO issuelinktype (id, linkname, inward, outward, pstyle) VALUES (1, 'Blocks', 'is blocked by', 'blocks', NULL),"
                + " (2, 'Relates', 'relates to', 'relates to', NULL), (3, 'jira_subtask_link', 'sub-task of', 'parent of', 'jira_subtask')",
        "INSERT INTO issuelink (linktype, source, destination) VALUES (1, 1, 2), (1, 1, 5), (2, 5, 2), (2, 1, 3), (1, 6, 1),"
                + " (3, 2, 3), (3, 2, 4)",
        "INSERT INTO remotelink (issueid, url, relationship) VALUES (1, 'https://a.example.com', 'mentioned in'),"
                + " (1, 'https://b.example.com', NULL), (5, 'https://c.example.com', NULL)",
        "INSERT INTO projectversion (id, project, vname, sequence) VALUES (100, 10000, '1.0', 1), (101, 10000, '2.0', 2)",
        "INSERT INTO component (id, project, cname) VALUES (300, 10000, 'Backend'), (301, 10000, 'Frontend')",
        "INSERT INTO nodeassociation (source_node_id, source_node_entity, sink_node_id, sink_node_entity, association_type) VALUES"
                + " (1, 'Issue', 100, 'Version', 'IssueFixVersion'), (2, 'Issue', 100, 'Version', 'IssueFixVersion'),"
                + " (2, 'Issue', 101, 'Version', 'IssueFixVersion'), (5, 'Issue', 100, 'Version', 'IssueVersion'),"
                + " (1, 'Issue', 300, 'Component', 'IssueComponent'), (2, 'Issue', 300, 'Component', 'IssueComponent'),"
                + " (2, 'Issue', 301, 'Component', 'IssueComponent')",
        "INSERT INTO customfield (id, customfieldtypekey, cfname) VALUES"
                + " (10010, 'com.atlassian.jira.plugin.system.customfieldtypes:version', 'Target Version')",
        "INSERT INTO customfieldvalue (issue, customfield, stringvalue) VALUES (5, 10010, '101'), (5, 10010, '100')"
    };

    @Before
    public void start() throws Exception {
        TestHost.startWithProjects(ISSUES);
        TestHost.option("jira.option.allowsubtasks");
        TestHost.createJqltField();
        // Without this call the functions refuse and the field yields nothing, as the no-licence
        // test shows by repeating the first three calls alone.
        TestHost.licence();
    }

    @Test
    public void withoutLicenceNothingIsIndexedOrFound() throws Exception {
        TestHost.startWithProjects(ISSUES);
        TestHost.option("jira.option.allowsubtasks");
        TestHost.createJqltField();
        assertEquals("ERROR: No Valid license installed for JQL Tricks plugin\n", jql("fred", "issue in hasLinks()"));
        // Searching the field itself also finds nothing when no licence is present.
        assertEquals("", search("fred", "jqltField = links"));
    }

    @Test
    public void hasLinks() {
        // ABC-4 is missing because its only link is the subtask link, so subtask links are not
        // counted; BETA-1 counts through its blocks link to ABC-1.
        assertEquals("ABC-1\nABC-2\nABC-3\nABC-5\nBETA-1\n", jql("fred", "issue in hasLinks()"));
        // ABC-1 blocks ABC-2 and ABC-5, relates to ABC-3 and is blocked by BETA-1, which makes
        // four.
        assertEquals("ABC-1\n", jql("mary", "issue in hasLinks(4)"));
        assertEquals("ABC-1\nABC-2\nABC-5\n", jql("fred", "issue in hasLinks(\"is blocked by\")"));
        assertEquals("ABC-1\nABC-2\nABC-5\n", jql("fred", "issue in hasLinks(1, \"is blocked by\")"));
        assertEquals("ABC-1\n", jql("fred", "issue in hasLinks(2, blocks)"));
        // A second quoted argument is a JQL query: ABC-1 also has a relates link but is a Bug, and
        // ABC-3 is a Sub-task.
        assertEquals("ABC-2\nABC-5\n", jql("fred", "issue in hasLinks(\"relates to\", \"type = Task\")"));
        assertEquals("ABC-2\nABC-5\n", jql("fred", "issue in hasLinks(\"relates to\", \"type = Task ORDER BY key\")"));
        // A lone ordering is read as a query over all issues, not as a link type, so the result
        // equals hasLinks().
        assertEquals("ABC-1\nABC-2\nABC-3\nABC-5\nBETA-1\n", jql("fred", "issue in hasLinks(\"ORDER BY key\")"));
    }

    @Test
    public void hasRemoteLinks() {
        assertEquals("ABC-1\nABC-5\n", jql("fred", "issue in hasRemoteLinks()"));
        assertEquals("ABC-1\n", jql("fred", "issue in hasRemoteLinks(2)"));
        assertEquals("ABC-1\n", jql("fred", "issue in hasRemoteLinks(\"mentioned in\")"));
        // A null relationship counts as links to, and ABC-1 and ABC-5 each have exactly one such
        // row.
        assertEquals("ABC-1\nABC-5\n", jql("fred", "issue in hasRemoteLinks(1, \"links to\")"));
    }

    @Test
    public void hasSubtasksParentAndSubtask() {
        assertEquals("ABC-2\n", jql("fred", "issue in hasSubtasks()"));
        assertEquals("ABC-2\n", jql("fred", "issue in hasSubtasks(Review)"));
        assertEquals("", jql("fred", "issue in hasSubtasks(Review, 1)"));
        // parent returns subtasks whose parent matches the query, while subtask returns parents of
        // matching subtasks, so the two walk the ABC-2 links in opposite directions.
        assertEquals("ABC-3\nABC-4\n", jql("fred", "issue in parent(\"type = Task\")"));
        assertEquals("ABC-2\n", jql("fred", "issue in subtask(\"type = Review\")"));
    }

    @Test
    public void hasVersionsAndHasComponents() {
        // Without arguments only fix versions count, so ABC-5, with an affected version and custom
        // field values, is not listed.
        assertEquals("ABC-1\nABC-2\n", jql("fred", "issue in hasVersions()"));
        assertEquals("ABC-2\n", jql("fred", "issue in hasVersions(2)"));
        assertEquals("ABC-5\n", jql("fred", "issue in hasVersions(affectedVersion)"));
        assertEquals("ABC-5\n", jql("fred", "issue in hasVersions(\"Target Version\", 2)"));
        assertEquals("ABC-1\nABC-2\n", jql("fred", "issue in hasComponents()"));
        assertEquals("ABC-2\n", jql("fred", "issue in hasComponents(2)"));
    }

    @Test
    public void indexerWritesCountsPerLinkTypeAndZeroTokens() {
        assertEquals("ABC-4\n", search("fred", "jqltField = links0"));
        assertEquals("ABC-1\n", search("fred", "jqltField = \"blocks2\""));
        // ABC-4 is not listed, so an issue with no counted links gets links0 but no zero token per
        // link type.
        assertEquals("ABC-3\nBETA-1\n", search("fred", "jqltField = \"is blocked by0\""));
        // Neither the parent ABC-2 nor the subtasks ABC-3 and ABC-4 get subtasks0.
        assertEquals("ABC-1\nABC-5\nBETA-1\n", search("fred", "jqltField = subtasks0"));
        assertEquals("ABC-2\nABC-4\n", search("fred", "jqltField in (subtasks2, links0)"));
        // A remote link is indexed both as a relationship-and-count token and as its URL.
        assertEquals("ABC-1\n", search("fred", "jqltField = \"remoteLinks_links to1\" AND jqltField = https://a.example.com"));
        assertEquals("ABC-5\n", search("fred", "jqltField = versionscustomfield_10010"));
        assertEquals("ABC-1\nABC-5\n", search("fred", "jqltField = links4 OR jqltField = affects1"));
    }

    @Test
    public void mappedProjectsRestrictTheSearchAndWarn() {
        ActiveObjects ao = ComponentManager.getComponent(ActiveObjects.class);
        // Maps hasSubtasks to project 10001, where no issue has subtasks, so only the warning line
        // is left.
        PropertyUtil.saveFnConfig("hasSubtasks", "10001", "JQLT_ALL", null, ao);
        assertEquals("WARNING: This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects\n",
                jql("fred", "issue in hasSubtasks()"));
        PropertyUtil.setDisableWarnings("Yes");
        assertEquals("", jql("fred", "issue in hasSubtasks()"));
        StandInDatabase.update("INSERT INTO jiraissue (id, issuenum, project, issuetype) VALUES (7, 2, 10001, '3'), (8, 3, 10001, '5')");
        StandInDatabase.update("INSERT INTO issuelink (linktype, source, destination) VALUES (3, 7, 8)");
        PropertyUtil.saveFnConfig("parent", "10000", "JQLT_ALL", null, ao);
        // The query also matches BETA-2, but parent is now mapped to ABC, so its subtask BETA-3 is
        // left out.
        assertEquals("ABC-3\nABC-4\n", jql("fred", "issue in parent(\"type = Task ORDER BY key\")"));
    }

    @Test
    public void validateReportsBadCountsTypesAndSettings() {
        // Zero is rejected as a count, and the message shows the first argument is also tried as a
        // link type.
        assertEquals("ERROR: First argument in hasLinks is neither a valid count, nor a valid link type\n", jql("fred", "issue in hasLinks(0, blocks)"));
        assertEquals("ERROR: Invalid Subtask Type given in hasSubtasks\n", jql("fred", "issue in hasSubtasks(Bug)"));
        assertEquals("ERROR: Invalid JQL Query in function: parent\n", jql("fred", "issue in parent(\"type = \")"));
        assertEquals("ERROR: The value 'Story' does not exist for the field 'type'.\n", jql("fred", "issue in subtask(\"type = Story\")"));
        // Zeroing every stored numeric property turns the subtask option off for the next call.
        StandInDatabase.update("UPDATE propertynumber SET propertyvalue = 0");
        assertEquals("ERROR: Subtasks are not enabled!\n", jql("fred", "issue in hasSubtasks()"));
        StandInDatabase.update("DELETE FROM customfield WHERE cfname = 'jqltField'");
        assertEquals("ERROR: JQLT Custom field is not configured. Please check with your administrator.\n", jql("fred", "issue in hasRemoteLinks()"));
    }
}
