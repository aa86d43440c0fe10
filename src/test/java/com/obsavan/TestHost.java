package com.obsavan;

import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.ofbiz.StandInDatabase;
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
