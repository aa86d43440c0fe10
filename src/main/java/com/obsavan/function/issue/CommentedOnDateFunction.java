/*
 * Finds issues that received a comment during the day-long window that starts at a date argument.
 * The result can be narrowed to one comment author and to edited comments. getValues checks the
 * licence, then either reuses a cached literal list for this user and operand or rebuilds it. To
 * rebuild, it parses the arguments, calls findCommentedIssueIds to run a direct SQL query on the
 * comment and issue tables, keeps only ids whose issue the querying user can load, and caches that
 * list. validate applies the licence and permission checks and the rules for one to three
 * arguments, and warns when the function is limited to mapped projects.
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

import org.apache.commons.lang.time.DateUtils;
import org.ofbiz.core.entity.config.DatasourceInfo;

public class CommentedOnDateFunction extends AbstractJqlFunction
{

    /**
     * Compared for exact equality with the datasource's field type name, and only this type gets
     * the schema prefix on table names.
     */
    private static final String MSSQL_TYPE = "mssql";

    /**
     * Matched as a prefix of the field type name, so any type name that begins with it gets
     * to_date date literals.
     */
    private static final String ORACLE_TYPE = "oracle";

    /**
     * Declared as Object but holds a string, so String.equals on an argument compares the text.
     * Matching is case-sensitive, so a lower-case action is treated as a user name.
     */
    private static final Object CREATE_ACTION = "CREATE";

    /**
     * Selects matching on a comment's edit time instead of its creation time.
     */
    private static final Object UPDATE_ACTION = "UPDATE";

    /**
     * Used only to check that the querying user can load each matched issue.
     */
    private final JqlIssueSupport issueSupport;

    private final JQLCacheManager cacheManager;
    
    private final ActiveObjects activeObjects;

    public CommentedOnDateFunction(JqlIssueSupport issueSupport, JQLCacheManager cacheManager, ActiveObjects activeObjects)
    {
        this.issueSupport = issueSupport;
        this.cacheManager = cacheManager;
        this.activeObjects = activeObjects;
    }

    @Override
    public JiraDataType getDataType()
    {
        return JiraDataTypes.ISSUE;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments()
    {
        // A bare date is the least the function needs; validate accepts up to three arguments.
        return 1;
    }

    @Override
    public List getValues(final QueryCreationContext queryCreationContext, final FunctionOperand operand, final TerminalClause terminalClause)
    {
        List queryLiterals = new LinkedList();

        if (LicenseUtils.isValid())
        {

            // The key includes the user and the security-override flag because the cached list has
            // already been filtered by that user's issue visibility.
            final JQLCacheKey jqlCacheKey = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
            final List cachedLiterals = (List) cacheManager.getElementFromCache(jqlCacheKey, getFunctionName(), activeObjects);

            // The cached list is used only when caching is switched on for this function and an
            // entry exists; otherwise the result is rebuilt and stored again.
            if (Helper.lookInCache(getFunctionName(), activeObjects) && cachedLiterals != null)
            {
                queryLiterals.addAll(cachedLiterals);
            }
            else
            {
                try
                {
                    final List args = operand.getArgs();
                    List issueIds = new ArrayList();

                    // An empty list leaves the SQL without a project restriction; otherwise only
                    // issues in these projects are queried.
                    List mappedProjectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);

                    // One argument means comments created in the window, by any author.
                    if (args.size() == 1)
                    {
                        // Lets find the issues that are commented on the date mentioned

                        final Date afterDate = DateUtil.getDate((String) args.get(0));
                        issueIds = this.findCommentedIssueIds(afterDate, null, mappedProjectIds, false);
                    }
                    else
                    {
                        // lets look at the second argument
                        final String secondArg = (String) args.get(1);

                        if (args.size() == 2)
                        {

                            final Date afterDate = DateUtil.getDate((String) args.get(0));

                            // With two arguments the second is either an action or a user name.
                            // CREATE or UPDATE picks the time column with no author filter, and
                            // anything else is looked up as the comment author; for example (date,
                            // UPDATE) finds comments edited in the window.
                            if (secondArg.equals(CREATE_ACTION) || secondArg.equals(UPDATE_ACTION))
                            {
                                issueIds = this.findCommentedIssueIds(afterDate, null, mappedProjectIds, secondArg.equals(UPDATE_ACTION));
                            }
                            else
                            {
                                issueIds = this.findCommentedIssueIds(afterDate, UserUtils.getUser(secondArg), mappedProjectIds, false);
                            }
                        }
                        else if (args.size() == 3)
                        {
                            final String thirdArg = (String) args.get(2);
                            final Date afterDate = DateUtil.getDate((String) args.get(0));
                            // With three arguments the second is the author, and only UPDATE in
                            // the third switches to edit time; any other value, CREATE included,
                            // uses creation time. With more than three arguments no branch runs
                            // and the id list stays empty.
                            issueIds = this.findCommentedIssueIds(afterDate, UserUtils.getUser(secondArg), mappedProjectIds, thirdArg.equals(UPDATE_ACTION));
                        }

                    }

                    for (Iterator iterator = issueIds.iterator(); iterator.hasNext();)
                    {
                        Long issueId = (Long) iterator.next();

                        // Ids come straight from the database, so issues this user cannot load are
                        // dropped here.
                        if (isIssueAccessible(issueId, queryCreationContext.getUser()))
                        {
                            queryLiterals.add(new QueryLiteral(operand, issueId));
                        }

                    }

                    cacheManager.addToCache(jqlCacheKey, queryLiterals, getFunctionName(), activeObjects);
                }
                catch (ParseException e)
                {
                    // Dates are parsed before any literal is added, so on a ParseException the
                    // caching call is skipped and an empty list is returned.
                    e.printStackTrace();
                }
            }
        }
        return queryLiterals;
    }

    private boolean isIssueAccessible(Long issueId, User user)
    {
        // An issue counts as accessible when issueSupport returns it for this user; a null result
        // excludes the id.
        return (issueSupport.getIssue(issueId.longValue(), user) != null);
    }

    /**
     * Returns issue ids with a comment in [afterDate, afterDate + 1 day). For example, afterDate
     * at 10:30 gives a window from 10:30 to 10:30 the next day. With updateTimeToBeChecked, only
     * edited comments count, matched on their edit time. Any failure is printed and passed on,
     * so no partial list is returned.
     */
    private List findCommentedIssueIds(Date afterDate, User user, List mappedProjectIds, boolean updateTimeToBeChecked)
    {
        List finalIssueList = new ArrayList();

        // End of the half-open window: the query uses >= start and < end, so a start of 10:30
        // covers comments up to but not including 10:30 the next day.
        Date endDate = DateUtils.addDays(afterDate, 1);
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuffer query = new StringBuffer();

        try
        {

            // The datasource info is read only to choose the table prefix and the date literal
            // form; the connection opened next is closed in the finally block.
            final DatasourceInfo info = new DefaultOfBizConnectionFactory().getDatasourceInfo();
            conn = new DefaultOfBizConnectionFactory().getConnection();

            // We need to add the schema name to the table name when using
            // mssql
            String schemaName = "";
            final String type = info.getFieldTypeName();
            if (MSSQL_TYPE.equals(type))
            {
                // With a schema name S the tables become S.jiraaction and S.jiraissue; other
                // databases use the bare table names.
                schemaName = info.getSchemaName() + ".";
            }

            Timestamp endTS = new Timestamp(endDate.getTime());
            Timestamp fromDateTS = new Timestamp(afterDate.getTime());

            String endDateLiteral, fromDate;

            // Dates are written into the SQL text rather than bound. Oracle gets to_date with a
            // pattern matching the SimpleDateFormat, so the same 24-hour clock time is read back.
            // Other databases get Timestamp.toString, which has the form yyyy-mm-dd hh:mm:ss.f.
            if (type.startsWith(ORACLE_TYPE))
            {
                SimpleDateFormat simple = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                endDateLiteral = "to_date('" + simple.format(endTS) + "','YYYY/MM/dd HH24:MI:SS')";
                fromDate = "to_date('" + simple.format(fromDateTS) + "','YYYY/MM/dd HH24:MI:SS')";
            }
            else
            {
                endDateLiteral = "'" + endTS.toString() + "'";
                fromDate = "'" + fromDateTS.toString() + "'";
            }

            // Builds a comma-separated list of project ids for the IN clause.
            if (mappedProjectIds.size() > 0)
            {
                StringBuffer sb = new StringBuffer("");
                Iterator iterator = mappedProjectIds.iterator();
                for (int i = 0; iterator.hasNext();)
                {
                    Long pid = (Long) iterator.next();
                    sb.append(pid);
                    // The counter advances only when a comma is written. For [10, 11, 12], commas
                    // follow 10 (0 < 2) and 11 (1 < 2) but not 12 (2 < 2 is false), giving
                    // 10,11,12.
                    if (i < mappedProjectIds.size() - 1)
                    {
                        sb.append(",");
                        i++;
                    }
                }

                // Edit-time matching also requires updated to differ from created, so a comment
                // that was never edited is left out even if it was created inside the window.
                if (updateTimeToBeChecked)
                {
                    query.append("select distinct JI.ID from " + schemaName + "jiraaction JA inner join " + schemaName + "jiraissue JI on JA.ISSUEID = JI.ID where JA.updated != JA.created and JA.updated >= " + fromDate + " and JA.updated < " + endDateLiteral + " and JA.ACTIONTYPE = 'comment' and JI.PROJECT IN (" + sb.toString() + ")");
                }
                else
                {
                    // ACTIONTYPE 'comment' limits rows to comment actions, and distinct collapses
                    // several comments on one issue into a single id.
                    query.append("select distinct JI.ID from " + schemaName + "jiraaction JA inner join " + schemaName + "jiraissue JI on JA.ISSUEID = JI.ID where JA.created >= " + fromDate + " and JA.created < " + endDateLiteral + " and JA.ACTIONTYPE = 'comment' and JI.PROJECT IN (" + sb.toString() + ")");
                }
            }
            else
            {
                if (updateTimeToBeChecked)
                {
                    query.append("select distinct JI.ID from " + schemaName + "jiraaction JA inner join " + schemaName + "jiraissue JI on JA.ISSUEID = JI.ID where JA.updated != JA.created and JA.updated >= " + fromDate + " and JA.updated < " + endDateLiteral + " and JA.ACTIONTYPE = 'comment'");
                }
                else
                {
                    query.append("select distinct JI.ID from " + schemaName + "jiraaction JA inner join " + schemaName + "jiraissue JI on JA.ISSUEID = JI.ID where JA.created >= " + fromDate + " and JA.created < " + endDateLiteral + " and JA.ACTIONTYPE = 'comment'");
                }
            }

            // The author clause is appended last so its placeholder is always parameter 1; it must
            // stay paired with the bind under the second user check.
            if (user != null)
            {
                query.append(" and JA.AUTHOR = ?");
            }

            // A scrollable result set is requested because rs.first() is called below.
            stmt = conn.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            if (user != null)
            {
                stmt.setString(1, user.getName());
            }

            stmt.execute();

            rs = stmt.getResultSet();

            // first() returns false on an empty result, which leaves the list empty; otherwise the
            // first row is read before next() walks the rest.
            if (rs.first())
            {
                finalIssueList.add(new Long(rs.getLong(1)));

                while (rs.next())
                {
                    finalIssueList.add(new Long(rs.getLong(1)));
                }

            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        finally
        {
            // Resources are closed in reverse order of opening. A failing close is only printed,
            // so the other closes still run.
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }

            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }

            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return finalIssueList;

    }

    @Override
    public MessageSet validate(final User user, final FunctionOperand operand, final TerminalClause terminalClause)
    {
        MessageSet messageSet = new MessageSetImpl();
        // Without a valid licence only the licence error is reported, but the project-restriction
        // warning below can still be added.
        if (!LicenseUtils.isValid())
        {
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        }
        else
        {
            if (!Helper.isValidUser(user, getFunctionName(), activeObjects))
            {
                messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");

                // Returns early, so a user without permission gets no argument checks and no
                // project warning.
                return messageSet;
            }

            // Zero arguments match none of these branches and add no error here.
            if (operand.getArgs().size() > 3)
            {
                messageSet.addErrorMessage("Cannot have more than 3 arguments in " + getFunctionName());
            }
            else if (operand.getArgs().size() == 1)
            {
                // check only for valid date
                validateDateArgument(operand.getArgs().get(0), messageSet);

            }
            else if (operand.getArgs().size() == 2)
            {
                validateDateArgument(operand.getArgs().get(0), messageSet);

                final String secondArg = operand.getArgs().get(1);

                // Mirrors getValues: a second argument other than CREATE or UPDATE must name an
                // existing user.
                if (!(secondArg.equals(CREATE_ACTION) || secondArg.equals(UPDATE_ACTION)))
                {
                    if (!UserUtils.userExists(secondArg))
                    {
                        messageSet.addErrorMessage("Invalid User or action in " + getFunctionName());
                    }
                }
            }
            else if (operand.getArgs().size() == 3)
            {
                validateDateArgument(operand.getArgs().get(0), messageSet);

                String secondArg = operand.getArgs().get(1);
                // With three arguments the second is checked only as a user name, never as an
                // action.
                if (!UserUtils.userExists(secondArg))
                {
                    messageSet.addErrorMessage("Invalid User:" + secondArg + " in " + getFunctionName());
                }

                String thirdArg = operand.getArgs().get(2);

                // getValues treats any value other than UPDATE as creation time, but validation
                // accepts only CREATE or UPDATE here.
                if (!(thirdArg.equals(CREATE_ACTION) || thirdArg.equals(UPDATE_ACTION)))
                {
                    messageSet.addErrorMessage("Third argument in " + getFunctionName() + " must be CREATE or UPDATE");
                }

            }
        }

        // The warning is added only when the global disable-warnings property is exactly "No" and
        // the function has mapped projects.
        if (PropertyUtil.getDisableWarnings().equals("No"))
        {
            List mappedProjectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);

            if (mappedProjectIds.size() > 0)
                messageSet.addWarningMessage("This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");
        }

        return messageSet;
    }

    private void validateDateArgument(String afterDateForArg, MessageSet msgSet)
    {
        // The same text is later parsed by DateUtil.getDate in getValues, where a ParseException
        // yields an empty result.
        final boolean validDate = DateUtil.isValidateDate(afterDateForArg);
        if (!(validDate))
        {
            msgSet.addErrorMessage("Invalid Date as argument in " + getFunctionName() + ". Use yyyy/MM/dd format or relative dates (y for year, w for weeks, d for days, h for hours, m for minutes)");
        }
    }
}
