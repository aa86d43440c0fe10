package com.obsavan.licence;

import com.atlassian.jira.config.properties.PropertiesManager;
import com.obsavan.TestHost;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.security.auth.x500.X500Principal;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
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
        File licence = licenceSignedWithOwnKey();
        ObsaVanLicenseManager manager = new ObsaVanLicenseManager();

        assertNull(manager.installLicense(licence));
        assertNull(manager.getLicenseContent());
        assertTrue(new PropertiesManager().getPropertySet().getKeys().isEmpty());
        assertFalse(LicenseUtils.isValid());
    }

    @Test
    public void licenceMustMatchServerIdAndUserLimit() throws Exception {
        System.setProperty("jira.license.users", "100");
        try {
            TestHost.licence();
            assertTrue(LicenseUtils.isValid());
            TestHost.licence("OTHER-SERVER", 1000);
            assertFalse(LicenseUtils.isValid());
            String serverId = new com.atlassian.jira.license.JiraLicenseManager().getServerId();
            TestHost.licence(serverId, 50);
            assertFalse(LicenseUtils.isValid());
            TestHost.licence(serverId, 200);
            assertTrue(LicenseUtils.isValid());
        } finally {
            System.clearProperty("jira.license.users");
        }
    }

    /**
     * A licence for this host, encrypted as the plug-in expects but signed with a key of the test's
     * own making, not the maker's.
     */
    private File licenceSignedWithOwnKey() throws Exception {
        final File keyStore = new File(folder.getRoot(), "own.jks");
        final String password = ObsaVanLicenseManager.keyStorePassword;
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "own", "-keyalg", "DSA", "-keysize", "1024", "-dname", "CN=own", "-storetype", "JKS",
                "-keystore", keyStore.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        LicenseManager signer = new LicenseManager(new LicenseParam() {
            public String getSubject() {
                return "JQL Tricks Plugin";
            }

            public Preferences getPreferences() {
                return null;
            }

            public KeyStoreParam getKeyStoreParam() {
                return new KeyStoreParam() {
                    public InputStream getStream() throws java.io.IOException {
                        return new FileInputStream(keyStore);
                    }

                    public String getAlias() {
                        return "own";
                    }

                    public String getStorePwd() {
                        return password;
                    }

                    public String getKeyPwd() {
                        return password;
                    }
                };
            }

            public CipherParam getCipherParam() {
                return () -> password;
            }
        });
        LicenseContent content = new LicenseContent();
        content.setSubject("JQL Tricks Plugin");
        content.setHolder(new X500Principal("CN=holder"));
        content.setIssuer(new X500Principal("CN=issuer"));
        content.setIssued(new Date());
        content.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        content.setConsumerType("User");
        content.setConsumerAmount(1000);
        content.setInfo(new com.atlassian.jira.license.JiraLicenseManager().getServerId());
        File licence = new File(folder.getRoot(), "jqlt.lic");
        signer.store(content, licence);
        return licence;
    }
}
