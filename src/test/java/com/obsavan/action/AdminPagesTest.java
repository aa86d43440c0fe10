/*
 * Drives the plug-in's admin actions through HTTP requests to the host's Jetty server, checking
 * both the returned pages and what each action stored. Before each test, start gives a fresh host
 * with two projects that anyone may browse, each holding a task with one sub-task, and a server on
 * a free port, which stop shuts down afterwards. The helpers build form or multipart bodies, send
 * them with Java's HttpClient and fail the test on any status other than 200.
 */
package com.obsavan.action;

import com.atlassian.jira.config.properties.PropertiesManager;
import com.atlassian.jira.ofbiz.StandInDatabase;
import com.obsavan.TestHost;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.PropertyUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jirahost.JiraHost;

import net.sf.ehcache.CacheManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static jirahost.JiraHost.jql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The plug-in settings and per-function settings pages, used over HTTP as the host serves them.
 */
public class AdminPagesTest {

    /**
     * Holds the key store and licence file written by the own-key licence test; JUnit deletes it
     * after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Server server;

    @Before
    public void start() throws Exception {
        // Sub-tasks 2 and 4 are linked to their parents 1 and 3 through link type 1, so each
        // project has exactly one issue with sub-tasks.
        TestHost.start("INSERT INTO cwd_user (user_name) VALUES ('fred'), ('mary')",
                "INSERT INTO cwd_group (group_name) VALUES ('developers'), ('testers')",
                "INSERT INTO cwd_membership (parent_name, child_name) VALUES ('developers', 'fred'), ('testers', 'mary')",
                "INSERT INTO project (id, pname, pkey) VALUES (10000, 'Alpha', 'ABC'), (10001, 'Beta', 'BETA')",
                "INSERT INTO projectpermission (project, permission, perm_type, perm_parameter) VALUES (10000, 10, 'group', NULL),"
                        + " (10001, 10, 'group', NULL)",
                "INSERT INTO issuetype (id, pname, pstyle) VALUES ('3', 'Task', NULL), ('5', 'Sub-task', 'jira_subtask')",
                "INSERT INTO jiraissue (id, issuenum, project, issuetype) VALUES (1, 1, 10000, '3'), (2, 2, 10000, '5'),"
                        + " (3, 1, 10001, '3'), (4, 2, 10001, '5')",
                "INSERT INTO issuelinktype (id, linkname, inward, outward, pstyle) VALUES (1, 'jira_subtask_link', 'sub-task of', 'parent of', 'jira_subtask')",
                "INSERT INTO issuelink (linktype, source, destination) VALUES (1, 1, 2), (1, 3, 4)");
        TestHost.option("jira.option.allowsubtasks");
        // Port 0 lets the server take any free port; uri reads back the port it got from the first
        // connector.
        server = JiraHost.serve(0);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void settingsPageShowsTheSettings() throws Exception {
        String page = get("JQLTricksConfig!default.jspa");
        assertTrue(page.contains("No valid licence is installed."));
        // 120 is the delay shown when none has been saved.
        assertTrue(page.contains("name=\"cacheDelay\" value=\"120\""));
        assertTrue(page.contains("Create jqltField"));
        assertTrue(page.contains("<input type=\"hidden\" name=\"functionNames\" value=\"hasSubtasks\">"));
    }

    @Test
    public void delayIsSavedAndTheCacheRebuiltUnlessItIsNoNumber() throws Exception {
        assertTrue(post("JQLTricksConfig!delay.jspa", "cacheDelay", "30").contains("The configuration is saved."));
        assertEquals("30", PropertyUtil.getCacheDelay());
        // Saving the delay also rebuilds the shared Ehcache cache with the new time to live, read
        // here from the singleton CacheManager.
        assertEquals(30, CacheManager.create().getCache("com.obsavan.jqlCache").getCacheConfiguration().getTimeToLiveSeconds());

        // A delay that is not a number is refused with the page's own wording, which must match
        // exactly, and the saved 30 stays.
        assertTrue(post("JQLTricksConfig!delay.jspa", "cacheDelay", "soon").contains("Ivalid delay specified"));
        assertEquals("30", PropertyUtil.getCacheDelay());
    }

    @Test
    public void warningsAreToggled() throws Exception {
        assertTrue(post("JQLTricksConfig!toggleWarning.jspa", "disableWarnings", "Yes").contains("value=\"Yes\" checked"));
        assertEquals("Yes", PropertyUtil.getDisableWarnings());
        // An unchecked box sends no parameter at all, and the action stores that as No.
        post("JQLTricksConfig!toggleWarning.jspa");
        assertEquals("No", PropertyUtil.getDisableWarnings());
    }

    @Test
    public void groupsAreMappedAndNoneMeansAll() throws Exception {
        assertTrue(post("JQLTricksConfig!mapGroup.jspa", "selectedGroups", "developers", "selectedGroups", "testers")
                .contains("<option value=\"testers\" selected>"));
        // Two selected groups are stored joined by #&&#, so developers and testers give the string
        // shown.
        assertEquals("developers#&&#testers", PropertyUtil.getGroups());
        post("JQLTricksConfig!mapGroup.jspa");
        // Posting with no group selected stores JQLT_ALL rather than an empty value.
        assertEquals("JQLT_ALL", PropertyUtil.getGroups());
    }

    @Test
    public void fieldIsCreatedOnce() throws Exception {
        post("JQLTricksConfig!createField.jspa");
        // The second request finds the field already there and creates no second one, as the row
        // count below confirms.
        assertTrue(post("JQLTricksConfig!createField.jspa").contains("jqltField is configured."));
        assertEquals(1, StandInDatabase.rows("SELECT id FROM customfield WHERE cfname = 'jqltField'").size());
    }

    @Test
    public void functionSettingsAreSavedAndApplied() throws Exception {
        // Without a licence every function refuses to run, so one is injected before searching.
        TestHost.licence();
        post("JQLTricksConfig!createField.jspa");
        // hasSubtasks is limited to project 10001, which is BETA, and to the developers group,
        // with delay 0.
        assertTrue(post("JQLTricksFnConfig!saveFnConfig.jspa", "functionNames", "hasSubtasks", "functionProjects", "10001",
                "functionGroups", "developers", "functionDelay", "0").contains("The configuration of hasSubtasks is saved."));

        // fred is in developers, so he may run the function, but only BETA-1, the parent in BETA,
        // comes back after the restriction warning; ABC-1 also has a sub-task but is left out.
        assertEquals("WARNING: This function is restricted to selected projects. Please check with the administrators if you don't see"
                + " the issues from desired projects\nBETA-1\n", jql("fred", "issue in hasSubtasks()"));
        // mary is only in testers, so she is refused outright.
        assertTrue(jql("mary", "issue in hasSubtasks()").startsWith("ERROR: You do not have the permission to execute this function."));
        assertTrue(post("JQLTricksFnConfig!saveFnConfig.jspa", "functionNames", "hasSubtasks", "functionDelay", "soon")
                .contains("Ivalid function delay specified"));
    }

    @Test
    public void licenceNotSignedWithTheMakersKeyIsRefusedAndUninstallWorks() throws Exception {
        // The file is refused because it is not signed with the key the plug-in verifies against,
        // and the page still reports no licence.
        assertTrue(install(TestHost.licenceSignedWithOwnKey(folder.getRoot())).contains("No valid licence is installed."));
        assertFalse(LicenseUtils.isValid());
        // The empty property set shows that the refused licence left no key behind.
        assertTrue(new PropertiesManager().getPropertySet().getKeys().isEmpty());
        // With no file part, the action asks for a file instead of trying to verify one.
        assertTrue(install(null).contains("License file Required!"));

        assertTrue(get("JQLTricksConfig!unInstall.jspa").contains("No valid licence is installed."));
    }

    /**
     * Posts the install form, multipart as its page sends it, with the file or without one.
     */
    private String install(File licence) throws Exception {
        String boundary = "jqlt-boundary";
        String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write((part + "\"upload\"\r\n\r\nInstall\r\n").getBytes(StandardCharsets.UTF_8));
        // Without a licence the body holds only the button part, which yields the License file
        // Required! page.
        if (licence != null) {
            body.write((part + "\"licenseFile\"; filename=\"jqlt.lic\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            body.write(Files.readAllBytes(licence.toPath()));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing boundary ends in two extra dashes, which mark the end of the multipart body.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send(HttpRequest.newBuilder(uri("JQLTricksConfig!install.jspa")).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
    }

    private URI uri(String action) {
        return URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/secure/admin/" + action);
    }

    private String get(String action) throws Exception {
        return send(HttpRequest.newBuilder(uri(action)).GET());
    }

    private String post(String action, String... parameters) throws Exception {
        StringBuilder form = new StringBuilder();
        // Parameters alternate between name and value, so their count must be even; a name may
        // repeat, as selectedGroups does, and only the values are URL-encoded.
        for (int i = 0; i < parameters.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8"));
        }
        return send(HttpRequest.newBuilder(uri(action)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
    }

    private static String send(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        // The page body is the failure message, so a response other than 200 shows what the server
        // sent.
        assertEquals(response.body(), 200, response.statusCode());
        return response.body();
    }
}
