/*
 * Stand-in for the host (Jira's OfBiz entity engine): a row of an entity; a field such as userName
 * is read from the column user_name.
 */
package org.ofbiz.core.entity;

import com.atlassian.jira.ofbiz.StandInDatabase;

import java.util.Map;

public class GenericValue {

    private final String entityName;
    private final Map<String, Object> row;

    public GenericValue(String entityName, Map<String, Object> row) {
        this.entityName = entityName;
        this.row = row;
    }

    public String getString(String field) {
        Object value = row.get(StandInDatabase.columnName(field));
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return entityName + row;
    }
}
