/*
 * Implements a JQL function that returns issues with comments created, or edited, in a window from
 * a given start date up to the moment of the query, optionally narrowed to one comment author.
 * getValues checks the licence, then either reuses a cached literal list keyed by searcher,
 * operand and security-override flag, or parses the arguments, runs findCommentedIssueIdsSince
 * against the comment rows in the database, keeps only ids the searcher can see, and caches the
 * result. validate checks the licence, per-function user permission and the argument count and
 * form, and warns when the function is limited to mapped projects. The arguments are a date, then
 * an optional user or action, then an optional action when a user is given.
 */
package com.obsavan.function.issue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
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

import org.ofbiz.core.entity.config.DatasourceInfo;

public class CommentedAfterDateFunction extends AbstractJqlFunction {

    /**
     * Action keywords are compared case-sensitively with the arguments; they are Strings held as
     * Object, so String.equals matches them by text. Any other second argument is taken as a user
     * name, so a lowercase "update" is looked up as a user.
     */
    private static final Object CREATE_ACTION = "CREATE";
    private static final Object UPDATE_ACTION = "UPDATE";
    private final JqlIssueSupport issueSupport;
    private final JQLCacheManager cacheManager;
    private final ActiveObjects activeObjects;
    /**
     * Compared with the datasource field type name: an exact "mssql" adds a schema prefix to table
     * names, while any type name starting with "oracle" switches date literals to to_date form.
     */
    private static final String MSSQL_DB_TYPE = "mssql";
    private static final String ORACLE_DB_TYPE = "oracle";

    public CommentedAfterDateFunction(JqlIssueSupport jqlIssueSupport, JQLCacheManager jqlCacheManager,
            ActiveObjects ao) {
        this.issueSupport = jqlIssueSupport;
        this.cacheManager = jqlCacheManager;
        this.activeObjects = ao;
    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // The start date is required; the user and action are optional.
        return 1;
    }

    /**
     * Returns an empty list without touching cache or database when the licence is not valid. A
     * cached list is used only if caching is enabled for this function and an entry exists for
     * this key; otherwise the result is computed and passed to addToCache.
     */
    public List getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand,
            TerminalClause terminalClause) {
        final List queryLiterals = new LinkedList();
        if (LicenseUtils.isValid()) {
            JQLCacheKey key = new JQLCacheKey(queryCreationContext.getUser(), functionOperand,
                    queryCreationContext.isSecurityOverriden());
            List cachedLiterals = (List) cacheManager.getElementFromCache(key, this.getFunctionName(), activeObjects);
            if ((Helper.lookInCache(this.getFunctionName(), activeObjects)) && cachedLiterals != null) {
                queryLiterals.addAll(cachedLiterals);

            } else {
                try {
                    final List args = functionOperand.getArgs();
                    final List issueIds = new ArrayList();
                    // An empty list means no project restriction; otherwise only issues in these
                    // project ids are returned.
                    List mappedProjectIds = PropertyUtil.getMappedProjectIds(this.getFunctionName(), activeObjects);
                    if (args.size() == 1) {
                        // One argument: comments created since the date, by anyone.
                        Date requiredDate = DateUtil.getDate((String) args.get(0));
                        issueIds.addAll(findCommentedIssueIdsSince(requiredDate, null, mappedProjectIds, false));

                    } else {
                        // With two arguments the second is either an action keyword or a user
                        // name; with three it is always a user name and the third picks the mode.
                        String argument = (String) args.get(1);
                        if (args.size() == 2) {
                            Date requiredDate = DateUtil.getDate((String) args.get(0));
                            // With a date and "UPDATE", edited comments by anyone are selected;
                            // with "CREATE", created comments by anyone; any other value is
                            // resolved as a user and selects comments created by that user.
                            if (argument.equals(CREATE_ACTION) || argument.equals(UPDATE_ACTION)) {
                                issueIds.addAll(findCommentedIssueIdsSince(requiredDate, null, mappedProjectIds,
                                        argument.equals(UPDATE_ACTION)));
                            } else {
                                issueIds
                                        .addAll(findCommentedIssueIdsSince(requiredDate, UserUtils.getUser(argument),
                                                mappedProjectIds, false));
                            }
                        } else if (args.size() == 3) {
                            Date requiredDate = DateUtil.getDate((String) args.get(0));
                            // Any third argument other than UPDATE, including CREATE, selects
                            // created comments.
                            issueIds.addAll(findCommentedIssueIdsSince(requiredDate,
                                    UserUtils.getUser(argument), mappedProjectIds, ((String) args.get(2))
                                            .equals(UPDATE_ACTION)));
                        }
                    }

                    // Argument counts above three match no branch and leave issueIds empty;
                    // validate rejects them. An id is kept only if getIssue returns an issue for
                    // the searcher, so hidden issues are dropped before caching.
                    for (Iterator idIterator = issueIds.iterator(); idIterator.hasNext();) {
                        Long id = (Long) idIterator.next();
                        if (isIssueVisible(id, queryCreationContext.getUser())) {
                            queryLiterals.add(new QueryLiteral(functionOperand, id));
                        }
                    }
                    // Skipped when the date fails to parse, so a failed parse returns an empty
                    // list that is not cached.
                    cacheManager.addToCache(key, queryLiterals, this.getFunctionName(), activeObjects);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return queryLiterals;

    }

    /**
     * True when issueSupport resolves the id to an issue for this user; a null result counts as
     * not visible.
     */
    private boolean isIssueVisible(Long id, User user) {
        return issueSupport.getIssue(id.longValue(), user) != null;
    }

    /**
     * Queries comment actions joined to their issues and returns the distinct issue ids whose
     * comment timestamp falls in the range from date, inclusive, to now, exclusive. In create mode
     * the created column is tested; in update mode the updated column is tested and rows never
     * edited, where updated equals created, are excluded. A non-null user adds an author match
     * bound as a parameter. Any failure is printed and rethrown as a RuntimeException.
     */
    private List findCommentedIssueIdsSince(Date date, User user, List mappedProjectIds, boolean checkforUpdatedOnly) {
        List issueIds = new ArrayList();
        // Upper bound of the window, taken once so every query branch uses the same instant.
        Date currentDate = new Date();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuffer query = new StringBuffer();
        try {
            // Datasource info decides the schema prefix and the date literal syntax; the
            // connection comes from a second factory instance.
            DatasourceInfo datasourceInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
            conn = new DefaultOfBizConnectionFactory().getConnection();
            String querySchema = "";
            String dbType = datasourceInfo.getFieldTypeName();
            if ((MSSQL_DB_TYPE.equals(dbType))) {
                querySchema = datasourceInfo.getSchemaName() + ".";
            }

            Timestamp currentDbDate = new Timestamp(currentDate.getTime());
            Timestamp requiredDbDate = new Timestamp(date.getTime());
            String currentFinaldate;
            String requiredFinaldate;

            // Oracle gets explicit to_date conversions with a matching pattern; other databases
            // get the Timestamp's string form, yyyy-mm-dd hh:mm:ss.fffffffff, quoted as a literal.
            if (dbType.startsWith(ORACLE_DB_TYPE)) {
                SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                currentFinaldate = "to_date('" + sdfSource.format(currentDbDate) + "','YYYY/MM/dd HH24:MI:SS')";
                requiredFinaldate = "to_date('" + sdfSource.format(requiredDbDate) + "','YYYY/MM/dd HH24:MI:SS')";
            } else {
                currentFinaldate = "'" + currentDbDate.toString() + "'";
                requiredFinaldate = "'" + requiredDbDate.toString() + "'";
            }

            if (mappedProjectIds.size() > 0) {
                int counter = 0;
                StringBuffer projectIdList = new StringBuffer("");
                // Builds a comma list; the counter moves only when a comma is written, so ids 10,
                // 20, 30 give "10,20,30" with no trailing comma.
                for (Iterator projectIdIterator = mappedProjectIds.iterator(); projectIdIterator.hasNext();) {
                    Long mappedId = (Long) projectIdIterator.next();
                    projectIdList.append(mappedId);
                    if (counter < mappedProjectIds.size() - 1) {
                        projectIdList.append(",");
                        counter++;
                    }
                }
                if (checkforUpdatedOnly) {
                    query.append("select distinct JI.ID from " + querySchema
                            + "jiraaction JA inner join " + querySchema
                            + "jiraissue JI on JA.ISSUEID = JI.ID where JA.updated != JA.created and JA.updated >= "
                            + requiredFinaldate + " and JA.updated < " + currentFinaldate
                            + " and JA.ACTIONTYPE = 'comment' and JI.PROJECT IN (" + projectIdList.toString() + ")");
                } else {
                    query.append("select distinct JI.ID from " + querySchema
                            + "jiraaction JA inner join " + querySchema
                            + "jiraissue JI on JA.ISSUEID = JI.ID where JA.created >= " + requiredFinaldate
                            + " and JA.created < " + currentFinaldate
                            + " and JA.ACTIONTYPE = 'comment' and JI.PROJECT IN (" + projectIdList.toString() + ")");
                }

            } else {
                if (checkforUpdatedOnly) {
                    query.append("select distinct JI.ID from " + querySchema
                            + "jiraaction JA inner join " + querySchema
                            + "jiraissue JI on JA.ISSUEID = JI.ID where JA.updated != JA.created and JA.updated >= "
                            + requiredFinaldate + " and JA.updated < " + currentFinaldate
                            + " and JA.ACTIONTYPE = 'comment'");
                } else {
                    query.append("select distinct JI.ID from " + querySchema
                            + "jiraaction JA inner join " + querySchema
                            + "jiraissue JI on JA.ISSUEID = JI.ID where JA.created >= " + requiredFinaldate
                            + " and JA.created < " + currentFinaldate
                            + " and JA.ACTIONTYPE = 'comment'");
                }
            }
            // Appended after every branch, so the author filter also applies in update mode, where
            // it still tests the AUTHOR column.
            if (user != null) {
                query.append(" and JA.AUTHOR = ?");
            }

            // A scrollable result set is needed because reading starts with rs.first(), which a
            // forward-only set rejects.
            stmt = conn.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // The author is the only placeholder, so it is always parameter 1.
            if (user != null) {
                stmt.setString(1, user.getName());
            }
            rs = stmt.executeQuery();
            boolean hasMoreRecords = rs.first();
            while (hasMoreRecords) {
                issueIds.add(Long.valueOf(rs.getLong(1)));
                hasMoreRecords = rs.next();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } finally {
            // Closed in reverse order of opening; each close failure is printed and ignored so the
            // remaining resources still close.
            if (null != rs)
                try {
                    rs.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            if (null != stmt)
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            if (null != conn)
                try {
                    conn.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
        }
        return issueIds;
    }

    /**
     * Checks run in order: licence, then user permission, then argument count and form. A
     * permission failure returns at once, skipping the project-restriction warning; every other
     * path, including a licence error, falls through to it. Zero arguments match no branch here.
     */
    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        MessageSet messages = new MessageSetImpl();
        if (!(LicenseUtils.isValid())) {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if (!(Helper.isValidUser(user, this.getFunctionName(), activeObjects))) {
            messages
                    .addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            return messages;
        } else if (functionOperand.getArgs().size() > 3) {
            messages.addErrorMessage("Cannot have more than 3 arguments in " + this.getFunctionName());
        } else if (functionOperand.getArgs().size() == 1) {
            validateDateArgument(functionOperand.getArgs().get(0), messages);
        } else if (functionOperand.getArgs().size() == 2) {
            validateDateArgument(functionOperand.getArgs().get(0), messages);
            String argument = functionOperand.getArgs().get(1);
            // A second argument that is neither action keyword must name an existing user.
            if (!(argument.equals(CREATE_ACTION) || argument.equals(UPDATE_ACTION))) {
                if (!(UserUtils.userExists(argument))) {
                    messages.addErrorMessage("Invalid User or action in " + this.getFunctionName());
                }
            }
        } else if (functionOperand.getArgs().size() == 3) {
            // With three arguments the date is checked, the second must be an existing user and
            // the third must be an action keyword.
            validateDateArgument(functionOperand.getArgs().get(0), messages);
            String argument = functionOperand.getArgs().get(1);
            if (!(UserUtils.userExists(argument))) {
                messages.addErrorMessage("Invalid User:" + argument + " in " + this.getFunctionName());
            }
            String action = functionOperand.getArgs().get(2);
            if (!(action.equals(CREATE_ACTION) || action.equals(UPDATE_ACTION))) {
                messages.addErrorMessage("Third argument in " + this.getFunctionName() + " must be CREATE or UPDATE");
            }

        }
        // The warning appears only when the disable-warnings property is exactly "No" and this
        // function has mapped projects.
        if (PropertyUtil.getDisableWarnings().equals("No") && (PropertyUtil.getMappedProjectIds(this
                .getFunctionName(), activeObjects).size() > 0))
            messages
                    .addWarningMessage("This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");

        return messages;
    }

    /**
     * Adds an error to the given messages when DateUtil rejects the argument; nothing is returned.
     */
    private void validateDateArgument(String arg, MessageSet messages) {
        if (!DateUtil.isValidateDate(arg)) {
            messages
                    .addErrorMessage("Invalid Date as argument in "
                            + this.getFunctionName()
                            + ". Use yyyy/MM/dd format or relative dates (y for year, w for weeks, d for days, h for hours, m for minutes)");
        }
    }
}
