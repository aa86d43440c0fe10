/*
 * Resolves a JQL version function to the ids of versions whose release date is after now. The
 * search can be limited to one project by passing its key as the single argument. The getValues
 * method loads every version, keeps those whose project the user may browse (or all when security
 * is overridden) and that the per-function project mapping admits, and then keeps the dated future
 * ones. The validate method checks the licence, the caller's right to use the function, that there
 * is at most one argument, and the project named by it. Results pass through JQLCacheManager under
 * a key made of the user, the operand and the security-override flag.
 */
package com.obsavan.function.version;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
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
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 *  This class implements function to get the due versions, i.e. versions with a release date in the future
 * </p><p>
 *  {@link #validate} checks for the validity of permissions and arguments passed.
 *  Then search for the versions in project is performed
 *
 * </p><p>
 *  This object also caches the versions in cache for performance gain
 * <p/>
 *
 */
public class DueVersionsFunction extends AbstractJqlFunction {
	/**
	 * Injected collaborators; versionManager supplies every version, and the other managers
	 * resolve projects and permissions.
	 */
	private final VersionManager versionManager;
    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;
    private final JQLCacheManager cacheManager;
    private final ActiveObjects activeObjects;

    public DueVersionsFunction(VersionManager versionManager,PermissionManager permissionManager,ProjectManager projectManager,
    		JQLCacheManager cacheManager, ActiveObjects activeObjects) {
        this.versionManager = versionManager;
        this.permissionManager=permissionManager;
        this.projectManager=projectManager;
        this.cacheManager=cacheManager;
        this.activeObjects=activeObjects;
    }
    
    public JiraDataType getDataType() {
        return JiraDataTypes.VERSION;  
    }

    /**
     * The project key is optional; validate rejects more than one argument.
     */
    public int getMinimumNumberOfExpectedArguments() {
        return 0;
    }

	/**
	 * Returns version-id literals, or an empty list when the licence is invalid.
	 */
	public List getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
		List<QueryLiteral> dueVersions=new LinkedList<QueryLiteral>();
		List<String> arguments=functionOperand.getArgs();

		if(LicenseUtils.isValid()) {
			// The key includes the user and the security-override flag, so the permission
			// filtering below is cached per user.
			JQLCacheKey jqlCacheKey=new JQLCacheKey(queryCreationContext.getUser(), functionOperand,queryCreationContext.isSecurityOverriden());
			List<QueryLiteral> queryLiterals=(List<QueryLiteral>) cacheManager.getElementFromCache(jqlCacheKey,getFunctionName(),activeObjects);

			//if caching is enabled and cache contains object
			if(Helper.lookInCache(getFunctionName(), activeObjects) && queryLiterals!=null) {
				dueVersions.addAll(queryLiterals);
			} else {
				
				// Every version is loaded even when one project is requested; the project filter
				// is applied in memory.
				Collection<Version> allVersions=versionManager.getAllVersions();
				List<Version> dueVersionsList=new ArrayList<Version>();
				// Read once and shared by every visibility check in this call.
				List<Long> mappedProjectIds=PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
				// Any argument count other than one scans versions from all projects.
				if(arguments.size()==1) {
					String projectKey=arguments.get(0);
					Project project=projectManager.getProjectObjByKey(projectKey);

					for(Version candidate:allVersions) {
						// Only versions belonging to the requested project are kept.
						if((candidate.getProjectObject()).equals(project)) {
							if(isVisibleVersion(queryCreationContext,candidate,mappedProjectIds)) {
								dueVersionsList.add(candidate);
							}
						}
					}
				} else {
					for(Version candidate:allVersions) {
						if(isVisibleVersion(queryCreationContext,candidate,mappedProjectIds)) {
							dueVersionsList.add(candidate);
						}
					}
				}
				// A single instant is used for the whole list; versions with no date, or a date
				// equal to now, are left out.
				Date now=new Date();
				for(Version candidate:dueVersionsList) {
					if(candidate.getReleaseDate()!=null) {
						if(candidate.getReleaseDate().after(now)) {
							// Each literal carries the version id, matching the VERSION data type.
							dueVersions.add(new QueryLiteral(functionOperand,candidate.getId()));
						}
					}
				}
				//put object into cache if caching is enabled
				cacheManager.addToCache(jqlCacheKey, dueVersions, getFunctionName(), activeObjects);
			}
		}
		// The cached and freshly built paths both return this list.
		return dueVersions;
	}

	/**
	 * A version is visible when its project is browsable or security is overridden, and the
	 * mapping is empty or lists that project.
	 */
	private boolean isVisibleVersion(QueryCreationContext queryCreationContext,Version candidate, List<Long> mappedProjectIds) {
		return (queryCreationContext.isSecurityOverriden() || permissionManager.hasPermission(Permissions.BROWSE, candidate.getProjectObject(), queryCreationContext.getUser())) 
			&& (mappedProjectIds.size()==0 || mappedProjectIds.contains(candidate.getProjectObject().getId()));
	}

	/**
	 * Only one branch of the chain reports, so at most one error is returned.
	 */
	public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
		List<String> arguments=functionOperand.getArgs();
		MessageSet messageSet=new MessageSetImpl();

		if(!LicenseUtils.isValid()) {
			messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		}
		else if(!Helper.isValidUser(user,getFunctionName(), activeObjects)) {
			messageSet.addErrorMessage("You do not have the permission to execute this function. " +
			"Please contact the Administrator for details");
		} else if(arguments!=null && arguments.size() > 1) {
			// Extra arguments are rejected before any project lookup.
			messageSet.addErrorMessage("No of arguments cannot be more than one for "+ getFunctionName());
		} else if(arguments.size()==1) {
			// A single argument is checked, in order, for an existing project, the BROWSE
			// permission, and membership in a non-empty mapping.
			String projectKey=functionOperand.getArgs().get(0);
			Project project=projectManager.getProjectObjByKey(projectKey);
			if(project==null) {
				messageSet.addErrorMessage("Invalid Project Key in "+ getFunctionName());
			} else if(!permissionManager.hasPermission(Permissions.BROWSE, project, user)) {
				messageSet.addErrorMessage("You don't have BROWSE permissions in project "+ projectKey+ " for "+ getFunctionName());
			} else {
				// The mapping is read only once the project is known to exist and be browsable.
				List<Long> mappedProjectIds=PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
				// an empty mapping allows every project
				if(mappedProjectIds.size()!=0 && !mappedProjectIds.contains(project.getId())) {
					messageSet.addErrorMessage("The Project "+ project + " is not configured to use JQL Tricks Plugin");
				}
			}
		}
		return messageSet;
	}

}
