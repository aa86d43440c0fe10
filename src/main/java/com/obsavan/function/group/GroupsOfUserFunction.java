package com.obsavan.function.group;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class GroupsOfUserFunction extends AbstractJqlFunction
{
    private final JQLCacheManager cacheManager;
    private final GroupManager groupManager;
    private final ActiveObjects activeObjects;

    /**
     * Constructor
     *
     * @param cacheManager
     * @param groupManager
     * @param activeObjects
     */
    public GroupsOfUserFunction(JQLCacheManager cacheManager, GroupManager groupManager, final ActiveObjects activeObjects)
    {
        super();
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
        return JiraDataTypes.GROUP;
    }

    /**
     * 0 args expected
     *
     * @return 0 args expected
     */
    @Override
    public int getMinimumNumberOfExpectedArguments()
    {
        return 0;
    }

    /**
     * Returns the groups of the given user, or of the current user if no argument is passed
     *
     * @param operand FunctionOperand
     * @param clause  TerminalClause
     * @return List<QueryLiteral> List
     */
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause clause)
    {
        final List<QueryLiteral> groups = new LinkedList<QueryLiteral>();

        if (LicenseUtils.isValid())
        {
            JQLCacheKey key = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
            List<QueryLiteral> literals = (List<QueryLiteral>) cacheManager.getElementFromCache(key, getFunctionName(), activeObjects);
            if (Helper.lookInCache(getFunctionName(), activeObjects) && literals != null)
            {
                groups.addAll(literals);
            }
            else
            {
                Collection<String> groupNames = new ArrayList<String>();
                User user = null;
                if (operand.getArgs().size() == 1)
                {
                    user = UserUtils.getUser(operand.getArgs().get(0));
                }
                else
                {
                    user = queryCreationContext.getUser();
                }

                if (user != null)
                {
                    groupNames = groupManager.getGroupNamesForUser(user);
                    for (String group : groupNames)
                    {
                        groups.add(new QueryLiteral(operand, group));
                    }
                    cacheManager.addToCache(key, groups, getFunctionName(), activeObjects);
                }
            }
        }

        return groups;
    }


    /**
     * This method is called by the JIRA API to validate the number of arguments are right for this function,
     * it is defined in the atlassian-plugin.xml as minArgs attribute, expected number of arguments is 0.
     *
     * @param operand FunctionOperand
     * @param clause  TerminalClause
     * @return Returns the set of Error messages
     */
    @Override
    public MessageSet validate(User loginUser, FunctionOperand operand, TerminalClause clause)
    {
        MessageSet messages = new MessageSetImpl();
        if (!LicenseUtils.isValid())
        {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        }
        else
        {
            //first check for permissions if user is not admin.
            if (!Helper.isValidUser(loginUser, getFunctionName(), activeObjects))
            {
                messages.addErrorMessage("You do not have the permission to execute this function. " +
                        "Please contact the Administrator for details");
            }
            else if (operand.getArgs().size() > 1)
            {
                messages.addErrorMessage("Cannot have more than one argument in " + getFunctionName());
            }
            else if (operand.getArgs().size() == 1)
            {
                String userName = operand.getArgs().get(0);
                if (!UserUtils.userExists(userName))
                {
                    messages.addErrorMessage("Invalid User:" + userName + " in " + getFunctionName());
                }
            }
        }

        return messages;
    }

}
