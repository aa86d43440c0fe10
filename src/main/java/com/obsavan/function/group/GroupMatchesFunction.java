/*
 * Supplies a JQL function that takes one regular-expression argument and returns the names of all
 * groups whose whole name matches it. getValues serves a cached list when caching is on for this
 * function name and an entry exists for the user, operand and security-override flag. Otherwise it
 * scans every group and caches the result, even when it is empty. validate and getValues apply the
 * same pattern rules: at least four characters and no leading '*'.
 */
package com.obsavan.function.group;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class GroupMatchesFunction extends AbstractJqlFunction
{
    private final JQLCacheManager cacheManager;
    private final GroupManager groupManager;
    private final ActiveObjects activeObjects;

    public GroupMatchesFunction(JQLCacheManager cacheManager, GroupManager groupManager, final ActiveObjects activeObjects)
    {
        this.cacheManager = cacheManager;
        this.groupManager = groupManager;
        this.activeObjects = activeObjects;
    }

    /**
     * @return group
     */
    @Override
    public JiraDataType getDataType()
    {
        // Declaring GROUP means the string literals built in getValues are read as group names.
        return JiraDataTypes.GROUP;
    }

    /**
     * 1 arg expected
     *
     * @return 1 arg expected
     */
    @Override
    public int getMinimumNumberOfExpectedArguments()
    {
        // validate demands exactly one argument, so one is the only count that passes.
        return 1;
    }

    /**
     * 
     * @param operand FunctionOperand
     * @param clause TerminalClause
     * @return List<QueryLiteral> List
     */
    @Override
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause clause)
    {
        List<QueryLiteral> groups = new LinkedList<QueryLiteral>();
        // Without a license, the empty list is returned and nothing is cached.
        if (LicenseUtils.isValid())
        {
            // No permission filter is applied to groups, yet the key still contains the user, so
            // each user gets a separate cache entry for the same pattern.
            JQLCacheKey key = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
            List<QueryLiteral> literals = (List<QueryLiteral>) cacheManager.getElementFromCache(key, getFunctionName(), activeObjects);
            if (Helper.lookInCache(getFunctionName(), activeObjects) && literals != null)
            {
                groups.addAll(literals);
            }
            else
            {
                List<String> argVals = operand.getArgs();
                // Any other argument count returns an empty list, and that list is still cached
                // below.
                if (argVals.size() == 1)
                {
                    String pattern = argVals.get(0);
                    // Mirrors validate, so getValues never matches with a pattern that validate
                    // rejects for length or a leading '*'. For example, "dev" (three characters)
                    // and "*dev" both yield no groups.
                    if (TextUtils.stringSet(pattern) && pattern.length() > 3 && !pattern.startsWith("*"))
                    {
                        List<String> matchingGroups = new ArrayList<String>();
                        Collection<Group> allGroups = groupManager.getAllGroups();
                        for (Group group : allGroups)
                        {
                            // Whole-name match, so "jira-.*" accepts "jira-users" but not
                            // "old-jira-users".
                            if (group.getName().matches(pattern))
                            {
                                matchingGroups.add(group.getName());
                            }
                        }

                        for (String group : matchingGroups)
                        {
                            // The literals carry group names, not ids.
                            groups.add(new QueryLiteral(operand, group));
                        }
                    }
                }
                // Reached on every uncached path, including empty results.
                cacheManager.addToCache(key, groups, getFunctionName(), activeObjects);
            }
        }
        return groups;
    }

    /**
     * This method is called by the JIRA API to validate the number of arguments are right for this function,
     * expected number of arguments is 1.
     *
     * @param operand FunctionOperand
     * @param clause  TerminalClause
     * @return Returns the set of Error messages
     */
    @Override
    public MessageSet validate(User loginUser, FunctionOperand operand, TerminalClause clause)
    {
        // Checks run in order with early returns, so only the first failing rule is reported.
        if (!LicenseUtils.isValid())
        {
            MessageSet messages = new MessageSetImpl();
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
            return messages;
        }

        if (!Helper.isValidUser(loginUser, getFunctionName(), activeObjects))
        {
            MessageSet messages = new MessageSetImpl();
            messages.addErrorMessage("You do not have the permission to execute this function. " +
                    "Please contact the Administrator for details");
            return messages;
        }
        MessageSet messages = validateNumberOfArgs(operand, 1);
        if (!messages.hasAnyErrors())
        {
            String pattern = operand.getArgs().get(0);

            // A null or empty pattern and one of three characters or fewer share this message, so
            // "abcd" is the shortest length accepted.
            if (!TextUtils.stringSet(pattern) || pattern.length() <= 3)
            {
                messages.addErrorMessage("The pattern in " + getFunctionName() + " should have atleast 4 characters");
            }
            else if (pattern.startsWith("*"))
            {
                // Caught before the general regex check, so the user gets the '.*' hint rather
                // than the generic invalid-regex message.
                messages.addErrorMessage("The regex pattern in " + getFunctionName() + " cannot start with '*'. Use '.*' instead.");
            }
            else if (!Helper.isValidRegex(pattern))
            {
                messages.addErrorMessage("The regex pattern in " + getFunctionName() + " is not a valid regular expression.");
            }
        }
        return messages;
    }

}
