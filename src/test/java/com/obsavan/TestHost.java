/*
 * Gives each test a fresh host with its own rows and controls what the plug-in's licence check
 * sees. start and startWithProjects start the host first and run the test's SQL after it, so that
 * SQL may refer to the base rows. option, createJqltField and search work on the running host
 * through Jira's component lookups. The licence methods swap the static licenseManager field of
 * LicenseUtils by reflection, and start clears it again, so an injected licence lasts only until
 * the next start.
 */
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

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.security.auth.x500.X500Principal;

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
        // The field is static, so without this reset a licence injected by an earlier test in the
        // same JVM would still be in place.
        setLicenseManager(null);
        for (String statement : sql) {
            StandInDatabase.update(statement);
        }
    }

    /**
     * Starts the host with the users fred and mary, fred a developer, and the projects ABC, which
     * anyone may browse, and BETA, which developers may, then runs the test's SQL.
     */
    public static void startWithProjects(String... sql) throws Exception {
        start("INSERT INTO cwd_user (user_name) VALUES ('fred'), ('mary')",
                "INSERT INTO cwd_group (group_name) VALUES ('developers')",
                "INSERT INTO cwd_membership (parent_name, child_name) VALUES ('developers', 'fred')",
                "INSERT INTO project (id, pname, pkey) VALUES (10000, 'Alpha', 'ABC'), (10001, 'Beta', 'BETA')",
                "INSERT INTO projectpermission (project, permission, perm_type, perm_parameter) VALUES"
                        + " (10000, 10, 'group', NULL), (10001, 10, 'group', 'developers')");
        for (String statement : sql) {
            StandInDatabase.update(statement);
        }
    }

    /**
     * Turns one of Jira's application options on.
     */
    public static void option(String key) {
        // Each call takes the next free id: 1 on an empty table, 2 after one earlier option, and
        // so on.
        StandInDatabase.update("INSERT INTO propertyentry (id, entity_name, entity_id, property_key, propertytype)"
                + " SELECT COALESCE(MAX(id), 0) + 1, 'jira.properties', 1, ?, 1 FROM propertyentry", key);
        // MAX(id) is the row just inserted, so this must follow the insert above with no other
        // propertyentry row added between them; the number 1 marks the option as on.
        StandInDatabase.update("INSERT INTO propertynumber (id, propertyvalue) SELECT MAX(id), 1 FROM propertyentry");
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
        // The query is parsed with no user but run as the named user, so the keys are those that
        // user may browse, in the order the search returns them.
        for (Issue issue : searchService.search(UserUtils.getUser(user), searchService.parseQuery(null, jql).getQuery(), null).getIssues()) {
            keys.append(issue.getKey()).append('\n');
        }
        // Every key ends in a newline, so one issue gives "ABC-1\n" and a search that finds
        // nothing gives an empty string.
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
        // The field is private to LicenseUtils, hence the reflection; null is passed as the target
        // because the field is static.
        Field field = LicenseUtils.class.getDeclaredField("licenseManager");
        field.setAccessible(true);
        field.set(null, manager);
    }

    /**
     * A licence for this host, encrypted with the plug-in's cipher password but signed with a key
     * of the test's own making, not the maker's.
     */
    public static File licenceSignedWithOwnKey(File folder) throws Exception {
        final File keyStore = new File(folder, "own.jks");
        // The field is package-private in another package, so it is read by reflection; the key
        // store below uses the same value as both its store password and its key password.
        Field cipherPassword = ObsaVanLicenseManager.class.getDeclaredField("keyStorePassword");
        cipherPassword.setAccessible(true);
        final String password = (String) cipherPassword.get(null);
        // keytool writes a new 1024-bit DSA key pair under the alias own. Its error output is
        // merged into standard output and both are discarded, so the process cannot stall on an
        // unread pipe.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "own", "-keyalg", "DSA", "-keysize", "1024", "-dname", "CN=own", "-storetype", "JKS",
                "-keystore", keyStore.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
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
                // The cipher password is the one the plug-in's manager holds, so the signing key
                // is all that sets this licence apart.
                return () -> password;
            }
        });
        LicenseContent content = new LicenseContent();
        content.setSubject("JQL Tricks Plugin");
        content.setHolder(new X500Principal("CN=holder"));
        content.setIssuer(new X500Principal("CN=issuer"));
        content.setIssued(new Date());
        // 86400000 ms is 24 hours, so the licence is within its dates whenever the test runs.
        content.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        content.setConsumerType("User");
        content.setConsumerAmount(1000);
        // The content names this host's server id and 1000 users, the same values licence()
        // grants.
        content.setInfo(new JiraLicenseManager().getServerId());
        File licence = new File(folder, "jqlt.lic");
        // store signs the content with the own key, encrypts it with the password and writes it to
        // jqlt.lic in the folder.
        signer.store(content, licence);
        return licence;
    }

    /**
     * getLicenseContent hands back this object directly, so no licence file or key store is read
     * and nothing is verified.
     */
    static class TestLicenseManager extends ObsaVanLicenseManager {
        private final LicenseContent content = new LicenseContent();

        /**
         * Only the server id and the user count are set; every other field of the content keeps
         * its default.
         */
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
