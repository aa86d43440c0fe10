/*
 * Returns issues matched by a JQL query on the custom field jqltField, whose value is components,
 * or components followed by a positive count. The search is limited to the mapped projects when
 * any are set. getValues does nothing unless the licence is valid and the subtasks option is on.
 * It then reuses a cached list for the user and operand, or builds the query text in
 * searchIssuesByCount, parses and runs it as the querying user, and caches the issue literals.
 * validate reports a missing licence, missing permission, subtasks switched off, no custom field
 * named jqltField, more than one argument, or an argument that is not a positive integer.
 */
package com.obsavan.function.issue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.query.QueryCreationContext;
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

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class HasComponentsFunction extends AbstractJqlFunction {
    private static final Logger LOG = Logger.getLogger(HasComponentsFunction.class);

    private final JQLCacheManager cacheManager;

    /**
     * Read only for the subtasks option, which gates both getValues and validate.
     */
    private final ApplicationProperties applicationProperties;

    private final ActiveObjects activeObjects;

    /**
     * Turns the text built by searchIssuesByCount into a query.
     */
    private final JqlQueryParser queryParser;

    private final SearchService searchService;

    public HasComponentsFunction(final JQLCacheManager cacheManager, final ApplicationProperties applicationProperties, final ActiveObjects activeObjects, final JqlQueryParser queryParser,
            final SearchService searchService) {
        this.cacheManager = cacheManager;
        this.applicationProperties = applicationProperties;
        this.searchService = searchService;
        this.queryParser = queryParser;
        this.activeObjects = activeObjects;
    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // No argument is required; a single count is optional.
        return 0;
    }

    @Override
    public List getValues(final QueryCreationContext queryCreationContext, final FunctionOperand operand, final TerminalClause terminalClause) {
        List queryLiterals = new LinkedList();
        if (LicenseUtils.isValid()) {
            // also check for subtasks
            final boolean isSubtasksEnabled = applicationProperties.getOption("jira.option.allowsubtasks");
            // With subtasks off the method returns an empty list and caches nothing.
            if (isSubtasksEnabled) {
                final JQLCacheKey jqlCacheKey = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
                final List cachedLiterals = (List) cacheManager.getElementFromCache(jqlCacheKey, getFunctionName(), activeObjects);

                if (Helper.lookInCache(getFunctionName(), activeObjects) && cachedLiterals != null) {
                    queryLiterals.addAll(cachedLiterals);
                } else {
                    final List args = operand.getArgs();
                    final User user = queryCreationContext.getUser();
                    String countForArg = null;
                    // A count is used only when there is exactly one argument and it is a positive
                    // integer; otherwise the query uses plain components. For the argument 3 the
                    // text becomes jqltField = components3.
                    if (args.size() == 1 && isPositiveInteger((String) args.get(0))) {
                        countForArg = (String) args.get(0);
                    }

                    // When non-empty, these ids add a project in clause to the query.
                    final List mappedProjectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
                    try {
                        final List searchResults = searchIssuesByCount(countForArg, mappedProjectIds, user);
                        for (Iterator iterator = searchResults.iterator(); iterator.hasNext();) {
                            final Issue issue = (Issue) iterator.next();
                            queryLiterals.add(new QueryLiteral(operand, issue.getId()));
                        }
                        // The result is cached only after a successful search. Parse and search
                        // errors are passed on, uncached.
                        cacheManager.addToCache(jqlCacheKey, queryLiterals, getFunctionName(), activeObjects);

                    } catch (SearchException e) {
                        LOG.error("Error during search:" + e.getMessage(), e);
                        throw new RuntimeException(e);
                    } catch (JqlParseException e) {
                        LOG.error("Error parsing JQL Query:" + e.getMessage(), e);
                        throw new RuntimeException(e);
                    }
                }
            }

        }
        return queryLiterals;
    }

    private List searchIssuesByCount(String countForArg, List mappedProjectIds, User user) {

        // Builds JQL text. With count 2 and mapped projects [10, 20] it becomes jqltField =
        // components2 AND project in (10,20); with no count and no projects it is just jqltField =
        // components.
        StringBuffer query = new StringBuffer("");

        if (countForArg == null) {
            query.append("jqltField = components");
        } else {
            query.append("jqltField = components").append(countForArg);
        }

        int size = mappedProjectIds.size();

        if (size > 0) {
            query.append(" AND project in (");

            for (int i = 0; i < size; i++) {
                query.append(mappedProjectIds.get(i));

                // A comma follows every id except the last.
                if (i != size - 1) {
                    query.append(",");
                }
            }

            query.append(")");
        }
        // A JqlParseException from here reaches getValues, which logs it and rethrows it wrapped
        // in a RuntimeException.
        final Query finalQuery = queryParser.parseQuery(query.toString());

        // The unlimited pager filter returns every match rather than one page.
        return searchService.search(user, finalQuery, PagerFilter.getUnlimitedFilter()).getIssues();

    }

    @Override
    public MessageSet validate(final User user, final FunctionOperand operand, final TerminalClause terminalClause) {
        MessageSet messageSet = new MessageSetImpl();
        if (!LicenseUtils.isValid()) {
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else {
            // A permission failure is reported without returning early, so the project warning
            // below can still be added.
            if (!(Helper.isValidUser(user, getFunctionName(), activeObjects))) {
                messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            } else {
                // Subtasks are checked first, then the custom field, then the arguments; each
                // later check runs only if the earlier ones pass.
                final boolean isSubtasksEnabled = applicationProperties.getOption("jira.option.allowsubtasks");
                // first check for subtask
                if (!isSubtasksEnabled) {
                    messageSet.addErrorMessage("Subtasks are not enabled!");
                } else {
                    // also check if we have the customfield mapped and configured
                    if (!isCustomFieldConfigured()) {
                        messageSet.addErrorMessage("JQLT Custom field is not configured. Please check with your administrator.");
                    } else {
                        final List args = operand.getArgs();
                        if (args.size() > 1) {
                            messageSet.addErrorMessage("Cannot have more than 1 argument for " + getFunctionName());
                        } else {
                            if (args.size() == 1) {
                                // Zero, negative, non-numeric and out-of-range counts all fail
                                // here.
                                final boolean validCount = isPositiveInteger((String) args.get(0));
                                if (!validCount) {
                                    messageSet.addErrorMessage("Invalid Count " + ((String) args.get(0)) + " in " + getFunctionName());
                                }
                            }
                        }
                    }
                }
            }

        }
        if (PropertyUtil.getDisableWarnings().equals("No")) {
            List mappedProjectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);

            if (mappedProjectIds.size() > 0)
                messageSet
                        .addWarningMessage("This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");
        }

        return messageSet;
    }

    /**
     * Integer.parseInt throws NumberFormatException for text that is not a decimal int, including
     * values beyond the int range, so such text returns false, as does any number of zero or less.
     */
    private boolean isPositiveInteger(String value) {
        try {
            int num = Integer.parseInt(value);
            return (num > 0);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean isCustomFieldConfigured() {

        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();

        // Looks up the field by jqltField, the same exact name that the query text uses.
        if (customFieldManager.getCustomFieldObjectByName("jqltField") != null) {
            return true;
        }

        return false;
    }

}
