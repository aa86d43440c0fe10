package com.obsavan;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.ofbiz.StandInDatabase;
import com.atlassian.jira.user.UserUtils;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.licence.ObsaVanLicenseManager;

import de.schlichtherle.license.LicenseContent;

import java.lang.reflect.Field;

import jirahost.JiraHost;

/**
 * Starts the stand-in host for a test, with the test's own data, and, for tests alone, puts a
 * licence behind the plug-in's licence check.
 */
public class TestHost {

    /**
     * Starts the host with no licence installed, then runs the test's SQL.
     */
    public static void start(String... sql) throws Exception {
        JiraHost.start(null);
        setLicenseManager(null);
        for (String statement : sql) {
            StandInDatabase.update(statement);
        }
    }

    /**
     * Creates jqltField as the plug-in settings page does.
     */
    public static void createJqltField() {
        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        customFieldManager.createCustomField("jqltField", "Read Only field for JQL Tricks Plugin - DO NOT DELETE",
                customFieldManager.getCustomFieldType("com.j-tricks.jql-plugin:jqlt-field"),
                customFieldManager.getCustomFieldSearcher("com.j-tricks.jql-plugin:jqlt-searcher"), null, null);
    }

    /**
     * The keys of the issues a JQL query finds for a user, one a line.
     */
    public static String search(String user, String jql) {
        SearchService searchService = ComponentManager.getComponent(SearchService.class);
        StringBuilder keys = new StringBuilder();
        for (Issue issue : searchService.search(UserUtils.getUser(user), searchService.parseQuery(null, jql).getQuery(), null).getIssues()) {
            keys.append(issue.getKey()).append('\n');
        }
        return keys.toString();
    }

    /**
     * A licence for this host's server id and 1000 users.
     */
    public static void licence() throws Exception {
        licence(new JiraLicenseManager().getServerId(), 1000);
    }

    public static void licence(String serverId, int users) throws Exception {
        setLicenseManager(new TestLicenseManager(serverId, users));
    }

    private static void setLicenseManager(ObsaVanLicenseManager manager) throws Exception {
        Field field = LicenseUtils.class.getDeclaredField("licenseManager");
        field.setAccessible(true);
        field.set(null, manager);
    }

    static class TestLicenseManager extends ObsaVanLicenseManager {
        private final LicenseContent content = new LicenseContent();

        TestLicenseManager(String serverId, int users) {
            content.setInfo(serverId);
            content.setConsumerAmount(users);
        }

        @Override
        public LicenseContent getLicenseContent() {
            return content;
        }
    }
}
