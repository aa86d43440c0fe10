/*
 * Implements a JQL function over issues whose result is the ids of issues found by a search
 * against the jqltField custom field, built from an optional subtask type and an optional subtask
 * count. getValues returns nothing without a valid license or when the subtasks option is off.
 * Otherwise it reads a cache keyed by user, operand and security override, and on a miss turns the
 * arguments into JQL through searchSubtasks, limits it to the projects mapped for the function,
 * runs it and caches the resulting literals. validate reports the first failing precondition or
 * the argument errors, then may add a project restriction warning.
 */
package com.obsavan.function.subtasks;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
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
import com.opensymphony.util.TextUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class HasSubtasksFunction extends AbstractJqlFunction {
    /**
     * Supplies the jira.option.allowsubtasks flag, which both getValues and validate read.
     */
    private final ApplicationProperties applicationProperties;
    /**
     * Source of all issue types, which checkSubtaskType scans to match a subtask type name.
     */
    private final ConstantsManager constantsManager;
    private final SearchService searchService;
    private final JqlQueryParser queryParser;
    private final JQLCacheManager cacheManager;
    /**
     * Passed with the function name to the cache calls, Helper.lookInCache, Helper.isValidUser and
     * PropertyUtil.getMappedProjectIds, so cache use, permission and project mapping are set per
     * function.
     */
    private final ActiveObjects activeObjects;

    private static final Logger logger = Logger.getLogger(HasSubtasksFunction.class);

    public HasSubtasksFunction(ConstantsManager constantsManager, JQLCacheManager cacheManager,
                               ApplicationProperties applicationProperties,
                               ActiveObjects activeObjects, JqlQueryParser queryParser,
                               SearchService searchService) {
        this.constantsManager = constantsManager;
        this.cacheManager = cacheManager;
        this.applicationProperties = applicationProperties;
        this.searchService = searchService;
        this.queryParser = queryParser;
        this.activeObjects = activeObjects;
    }


    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    /**
     * Zero allows a call with no arguments, which getValues runs as the plain query jqltField =
     * subtasks; validate caps the count at two.
     */
    public int getMinimumNumberOfExpectedArguments() {
        return 0;
    }

    public List getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand,
                          TerminalClause terminalClause) {
        List returnlist = new LinkedList();
        boolean isValidLicense = LicenseUtils.isValid();
        //If there is no valid license then return
        if (!isValidLicense) {
            return returnlist;
        }
        // When the subtasks option is off, the empty list is returned without reading or writing
        // the cache.
        boolean isSubTasksEnabled = applicationProperties.getOption("jira.option.allowsubtasks");
        if (isSubTasksEnabled) {
            // The key is built from the searching user, the operand with its arguments and the
            // security override flag.
            JQLCacheKey key = new JQLCacheKey(queryCreationContext.getUser(), functionOperand,
                    queryCreationContext.isSecurityOverriden());
            // The cache is read before the lookInCache setting is checked; a cached list is only
            // used when that setting is on.
            List cachedList = (List) cacheManager.getElementFromCache(key, getFunctionName(), activeObjects);
            // A search runs when cache lookup is off for this function or nothing is cached; the
            // result is written back to the cache in both cases.
            if (!Helper.lookInCache(getFunctionName(), activeObjects) || cachedList == null) {
                // Argument forms: none, or more than two, leave both filters null; one positive
                // integer such as "3" becomes the count, and any other single value, such as
                // "Sub-task" or "0", becomes the type; two values are read as type then count,
                // with the count not checked here.
                List args = functionOperand.getArgs();
                User user = queryCreationContext.getUser();
                String subtaskType = null;
                String countNumber = null;
                //If there is no value passed as argument then search for all issues having one or more subtasks
                if (args.size() == 1) {
                    //This Check if the value passed is number or string. If it is a number then it is a
                    //count of subtasks else it is interpreted as IssueType
                    if (isPositiveNumber((String) args.get(0))) {
                        countNumber = (String) args.get(0);
                    } else {
                        subtaskType = (String) args.get(0);
                    }
                } else if (args.size() == 2) {
                    subtaskType = (String) args.get(0);
                    countNumber = (String) args.get(1);
                }
                // An empty list means no project restriction; otherwise searchSubtasks appends a
                // project in clause with these ids.
                List mappedProjectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);

                try {
                    //Search issues having subtasks
                    List issueList = searchSubtasks(subtaskType, countNumber, mappedProjectIds, user);

                    //Create a query literal with the obtained issues
                    Iterator iterator = issueList.iterator();
                    // Each matched issue becomes a literal holding its id, in the order the search
                    // returned them.
                    while (iterator.hasNext()) {
                        Issue issue = (Issue) iterator.next();
                        returnlist.add(new QueryLiteral(functionOperand, issue.getId()));
                    }
                    // Only a completed search is cached. Either exception is passed on, nothing is
                    // stored, and the next call searches again.
                    cacheManager.addToCache(key, returnlist, getFunctionName(), activeObjects);
                } catch (SearchException e) {
                    // Logged and rethrown unchecked because getValues declares no checked
                    // exceptions; the partly filled list is discarded.
                    logger.error("Error during search:" + e.getMessage(), e);
                    throw new RuntimeException(e);
                } catch (JqlParseException e) {
                    logger.error("Error parsing JQL Query:" + e.getMessage(), e);
                    throw new RuntimeException(e);
                }
            } else {
                if (cachedList != null) {
                    returnlist.addAll(cachedList);
                }
            }
        }
        return returnlist;
    }

    /**
     * This method searches issues with subtasks of passed {@code subtaskType}
     * in the passed projects
     */
    private List searchSubtasks(String subtaskType, String countNumber, List mappedProjectIds, User user)
            throws SearchException, JqlParseException {
        // The four branches cover every combination of the two optional filters, e.g. type
        // "Sub-task" with count "2" gives jqltField = "subtasksSub-task" AND jqltField =
        // subtasks2, and no filters give jqltField = subtasks.
        StringBuffer jqlQuery = new StringBuffer("");
        //Building the jql Query with subtask type and count of subtasks
        if (subtaskType == null && countNumber == null) {
            jqlQuery.append("jqltField = subtasks");
        } else if (subtaskType != null && countNumber == null) {
            // The type is quoted because issue type names may contain spaces; counts are appended
            // unquoted.
            jqlQuery.append("jqltField = \"subtasks").append(subtaskType).append("\"");
        } else if (subtaskType == null && countNumber != null) {
            jqlQuery.append("jqltField = subtasks").append(countNumber);
        } else if (subtaskType != null && countNumber != null) {
            jqlQuery.append("jqltField = \"subtasks").append(subtaskType).append("\"").append(" AND jqltField = subtasks").append(countNumber);
        }

        // Mapped ids 10000 and 10001 give the suffix AND project in (10000,10001); a comma goes
        // between ids only, never after the last.
        int projectsSize = mappedProjectIds.size();
        //updating the jql query with the project ids
        if (projectsSize > 0) {
            jqlQuery.append(" AND project in (");
            for (int i = 0; i < projectsSize; i++) {
                jqlQuery.append(mappedProjectIds.get(i));
                if (i != projectsSize - 1) {
                    jqlQuery.append(",");
                }
            }
            jqlQuery.append(")");
        }
        // Text that does not form valid JQL makes parseQuery throw JqlParseException, which
        // getValues logs and rethrows.
        Query query = queryParser.parseQuery(jqlQuery.toString());
        // The unlimited pager filter returns all matches rather than one page, since every id must
        // become a literal.
        SearchResults searchResults = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
        return searchResults.getIssues();
    }

    /**
     * This method validates the arguments passed to the function.
     */
    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause clause) {
        MessageSet messageSet = new MessageSetImpl();
        //A failed check skips the remaining checks, the warnings are still populated
        if (!LicenseUtils.isValid()) {
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if (!Helper.isValidUser(user, getFunctionName(), activeObjects)) {
            messageSet.addErrorMessage("You do not have the permission to execute this " +
                    "function. Please contact the Administrator for details");
        } else if (!applicationProperties.getOption("jira.option.allowsubtasks")) {
            messageSet.addErrorMessage("Subtasks are not enabled!");
        } else if (!isCustomFieldConfigured()) {
            messageSet.addErrorMessage("JQLT Custom field is not configured. Please check with your administrator.");
        } else {
            //Validate Passed arguments
            List values = functionOperand.getArgs();

            // More than two arguments is an error here, while getValues would ignore them and run
            // the unfiltered query.
            if (values.size() > 2) {
                messageSet.addErrorMessage("Cannot have more than 2 arguments for " + getFunctionName());
            } else if (values.size() == 1) {
                //This Check if the value passed is number or string. If it is a number then it is a
                //count of subtasks else it is interpreted as IssueType
                if (!isPositiveNumber((String) values.get(0))) {
                    // A single value that is not a positive integer is taken as a type, so "0" or
                    // "-2" is checked as a type name and rejected unless a subtask type has that
                    // exact name.
                    String subtaskType = (String) values.get(0);
                    // An unset value is reported as a missing type before any type lookup.
                    if (TextUtils.stringSet(subtaskType)) {
                        checkSubtaskType(subtaskType, messageSet);
                    } else {
                        messageSet.addErrorMessage("Subtask Type not given in " + getFunctionName());
                    }
                }
            } else if (values.size() == 2) {
                // With two arguments both are checked, so one call can report an invalid count and
                // an invalid type together.
                if (!isPositiveNumber((String) values.get(1))) {
                    messageSet.addErrorMessage("Invalid Count " + (String) values.get(1) + " in " + getFunctionName());
                }
                String subtaskType = (String) values.get(0);
                if (TextUtils.stringSet(subtaskType)) {
                    checkSubtaskType(subtaskType, messageSet);
                } else {
                    messageSet.addErrorMessage("Subtask Type not given in " + getFunctionName());
                }
            }
        }
        // Warnings are considered whatever the checks above found, and only when the
        // disable-warnings setting is exactly "No".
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

    /**
     * This method checks if the passed {@code value} is a positive number or not
     */
    private boolean isPositiveNumber(String value) {
        try {
            // Examples: "3" and "007" give true; "0", "-1", "abc", null and "3000000000", which
            // overflows int, give false.
            return Integer.parseInt(value) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * This method checks if the passed issue type is a valid subtask issue type or not
     */
    private void checkSubtaskType(String subtaskType, MessageSet messageSet) {
        Collection issueTypes = constantsManager.getAllIssueTypeObjects();

        boolean isValidSubtaskType = false;
        Iterator iterator = issueTypes.iterator();
        while (iterator.hasNext()) {
            IssueType issueType = (IssueType) iterator.next();
            // Only subtask issue types count, and the name must match exactly including case, so a
            // standard type name is rejected.
            if (issueType.isSubTask()) {
                if (issueType.getName().equals(subtaskType)) {
                    isValidSubtaskType = true;
                    break;
                }
            }
        }
        if (!isValidSubtaskType) {
            messageSet.addErrorMessage("Invalid Subtask Type given in " + getFunctionName());
        }
    }

    /*
     * This method checks if the jqltField custom field is configured
     */
    private boolean isCustomFieldConfigured() {
        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        // The field is found by name alone, so any custom field named jqltField passes this check.
        CustomField jqltField = customFieldManager.getCustomFieldObjectByName("jqltField");
        if (jqltField != null) {
            return true;
        }
        return false;
    }
}
