/*
 * Stand-in for the host (Jira): the application properties, kept as Jira keeps them in the stand-in
 * database's propertyentry table (entity jira.properties, id 1), texts in propertystring and
 * options in propertynumber (1 is on).
 */
package com.atlassian.jira.config.properties;

import com.atlassian.jira.ofbiz.StandInDatabase;

import java.util.List;

public class ApplicationProperties {

    public String getString(String key) {
        List<String> values = StandInDatabase.column(query("propertystring"), key);
        return values.isEmpty() ? null : values.get(0);
    }

    public boolean getOption(String key) {
        return StandInDatabase.column(query("propertynumber"), key).contains(1L);
    }

    private static String query(String table) {
        return "SELECT v.propertyvalue FROM propertyentry e JOIN " + table + " v ON v.id = e.id"
                + " WHERE e.entity_name = 'jira.properties' AND e.entity_id = 1 AND e.property_key = ?";
    }
}
