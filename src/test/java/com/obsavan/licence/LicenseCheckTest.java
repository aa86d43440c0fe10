/*
 * Checks the licence rules through LicenseUtils.isValid(): no licence, a licence signed with
 * another key, and licences whose server id or user limit does not fit the host. Each test starts
 * a fresh host.
 */
package com.obsavan.licence;

import com.atlassian.jira.config.properties.PropertiesManager;
import com.obsavan.TestHost;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LicenseCheckTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void start() throws Exception {
        TestHost.start();
    }

    @Test
    public void noLicenceInstalledIsNotValid() {
        assertFalse(LicenseUtils.isValid());
    }

    @Test
    public void licenceSignedWithAnotherKeyIsRefusedAndNotStored() throws Exception {
        // installLicense answers null for a licence signed with another key, and nothing is
        // written to the property set.
        File licence = TestHost.licenceSignedWithOwnKey(folder.getRoot());
        ObsaVanLicenseManager manager = new ObsaVanLicenseManager();

        assertNull(manager.installLicense(licence));
        assertNull(manager.getLicenseContent());
        assertTrue(new PropertiesManager().getPropertySet().getKeys().isEmpty());
        assertFalse(LicenseUtils.isValid());
    }

    @Test
    public void licenceMustMatchServerIdAndUserLimit() throws Exception {
        // The host reports 100 users; the property is cleared in finally so that later tests see
        // the default.
        System.setProperty("jira.license.users", "100");
        try {
            TestHost.licence();
            assertTrue(LicenseUtils.isValid());
            // A licence for another server fails whatever its user limit.
            TestHost.licence("OTHER-SERVER", 1000);
            assertFalse(LicenseUtils.isValid());
            String serverId = new com.atlassian.jira.license.JiraLicenseManager().getServerId();
            // With the right server id, a limit of 50 (below the 100 users) fails and 200 passes.
            TestHost.licence(serverId, 50);
            assertFalse(LicenseUtils.isValid());
            TestHost.licence(serverId, 200);
            assertTrue(LicenseUtils.isValid());
        } finally {
            System.clearProperty("jira.license.users");
        }
    }
}
