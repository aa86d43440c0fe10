/*
 * Turns a JQL function call with two arguments, a project key and a project role name, into the
 * user names that are actors of that role in that project. The validate method runs its checks in
 * a fixed order: the licence, then the caller's right to use the function, then the argument
 * count, and finally the project key and the role. The getValues method returns an empty list when
 * the licence is invalid. Otherwise it looks for an earlier result in JQLCacheManager, and on a
 * miss it builds the list from ProjectRoleManager and hands it back to the cache.
 */
package com.obsavan.function.user;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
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
import java.util.Set;

/**
 * <p>
 *  This class implements function to get the users in given role and given project
 * </p><p>
 *  {@link #validate} checks for the validity of permissions and arguments passed.
 *  Then search for the users in the role and project is performed
 * </p><p>
 *  This object also caches the users in cache for performance gain
 * <p/>
 *
 */
public class UsersInRoleFunction extends AbstractJqlFunction {
	
	/**
	 * The managers are injected through the constructor; activeObjects is passed to the cache and
	 * Helper calls, which read settings per function name.
	 */
	private final ProjectManager projectManager;
	private final ProjectRoleManager projectRoleManager;
	private final JQLCacheManager cacheManager;
	private final ActiveObjects activeObjects;


	public UsersInRoleFunction(ProjectManager projectManager,ProjectRoleManager projectRoleManager,
			JQLCacheManager cacheManager, ActiveObjects activeObjects) {
		this.projectManager=projectManager;
		this.projectRoleManager=projectRoleManager;
		this.cacheManager=cacheManager;
		this.activeObjects=activeObjects;
	}
	
	public JiraDataType getDataType() {
		return JiraDataTypes.USER;
	}

	/**
	 * Both arguments are required; getValues only builds results when exactly two are given.
	 */
	public int getMinimumNumberOfExpectedArguments() {
		return 2;
	}

	/**
	 * Returns user-name literals, or an empty list when the licence is invalid, when there are not
	 * two arguments, or when the role or its actors cannot be found.
	 */
	public List getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
		List<QueryLiteral> usersInRole=new LinkedList<QueryLiteral>();

		if(LicenseUtils.isValid()) {
			// The key combines the querying user, the whole operand with its arguments, and the
			// security-override flag, so different users or arguments get separate entries.
			JQLCacheKey jqlCacheKey=new JQLCacheKey(queryCreationContext.getUser(), functionOperand,queryCreationContext.isSecurityOverriden());
			List<QueryLiteral> queryLiterals=(List<QueryLiteral>) cacheManager.getElementFromCache(jqlCacheKey,getFunctionName(),activeObjects);
			//if caching is enabled and cache contains object
			if(Helper.lookInCache(getFunctionName(), activeObjects) && queryLiterals!=null) {
				// Cached literals are copied into the new list, so the caller receives a list
				// object distinct from the one handed to the cache.
				usersInRole.addAll(queryLiterals);
			} else {
				// Any other argument count skips the lookup, and the empty list is still passed to
				// the cache.
				if(functionOperand.getArgs().size()==2) {
					String projectKey=functionOperand.getArgs().get(0);
					Project project=projectManager.getProjectObjByKey(projectKey);
					String roleName=functionOperand.getArgs().get(1);
					// The role is resolved by name alone; the project only matters when the actors
					// are fetched.
					ProjectRole projectRole=projectRoleManager.getProjectRole(roleName);

					if(projectRole!=null) {
						ProjectRoleActors projectRoleActors=projectRoleManager.getProjectRoleActors(projectRole, project);

						if(projectRoleActors!=null) {
							Set<User> users=projectRoleActors.getUsers();
							for(User user:users) {
								// Each literal carries the user's name as a string, matching the
								// USER data type.
								usersInRole.add(new QueryLiteral(functionOperand,user.getName()));
							}
						}
					}
				}
				//put object into cache if caching is enabled
				cacheManager.addToCache(jqlCacheKey, usersInRole, getFunctionName(), activeObjects);
			}
		}
		return usersInRole;
	}

	/**
	 * Only the first failing check reports; the argument values are examined only after the
	 * licence and user checks pass.
	 */
	public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
		if(!LicenseUtils.isValid()) {
			MessageSet messageSet = new MessageSetImpl();
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
            return  messageSet;
		}
		else if(!Helper.isValidUser(user,getFunctionName(), activeObjects)) {
			MessageSet messageSet = new MessageSetImpl();
	        messageSet.addErrorMessage("You do not have the permission to execute this function. " +
	                "Please contact the Administrator for details");
	        return messageSet;
		} else {
			// The count is checked before get(0) and get(1), so the indexing below cannot run past
			// a short argument list.
			MessageSet messageSet=validateNumberOfArgs(functionOperand, 2);

			if(!messageSet.hasAnyErrors()) {
				// Both checks run, so an invalid key and an invalid role are reported together.
				checkProjectKey(messageSet, functionOperand.getArgs().get(0));
				checkProjectRole(messageSet,functionOperand.getArgs().get(1));
			}
			return messageSet;
		}
	}
	private void checkProjectRole(MessageSet messageSet, String name) {
		ProjectRole projectRole=projectRoleManager.getProjectRole(name);
		if(projectRole==null) {
			messageSet.addErrorMessage("Invalid Project Role in "+ getFunctionName());
		}
	}

	private void checkProjectKey(MessageSet messageSet, String projectKey) {
		Project project=projectManager.getProjectObjByKey(projectKey);
		if(project==null) {
			messageSet.addErrorMessage("Invalid Project Key in "+ getFunctionName());
		}
	}

}
