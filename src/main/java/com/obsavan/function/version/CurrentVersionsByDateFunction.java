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
import com.obsavan.comparator.VersionDateComparator;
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
 *  This class implements function to get the current versions of given project and
 *  display the id of version.
 * </p><p>
 *  {@link #validate} checks for the validity of permissions and arguments passed.
 *  Then search for the versions in project is performed
 * </p><p>
 *  This object also caches the versions in cache for performance gain
 * <p/>
 *
 */
public class CurrentVersionsByDateFunction extends AbstractJqlFunction {

	private final PermissionManager permissionManager;
	private final ProjectManager projectManager;
	private final JQLCacheManager cacheManager;
	private final ActiveObjects activeObjects;
	
	public CurrentVersionsByDateFunction(PermissionManager permissionManager,
			ProjectManager projectManager, JQLCacheManager cacheManager, ActiveObjects activeObjects) {
		this.permissionManager=permissionManager;
		this.projectManager=projectManager;
		this.cacheManager=cacheManager;
		this.activeObjects=activeObjects;
	}

	public JiraDataType getDataType() {
		return JiraDataTypes.VERSION;
	}

	/**
	 * Zero arguments are allowed; validate caps the count at two.
	 */
	public int getMinimumNumberOfExpectedArguments() {
		return 0;
	}

	/**
	 * Accepted forms are no arguments (all projects, index 0), one integer (all projects at that
	 * index), one project key (that project, index 0), or a key plus an index. At most one version
	 * id is returned per visible project. With an invalid licence the list stays empty.
	 */
	public List getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
		List<QueryLiteral> versionIds=new LinkedList<QueryLiteral>();

		if(LicenseUtils.isValid()) {
			JQLCacheKey jqlCacheKey=new JQLCacheKey(queryCreationContext.getUser(), functionOperand,queryCreationContext.isSecurityOverriden());
			List<QueryLiteral> queryLiterals=(List<QueryLiteral>) cacheManager.getElementFromCache(jqlCacheKey,getFunctionName(),activeObjects);

			//if caching is enabled and cache contains object
			if(Helper.lookInCache(getFunctionName(), activeObjects) && queryLiterals!=null) {
				versionIds.addAll(queryLiterals);
			} else {
				List<String> arguments=functionOperand.getArgs();
				List<Project> projects=new ArrayList<Project>();
				int index=0;

				// An unparsable index silently stays 0 here; validate reports it as an error.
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
					// A single argument that parses as an integer is always taken as an index, so
					// a project key made only of digits cannot be passed on its own.
					if(isInteger(argument)) {
						index=Integer.parseInt(argument);
						projects.addAll(projectManager.getProjectObjects());
					} else {
						projects.add(projectManager.getProjectObjByKey(argument));
					}
				} else if(arguments.size()==0) {
					projects.addAll(projectManager.getProjectObjects());
				}
				// Permission and mapping filters apply after the project list is built, whatever
				// the argument form.
				List<Project> visibleProjects=filterVisibleProjects(projects,queryCreationContext);
				List<Version> result=new ArrayList<Version>();
				for(Project project:visibleProjects) {
					Version version=findFutureVersion(project,index);

					if(version!=null) {
						result.add(version);
					}
				}
				for(Version version:result) {
					versionIds.add(new QueryLiteral(functionOperand,version.getId()));
				}
				//put object into cache if caching is enabled
				cacheManager.addToCache(jqlCacheKey, versionIds, getFunctionName(), activeObjects);
			}
		}
		return versionIds;
	}
	
	/**
	 * Returns the future version at position index after sorting with VersionDateComparator.
	 * Versions with no release date, or one at or before now, are ignored. An index past the end
	 * is clamped to the last entry: with three future versions and index 5, the third is returned.
	 * With no future versions the clamp gives -1, and null is returned, as for a negative index.
	 */
	private Version findFutureVersion(Project project, int index) {
		// The result depends on the current time, so a cached list reflects the moment it was
		// built.
		Date now=new Date();
		Collection<Version> versions=project.getVersions();
		List<Version> futureVersions=new ArrayList<Version>();
		for(Version version:versions) {
			if(version.getReleaseDate()!=null) {
				if(version.getReleaseDate().after(now)) {
					futureVersions.add(version);
				}
			}
		}
		Collections.sort(futureVersions, new VersionDateComparator());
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
		List<Project> visibleProjects=new ArrayList<Project>();
		// Loaded once for the whole loop; an empty list allows every project.
		List<Long> mappedProjects=PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
		// When security is overridden the BROWSE check is skipped, but the project mapping still
		// applies.
		for(Project project:projects) {
			if((queryCreationContext.isSecurityOverriden() || permissionManager.hasPermission(Permissions.BROWSE, project, queryCreationContext.getUser()))) 
			{
				if(mappedProjects.size()==0 || mappedProjects.contains(project.getId())) {
					visibleProjects.add(project);
				}
			}
		}
		return visibleProjects;
	}

	/**
	 * Licence and user failures return at once. Otherwise only one branch runs, so a
	 * too-many-arguments error is reported alone.
	 */
	public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
		List<String> arguments=functionOperand.getArgs();
		MessageSet messageSet=new MessageSetImpl();

		if(!LicenseUtils.isValid()) {
			messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
			return messageSet;
		}
		else if(!Helper.isValidUser(user,getFunctionName(), activeObjects)) {
			messageSet.addErrorMessage("You do not have the permission to execute this function. " +
			"Please contact the Administrator for details");
			return messageSet;
		} else if(arguments!=null && arguments.size() > 2) {
			messageSet.addErrorMessage("No of arguments cannot be more than two for "+ getFunctionName());
		} else if(arguments.size()==1) {
			String projectKey=functionOperand.getArgs().get(0);
			// This matches getValues: an integer single argument is an index and needs no project
			// check.
			if(!isInteger(projectKey)) {
				validateProject(user, messageSet, projectKey);
			}
		} else if(arguments.size()==2) {
			String projectKey=functionOperand.getArgs().get(0);
			// The project and the index are both checked, so both errors can appear together.
			validateProject(user, messageSet, projectKey);

			String indexAsStr=functionOperand.getArgs().get(1);

			if(!isInteger(indexAsStr)) {
				messageSet.addErrorMessage("Invalid number as second argument in "+ getFunctionName());
			}
		}
		return messageSet;
	}

	private boolean isInteger(String argument) {
		try {
			Integer.parseInt(argument);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * This always checks BROWSE for the given user. The security override flag is not consulted
	 * here, unlike in getValues.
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
