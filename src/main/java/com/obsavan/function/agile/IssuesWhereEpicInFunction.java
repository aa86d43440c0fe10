/*
 * Implements a JQL function that returns the issues belonging to the epics found by an inner JQL
 * query. getValues runs the inner query limited to the epic issue type, and to the projects mapped
 * to this function name when any are mapped, then collects the epic keys. A second search on the
 * Epic Link field for those keys follows, and each issue it finds is returned as an id literal.
 * Results are cached under a key of user, operand and security-override flag and reused when
 * Helper.lookInCache allows it for this function. validate checks the licence, user permission,
 * the jqltField custom field, the argument count and the inner JQL.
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
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.util.I18nHelper;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class IssuesWhereEpicInFunction extends AbstractJqlFunction
{
    private static final Logger logger = Logger.getLogger(IssuesWhereEpicInFunction.class);

    private final SearchService searchService;
    private final JQLCacheManager cacheManager;
    private final ActiveObjects activeObjects;
    /**
     * Resolves the localised name of the epic issue type used in the type filter.
     */
    private final I18nHelper i18nHelper;

    public IssuesWhereEpicInFunction(SearchService searchService, JQLCacheManager cacheManager, ActiveObjects ao, I18nHelper i18nHelper)
    {
        this.searchService = searchService;
        this.cacheManager = cacheManager;
        this.activeObjects = ao;
        this.i18nHelper = i18nHelper;
    }

    public JiraDataType getDataType()
    {
        return JiraDataTypes.ISSUE;
    }

    /**
     * The one argument is the inner JQL that selects epics.
     */
    public int getMinimumNumberOfExpectedArguments()
    {
        return 1;
    }

    /**
     * Returns an empty list, without caching, when the licence is invalid or the first argument is
     * empty. Otherwise it returns one literal per issue found by the Epic Link search.
     */
    public List getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause)
    {
        final List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        if (LicenseUtils.isValid())
        {
            //add caching
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
            // The cached value is used only when Helper.lookInCache is true for this function and
            // an entry exists; otherwise both searches run and a fresh entry is stored.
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
                        // Mapped project ids are copied into an array; with none mapped, its
                        // length is 0 and the epic search is not narrowed. The restriction applies
                        // only to the epic search, not to the Epic Link search.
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
                        List<Issue> epics = searchWithEpicFilter(user, argList, projectIds);

                        List<String> epicKeys = new ArrayList<String>();

                        for (Issue epic : epics)
                        {
                            // Keys, not ids, are collected because the Epic Link clause is written
                            // with issue keys.
                            epicKeys.add(epic.getKey());
                        }
                        //search by epic-keys
                        List<Issue> issues = searchByEpicKeys(user, epicKeys);
                        for (Issue issue : issues)
                        {
                            literals.add(new QueryLiteral(operand, issue.getId()));
                        }
                        // The returned list is the one passed to the cache; an empty result is
                        // cached too.
                        cacheManager.addToCache(cacheKey, literals, getFunctionName(), activeObjects);
                    }
                }
                catch (SearchException e)
                {
                    // Either search can throw. Literals are added only after both succeed; a
                    // failure is passed on, so nothing is returned or cached.
                    logger.error("Error during search:" + e.getMessage(), e);
                    throw new RuntimeException(e);
                }
            }
        }
        return literals;
    }


    private List<Issue> searchWithEpicFilter(User user, List<String> argList, Long[] projectIds) throws SearchException
    {
        // Only the where part of the argument: an ORDER BY in it would not parse inside the
        // parentheses below.
        String origJql = Helper.getWhereJql(searchService, user, argList.get(0));
        // Example: if gh.issue.epic resolves to Epic, the filter is issuetype = Epic.
        String typeFilter = "issuetype = " + i18nHelper.getText("gh.issue.epic");

        // Example: the where part project = ABC gives (project = ABC) AND issuetype = Epic. An
        // empty where part leaves the type filter alone to select the epics.
        String newJql = (origJql.isEmpty() ? "" : "(" + origJql + ")" + " AND ") + typeFilter;

        // Only this search is narrowed to the mapped projects.
        return searchIssues(user, newJql, projectIds);

    }

    private List<Issue> searchByEpicKeys(User user, List<String> epicKeys) throws SearchException
    {
        // Keys are joined without quotes, with a comma between each pair; i is the 1-based
        // position. Example: [ABC-1, ABC-7] gives "Epic Link" in (ABC-1,ABC-7).
        StringBuffer epicKeysCommaSeparated = new StringBuffer("");
        int i = 1;
        for (String epicKey : epicKeys)
        {
            epicKeysCommaSeparated.append(epicKey);
            if (i < epicKeys.size())
            {
                epicKeysCommaSeparated.append(",");
            }
            i++;
        }

        String jql = "\"Epic Link\" in (" + epicKeysCommaSeparated.toString() + ")";
        // An empty project array means this search runs without the project restriction.
        return searchIssues(user, jql, new Long[0]);
    }

    /**
     * Parses the JQL as the given user. A parse failure is logged and yields an empty list rather
     * than an exception. When project ids are given, they are added to the parsed query with AND
     * project in.
     */
    private List<Issue> searchIssues(User user, String jqlQuery, Long[] projectIds) throws SearchException
    {
        SearchService.ParseResult parseResult = searchService.parseQuery(user, jqlQuery);
        if (parseResult.isValid())
        {
            if (projectIds.length == 0)
            {
                SearchResults results = searchService.search(user, parseResult.getQuery(), PagerFilter.getUnlimitedFilter());
                return results.getIssues();
            }
            else
            {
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
            // Replaces the set with the argument-count result; nothing was added to it earlier on
            // this branch.
            messageSet = validateNumberOfArgs(operand, 1);
            if (!messageSet.hasAnyErrors())
            {
                validateJql(argList.get(0), user, messageSet);
            }
        }
        // add a warning about the projects restriction if the function is
        // restricted
        if (PropertyUtil.getDisableWarnings().equals("No")
                && PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects).size() > 0)
        {
            // Added regardless of any error above, when the disable-warnings setting is exactly No
            // and this function has mapped projects.
            messageSet.addWarningMessage("This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");
        }

        return messageSet;
    }

    /**
     * Adds an error for an empty or unparseable argument. Otherwise the search service's own
     * validation messages are merged in.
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
     * True when a custom field named jqltField exists; without it, validate reports an error.
     */
    private boolean hasJqltCustomField()
    {
        return ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName("jqltField") != null;
    }


}
