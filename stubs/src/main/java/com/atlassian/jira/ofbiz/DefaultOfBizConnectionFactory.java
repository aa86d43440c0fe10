/*
 * Stand-in for the host (Jira): hands out connections to the stand-in's database.
 */
package com.atlassian.jira.ofbiz;

import java.sql.Connection;
import java.sql.SQLException;

import org.ofbiz.core.entity.config.DatasourceInfo;

public class DefaultOfBizConnectionFactory {

    public Connection getConnection() throws SQLException {
        return StandInDatabase.connect();
    }

    public DatasourceInfo getDatasourceInfo() {
        return new DatasourceInfo();
    }
}
