/*
 * Stand-in for the host (Jira): finds entities in the stand-in database by field values. It knows
 * the entity User (table cwd_user); a field such as userName is the column user_name.
 */
package com.atlassian.jira.ofbiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

public class OfBizDelegator {

    private static final Map<String, String> TABLES = Collections.singletonMap("User", "cwd_user");

    public List<GenericValue> findByAnd(String entityName, Map<String, ?> fields) {
        StringBuilder sql = new StringBuilder("SELECT * FROM " + TABLES.get(entityName) + " WHERE 1 = 1");
        for (String field : fields.keySet()) {
            sql.append(" AND ").append(StandInDatabase.columnName(field)).append(" = ?");
        }
        List<GenericValue> values = new ArrayList<GenericValue>();
        for (Map<String, Object> row : StandInDatabase.rows(sql.toString(), fields.values().toArray())) {
            values.add(new GenericValue(entityName, row));
        }
        return values;
    }
}
