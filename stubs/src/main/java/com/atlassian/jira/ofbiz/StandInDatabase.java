/*
 * Part of the stand-in for the host (Jira): the stand-in's database, H2 in memory unless the
 * system property jira.db.url names another. Every stand-in manager reads Jira's data here.
 */
package com.atlassian.jira.ofbiz;

import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

public final class StandInDatabase {

    private StandInDatabase() {
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("jira.db.url", "jdbc:h2:mem:jira;DB_CLOSE_DELAY=-1"));
    }

    /**
     * Empties the database, then runs the given SQL scripts in order.
     */
    public static void create(Reader... scripts) throws SQLException {
        try (Connection connection = connect()) {
            connection.createStatement().execute("DROP ALL OBJECTS");
            for (Reader script : scripts) {
                RunScript.execute(connection, script);
            }
        }
    }

    /**
     * The rows of a query, each a map from lower-case column label to value.
     */
    public static List<Map<String, Object>> rows(String sql, Object... params) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first column of each row.
     */
    public static <T> List<T> column(String sql, Object... params) {
        List<T> values = new ArrayList<T>();
        for (Map<String, Object> row : rows(sql, params)) {
            values.add((T) row.values().iterator().next());
        }
        return values;
    }

    /**
     * Runs an update or delete and answers the count of rows it changed.
     */
    public static int update(String sql, Object... params) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs an insert and answers its generated key.
     */
    public static long insert(String sql, Object... params) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params)) {
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The column of a property: "userName" is "user_name".
     */
    public static String columnName(String property) {
        return property.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
