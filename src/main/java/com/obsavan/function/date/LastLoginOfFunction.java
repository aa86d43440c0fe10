package com.obsavan.function.date;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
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

import java.util.LinkedList;
import java.util.List;

public class LastLoginOfFunction extends AbstractJqlFunction
{


    private final ActiveObjects activeObjects;
    private final JQLCacheManager cacheManager;
    private final LoginService loginService;

    /**
     * Constructor of the class
     *
     * @param activeObjects AO
     * @param cacheManager  cacheManager
     * @param loginService  loginService
     */
    public LastLoginOfFunction(final ActiveObjects activeObjects, final JQLCacheManager cacheManager, final LoginService loginService)
    {
        this.cacheManager = cacheManager;
        this.loginService = loginService;
        this.activeObjects = activeObjects;
    }

    /**
     * Called by the system. Returns the data type that this processor works with
     *
     * @return Date
     *         as we are working with dates
     */
    @Override
    public JiraDataType getDataType()
    {
        return JiraDataTypes.DATE;
    }


    @Override
    public int getMinimumNumberOfExpectedArguments()
    {
        return 1;
    }

    /**
     * Called by the system. When JQl executes lastLoginOf(string) function this method gets called.
     *
     * @param operand      FunctionOperand for the function
     * @param clause       TerminalClause for the function
     * @param queryCreationContext it also has info about the current user. 
     * @return List<QueryLiteral>
     */
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause clause)
    {
        final List<QueryLiteral> literals = new LinkedList<QueryLiteral>();

        if (LicenseUtils.isValid())
        {
            final JQLCacheKey key = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
            final List<QueryLiteral> items = (List<QueryLiteral>) cacheManager.getElementFromCache(key, getFunctionName(), activeObjects);
            if (Helper.lookInCache(getFunctionName(), activeObjects) && items != null)
            {
                //if caching is enabled, then load from cache
                literals.addAll(items);
            }
            else
            {
                //else look up the previous login time and add to cache
                User user = null;
                if (operand.getArgs().size() == 1)
                {
                    user = UserUtils.getUser(operand.getArgs().get(0));
                }
                if (user != null)
                {
                    Long previousLogin = loginService.getLoginInfo(user.getName()).getPreviousLoginTime();
                    if (previousLogin != null)
                    {
                        literals.add(new QueryLiteral(operand, previousLogin));
                    }
                }
                cacheManager.addToCache(key, literals, getFunctionName(), activeObjects);
            }
        }
        return literals;
    }

    /**
     * This method gets called by jira while trying to do validation of the function usage.
     * It will return messageset with any validation errors that it finds, if no errors are found,
     * the messageset is empty.
     * <p/>
     * It checks 3 things
     * 1. License
     * 2. Permission of the user to execute the function
     * 3. Invalid arguments for the function, like wrong username
     *
     * @param user
     * @param operand FunctionOperand
     * @param clause  TerminalClause
     * @return MessageSet MessageSet
     */
    @Override
    public MessageSet validate(User user, FunctionOperand operand, TerminalClause clause)
    {
        MessageSet messages = new MessageSetImpl();
        if (!LicenseUtils.isValid())
        {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        }
        else
        {
            //first check for permissions if user is not admin.
            if (!Helper.isValidUser(user, getFunctionName(), activeObjects))
            {
                messages.addErrorMessage("You do not have the permission to execute this function. " +
                        "Please contact the Administrator for details");
            }
            else
            {
                messages = validateNumberOfArgs(operand, 1);
                if (!messages.hasAnyErrors())
                {
                    String userName = operand.getArgs().get(0);
                    if (!UserUtils.userExists(userName))
                    {
                        messages.addErrorMessage("Invalid User:" + userName + " in " + getFunctionName());
                    }
                }
            }
        }
        return messages;
    }

}
