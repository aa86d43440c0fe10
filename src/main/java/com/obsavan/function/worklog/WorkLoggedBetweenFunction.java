/*
 * Implements a JQL function that returns issues with at least one worklog starting inside a date
 * range, optionally only worklogs by one author. validate checks the licence, the caller's
 * permission, time tracking and the arguments. getValues parses both dates, reuses a cached result
 * or queries the worklog and issue tables through findIssueIdsWorkedBetween, keeps only issues the
 * searcher can see, and caches the literals. Settings read through ActiveObjects control cache
 * reads and limit the query to mapped projects.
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
 * This class is invoked to return the list of issues in which work has been logged between the two dates passed in.
 * If optional User parameter is passed in then only for the specific user.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class WorkLoggedBetweenFunction extends AbstractJqlFunction {
    private final Logger logger = Logger.getLogger(WorkLoggedBetweenFunction.class);

    // mssqlType must equal the datasource field type name exactly, while oracleType is matched as
    // its prefix.
    private static final String mssqlType = "mssql";
    private static final String oracleType = "oracle";
    // Optional third argument standing for the searcher; it bypasses the user lookup in validation
    // and becomes the searcher's name in getValues.
    private static final String currentUserKeyword = "CURRENT_USER";

    private final WorklogService worklogService;
    private final JQLCacheManager cacheManager;
    private final JqlIssueSupport issueSupport;
    private final ActiveObjects activeObjects;

    // The four collaborators are held for the life of the function; activeObjects goes to every
    // settings and cache call.
    public WorkLoggedBetweenFunction(WorklogService worklogService, JQLCacheManager cacheManager, JqlIssueSupport issueSupport, ActiveObjects activeObjects) {
        this.worklogService = worklogService;
        this.cacheManager = cacheManager;
        this.issueSupport = issueSupport;
        this.activeObjects = activeObjects;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    public int getMinimumNumberOfExpectedArguments() {
        return 2;
    }

    // An invalid licence yields an empty list and skips the cache. Otherwise the key (searcher,
    // operand with arguments, security-override flag) gives each user and argument combination its
    // own cache entry.
    public List getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
        List args = functionOperand.getArgs();
        List list = new LinkedList();
        if (LicenseUtils.isValid()) {
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), functionOperand, queryCreationContext.isSecurityOverriden());
            List elementFromCache = (List) cacheManager.getElementFromCache(cacheKey, getFunctionName(), activeObjects);
            // A cached entry is used only when caching is turned on for this function and an entry
            // exists. Otherwise the list is rebuilt and stored regardless of that setting.
            if (Helper.lookInCache(getFunctionName(), activeObjects) && elementFromCache != null) {
                list.addAll(elementFromCache);
            } else {
                try {
                    // Both dates are parsed before any query. If either fails, the ParseException
                    // skips the search and the empty list is still cached.
                    Date startDate = DateUtil.getDate((String) args.get(0));
                    Date endDate = DateUtil.getDate((String) args.get(1));
                    User user = queryCreationContext.getUser();
                    // An empty mapping leaves the search open to all projects.
                    List mappedProjectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);

                    List issueIds = new ArrayList();
                    // Two arguments match every author, and a third restricts to one author. Other
                    // counts, and CURRENT_USER for an anonymous searcher, who has logged no work,
                    // leave the list empty.
                    if (args.size() == 2) {
                        issueIds = findIssueIdsWorkedBetween(startDate, endDate, null, mappedProjectIds);
                    } else if (args.size() == 3 && (user != null || !currentUserKeyword.equals(args.get(2)))) {
                        String userName = (String) args.get(2);
                        if (currentUserKeyword.equals(userName)) {
                            userName = user.getName();
                        }
                        issueIds = findIssueIdsWorkedBetween(startDate, endDate, userName, mappedProjectIds);
                    }

                    // Ids from the database carry no permission filtering, so each is kept only
                    // when the searcher can load the issue.
                    for (Iterator iterator = issueIds.iterator(); iterator.hasNext();) {
                        Long issueId = (Long) iterator.next();
                        if (isIssueVisible(issueId, user)) {
                            list.add(new QueryLiteral(functionOperand, issueId));
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Runs after a ParseException as well. A query failure throws past this line, so
                // nothing is cached then.
                cacheManager.addToCache(cacheKey, list, getFunctionName(), activeObjects);
            }
        }
        return list;
    }

    // A null from getIssue for this user is treated as hidden.
    private boolean isIssueVisible(Long issueId, User user) {
        return issueSupport.getIssue(issueId, user) != null;
    }

    // Returns distinct ids of issues with a worklog starting in the range from startDate
    // (inclusive) to endDate (exclusive). A null userName matches any author, and a non-empty
    // projIds restricts projects. Errors are printed and rethrown as a RuntimeException after all
    // JDBC resources are closed.
    private List findIssueIdsWorkedBetween(Date startDate, Date endDate, String userName, List projIds) {
        List issueIds = new ArrayList();
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultset = null;

        try {
            DatasourceInfo datasourceInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
            connection = new DefaultOfBizConnectionFactory().getConnection();

            String schema = "";
            String type = datasourceInfo.getFieldTypeName();
            // Table names get the schema and a dot only on MSSQL, e.g. schema S gives S.worklog.
            // Other databases use unqualified names.
            if (mssqlType.equals(datasourceInfo.getFieldTypeName())) {
                schema = datasourceInfo.getSchemaName() + ".";
            }
            Timestamp startTimestamp = new Timestamp(startDate.getTime());
            Timestamp endTimestamp = new Timestamp(endDate.getTime());
            String startDateSql = null;
            String endDateSql = null;
            // Both bounds are written into the SQL as literals: on Oracle, to_date with a mask
            // that matches the formatter; elsewhere, Timestamp.toString in the form yyyy-mm-dd
            // hh:mm:ss.fffffffff.
            if (type.startsWith(oracleType)) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                startDateSql = "to_date('" + formatter.format(startTimestamp) + "','YYYY/MM/dd HH24:MI:SS')";
                endDateSql = "to_date('" + formatter.format(endTimestamp) + "','YYYY/MM/dd HH24:MI:SS')";
            } else {
                startDateSql = "'" + startTimestamp.toString() + "'";
                endDateSql = "'" + endTimestamp.toString() + "'";
            }

            StringBuffer sql = new StringBuffer();
            // The range is half-open. With start at midnight of day A and end at midnight of day
            // B, a worklog starting at midnight of A matches, but one starting at midnight of B
            // does not. An end not after the start matches nothing.
            sql.append("select distinct JI.ID from " + schema + "worklog WL inner join " + schema + "jiraissue JI on WL.ISSUEID = JI.ID where WL.STARTDATE >= " + startDateSql + " and WL.STARTDATE < " + endDateSql);

            if (userName != null) {
                // The author is the only placeholder, so it binds at index 1.
                sql.append(" and WL.AUTHOR = ?");
            }

            // A comma is added after an id while cnt, the number of commas so far, is below size
            // minus 1. For ids 10000, 10001 and 10002 this builds IN (10000,10001,10002). A single
            // id gets no comma.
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

            // A scrollable result set is needed because reading begins with first(), which a
            // forward-only result set does not allow.
            statement = connection.prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            if (userName != null) {
                statement.setString(1, userName);
            }
            statement.execute();
            resultset = statement.getResultSet();

            // With no rows, first() returns false and the loop body never runs.
            for (boolean hasRow = resultset.first(); hasRow; hasRow = resultset.next()) {
                issueIds.add(resultset.getLong(1));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            throw new RuntimeException(exception);
        } finally {
            // Resources are closed in reverse order of opening, each in its own try, so one failed
            // close does not keep the others open.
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

    // The first failing check among licence, permission, time tracking and argument count is the
    // only one reported. With two or three arguments, every date and user check runs, so several
    // errors can appear together. A null argument list skips all argument checks.
    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        List args = functionOperand.getArgs();
        MessageSet messageset = new MessageSetImpl();
        if (!LicenseUtils.isValid()) {
            messageset.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if (!Helper.isValidUser(user, getFunctionName(), activeObjects)) {
            messageset.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        } else if (!worklogService.isTimeTrackingEnabled()) {
            messageset.addErrorMessage("Time Tracking is not enabled for " + getFunctionName());
        } else if (args != null && args.size() <= 1) {
            messageset.addErrorMessage("Minimum 2 arguments required for " + getFunctionName());
        } else if (args != null && args.size() > 3) {
            messageset.addErrorMessage("No of arguments cannot be more than 3 for " + getFunctionName());
        } else if (args != null && args.size() == 2) {
            validateDateArgument((String) args.get(0), messageset);
            validateDateArgument((String) args.get(1), messageset);
        } else if (args != null && args.size() == 3) {
            validateDateArgument((String) args.get(0), messageset);
            validateDateArgument((String) args.get(1), messageset);
            validateUserArgument((String) args.get(2), messageset);
        }

        // Added independently of any error, when the disable-warnings setting is exactly No and
        // projects are mapped.
        if (PropertyUtil.getDisableWarnings().equals("No") && PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects).size() > 0) {
            messageset.addWarningMessage("This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");
        }

        return messageset;
    }

    private void validateUserArgument(String userName, MessageSet messageset) {
        // CURRENT_USER passes without lookup because it is resolved to the searcher only at search
        // time.
        if (!currentUserKeyword.equals(userName) && !UserUtils.userExists(userName)) {
            messageset.addErrorMessage("Invalid User as 2nd argument in " + getFunctionName());
        }
    }

    private void validateDateArgument(String dateString, MessageSet messageset) {
        boolean isDate = DateUtil.isValidateDate(dateString);
        if (!isDate) {
            messageset.addErrorMessage("Invalid Date as argument in " + getFunctionName() + ". Use yyyy/MM/dd format or relative dates (y for year, w for weeks, d for days, h for hours, m for minutes)");
        }
    }
}
