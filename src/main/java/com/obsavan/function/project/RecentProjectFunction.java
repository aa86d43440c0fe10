/*
 * Implements a JQL function without arguments that returns the ids of projects in the searcher's
 * recent project history. getValues reads the history without permission checks and turns each
 * entry id into a project id. It drops entries whose project no longer exists or, when projects
 * are mapped to this function, lies outside that mapping, and it keeps the history's order.
 * Results are cached per searcher, operand and security-override flag. validate stops at the first
 * licence, caller-access or argument-count failure.
 */
package com.obsavan.function.project;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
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

/**
 * Returns the projects in the user's recent project history
 *
 */
public class RecentProjectFunction extends AbstractJqlFunction
{
    private static final Logger log = Logger.getLogger(RecentProjectFunction.class);
    private final UserProjectHistoryManager userProjectHistoryManager;
    private final ProjectManager projectManager;
    private final JQLCacheManager cacheManager;
    private final ActiveObjects activeObjects;

    public RecentProjectFunction(final UserProjectHistoryManager manager, ProjectManager projectManager, JQLCacheManager cacheManager, ActiveObjects activeObjects)
    {
        this.userProjectHistoryManager = manager;
        this.projectManager = projectManager;
        this.cacheManager = cacheManager;
        this.activeObjects = activeObjects;
    }

    @Override
    public JiraDataType getDataType()
    {
        return JiraDataTypes.PROJECT;
    }

    /**
     * Returns the minimum number of expected arguments for this function. This is 0 since this function will accept no arguments.
     *
     * @return 0
     */
    public int getMinimumNumberOfExpectedArguments()
    {
        return 0;  //No Arguments needed since we use function without any arguments.
    }

    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause clause)
    {
        final List<QueryLiteral> queryLiterals = new LinkedList<QueryLiteral>();

	// Without a valid licence an empty list is returned and nothing is cached.
	if(LicenseUtils.isValid())
	{
		//check if values are there in cache
	        JQLCacheKey cacheKey= new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
        		List cachedValues = (List) cacheManager.getElementFromCache(cacheKey, getFunctionName(),activeObjects);
		        // The stored entry is used only when caching is enabled for this function;
		        // otherwise the history is read again and the result stored anew.
		        if(Helper.lookInCache(getFunctionName(),activeObjects) && cachedValues != null)
			{
				queryLiterals.addAll(cachedValues);
		    	}
		        else //not there in cache - so query and put the values in cache
		        {
	
		                // The literals keep the order of this list.
		                List<UserHistoryItem> projectHistoryList = userProjectHistoryManager.getProjectHistoryWithoutPermissionChecks(queryCreationContext.getUser());
		                // An empty mapping allows every project; otherwise only the listed ids
		                // pass.
		                List<Long> mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(),activeObjects);
		
		                for (final UserHistoryItem projectHistory : projectHistoryList)
		                {
		                    //Get the project from the entityId.
		                    final String entityId = projectHistory.getEntityId();
		                    try
		                    {
		                        // Entity ids are strings; one that is not a number, such as "abc",
		                        // throws here and is logged and skipped without stopping the loop.
		                        Long projectId = new Long(entityId);
		                        Project project = projectManager.getProjectObj(projectId);
		
		                        // A history entry for a project that no longer exists resolves to
		                        // null and is skipped.
		                        if (project != null)
		                        {
		                        	if(mappedProjects.size()==0)
		                        		queryLiterals.add(new QueryLiteral(operand, projectId));
		                        	else if(mappedProjects.contains(projectId))
		                        		queryLiterals.add(new QueryLiteral(operand, projectId));
		                        }
		                    }
		                    catch (NumberFormatException e)
		                    {
		                        log.warn(String.format("User history returned a non numeric project ID '%s'.", entityId));
		                    }
		                }

                // The list is cached even when empty, for example when the user has no project
                // history.
                cacheManager.addToCache(cacheKey, queryLiterals, getFunctionName(),activeObjects);
	        }
	 }
         return queryLiterals;
    }

    @Override
    public MessageSet validate(final User user, final FunctionOperand operand, final TerminalClause terminalClause)
    {
         // Each failed check returns at once, so only the first failure is reported.
         if(!LicenseUtils.isValid())
        {
        	MessageSet message = new MessageSetImpl();
            message.addErrorMessage("No Valid license installed for JQL Tricks plugin");
            return message;
        }
        if(!Helper.isValidUser(user, getFunctionName(),activeObjects))
        {
        	MessageSet message = new MessageSetImpl();
        	message.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        	return message;
        }
        // AbstractJqlFunction's validateNumberOfArgs reports an error unless the operand has
        // exactly zero arguments.
        return validateNumberOfArgs(operand, 0);
    }
}
