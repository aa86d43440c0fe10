/*
 * Stand-in for the host (Jira): the host program. It creates the stand-in's database and fills the
 * registry with the stand-in's components.
 */
package jirahost;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.config.properties.PropertiesManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.ofbiz.StandInDatabase;
import com.atlassian.jira.security.groups.GroupManager;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.sf.ehcache.CacheManager;

public class JiraHost {

    /**
     * Creates the database from jira-schema.sql and then the data file, if one is given, and fills
     * the registry. Settings and caches start empty.
     */
    public static void start(String dataFile) throws Exception {
        Reader schema = new InputStreamReader(JiraHost.class.getResourceAsStream("/jira-schema.sql"), StandardCharsets.UTF_8);
        StandInDatabase.create(dataFile == null ? new Reader[] {schema} : new Reader[] {schema, new FileReader(dataFile)});
        PropertiesManager propertiesManager = new PropertiesManager();
        propertiesManager.getPropertySet().init(null, null);
        CacheManager.create().removalAll();
        ComponentManager.register(propertiesManager, new GroupManager(), new JiraLicenseManager(), new ActiveObjects());
    }
}
