/*
 * Stand-in for the host (Jira's Active Objects): stores the plug-in's entities in the stand-in
 * database, one table an entity (AO_ and the entity's name, its getters the columns), made when
 * the host migrates the entities that the plug-in's ao module names.
 */
package com.atlassian.activeobjects.external;

import com.atlassian.jira.ofbiz.StandInDatabase;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.Entity;
import net.java.ao.RawEntity;
import net.java.ao.schema.StringLength;

public class ActiveObjects {

    public <T extends RawEntity<K>, K> T create(Class<T> type) {
        long id = StandInDatabase.insert("INSERT INTO " + table(type) + " DEFAULT VALUES");
        return entity(type, (int) id, new HashMap<String, Object>());
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        List<Map<String, Object>> rows = StandInDatabase.rows("SELECT * FROM " + table(type) + " ORDER BY ID");
        T[] entities = (T[]) Array.newInstance(type, rows.size());
        for (int i = 0; i < entities.length; i++) {
            entities[i] = entity(type, (Integer) rows.get(i).get("id"), rows.get(i));
        }
        return entities;
    }

    public void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            StandInDatabase.update("DELETE FROM " + table(entity.getEntityType()) + " WHERE ID = ?", ((Entity) entity).getID());
        }
    }

    /**
     * Creates the tables of the entities that have none yet.
     */
    public void migrate(Class<? extends RawEntity<?>>... types) {
        for (Class<? extends RawEntity<?>> type : types) {
            StringBuilder columns = new StringBuilder("ID INT AUTO_INCREMENT PRIMARY KEY");
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().startsWith("get")) {
                    StringLength length = method.getAnnotation(StringLength.class);
                    String sqlType = method.getReturnType() != String.class ? "INT"
                            : length != null && length.value() == StringLength.UNLIMITED ? "VARCHAR" : "VARCHAR(255)";
                    columns.append(", ").append(StandInDatabase.columnName(method.getName().substring(3))).append(' ').append(sqlType);
                }
            }
            // An existing table is kept as it is, so a getter added later gets no column; Active
            // Objects' migrate also alters existing tables to match the entities.
            StandInDatabase.update("CREATE TABLE IF NOT EXISTS " + table(type) + " (" + columns + ")");
        }
    }

    private static String table(Class<?> type) {
        return "AO_" + StandInDatabase.columnName(type.getSimpleName());
    }

    private static <T> T entity(Class<T> type, int id, Map<String, Object> values) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            switch (name) {
                case "getID": return id;
                case "getEntityType": return type;
                case "hashCode": return id;
                // Equality here is identity of the proxy, so two finds of one row give unequal
                // entities; in Active Objects, entities of one type with the same ID are equal.
                case "equals": return proxy == args[0];
                case "toString": return type.getSimpleName() + " " + id;
                case "save": save(type, id, values); return null;
                default:
                    if (name.startsWith("set")) {
                        values.put(StandInDatabase.columnName(name.substring(3)), args[0]);
                    } else if (name.startsWith("get")) {
                        return values.get(StandInDatabase.columnName(name.substring(3)));
                    }
                    return null;
            }
        }));
    }

    private static void save(Class<?> type, int id, Map<String, Object> values) {
        StringBuilder sql = new StringBuilder("UPDATE " + table(type) + " SET ID = ID");
        List<Object> params = new ArrayList<Object>();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (!value.getKey().equals("id")) {
                sql.append(", ").append(value.getKey()).append(" = ?");
                params.add(value.getValue());
            }
        }
        params.add(id);
        StandInDatabase.update(sql + " WHERE ID = ?", params.toArray());
    }
}
