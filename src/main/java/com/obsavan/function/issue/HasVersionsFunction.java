/*
 * Implements a JQL function that returns issue IDs from a version-based search, and only when the
 * license is valid and sub-tasks are enabled. getValues either reuses a list cached under the
 * user, operand and security-override flag, or reads up to two arguments as a version field and a
 * positive count. It passes them to searchIssues, which builds a JQL string limited to the mapped
 * projects and runs it, and then caches the resulting literals. validate checks, in order, the
 * license, user permission, sub-task option, the jqltField custom field and the argument shapes,
 * and adds a project-restriction warning separately from those errors.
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
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.fields.CustomField;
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

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class HasVersionsFunction extends AbstractJqlFunction {
    private static final Logger LOG = Logger.getLogger(HasVersionsFunction.class);

    /**
     * Shared cache of earlier results, looked up and filled under a JQLCacheKey together with this
     * function's name.
     */
    private final JQLCacheManager cacheManager;
    private final ApplicationProperties applicationProperties;
    private final ActiveObjects activeObjects;
    private final JqlQueryParser queryParser;
    private final SearchService searchService;
    private final CustomFieldManager customFieldManager;

    public HasVersionsFunction(final JQLCacheManager cacheManager, ApplicationProperties applicationProperties, ActiveObjects activeObjects, JqlQueryParser queryParser, SearchService searchService, CustomFieldManager customFieldManager) {
        this.cacheManager = cacheManager;
        this.applicationProperties = applicationProperties;
        this.searchService = searchService;
        this.queryParser = queryParser;
        this.activeObjects = activeObjects;
        this.customFieldManager = customFieldManager;
    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // Zero arguments is allowed; with none, getValues searches the fixVersion form with no
        // count.
        return 0;
    }

    @Override
    public List getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause) {
        // Stays empty, and is returned as is, when the license is invalid or sub-tasks are
        // disabled; no error is raised in either case.
        List results = new LinkedList();
        if (LicenseUtils.isValid()) {
            if (applicationProperties.getOption("jira.option.allowsubtasks")) {
                // The key holds the user, the operand with its arguments and the security-override
                // flag, so different users or argument lists get separate entries.
                JQLCacheKey key = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
                List elementFromCache = (List) this.cacheManager.getElementFromCache(key, getFunctionName(), activeObjects);
                // The cached list is used only when caching is enabled for this function name and
                // an entry exists; otherwise a fresh search runs and its result replaces the
                // entry.
                if (Helper.lookInCache(getFunctionName(), activeObjects) && elementFromCache != null) {
                    results.addAll(elementFromCache);
                } else {
                    String versionCount = null;
                    String versionField = null;
                    List args = operand.getArgs();
                    User user = queryCreationContext.getUser();

                    // A single argument is a count if it parses to an integer above zero, else it
                    // is taken as a field name; for example "3" sets versionCount and
                    // "affectedVersion" sets versionField, while "0" becomes a field name. With no
                    // arguments both stay null.
                    if (args.size() == 1) {
                        if (isPositiveCount((String) args.get(0))) {
                            versionCount = (String) args.get(0);
                        } else {
                            versionField = (String) args.get(0);
                        }
                    } else if (args.size() == 2) {
                        // With two arguments the first is always the field; a second that is not a
                        // positive integer is dropped, leaving versionCount null. More than two
                        // arguments leave both null.
                        if (isPositiveCount((String) args.get(1))) {
                            versionCount = (String) args.get(1);
                        }
                        versionField = (String) args.get(0);
                    }

                    // An empty list means no project restriction is added to the query.
                    final List mappedProjectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);

                    // On a search or parse failure the error is logged and passed on without
                    // caching, so the next call searches again.
                    try {
                        List issues = searchIssues(versionCount, versionField, mappedProjectIds, user);

                        for (Issue issue : (List<Issue>) issues) {
                            // Only the issue IDs are kept, each wrapped as a literal tied to this
                            // operand.
                            results.add(new QueryLiteral(operand, issue.getId()));
                        }
                        this.cacheManager.addToCache(key, results, getFunctionName(), activeObjects);
                    } catch (SearchException searchEx) {
                        LOG.error("Error during search:" + searchEx.getMessage(), searchEx);
                        throw new RuntimeException(searchEx);
                    } catch (JqlParseException parseEx) {
                        LOG.error("Error parsing JQL Query:" + parseEx.getMessage(), parseEx);
                        throw new RuntimeException(parseEx);
                    }
                }
            }
        }
        return results;
    }

    /**
     * Builds the JQL text from the field clause, the count appended directly after it and an
     * optional project filter, then parses it and runs it for the user. For example, field null,
     * count "2" and mapped IDs [10000, 10001] give "jqltField = versions2 AND project in
     * (10000,10001)".
     */
    private List searchIssues(String versionCount, String versionField, List mappedProjectIds, User user) throws SearchException, JqlParseException {
        StringBuffer jqlQuery = new StringBuffer("");

        // A null field, as with no arguments or a lone count, is treated the same as fixVersion.
        if (versionField == null || versionField.equals("fixVersion")) {
            jqlQuery.append("jqltField = versions");
        } else if (versionField.equals("affectedVersion")) {
            jqlQuery.append("jqltField = affects");
        } else {
            // Any other name is looked up as a custom field and its ID is appended after
            // "versions"; when no field has that name the clause is left out.
            CustomField versionFieldObject = this.customFieldManager.getCustomFieldObjectByName(versionField);
            if (versionFieldObject != null) {
                jqlQuery.append("jqltField = versions").append(versionFieldObject.getId());
            }
        }

        if (versionCount != null) {
            jqlQuery.append(versionCount);
        }

        int size = mappedProjectIds.size();
        if (size > 0) {
            jqlQuery.append(" AND project in (");

            // A comma goes between IDs but not after the last one.
            for (int i = 0; i < size; i++) {
                jqlQuery.append(mappedProjectIds.get(i));
                if (i != size - 1) {
                    jqlQuery.append(",");
                }
            }
            jqlQuery.append(")");
        }

        Query parsedQuery = queryParser.parseQuery(jqlQuery.toString());
        // The unlimited pager means every matching issue is loaded into one list.
        return searchService.search(user, parsedQuery, PagerFilter.getUnlimitedFilter()).getIssues();
    }

    @Override
    public MessageSet validate(User user, FunctionOperand operand, TerminalClause clause) {
        // The checks stop at the first failing precondition, so at most one of the license,
        // permission, sub-task and custom-field errors is reported, and arguments are checked only
        // when all of them pass.
        MessageSet messageSet = new MessageSetImpl();
        if (!LicenseUtils.isValid()) {
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if (!Helper.isValidUser(user, getFunctionName(), activeObjects)) {
            messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        }
        // Subtasks must be enabled
        else if (!applicationProperties.getOption("jira.option.allowsubtasks")) {
            messageSet.addErrorMessage("Subtasks are not enabled!");
        } else if (!isCustomFieldConfigured()) {
            messageSet.addErrorMessage("JQLT Custom field is not configured. Please check with your administrator.");
        } else {
            List args = operand.getArgs();
            if (args.size() > 2) {
                messageSet.addErrorMessage("Cannot have more than 2 arguments for " + getFunctionName());
            } else {
                if (args.size() == 1) {
                    // A single argument must be either a positive count or a known version field;
                    // anything else, such as "0" or an unknown name, is rejected.
                    if (!isPositiveCount((String) args.get(0)) && !isVersionField((String) args.get(0))) {
                        messageSet.addErrorMessage("Invalid argument " + (String) args.get(0) + " in " + getFunctionName() + ". Should be count or a version field.");
                    }
                } else if (args.size() == 2) {
                    // Both two-argument checks run, so a bad count and a bad field give two
                    // separate errors.
                    if (!isPositiveCount((String) args.get(1))) {
                        messageSet.addErrorMessage("Invalid Count " + (String) args.get(1) + " in " + getFunctionName());
                    }

                    if (!isVersionField((String) args.get(0))) {
                        messageSet.addErrorMessage("Invalid version field " + (String) args.get(0) + " in " + getFunctionName());
                    }
                }
            }
        }

        // The warning is added whenever warnings are enabled and projects are mapped, even if
        // errors were already recorded above.
        if (PropertyUtil.getDisableWarnings().equals("No")) {
            List mappedProjectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
            if (mappedProjectIds.size() > 0) {
                messageSet.addWarningMessage("This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");
            }
        }

        return messageSet;
    }

    private boolean isVersionField(String field) {
        // fixVersion and affectedVersion are accepted by name; other names must resolve to a
        // custom field whose type is VersionCFType.
        return field.equals("fixVersion") || field.equals("affectedVersion") || isVersionCustomField(field);
    }

    private boolean isVersionCustomField(String field) {
        CustomField customFieldObjectByName = customFieldManager.getCustomFieldObjectByName(field);
        return customFieldObjectByName != null && customFieldObjectByName.getCustomFieldType() instanceof VersionCFType;
    }

    /**
     * Non-numeric text, values outside the int range, zero and negative numbers all return false.
     */
    private boolean isPositiveCount(String arg) {
        try {
            return Integer.parseInt(arg) > 0;
        } catch (NumberFormatException nfEx) {
            return false;
        }
    }

    private boolean isCustomFieldConfigured() {
        // Looks the field up by name through the static component accessor rather than the
        // injected manager; only its existence is checked.
        return ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName("jqltField") != null;
    }
}
