/*
 * Implements a JQL function that returns issues with at least one worklog starting on or after a
 * given date, optionally only worklogs by one author. validate checks the licence, the caller's
 * permission, time tracking and the argument count and format. getValues either reuses a cached
 * result or runs a SQL query through findIssueIdsWorkedAfter, keeps only ids the searcher can see,
 * and caches the resulting literals. Settings read through ActiveObjects decide whether the cache
 * is read and which projects the query covers.
 */
package com.obsavan.function.worklog;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.util.JqlIssueSupport;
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
import com.obsavan.util.DateUtil;
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.config.DatasourceInfo;

/**
 * This class is invoked to return the list of issues in which work has been logged after the date passed in as first argument.
 * If optional User parameter is passed in then only for the specific user.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class WorkLoggedAfterDateFunction extends AbstractJqlFunction {
    private final Logger logger = Logger.getLogger(WorkLoggedAfterDateFunction.class);

    // Compared with the datasource field type name: mssqlType must match exactly to add a schema
    // prefix, while oracleType is matched as a prefix of the type.
    private static final String mssqlType = "mssql";
    private static final String oracleType = "oracle";
    // Second argument standing for the searcher; validateUserArgument accepts it without lookup
    // and getValues replaces it with the searcher's name.
    private static final String currentUserKeyword = "CURRENT_USER";

    private final WorklogService worklogService;
    private final JQLCacheManager cacheManager;
    private final JqlIssueSupport issueSupport;
    private final ActiveObjects activeObjects;

    // The four collaborators are kept for the life of the function; activeObjects is passed to
    // every settings and cache call.
    public WorkLoggedAfterDateFunction(WorklogService worklogService, JQLCacheManager cacheManager, JqlIssueSupport issueSupport, ActiveObjects activeObjects) {
        this.worklogService = worklogService;
        this.cacheManager = cacheManager;
        this.issueSupport = issueSupport;
        this.activeObjects = activeObjects;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    // If the licence is invalid, returns an empty list without touching the cache. The cache key
    // combines the searcher, the operand with its arguments and the security-override flag, so
    // each user and argument set has its own entry.
    public List getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
        List args = functionOperand.getArgs();
        List list = new LinkedList();
        if (LicenseUtils.isValid()) {
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), functionOperand, queryCreationContext.isSecurityOverriden());
            List elementFromCache = (List) cacheManager.getElementFromCache(cacheKey, getFunctionName(), activeObjects);
            // The stored entry is used only when caching is enabled for this function name and an
            // entry exists. Otherwise the result is rebuilt and written back, even when caching is
            // off.
            if (Helper.lookInCache(getFunctionName(), activeObjects) && elementFromCache != null) {
                list.addAll(elementFromCache);
            } else {
                try {
                    // A ParseException here skips the search, and the still-empty list is cached
                    // below.
                    Date startDate = DateUtil.getDate((String) args.get(0));
                    User user = queryCreationContext.getUser();
                    // An empty list of mapped project ids adds no project condition to the SQL.
                    List mappedProjectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);

                    List issueIds = new ArrayList();
                    // One argument matches worklogs of every author, and a second restricts them
                    // to one author. Any other count, and CURRENT_USER for an anonymous searcher,
                    // who has logged no work, leaves the list empty.
                    if (args.size() == 1) {
                        issueIds = findIssueIdsWorkedAfter(startDate, null, mappedProjectIds);
                    } else if (args.size() == 2 && (user != null || !currentUserKeyword.equals(args.get(1)))) {
                        String userName = (String) args.get(1);
                        if (currentUserKeyword.equals(userName)) {
                            userName = user.getName();
                        }
                        issueIds = findIssueIdsWorkedAfter(startDate, userName, mappedProjectIds);
                    }

                    // The query applies no permission checks, so an id is kept only when the
                    // searcher can load that issue.
                    for (Iterator iterator = issueIds.iterator(); iterator.hasNext();) {
                        Long issueId = (Long) iterator.next();
                        if (isIssueVisible(issueId, user)) {
                            list.add(new QueryLiteral(functionOperand, issueId));
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Also reached after a ParseException. A RuntimeException from the query skips
                // this line, so a failed query leaves nothing in the cache.
                cacheManager.addToCache(cacheKey, list, getFunctionName(), activeObjects);
            }
        }

        return list;
    }

    // A null from getIssue for this user is taken as not visible.
    private boolean isIssueVisible(Long issueId, User user) {
        return issueSupport.getIssue(issueId, user) != null;
    }

    // Runs one query for distinct ids of issues with a worklog starting at or after startDate. A
    // null userName means any author, and a non-empty projIds limits the projects. Any failure is
    // printed and rethrown as a RuntimeException once the finally block has closed the result set,
    // statement and connection.
    private List findIssueIdsWorkedAfter(Date startDate, String userName, List projIds) {
        List issueIds = new ArrayList();
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultset = null;

        try {
            DatasourceInfo datasourceInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
            connection = new DefaultOfBizConnectionFactory().getConnection();

            String schema = "";
            String type = datasourceInfo.getFieldTypeName();
            // Only an MSSQL datasource qualifies table names, so a schema named S gives S.worklog
            // and S.jiraissue. Other databases use bare names.
            if (mssqlType.equals(datasourceInfo.getFieldTypeName())) {
                schema = datasourceInfo.getSchemaName() + ".";
            }
            Timestamp startTimestamp = new Timestamp(startDate.getTime());
            String startDateSql = null;
            // The date is written into the SQL as a literal. Oracle gets to_date with a format
            // mask that matches the formatter. Other databases get Timestamp.toString, in the form
            // yyyy-mm-dd hh:mm:ss.fffffffff.
            if (type.startsWith(oracleType)) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                startDateSql = "to_date('" + formatter.format(startTimestamp) + "','YYYY/MM/dd HH24:MI:SS')";
            } else {
                startDateSql = "'" + startTimestamp.toString() + "'";
            }

            StringBuffer sql = new StringBuffer();
            // distinct turns several worklogs on one issue into one id, and >= makes a worklog
            // that starts exactly at the date count.
            sql.append("select distinct JI.ID from " + schema + "worklog WL inner join " + schema + "jiraissue JI on WL.ISSUEID = JI.ID where WL.STARTDATE >= " + startDateSql);

            if (userName != null) {
                // The author is the only bound parameter, so it is always index 1 below.
                sql.append(" and WL.AUTHOR = ?");
            }

            // cnt counts the commas written, and a comma follows each id while cnt is below size
            // minus 1. For ids 10000, 10001 and 10002, commas follow the first two, giving IN
            // (10000,10001,10002).
            if (projIds.size() != 0) {
                int cnt = 0;
                StringBuffer projectIdList = new StringBuffer("");
                for (Iterator iterator = projIds.iterator(); iterator.hasNext();) {
                    Long projectId = (Long) iterator.next();
                    projectIdList.append(projectId);
                    if (cnt < (projIds.size() - 1)) {
                        projectIdList.append(",");
                        cnt++;
                    }
                }
                sql.append(" and JI.PROJECT IN (" + projectIdList.toString() + ")");
            }

            // Scroll-insensitive because the loop below starts with first(), which a forward-only
            // result set does not support.
            statement = connection.prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            if (userName != null) {
                statement.setString(1, userName);
            }
            statement.execute();
            resultset = statement.getResultSet();

            // first() returns false on an empty result, so issueIds stays empty.
            for (boolean hasRow = resultset.first(); hasRow; hasRow = resultset.next()) {
                issueIds.add(resultset.getLong(1));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            throw new RuntimeException(exception);
        } finally {
            // Each close has its own catch, so a failed close does not stop the later ones. These
            // failures are printed and not rethrown.
            if (resultset != null)
                try {
                    resultset.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            if (statement != null)
                try {
                    statement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            if (connection != null)
                try {
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
        }
        return issueIds;
    }

    // Checks run in order, so only the first failure among licence, permission, time tracking and
    // argument count is reported. One argument gets a date check. Two arguments get both a date
    // and a user check, so both errors can appear. A null argument list skips every argument
    // check.
    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        List args = functionOperand.getArgs();
        MessageSet messageset = new MessageSetImpl();

        if (!LicenseUtils.isValid()) {
            messageset.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if (!Helper.isValidUser(user, getFunctionName(), activeObjects)) {
            messageset.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        } else if (!worklogService.isTimeTrackingEnabled()) {
            messageset.addErrorMessage("Time Tracking is not enabled for " + getFunctionName());
        } else if (args != null && args.size() < 1) {
            messageset.addErrorMessage("Minimum date argument required for " + getFunctionName());
        } else if (args != null && args.size() > 2) {
            messageset.addErrorMessage("No of arguments cannot be more than 2 for " + getFunctionName());
        } else if (args != null && args.size() == 1) {
            validateDateArgument((String) args.get(0), messageset);
        } else if (args != null && args.size() == 2) {
            validateDateArgument((String) args.get(0), messageset);
            validateUserArgument((String) args.get(1), messageset);
        }

        // This warning is added whatever errors came before, when the disable-warnings setting is
        // exactly No and at least one project is mapped.
        if (PropertyUtil.getDisableWarnings().equals("No") && PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects).size() > 0) {
            messageset.addWarningMessage("This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");
        }
        return messageset;
    }

    private void validateUserArgument(String userName, MessageSet messageset) {
        // CURRENT_USER skips the existence check because it is resolved only when the search runs.
        if (!currentUserKeyword.equals(userName) && !UserUtils.userExists(userName)) {
            messageset.addErrorMessage("Invalid User as 2nd argument in "  + getFunctionName());
        }
    }

    private void validateDateArgument(String dateString, MessageSet messageset) {
        boolean isDate = DateUtil.isValidateDate(dateString);
        if (!isDate) {
            messageset.addErrorMessage("Invalid Date as argument in " + getFunctionName() + ". Use yyyy/MM/dd format or relative dates (y for year, w for weeks, d for days, h for hours, m for minutes)");
        }
    }
}
