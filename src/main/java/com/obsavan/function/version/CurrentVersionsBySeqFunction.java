/*
 * Resolves a JQL version function to one upcoming version per visible project. An upcoming version
 * is one whose release date is after now, and the versions are ranked with VersionSeqComparator.
 * The arguments may be empty, an index, a project key, or a key with an index. The getValues
 * method turns them into a project list and an index. It then filters the projects by BROWSE
 * permission and by the project mapping for this function, and picks the version at that index in
 * each project through findFutureVersion. The validate method checks the licence, the caller, the
 * argument count, the project and the index, in that order. Results are cached under the user, the
 * operand and the security-override flag.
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
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.comparator.VersionSeqComparator;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * 	This class implements function to get the current versions of given project and
 * 	display the id of version.
 * </p><p>
 * 	{@link #validate} checks for the validity of permissions and arguments passed.
 * 	Then search for the versions in project is performed
 * </p><p>
 * 	This object also caches the versions in cache for performance gain
 * <p/>
 */
public class CurrentVersionsBySeqFunction extends AbstractJqlFunction {

	/**
	 * Injected collaborators; activeObjects feeds the per-function cache, user and project-mapping
	 * lookups.
	 */
	private final PermissionManager permissionManager;
	private final ProjectManager projectManager;
	private final JQLCacheManager cacheManager;
	private final ActiveObjects activeObjects;

	public CurrentVersionsBySeqFunction(PermissionManager permissionManager,
			ProjectManager projectManager, JQLCacheManager jqlCacheManager, ActiveObjects activeObjects) {
		this.permissionManager=permissionManager;
		this.projectManager=projectManager;
		this.cacheManager=jqlCacheManager;
		this.activeObjects=activeObjects;
	}

	public JiraDataType getDataType() {
		return JiraDataTypes.VERSION;
	}

	/**
	 * Accepted forms are (), (index), (projectKey) and (projectKey, index); validate rejects more
	 * than two arguments.
	 */
	public int getMinimumNumberOfExpectedArguments() {
		return 0;
	}

	/**
	 * Returns the ids of the chosen versions, at most one per visible project, or an empty list
	 * when the licence is invalid.
	 */
	public List getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
		List<QueryLiteral> versionIds=new LinkedList<QueryLiteral>();
		List<String> arguments=functionOperand.getArgs();

		if(LicenseUtils.isValid()) {
			// Users, argument lists and override states each get their own cache entry, so
			// permission filtering done for one user is not reused for another.
			JQLCacheKey jqlCacheKey=new JQLCacheKey(queryCreationContext.getUser(), functionOperand,queryCreationContext.isSecurityOverriden());
			List<QueryLiteral> queryLiterals=(List<QueryLiteral>) cacheManager.getElementFromCache(jqlCacheKey,getFunctionName(),activeObjects);

			//if caching is enabled and cache contains object
			if(Helper.lookInCache(getFunctionName(), activeObjects) && queryLiterals!=null) {
				versionIds.addAll(queryLiterals);
			} else {
				List<Project> projects=new ArrayList<Project>();
				int index=0;
				// With two arguments an unparsable index is ignored and stays 0, the
				// nearest-ranked upcoming version.
				if(arguments.size()==2) {
					String projectKey=arguments.get(0);
					projects.add(projectManager.getProjectObjByKey(projectKey));
					String indexStr=arguments.get(1);
					try {
						index=Integer.parseInt(indexStr);
					} catch (NumberFormatException e) {
						//do nothing
					}
				} else if(arguments.size()==1) {
					String argument=arguments.get(0);
					// A single numeric argument is an index over every project: "2" picks the
					// third ranked upcoming version in each project the user may browse.
					if(isInteger(argument)) {
						index=Integer.parseInt(argument);
						projects.addAll(projectManager.getProjectObjects());
					} else {
						// A non-numeric single argument is treated as a project key with index 0.
						projects.add(projectManager.getProjectObjByKey(argument));
					}
				} else if(arguments.size()==0) {
					// With no arguments every project is considered and index 0 is used.
					projects.addAll(projectManager.getProjectObjects());
				}
				// Filtering happens after the projects are gathered, so all of the argument forms
				// above pass through the same permission and mapping rules.
				List<Project> visibleProjects=filterVisibleProjects(projects,queryCreationContext);
				List<Version> result=new ArrayList<Version>();
				for(Project project:visibleProjects) {
					// A project with no upcoming versions, or a negative index, yields null and
					// adds nothing.
					Version version=findFutureVersion(project, index);

					if(version!=null) {
						result.add(version);
					}
				}
				for(Version version:result) {
					// Literals carry the numeric version id, matching the VERSION data type.
					versionIds.add(new QueryLiteral(functionOperand,version.getId()));
				}
				//put object into cache if caching is enabled
				cacheManager.addToCache(jqlCacheKey, versionIds, getFunctionName(), activeObjects);
			}
		}
		return versionIds;
	}
	
	/**
	 * Keeps only versions whose release date is after now, orders them with VersionSeqComparator
	 * and returns the one at index. An index beyond the list is clamped to the last entry, so
	 * index 4 with two future versions returns the second. With no future versions the clamp gives
	 * -1 and the result is null, as for a negative index.
	 */
	private Version findFutureVersion(Project project, int index) {
		// Now is read once, so every version in this call is compared against the same instant.
		Date now=new Date();
		Collection<Version> versions=project.getVersions();
		List<Version> futureVersions=new ArrayList<Version>();
		
		for(Version version:versions) {
			// Versions without a release date are never upcoming; a date equal to now is excluded
			// as well, since after is strict.
			if(version.getReleaseDate()!=null) {
				if(version.getReleaseDate().after(now)) {
					futureVersions.add(version);
				}
			}
		}
		Collections.sort(futureVersions,new VersionSeqComparator());
		// Clamping ties large indexes to the last version; with an empty list the index becomes
		// -1, so null is returned.
		if(index>=futureVersions.size()) {
			index=futureVersions.size()-1;
		}
		if(index>=0) {
			return futureVersions.get(index);
		} else {
			return null;
		}
	}

	/**
	 * This method extracts the browsable and mapped projects from the list of {@code projects}
	 */
	private List<Project> filterVisibleProjects(List<Project> projects,
			QueryCreationContext queryCreationContext) {
		// The mapping is read once per call; an empty mapping admits every project.
		List<Project> visibleProjects=new ArrayList<Project>();
		List<Long> mappedProjects=PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);

		for(Project project:projects) {
			// When security is overridden, the BROWSE check is skipped and only the mapping
			// applies.
			if((queryCreationContext.isSecurityOverriden() || permissionManager.hasPermission(Permissions.BROWSE, project, queryCreationContext.getUser()))) {
				if(mappedProjects.size()==0 || mappedProjects.contains(project.getId())) {
					visibleProjects.add(project);
				}
			}
		}
		return visibleProjects;
	}

	/**
	 * Exactly one branch of the chain runs, except in the two-argument case, where a project error
	 * and an index error can both be added.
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
		} else if(arguments!=null && arguments.size() > 2) {
			messageSet.addErrorMessage("No of arguments cannot be more than two for "+ getFunctionName());
		} else if(arguments.size()==1) {
			String projectKey=functionOperand.getArgs().get(0);
			// A numeric single argument is an index, so no project is checked.
			if(!isInteger(projectKey)) {
				validateProject(user, messageSet, projectKey);
			}
		} else if(arguments.size()==2) {
			String projectKey=functionOperand.getArgs().get(0);
			validateProject(user, messageSet, projectKey);

			String indexAsStr=functionOperand.getArgs().get(1);
			if(!isInteger(indexAsStr)) {
				messageSet.addErrorMessage("Invalid number as second argument in "+ getFunctionName());
			}
		}
		return messageSet;
	}

	/**
	 * Accepts an optional sign and values within the int range, so "-1" passes and "99999999999"
	 * fails.
	 */
	private boolean isInteger(String argument) {
		try {
			Integer.parseInt(argument);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * Reports at most one problem, checked in order: an unknown key, then a missing BROWSE
	 * permission, then a project outside a non-empty mapping.
	 */
	private void validateProject(User user, MessageSet messageSet, String projectKey) {
		Project project=projectManager.getProjectObjByKey(projectKey);
		if(project==null) {
			messageSet.addErrorMessage("Invalid Project Key in "+ getFunctionName());
		} else if(!permissionManager.hasPermission(Permissions.BROWSE, project, user)) {
			messageSet.addErrorMessage("You don't have BROWSE permissions in project "+ projectKey+ " for "+ getFunctionName());
		} else {
			List<Long> mappedProjectIds=PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
			// an empty mapping allows every project
			if(mappedProjectIds.size()!=0 && !mappedProjectIds.contains(project.getId())) {
				messageSet.addErrorMessage("The Project "+ project + " is not configured to use JQL Tricks Plugin");
			}
		}
	}
}
