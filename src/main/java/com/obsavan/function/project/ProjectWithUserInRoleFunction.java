/*
 * Implements a JQL function that returns the ids of projects in which a user holds a named project
 * role. The user is the searcher unless a second argument names another user. Candidate projects
 * are the function's mapped projects, or all projects when none are mapped. A project is kept only
 * if the user is in the role there and either the searcher may browse it or security is
 * overridden. validate checks the licence, caller access, argument count, role and user, while
 * getValues reuses or fills a cache keyed by searcher, operand and the security-override flag.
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
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ProjectWithUserInRoleFunction  extends AbstractJqlFunction 
{
    private final PermissionManager permissionManager;
    private final ProjectRoleManager projectRoleManager;
    private final ProjectManager projectManager;
    private final JQLCacheManager cacheManager;
    private final ActiveObjects activeObjects;

    public ProjectWithUserInRoleFunction(PermissionManager permissionManager, ProjectRoleManager projectRoleManager,ProjectManager projectManager, JQLCacheManager cacheManager, ActiveObjects activeObjects) {
        this.permissionManager = permissionManager;
        this.projectRoleManager = projectRoleManager;
        this.projectManager = projectManager;
        this.cacheManager = cacheManager;
        this.activeObjects = activeObjects;
    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.PROJECT;
    }

    /**
     * Returns the minimum number of expected arguments for this function.
     * This is 1 since this function accepts either 1 or 2 arguments.
     *
     * @return the minimum number of arguments for the function
     */
    public int getMinimumNumberOfExpectedArguments()
    {
        return 1;  //This function accepts a role name and an optional user name
    }

    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause clause)
    {

        final List<QueryLiteral> queryLiterals = new LinkedList<QueryLiteral>();
       
        // Without a valid licence the empty list is returned and nothing is cached.
        if(LicenseUtils.isValid())
		{
			//check if values are there in cache
			JQLCacheKey cacheKey= new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());	
			List<QueryLiteral> cachedValues = (List) cacheManager.getElementFromCache(cacheKey, getFunctionName(),activeObjects);
			// A stored entry is used only when caching is enabled for this function; otherwise the
			// result is recomputed and stored again.
			if(Helper.lookInCache(getFunctionName(),activeObjects) && cachedValues != null)
			{
				queryLiterals.addAll(cachedValues);
	    	}
	        else //not there in cache - so query and put the values in cache
	        {
	        
	            User user = queryCreationContext.getUser();
	            // With two arguments the second is a user name that replaces the searcher for the
	            // role test only; the browse check below still uses the searcher.
	            if(operand.getArgs().size()==2)
	            {
	            	String userName = operand.getArgs().get(1);
	            	user = UserUtils.getUser(userName);
	            	
	            }
	            
	            final String roleName = operand.getArgs().get(0);
	            final ProjectRole projectRole = projectRoleManager.getProjectRole(roleName);
	
	            
	            // An unknown role or user leaves the list empty, and that empty list is still
	            // cached below.
	            if (projectRole != null && user != null)
	            {
	            	List<Long> projectIds = PropertyUtil.getMappedProjectIds(getFunctionName(),activeObjects);
	            	List<Project> projects = new ArrayList<Project>();
	            	// No mapped project ids means the function is unrestricted, so every project
	            	// is considered.
	            	if(projectIds.size()==0)
	            	{
	            		projects = projectManager.getProjectObjects();
	            	}
	            	else
	            	{
	            		for (Long projectId : projectIds) {
	            			// A mapped project that has since been deleted is skipped.
	            			Project project = projectManager.getProjectObj(projectId);
	            			if (project != null)
	            				projects.add(project);
	            		}
	            	}
	            	for (Project project : projects)
	            	{
            			if(projectRoleManager.isUserInProjectRole(user, projectRole, project))
            			{
            				// The browse check is made for queryCreationContext.getUser(), not for
            				// the named user, so a project the searcher cannot browse is left out
            				// even when the named user holds the role there.
            				if((queryCreationContext.isSecurityOverriden() || permissionManager.hasPermission(Permissions.BROWSE, project, queryCreationContext.getUser())))
            		            queryLiterals.add(new QueryLiteral(operand, project.getId()));
	            		}
					}
	            }
	            cacheManager.addToCache(cacheKey, queryLiterals, getFunctionName(),activeObjects);	
	        }
		}
          return queryLiterals;
    }
    
    @Override
    public MessageSet validate(User user, FunctionOperand operand, TerminalClause terminalClause) {
        // The branches are exclusive: a licence error or an access error is reported alone, and
        // the arguments are checked only when both pass.
        MessageSet message = new MessageSetImpl();
        if(!LicenseUtils.isValid())
        {
            message.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        }
        else if(!Helper.isValidUser(user, getFunctionName(),activeObjects))
        {
        	message.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        }
        else
        {
            if(operand.getArgs().size()<1)
            	message.addErrorMessage("Minimum one argument required in " + getFunctionName());
            else
                if(operand.getArgs().size()>2)
                	message.addErrorMessage("Cannot have more than two arguments in " + getFunctionName());
                else if(operand.getArgs().size()==2)
                {
                	// With two arguments the role and the user are both checked, so both errors
                	// can be reported together.
                	validateProjectRole(message, operand.getArgs().get(0));
                	validateUser(message, operand.getArgs().get(1));
                }
                else if(operand.getArgs().size()==1)
                	validateProjectRole(message, operand.getArgs().get(0));
        }
        return message;
    }
    
	private void validateProjectRole(MessageSet message, String projectRoleName)
	{
        // Uses the same role-name lookup as getValues.
        final ProjectRole projectRole = projectRoleManager.getProjectRole(projectRoleName);
        if(projectRole==null)
        	message.addErrorMessage("Invalid Project Role in " + getFunctionName());
	}
	
	private void validateUser(MessageSet message, String userName)
	{
        if(!UserUtils.userExists(userName))
        	message.addErrorMessage("Invalid User:"+userName+" in " + getFunctionName());
	}
}
