/*
 * Provides a JQL function that returns issues linked to issues in a named component of a named
 * project, excluding issues that are themselves in that component. getValues resolves the project
 * and then the component. searchByComponent finds the component's issues matched by jqltField =
 * links, and getLinkedIssues runs Jira's linkedIssues search on each of them, optionally limited
 * to one link type and to the mapped projects. The union of the linked issues, minus members of
 * the component, becomes the result. validate checks the licence, the user's permission, the
 * jqltField custom field, the argument count, the project, the component and the link type.
 * Results are cached per user, operand and security-override flag.
 */
package com.obsavan.function.links;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Function for searching {@link Issue} in {@link ProjectComponent} based on its links
 *
 */
public class LinkedIssueInComponentByNameFunction extends AbstractJqlFunction {
	

	private final IssueLinkTypeManager issueLinkTypeManager;
	private final SearchService searchService;
	private final ProjectComponentManager componentManager;
	private final JQLCacheManager cacheManager;
	private final ProjectManager projectManager;
	private final ActiveObjects activeObjects;

	/**
	 * @param issueLinkTypeManager
	 * @param searchService
	 * @param componentManager
	 * @param cacheManager
	 * @param projectManager
	 * @param activeObjects
	 */
	public LinkedIssueInComponentByNameFunction(IssueLinkTypeManager issueLinkTypeManager, SearchService searchService, ProjectComponentManager componentManager, JQLCacheManager cacheManager, ProjectManager projectManager, ActiveObjects activeObjects) {
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.searchService = searchService;
		this.componentManager = componentManager;
		this.cacheManager = cacheManager;
		this.projectManager = projectManager;
		this.activeObjects = activeObjects;
	}

	/* (non-Javadoc)
	 * @see com.atlassian.jira.plugin.jql.function.AbstractJqlFunction#getDataType()
	 */
	@Override
	public JiraDataType getDataType() {
		return JiraDataTypes.ISSUE;
	}

	/* (non-Javadoc)
	 * @see com.atlassian.jira.jql.function.JqlFunction#getMinimumNumberOfExpectedArguments()
	 */
	@Override
	public int getMinimumNumberOfExpectedArguments() {
		// The project name and the component name are required. A link type may follow as a third
		// argument, and validate rejects a fourth.
		return 2;
	}

	/* (non-Javadoc)
	 * @see com.atlassian.jira.jql.function.JqlFunction#getValues(com.atlassian.jira.jql.query.QueryCreationContext, com.atlassian.query.operand.FunctionOperand, com.atlassian.query.clause.TerminalClause)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List getValues(QueryCreationContext context, FunctionOperand operand, TerminalClause clause) {
		List list = new LinkedList();
		if (LicenseUtils.isValid()) {
			JQLCacheKey key = new JQLCacheKey(context.getUser(), operand, context.isSecurityOverriden());
			List elementFromCache = (List) cacheManager.getElementFromCache(key, getFunctionName(), activeObjects);
			// The result is recomputed when caching is switched off for this function or nothing
			// is cached for this key.
			if (!Helper.lookInCache(getFunctionName(), activeObjects) || elementFromCache == null) {

				Set result = new HashSet();
				List args = operand.getArgs();
				User user = context.getUser();
				// Reading indices 0 and 1 needs at least two arguments; validate reports fewer as
				// an error.
				String projectname = (String) args.get(0);
				String componentname = (String) args.get(1);
				String linktype = null;
				// Only a third argument is read as the link type; any further arguments are
				// ignored here.
				if (args.size() == 3) {
					linktype = (String) args.get(2);
				}
				Project p = projectManager.getProjectObjByName(projectname);
				// An unknown project or component leaves the list empty, and the empty list is
				// still cached.
				if (p != null) {
					try {
						// The component is looked up by name within the resolved project's ID, so
						// a component with the same name in another project does not match.
						ProjectComponent projectComponent = componentManager.findByComponentName(p.getId(), componentname);
						if (projectComponent != null) {
							List mappedProjectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
							int size = mappedProjectIds.size();
							Long projects[] = new Long[size];
							if (size > 0) {
								int counter = 0;
								Iterator it = mappedProjectIds.iterator();
								while (it.hasNext()) {
									projects[counter++] = (Long) it.next();
								}
							}
							// Only component issues matched by jqltField = links serve as starting
							// points.
							List componentIssues = searchByComponent(projectComponent, user);
							for (Iterator iterator = componentIssues.iterator(); iterator.hasNext();) {
								Issue searchIssue = (Issue) iterator.next();
								List linkedIssues = getLinkedIssues(user, searchIssue.getKey(), linktype, projects);
								// The HashSet merges issues reached from several component issues,
								// so each issue is considered once.
								result.addAll(linkedIssues);
							}
							Iterator iterator = result.iterator();
							while (iterator.hasNext()) {
								Issue issue = (Issue) iterator.next();
								Collection components = issue.getComponentObjects();
								// Linked issues that are themselves in the component are dropped.
								// For example, if C1 and C2 are in the component and C1 links to
								// C2 and X, only X is returned.
								if (!components.contains(projectComponent)) 
									list.add(new QueryLiteral(operand, issue.getId()));

							}
						}
					} catch (Exception e) {
						// Any exception, including SearchException, is printed and rethrown
						// unchecked, so the search fails instead of returning a partial list.
						e.printStackTrace();
						throw new RuntimeException(e);
					}
				}
				cacheManager.addToCache(key, list, getFunctionName(), activeObjects);
			} else {
				list.addAll(elementFromCache);
			}
		}
		return list;
	}

	/* (non-Javadoc)
	 * @see com.atlassian.jira.jql.function.JqlFunction#validate(com.atlassian.crowd.embedded.api.User, com.atlassian.query.operand.FunctionOperand, com.atlassian.query.clause.TerminalClause)
	 */
	@Override
	public MessageSet validate(User user, FunctionOperand operand, TerminalClause clause) {
		// Only the first failure among the licence, permission and custom-field checks is
		// reported; argument checks run only when all three pass.
		MessageSet set = new MessageSetImpl();
		if (!LicenseUtils.isValid()) {
			set.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		} else if (!Helper.isValidUser(user, getFunctionName(), activeObjects)) {
			set.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
		} else if (!isCustomFieldConfigured()) {
			set.addErrorMessage("JQLT Custom field is not configured. Please check with your administrator.");
		} else {
			List args = operand.getArgs();
			// Only two or three arguments are accepted.
			if (args == null || args.size() < 2) {
				set.addErrorMessage("Minimum Two arguments expected for " + getFunctionName());
			} else if (args.size() > 3) {
				set.addErrorMessage("Cannot have more than 3 arguments for " + getFunctionName());
			}

			else if (args.size() == 2) {
				String projectname = (String) args.get(0);
				String componentname = (String) args.get(1);
				validateComponent(projectname, componentname, set);
			} else if (args.size() == 3) {
				String projectname = (String) args.get(0);
				String componentname = (String) args.get(1);
				String linktype = (String) args.get(2);
				validateComponent(projectname, componentname, set);
				// An empty or null link type argument is an error; it is not treated as "no link
				// type".
				if (TextUtils.stringSet(linktype)) {
					validateLinkType(linktype, set);
				} else {
					set.addErrorMessage("Linktype not given in " + getFunctionName());
				}
			}
		}
		// The warning appears alongside any errors when warnings are not disabled (the setting
		// reads "No") and the function is mapped to at least one project.
		if(PropertyUtil.getDisableWarnings().equals("No") && PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects).size() > 0) {
			set.addWarningMessage("This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");
		}
		return set;
	}

	/**
	 * An unknown project is reported without checking the component, because the component lookup
	 * needs the project's ID.
	 */
	private void validateComponent(String projectname, String componentname, MessageSet set) {
		Project p = projectManager.getProjectObjByName(projectname);
		if (p != null) {
			ProjectComponent projectComponent = componentManager.findByComponentName(p.getId(), componentname);
			if (projectComponent == null) {
				set.addErrorMessage("Invalid Component " + componentname + " in " + getFunctionName());
			}
		}
		else {
			set.addErrorMessage("Invalid Project " + projectname + " in " + getFunctionName());
		}
	}

	/** Only validates if it is inward or outward link
	 * @param linktype
	 * @param set
	 */
	private void validateLinkType(String linktype, MessageSet set) {
		// A link type is accepted if it matches the inward or the outward description of any link
		// type.
		Collection issueLinkTypesByInwardDescription = issueLinkTypeManager.getIssueLinkTypesByInwardDescription(linktype);
		Collection issueLinkTypesByOutwardDescription = issueLinkTypeManager.getIssueLinkTypesByOutwardDescription(linktype);
		if (issueLinkTypesByInwardDescription.isEmpty() && issueLinkTypesByOutwardDescription.isEmpty()) {
			set.addErrorMessage("Invalid LinkType " + linktype + " in " + getFunctionName());
		}
	}

	/**Searches issues that have links recorded in the JQLT custom field and belong to the given component
	 * @param component
	 * @param user 
	 * @return
	 */
	private List searchByComponent(ProjectComponent component, User user) throws SearchException {
		// Starts from the parsed clause jqltField = links and ANDs a clause on the component's ID,
		// giving jqltField = links AND component = id. The search runs as the user with no page
		// limit.
		JqlQueryBuilder newBuilder = JqlQueryBuilder.newBuilder(searchService.parseQuery(user, "jqltField = links").getQuery());
		newBuilder.where().and().component(component.getId());
		Query query = newBuilder.buildQuery();
		SearchResults searchResults = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
		return searchResults.getIssues();
	}

	/** Executes a JQL to get list of {@link Issue}
	 * @param user
	 * @param issueKey
	 * @param linktype
	 * @param projects 
	 * @return
	 */
	public List getLinkedIssues(User user, String issueKey, String linktype, Long[] projects) throws SearchException {
		// Builds issue in linkedIssues(key) or linkedIssues(key, linktype), ANDed with project in
		// the mapped IDs when the array is non-empty; a zero-length array adds no project clause.
		JqlQueryBuilder newBuilder = JqlQueryBuilder.newBuilder();

		if (projects.length == 0) {
			if (linktype == null) {
				newBuilder.where().issue().inFunc("linkedIssues", issueKey);
			}
			else {
				newBuilder.where().issue().inFunc("linkedIssues", issueKey, linktype);	
			}
		}
		else {
			if (linktype == null) {
				newBuilder.where().issue().inFunc("linkedIssues", issueKey).and().project(projects);
			}
			else {
				newBuilder.where().issue().inFunc("linkedIssues", issueKey, linktype).and().project(projects);
			}
		}
		Query query = newBuilder.buildQuery();
		SearchResults searchResults = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
		return searchResults.getIssues();
		
	}
	
	/** Checks whether the JQLT custom field exists
	 * @return
	 */
	private boolean isCustomFieldConfigured() {
		// The field is looked up by the name jqltField, which searchByComponent queries; validate
		// rejects the function when the field is missing.
		CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
		CustomField customFieldObjectByName = customFieldManager.getCustomFieldObjectByName("jqltField");
		if (customFieldObjectByName == null) {
				return false;
		}
		return true;
	}

}
