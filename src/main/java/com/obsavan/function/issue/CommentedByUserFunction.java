/*
 * Implements a JQL function that returns issues on which a given user has written comments, or has
 * edited comments, defaulting to the searching user. getValues checks the licence, reuses a cached
 * literal list keyed by searcher, operand and security-override flag when caching is enabled and
 * an entry exists, and otherwise resolves the user and mode from the arguments, runs
 * findCommentedIssueIdsByUser against the comment rows, keeps only issues the searcher can see and
 * caches them. validate checks the licence, per-function permission and the argument form, and
 * warns when the function is limited to mapped projects.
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
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.ofbiz.core.entity.config.DatasourceInfo;

public class CommentedByUserFunction extends AbstractJqlFunction {

    /**
     * Action keywords; arguments are compared to them case-sensitively, and any other single
     * argument is treated as a user name.
     */
    private static final Object CREATE_ACTION = "CREATE";
    private static final Object UPDATE_ACTION = "UPDATE";
    private final JqlIssueSupport issueSupport;
    private final JQLCacheManager cacheManager;
    private final ActiveObjects activeObjects;
    /**
     * Only an exact "mssql" field type name adds a schema prefix to the table names.
     */
    private static final String MSSQL_DB_TYPE = "mssql";

    public CommentedByUserFunction(JqlIssueSupport jqlIssueSupport, JQLCacheManager jqlCacheManager, ActiveObjects ao) {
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
        // With no arguments the searching user is used.
        return 0;
    }

    /**
     * Returns an empty list without cache or database access when the licence is not valid. A
     * cached list is used only when caching is enabled for this function and an entry exists for
     * the key.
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
                // An empty list means no project restriction.
                List mappedProjectIds = PropertyUtil.getMappedProjectIds(this.getFunctionName(), activeObjects);
                final List issueIds = new ArrayList();
                final List args = functionOperand.getArgs();
                User currentUser = queryCreationContext.getUser();

                if (functionOperand.getArgs().size() == 0) {
                    issueIds.addAll(findCommentedIssueIdsByUser(currentUser, mappedProjectIds, false)); // no argument was
                                                                                                         // specified, so use
                                                                                                         // current user

                } else if (functionOperand.getArgs().size() == 1) {
                    String argument = (String) args.get(0);
                    if (argument.equals(CREATE_ACTION) || argument.equals(UPDATE_ACTION)) {
                        issueIds.addAll(findCommentedIssueIdsByUser(currentUser, mappedProjectIds,
                                argument.equals(UPDATE_ACTION)));// another user is not specified, but check for create or
                                                                 // update
                    } else {
                        issueIds.addAll(findCommentedIssueIdsByUser(UserUtils.getUser(argument), mappedProjectIds, false));
                    }
                } else if (functionOperand.getArgs().size() == 2) {
                    // Two arguments are read as user then action; any action other than UPDATE,
                    // including CREATE, selects created comments.
                    issueIds.addAll(findCommentedIssueIdsByUser(UserUtils.getUser((String) args.get(0)),
                            mappedProjectIds, ((String) args.get(1)).equals(UPDATE_ACTION)));
                }

                // Ids are kept only if getIssue returns an issue for the searcher, so invisible
                // issues never reach the cache. More than two arguments match no branch and yield
                // an empty list, which is still cached.
                for (Iterator idIterator = issueIds.iterator(); idIterator.hasNext();) {
                    Long id = (Long) idIterator.next();
                    if (isIssueVisible(id, queryCreationContext.getUser())) {
                        queryLiterals.add(new QueryLiteral(functionOperand, id));
                    }
                }
                cacheManager.addToCache(key, queryLiterals, this.getFunctionName(), activeObjects);
            }
        }
        return queryLiterals;

    }

    /**
     * A null issue from issueSupport counts as not visible.
     */
    private boolean isIssueVisible(Long id, User user) {
        return issueSupport.getIssue(id.longValue(), user) != null;
    }

    /**
     * Returns distinct ids of issues with comment actions tied to the user. In create mode the
     * AUTHOR column is matched; in update mode UPDATEAUTHOR is matched and only rows whose updated
     * time differs from created count. There is no date window. Any failure is printed and
     * rethrown as a RuntimeException.
     */
    private List findCommentedIssueIdsByUser(User user, List mappedProjectIds, boolean checkforUpdatedOnly) {
        List issueIds = new ArrayList();
        if (user == null) return issueIds; // an anonymous searcher has commented nothing
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuffer query = new StringBuffer();
        try {
            // Datasource info decides the schema prefix; the connection comes from a second
            // factory instance.
            DatasourceInfo datasourceInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
            conn = new DefaultOfBizConnectionFactory().getConnection();
            String querySchema = "";
            if ((MSSQL_DB_TYPE.equals(datasourceInfo.getFieldTypeName()))) {
                querySchema = datasourceInfo.getSchemaName() + ".";
            }

            if (mappedProjectIds.size() > 0) {
                int counter = 0;
                StringBuffer projectIdList = new StringBuffer("");
                // The counter advances only when a comma is written, so ids 10, 20, 30 give
                // "10,20,30" with no trailing comma.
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
                            + "jiraissue JI on JA.ISSUEID = JI.ID where JA.updated != JA.created and JA.UPDATEAUTHOR = ?"
                            + " and JA.ACTIONTYPE = 'comment' and JI.PROJECT IN ("
                            + projectIdList.toString() + ")");
                } else {
                    query.append("select distinct JI.ID from " + querySchema
                            + "jiraaction JA inner join " + querySchema
                            + "jiraissue JI on JA.ISSUEID = JI.ID where JA.AUTHOR = ?"
                            + " and JA.ACTIONTYPE = 'comment' and JI.PROJECT IN (" + projectIdList.toString() + ")");
                }

            } else {
                if (checkforUpdatedOnly) {
                    query.append("select distinct JI.ID from " + querySchema
                            + "jiraaction JA inner join " + querySchema
                            + "jiraissue JI on JA.ISSUEID = JI.ID where JA.updated != JA.created and JA.UPDATEAUTHOR = ?"
                            + " and JA.ACTIONTYPE = 'comment'");
                } else {
                    query.append("select distinct JI.ID from " + querySchema
                            + "jiraaction JA inner join " + querySchema
                            + "jiraissue JI on JA.ISSUEID = JI.ID where JA.AUTHOR = ?"
                            + " and JA.ACTIONTYPE = 'comment'");
                }
            }
            // Scrolling is required because reading starts with rs.first(), which returns false
            // when there are no rows.
            stmt = conn.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Each query variant has exactly one placeholder, the user name, so it is bound as
            // parameter 1.
            stmt.setString(1, user.getName());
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
            // Closed in reverse order of opening; a close failure is printed and ignored so the
            // others still close.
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
     * Checks run in order: licence, permission, then argument count and form. A permission failure
     * returns at once without the project warning; other paths, including zero arguments, reach
     * the warning check.
     */
    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        MessageSet messages = new MessageSetImpl();
        if (!(LicenseUtils.isValid())) {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if (!(Helper.isValidUser(user, this.getFunctionName(), activeObjects))) {
            messages
                    .addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            return messages;
        } else if (functionOperand.getArgs().size() > 2) {
            messages.addErrorMessage("Cannot have more than 2 arguments in " + this.getFunctionName());
        } else if (functionOperand.getArgs().size() == 1) {
            String argument = functionOperand.getArgs().get(0);
            // A single argument that is not an action keyword must name an existing user.
            if (!(argument.equals(CREATE_ACTION) || argument.equals(UPDATE_ACTION))) {
                if (!(UserUtils.userExists(argument))) {
                    messages.addErrorMessage("Invalid User or action in " + this.getFunctionName());
                }
            }
        } else if (functionOperand.getArgs().size() == 2) {
            // With two arguments the first must be an existing user and the second an action
            // keyword.
            String argument = functionOperand.getArgs().get(0);
            if (!(UserUtils.userExists(argument))) {
                messages.addErrorMessage("Invalid User:" + argument + " in " + this.getFunctionName());
            }
            String action = functionOperand.getArgs().get(1);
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
}
