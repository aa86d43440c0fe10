/*
 * Resolves a user-typed JQL function that takes one time zone ID to the users whose stored time
 * zone is exactly that ID. When the ID equals the default zone, it also includes the users with no
 * stored zone. validate accepts only an ID that TimeZone.getTimeZone returns unchanged, after the
 * license and permission checks. getValues uses the same cache pattern as the other user
 * functions; on a miss it calls getUsersInTimezone, keeps the names UserUtils still finds, and
 * caches the result. getUsersInTimezone reads the time zone properties with direct SQL and closes
 * its result set, statement and connection in a finally block.
 */
package com.obsavan.function.user;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.ofbiz.core.entity.config.DatasourceInfo;

public class UserInTimezoneFunction extends AbstractJqlFunction {

    /**
     * Compared with the datasource's field type name to decide whether table names need a schema
     * prefix.
     */
    private static final String MSSQL_FIELD_TYPE = "mssql";
    private final JQLCacheManager cacheManager;
    private final ActiveObjects activeObjects;
    private final ApplicationProperties applicationProperties;

    public UserInTimezoneFunction(JQLCacheManager cacheManager, ActiveObjects activeObjects, ApplicationProperties applicationProperties) {
        this.cacheManager = cacheManager;
        this.activeObjects = activeObjects;
        this.applicationProperties = applicationProperties;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.USER;
    }

    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    public List getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
        List finalRes = new LinkedList();

        if (LicenseUtils.isValid()) {
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), functionOperand, queryCreationContext.isSecurityOverriden());
            List cachedUsers = (List) cacheManager.getElementFromCache(cacheKey, getFunctionName(), activeObjects);
            if (Helper.lookInCache(getFunctionName(), activeObjects) && cachedUsers != null) {
                finalRes.addAll(cachedUsers);
            } else {
                // With any other argument count no lookup happens, and an empty list is cached.
                if (functionOperand.getArgs().size() == 1) {
                    String timezoneId = functionOperand.getArgs().get(0);
                    List users = getUsersInTimezone(timezoneId);
                    for (int i = 0; i < users.size(); i++) {
                        String userName = (String) users.get(i);
                        // Names come from raw database rows, so each one is checked against the
                        // user API before it becomes a literal.
                        if (UserUtils.userExists(userName)) {
                            finalRes.add(new QueryLiteral(functionOperand, userName));
                        }
                    }
                }
                cacheManager.addToCache(cacheKey, finalRes, getFunctionName(), activeObjects);
            }
        }

        return finalRes;
    }

    private List getUsersInTimezone(String timezoneId) {
        List users = new ArrayList();
        List usersWithTimezone = new ArrayList();
        String schemaPrefix = "";
        TimeZone timezone = TimeZone.getTimeZone(timezoneId);
        if (timezone != null) {
            Connection connection = null;
            Statement statement = null;
            ResultSet resultSet = null;
            try {
                DatasourceInfo datasourceInfo = (new DefaultOfBizConnectionFactory()).getDatasourceInfo();
                connection = (new DefaultOfBizConnectionFactory()).getConnection();
                // A scroll-insensitive statement is needed because the loop below starts with
                // resultSet.first(), which JDBC does not allow on a forward-only result set.
                statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                // Tables are qualified with the datasource's schema name only on SQL Server, so a
                // schema named s gives s.propertystring. Elsewhere the prefix stays empty.
                if (MSSQL_FIELD_TYPE.equals(datasourceInfo.getFieldTypeName())) {
                    schemaPrefix = datasourceInfo.getSchemaName() + ".";
                }
                StringBuffer sql = new StringBuffer();
                // Joins each string property to its entry, and the entry to external_entities by
                // ENTITY_ID, keeping only rows with the user time zone key. Column 1 is the stored
                // zone ID and column 2 is the user name.
                sql.append("select PS.propertyvalue, EE.NAME from " + schemaPrefix + "propertystring PS inner join " + schemaPrefix + "propertyentry PE on PS.ID=PE.ID " +
                        " inner join " + schemaPrefix + "external_entities EE on PE.ENTITY_ID=EE.ID where PROPERTY_KEY='jira.user.timezone'");

                statement.execute(sql.toString());
                resultSet = statement.getResultSet();
                // first() returns false on an empty result, so the loop body never runs; otherwise
                // each row is visited once.
                for (boolean hasMore = resultSet.first(); hasMore; hasMore = resultSet.next()) {
                    // The stored value must equal the argument exactly as typed, so a different
                    // case or an alias of the same zone does not match.
                    if (timezoneId.equals(resultSet.getString(1))) {
                        users.add(resultSet.getString(2));
                    }
                    // Every user with a stored zone is recorded, matching or not, so the
                    // default-zone step below can leave them out.
                    usersWithTimezone.add(resultSet.getString(2));
                }
                // The default comes from the jira.default.timezone property, or from the JVM
                // default when that property is unset. For example, with the property unset and a
                // JVM in UTC, an argument of UTC also adds the users who have no stored zone.
                String defaultUserTimezone = applicationProperties.getString("jira.default.timezone");

                if (defaultUserTimezone == null) {
                    defaultUserTimezone = TimeZone.getDefault().getID();
                }

                if (timezoneId.equals(defaultUserTimezone)) {
                    Collection<User> allUsers = UserUtils.getAllUsers();
                    for (User user : allUsers) {
                        // Users who stored a zone of their own are skipped here; they were added
                        // above only if that zone equals the argument.
                        if (!usersWithTimezone.contains(user.getName())) {
                            users.add(user.getName());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure is printed and rethrown unchecked, so the search fails instead of
                // returning a partial list; the finally block still runs.
                throw new RuntimeException(e);
            } finally {
                // Resources are closed in the reverse order of opening, each in its own try, so a
                // failed close does not stop the others.
                if (resultSet != null) {
                    try {
                        resultSet.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }


        }
        return users;
    }

    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        MessageSet messages = new MessageSetImpl();

        if (!LicenseUtils.isValid()) {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if (!Helper.isValidUser(user, getFunctionName(), activeObjects)) {
            messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        } else {
            // The set returned by validateNumberOfArgs replaces the empty one, so only errors from
            // this branch are returned.
            messages = validateNumberOfArgs(functionOperand, 1);

            if (!messages.hasAnyErrors()) {
                String timezone = functionOperand.getArgs().get(0);

                // An unknown ID resolves to GMT, whose ID differs from the argument, so it is
                // rejected. An ID passes only when the JDK knows it under exactly that spelling:
                // Europe/Paris passes, and europe/paris fails.
                if (!TimeZone.getTimeZone(timezone).getID().equals(timezone)) {
                    messages.addErrorMessage("Invalid timezone in " + getFunctionName());
                }
            }
        }
        return messages;
    }
}
