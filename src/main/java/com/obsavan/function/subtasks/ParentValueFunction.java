/*
 * Implements a JQL function over issues that returns the subtasks of the issues matched by a JQL
 * string given as its only argument. getValues checks the license, reads a cache keyed by user,
 * operand and security override, and on a miss runs searchIssues on the where part of that JQL. It
 * then collects the subtasks of each non-subtask match, keeps those JqlIssueSupport returns for
 * the searcher, and caches the literals. validate checks license and user permission, then
 * requires exactly one non-empty, parseable and valid query, and may add a project restriction
 * warning.
 */
package com.obsavan.function.subtasks;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.search.SearchService.ParseResult;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.util.JqlIssueSupport;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ParentValueFunction extends AbstractJqlFunction {
    private final SearchService searchService;
    private final JQLCacheManager cacheManager;
    private final ActiveObjects activeObjects;
    private final JqlIssueSupport issueSupport;
    private static Logger logger = Logger.getLogger(ParentValueFunction.class);

    public ParentValueFunction(SearchService searchService, JQLCacheManager cacheManager,
                               ActiveObjects activeObjects,
                               JqlIssueSupport issueSupport) {
        this.searchService = searchService;
        this.cacheManager = cacheManager;
        this.activeObjects = activeObjects;
        this.issueSupport = issueSupport;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    public int getMinimumNumberOfExpectedArguments() {
        // The single argument is the JQL text; validate rejects any other count.
        return 1;
    }

    public List getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand,
                          TerminalClause terminalClause) {
        final List returnList = new LinkedList();
        boolean isValidLicense = LicenseUtils.isValid();
        //If there is no valid license then return
        if (!isValidLicense) {
            return returnList;
        }
        User searcher = queryCreationContext.getUser();
        JQLCacheKey key = new JQLCacheKey(searcher, functionOperand, queryCreationContext.isSecurityOverriden());
        List cachedList = (List) cacheManager.getElementFromCache(key, getFunctionName(), activeObjects);

        // A search runs when cache lookup is off for this function or nothing is cached; the
        // result is stored in either case.
        if (!Helper.lookInCache(getFunctionName(), activeObjects) || cachedList == null) {
            // With any other argument count nothing is searched or cached, and the empty list is
            // returned.
            if (functionOperand.getArgs().size() == 1) {
                String jqlQuery = functionOperand.getArgs().get(0);

                final List<Issue> subtasks = new ArrayList<Issue>();
                try {
                    //Get list of issues for the given query
                    List<Issue> matchedIssues = searchIssues(searcher, jqlQuery);

                    //Obtain the subtasks of the issues that are not subtasks themselves
                    Iterator<Issue> iterator = matchedIssues.iterator();
                    while (iterator.hasNext()) {
                        Issue issue = iterator.next();
                        // Matched subtasks add nothing, so a query matching only subtasks gives an
                        // empty result; two matched parents with three and two subtasks give five
                        // candidates.
                        if (!issue.isSubTask()) {
                            subtasks.addAll(issue.getSubTaskObjects());
                        }
                    }

                    iterator = subtasks.iterator();
                    while (iterator.hasNext()) {
                        Issue issue = iterator.next();
                        Long id = issue.getId();
                        // Subtasks are reached through their parents, not through the search, so
                        // each is checked here and only kept when getIssue returns it for the
                        // searcher.
                        if (issueSupport.getIssue(id, searcher) != null) {
                            returnList.add(new QueryLiteral(functionOperand, id));
                        }
                    }
                    //Add to cache
                    cacheManager.addToCache(key, returnList, getFunctionName(), activeObjects);
                } catch (SearchException e) {
                    // Rethrown unchecked because getValues declares no checked exceptions; nothing
                    // is cached for this call.
                    logger.error("Erro during search:" + e.getMessage(), e);
                    throw new RuntimeException(e);
                }
            }
        } else {
            if (cachedList != null) {
                returnList.addAll(cachedList);
            }
        }
        return returnList;
    }

    /**
     * This method returns the list of issues corresponding to the given jql query
     */
    private List<Issue> searchIssues(User searchUser, String jqlQuery) throws SearchException {
        // Only the where part of the query: the project restriction added below would not parse
        // after an ORDER BY.
        StringBuffer jql = new StringBuffer(Helper.getWhereJql(searchService, searchUser, jqlQuery));
        jql = Helper.getModifiedQuery(jql, getFunctionName(), activeObjects);

        String jqlFilter = jql.toString();
        // The rewritten query is parsed for the searcher; on failure the errors are logged and an
        // empty list is returned instead of an exception.
        ParseResult parseResult = searchService.parseQuery(searchUser, jqlFilter);
        if (parseResult.isValid()) {
            Query query = parseResult.getQuery();
            // Unlimited paging, so every matched issue is examined for subtasks.
            return searchService.search(searchUser, query, PagerFilter.getUnlimitedFilter()).getIssues();
        } else {
            logger.warn("Error parsing jqlQuery: " + parseResult.getErrors());
            return Collections.emptyList();
        }
    }

    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        MessageSet messageSet = new MessageSetImpl();
        //A failed check skips the remaining checks, the warnings are still populated
        if (!LicenseUtils.isValid()) {
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if (!Helper.isValidUser(user, getFunctionName(), activeObjects)) {
            messageSet.addErrorMessage("You do not have the permission to execute this " +
                    "function. Please contact the Administrator for details");
        } else {
            // The argument count result replaces the set created above; it holds an error for
            // anything other than exactly one argument.
            messageSet = validateNumberOfArgs(functionOperand, 1);
            if (!messageSet.hasAnyErrors()) {
                String jqlQuery = functionOperand.getArgs().get(0);
                // StringUtils.isEmpty catches null and the empty string; a value of only spaces
                // goes on to the parser.
                if (!StringUtils.isEmpty(jqlQuery)) {
                    ParseResult parseResult = searchService.parseQuery(user, jqlQuery);
                    if (!parseResult.isValid()) {
                        messageSet.addErrorMessage("Invalid JQL Query in function: " + getFunctionName());
                    } else {
                        // The search service's own validation result replaces the set, so its
                        // messages are what the caller sees for a query that parses.
                        messageSet = searchService.validateQuery(user, parseResult.getQuery());
                    }
                } else {
                    messageSet.addErrorMessage("Empty JQL Query in function: " + getFunctionName());
                }
            }
        }
        // Warnings go into whichever set is current, including one returned by validateQuery,
        // whatever errors it already holds.
        String disableWarnings = PropertyUtil.getDisableWarnings();
        //Populate Warning messages
        if (disableWarnings.equals("No")) {
            List mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
            if (mappedProjects.size() > 0) {
                messageSet.addWarningMessage("This function is restricted to selected projects. Please check " +
                        "with the administrators if you don't see the issues from desired projects");
            }
        }
        return messageSet;
    }
}
