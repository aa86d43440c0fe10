/*
 * Implements a JQL function that maps the issues found by an inner JQL query to the epics linked
 * to them. getValues runs the query as the calling user through searchIssues, narrowed to the
 * projects mapped to this function name when any are mapped. It then hands the found issue ids to
 * findLinkedEpicIds, which reads epic-story links straight from the database, and returns the epic
 * ids as issue literals. Results are stored in the cache manager under a key of user, operand and
 * security-override flag, and are reused when Helper.lookInCache allows it for this function.
 * validate checks the licence, user permission, the jqltField custom field, the argument count and
 * the inner JQL, and may add a project-restriction warning.
 */
package com.obsavan.function.agile;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.config.DatasourceInfo;

public class EpicsWhereIssueInFunction extends AbstractJqlFunction
{
    /**
     * Value of pstyle in issuelinktype that marks the epic-story link type; the subquery in
     * findLinkedEpicIds selects link type ids by it.
     */
    private static final String epicStoryLinkType = "jira_gh_epic_story";
    private static final Logger logger = Logger.getLogger(EpicsWhereIssueInFunction.class);
    /**
     * Parses, validates and runs the inner JQL. activeObjects is passed, together with the
     * function name, to Helper, PropertyUtil and the cache manager, which read per-function
     * settings from it.
     */
    private final SearchService searchService;
    private final JQLCacheManager cacheManager;
    private final ActiveObjects activeObjects;
    /**
     * Datasource field type name for which table names get a schema prefix; for any other type
     * they stay unqualified.
     */
    private final static String dbTypeMssql = "mssql";

    /**
     * Only stores the collaborators; nothing is checked or loaded here.
     */
    public EpicsWhereIssueInFunction(SearchService searchService, JQLCacheManager cacheManager, ActiveObjects ao)
    {
        this.searchService = searchService;
        this.cacheManager = cacheManager;
        this.activeObjects = ao;
    }

    /**
     * The literals returned are issue ids, so the function is typed as returning issues.
     */
    public JiraDataType getDataType()
    {
        return JiraDataTypes.ISSUE;
    }


    /**
     * The one argument is the inner JQL query; getValues reads argList.get(0) and relies on this
     * minimum.
     */
    public int getMinimumNumberOfExpectedArguments()
    {
        return 1;
    }


    /**
     * Returns an empty list when the licence is invalid or the first argument is empty, and
     * neither case is cached. Otherwise the list holds one literal per distinct epic id found.
     */
    public List getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause)
    {
        final List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        if (LicenseUtils.isValid())
        {
            //add caching
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
            // The cache is read before the setting is checked. Its value is used only when
            // Helper.lookInCache is true for this function and an entry exists; otherwise the
            // search runs again and a fresh entry is stored.
            List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) cacheManager.getElementFromCache(cacheKey, getFunctionName(), activeObjects);
            if (Helper.lookInCache(getFunctionName(), activeObjects) && cachedLiterals != null)
            {
                literals.addAll(cachedLiterals);
            }
            else
            {
                final List<String> argList = operand.getArgs();
                try
                {
                    if (!StringUtils.isEmpty(argList.get(0)))
                    {
                        // Copies the mapped project ids into an array for the query builder. With
                        // no mapping the array has length 0 and searchIssues runs the query
                        // unrestricted. Example: mapping [10000, 10001] gives a two-element array,
                        // and the search adds project in (10000, 10001).
                        final List<Long> projects = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
                        Long[] projectIds = new Long[projects.size()];
                        int i = 0;
                        if (projects.size() > 0)
                        {
                            for (Long projectId : projects)
                            {
                                projectIds[i++] = projectId;
                            }
                        }
                        User user = queryCreationContext.getUser();
                        // Every matching issue is returned, since the search uses an unlimited
                        // pager.
                        List<Issue> issues = searchByArgs(user, argList, projectIds);
                        List<String> issueIds = new ArrayList<String>();

                        for (Issue issue : issues)
                        {
                            // Ids are kept as strings because findLinkedEpicIds quotes them into
                            // an SQL list.
                            issueIds.add(issue.getId().toString());
                        }
                        //search for epic-ids
                        List<Long> epicIds = findLinkedEpicIds(user, issueIds);
                        //finally add all the ids to the results
                        for (Long epicId : epicIds)
                        {
                            // Each epic id becomes a numeric literal tied to this operand.
                            literals.add(new QueryLiteral(operand, epicId));
                        }
                        // The list returned to the caller is the one passed to the cache. An empty
                        // result is cached as well, so an inner query that finds nothing is not
                        // rerun while the entry lasts.
                        cacheManager.addToCache(cacheKey, literals, getFunctionName(), activeObjects);
                    }
                }
                catch (SearchException e)
                {
                    // SearchException can only come from searchByArgs, before any literal is
                    // added; it is passed on, so nothing is returned or cached.
                    logger.error("Error during search:" + e.getMessage(), e);
                    throw new RuntimeException(e);
                }
            }
        }
        return literals;
    }

    /**
     * Passes the first argument on as the JQL string; any further arguments are ignored.
     */
    private List<Issue> searchByArgs(User user, List<String> argList, Long[] projectIds) throws SearchException
    {
        return searchIssues(user, argList.get(0), projectIds);
    }

    /**
     * Reads the SOURCE side of epic-story links straight from issuelink, for links whose
     * DESTINATION is one of the given issue ids. SOURCE is taken as the epic. Any exception is
     * printed and passed on.
     */
    private List<Long> findLinkedEpicIds(User user, List<String> issueIds)
    {
        // Builds a quoted, comma-separated id list. i is the 1-based position, so a comma follows
        // every entry but the last. Example: ["10100", "10200"] gives '10100','10200'.
        StringBuffer issueIdsCommaSeparated = new StringBuffer("");
        int i = 1;
        for (String issueId : issueIds)
        {
            issueIdsCommaSeparated.append("'").append(issueId).append("'");
            if (i < issueIds.size())
            {
                issueIdsCommaSeparated.append(",");
            }
            i++;
        }
        final List<Long> output = new ArrayList<Long>();
        // With no issue there is no epic; most databases refuse "IN ()".
        if (issueIds.isEmpty())
        {
            return output;
        }
        Connection con = null;
        Statement statement = null;
        ResultSet rs = null;
        StringBuffer sql = new StringBuffer();

        try
        {
            // The factory supplies the datasource info, which gives the database type and schema
            // name; the connection comes from a second factory instance.
            DefaultOfBizConnectionFactory factory = new DefaultOfBizConnectionFactory();
            DatasourceInfo info = factory.getDatasourceInfo();
            con = new DefaultOfBizConnectionFactory().getConnection();
            // Scroll-insensitive so that rs.first() can be called on the result set below.
            statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            String schema = "";
            // Both table names are qualified only when the field type name is mssql. For example,
            // schema dbo gives dbo.issuelink and dbo.issuelinktype.
            if (dbTypeMssql.equals(info.getFieldTypeName()))
            {
                schema = info.getSchemaName() + ".";
            }

            // distinct keeps one row per epic even when several of the given issues link to it.
            // Example: issues 10100 and 10200, both linked from epic 10000, yield the single value
            // 10000.
            sql.append("select distinct SOURCE from " + schema + "issuelink where LINKTYPE IN " +
                    "(select ID from " + schema + "issuelinktype where pstyle ='" + epicStoryLinkType + "')" +
                    " and DESTINATION IN (" + issueIdsCommaSeparated.toString() + ");");


            // execute is followed by getResultSet to read the rows of the select.
            statement.execute(sql.toString());
            rs = statement.getResultSet();
            // rs.first() is false on an empty result, so the loop body never runs and the list
            // stays empty.
            for (boolean hasRow = rs.first(); hasRow; hasRow = rs.next())
            {
                // Column 1 is SOURCE, read as a long.
                output.add(rs.getLong(1));
            }

        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            throw new RuntimeException(exc);
        }
        finally
        {
            // Result set, statement and connection are closed in that order, each only if it was
            // opened. A failing close is printed and swallowed, so the later closes still run and
            // any exception from the try block is the one passed on.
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
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
            if (con != null)
            {
                try
                {
                    con.close();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return output;
    }


    /**
     * Parses the JQL as the given user. On a parse failure the errors are logged and an empty list
     * is returned instead of an exception, so getValues finds no epics and caches that empty
     * result.
     */
    private List<Issue> searchIssues(User user, String jqlQuery, Long[] projectIds) throws SearchException
    {
        SearchService.ParseResult parseResult = searchService.parseQuery(user, jqlQuery);
        if (parseResult.isValid())
        {
            // With no mapped projects, the parsed query runs unchanged.
            if (projectIds.length == 0)
            {
                SearchResults results = searchService.search(user, parseResult.getQuery(), PagerFilter.getUnlimitedFilter());
                return results.getIssues();
            }
            else
            {
                // Starts from the parsed query and adds AND project in the mapped ids, so only
                // issues from those projects are found.
                JqlQueryBuilder builder = JqlQueryBuilder.newBuilder(parseResult.getQuery());
                builder.where().and().project(projectIds);
                Query query = builder.buildQuery();
                SearchResults results = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
                return results.getIssues();
            }
        }
        else
        {
            logger.warn("Error parsing jqlQuery: " + parseResult.getErrors());
            return Collections.emptyList();
        }
    }

    /**
     * Licence, user permission and custom field are checked in that order, and the first failure
     * stops the rest. The argument count and the inner JQL are checked only when all three pass.
     */
    public MessageSet validate(User user, FunctionOperand operand, TerminalClause terminalClause)
    {
        MessageSet messageSet = new MessageSetImpl();

        if (!LicenseUtils.isValid())
        {
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        }
        else if (!Helper.isValidUser(user, getFunctionName(), activeObjects))
        {
            messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        }
        else if (!hasJqltCustomField())
        {
            messageSet.addErrorMessage("JQLT Custom field is not configured. Please check with your administrator.");
        }

        else
        {
            final List<String> argList = operand.getArgs();
            // The set is replaced here by the argument-count result. Nothing is lost, since
            // nothing was added to the earlier set on this branch.
            messageSet = validateNumberOfArgs(operand, 1);
            if (!messageSet.hasAnyErrors())
            {
                // The inner JQL is checked only after the argument count passed, so argList.get(0)
                // is reached only when an argument exists.
                validateJql(argList.get(0), user, messageSet);
            }
        }
        // add a warning about the projects restriction if the function is
        // restricted
        if (PropertyUtil.getDisableWarnings().equals("No")
                && PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects).size() > 0)
        {
            // This warning is added even when an error was recorded above. It appears only when
            // the disable-warnings setting is exactly No and at least one project is mapped to
            // this function.
            messageSet.addWarningMessage("This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");
        }

        return messageSet;
    }

    /**
     * Adds an error for an empty argument or one that does not parse. A parsed query also gets the
     * search service's own validation messages merged into the set.
     */
    private void validateJql(String argument, User user, MessageSet messages)
    {
        if (StringUtils.isEmpty(argument))
        {
            messages.addErrorMessage("Empty JQL Query in function: " + getFunctionName());
        }
        else
        {
            SearchService.ParseResult result = searchService.parseQuery(user, argument);
            if (!result.isValid())
            {
                messages.addErrorMessage("Invalid JQL Query in function: " + getFunctionName());
            }
            else
            {
                messages.addMessageSet(searchService.validateQuery(user, result.getQuery()));
            }
        }
    }


    /**
     * True when a custom field named jqltField exists; validate refuses to run the function
     * without it.
     */
    private boolean hasJqltCustomField()
    {
        return ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName("jqltField") != null;
    }

}
