/*
 * Provides a JQL function that returns issues linked to any issue whose status is one of the given
 * names. getValues splits the arguments into statuses and an optional trailing link type.
 * searchByStatus finds the issues matched by jqltField = links that are in those statuses.
 * getLinkedIssues then runs Jira's linkedIssues search for each of them, optionally limited to one
 * link type and to the mapped projects, and the union of the linked issues becomes the result.
 * validate checks the licence, the user's permission, that the jqltField custom field exists, and
 * that every argument is a known status or, for the last one, a link type. Results are cached per
 * user, operand and security-override flag.
 */
package com.obsavan.function.links;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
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

import org.apache.log4j.Logger;

/**
 * Function for searching {@link Issue} based on status of its linked issues.
 *
 */
public class LinkedIssueHasStatusFunction extends AbstractJqlFunction {

	private final static Logger logger = Logger.getLogger(LinkedIssueHasStatusFunction.class);

	private final IssueLinkTypeManager issueLinkTypeManager;
	private final SearchService searchService;
	private final ConstantsManager constantsManager;
	private final JQLCacheManager cacheManager;
	private final ActiveObjects activeObjects;

	/**
	 * Constructor
	 * @param issueLinkTypeManager
	 * @param searchService
	 * @param constantsManager
	 * @param cacheManager
	 * @param activeObjects
	 */
	public LinkedIssueHasStatusFunction(IssueLinkTypeManager issueLinkTypeManager, SearchService searchService, ConstantsManager constantsManager, JQLCacheManager cacheManager, ActiveObjects activeObjects) {
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.searchService = searchService;
		this.constantsManager = constantsManager;
		this.cacheManager = cacheManager;
		this.activeObjects = activeObjects;
	}

	@Override
	public JiraDataType getDataType() {
		return JiraDataTypes.ISSUE;
	}

	@Override
	public int getMinimumNumberOfExpectedArguments() {
		// At least one status is required and any number may follow; the last argument may be a
		// link type instead of a status.
		return 1;
	}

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
				String statuses[] = null;
				String linktype = null;
				int size = args.size();
				// A single argument is always taken as a status.
				if (size == 1) {
					statuses = new String[] { (String) args.get(0) };
				} else if (size > 1) {
					String last = (String) args.get(size - 1);

					// With two or more arguments the last one is tried as a link type first.
					// ("Open", "Closed", "blocks") gives statuses [Open, Closed] and link type
					// "blocks" when a link type has that description, while ("Open", "Closed")
					// gives two statuses. A value that is both a status name and a link type
					// description is taken as the link type.
					if (hasLinkType(last)) {
						linktype = last;
						statuses = new String[size - 1];
						for (int i = 0; i < size - 1; i++) {
							statuses[i] = (String) args.get(i);
						}
					}
					else {
						statuses = new String[size];
						for (int i = 0; i < size; i++) {
							statuses[i] = (String) args.get(i);
						}
					}
				}
				// statuses stays null only when there are no arguments; then no search runs and an
				// empty list is cached.
				if (statuses != null) {
					List mappedProjectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
					int sizeforproject = mappedProjectIds.size();
					Long projects[] = new Long[sizeforproject];
					if (sizeforproject > 0) {
						int counter = 0;
						Iterator it = mappedProjectIds.iterator();
						while (it.hasNext()) {
							projects[counter++] = (Long) it.next();
						}
					}
					try {
						// Issues in the given statuses are only starting points. They appear in
						// the result only when another starting issue links to them.
						List statusIssues = searchByStatus(statuses, user);
						for (Iterator iterator = statusIssues.iterator(); iterator.hasNext();) {
							Issue searchIssue = (Issue) iterator.next();
							List linkedIssues = getLinkedIssues(user, searchIssue.getKey(), linktype, projects);
							// The HashSet merges issues reached from several starting issues, so
							// each ID is returned once.
							result.addAll(linkedIssues);
						}
						Iterator iterator = result.iterator();
						while (iterator.hasNext()) {
							Issue issue = (Issue) iterator.next();
							list.add(new QueryLiteral(operand, issue.getId()));
						}
					} catch (SearchException e) {
						// Search failures are logged and rethrown unchecked, because getValues
						// cannot declare SearchException.
						logger.error("Erro during search:" + e.getMessage(), e);
						throw new RuntimeException(e);
					}
				}
				// The list is cached even when it is empty.
				cacheManager.addToCache(key, list, getFunctionName(), activeObjects);
			} else {
				list.addAll(elementFromCache);
			}
		}
		return list;
	}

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
			int size = args.size();
			if (args == null || size < 1) {
				set.addErrorMessage("Minimum One argument expected for " + getFunctionName());
			} else if (size == 1) {
				String status = (String) args.get(0);
				if (!isValidStatus(status))
					set.addErrorMessage("Invalid Status " + status + " in " + getFunctionName());
			} else if (size > 1) {
				String last = (String) args.get(size - 1);
				if (TextUtils.stringSet(last)) {
					if (hasLinkType(last)) {
						//validated
					} else if (isValidStatus(last)) {
						//validated
					}
					else {
						set.addErrorMessage("Invalid Linktype or Status " + last + " in " + getFunctionName());
					}
				}
				else {
					set.addErrorMessage("Empty Linktype or Status in " + getFunctionName());
				}
				// Statuses are checked individually, so each invalid name adds its own error.
				for (int i = 0; i < size - 1; i++) {
					String status = (String) args.get(i);
					if (!isValidStatus(status))
						set.addErrorMessage("Invalid Status " + status + " in " + getFunctionName());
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

	/**Checks if the status is valid
	 * @param status
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private boolean isValidStatus(String status) {
		// A null or empty name is rejected without a lookup; otherwise the name is valid only when
		// ConstantsManager finds a status by that name.
		Status statusObject = null;
		if (TextUtils.stringSet(status)) {
			statusObject = constantsManager.getStatusByName(status);
		}
		if (statusObject == null)
			return false;
		return true;
	}

	/** Validates the linktype
	 * @param linktype
	 * @return
	 */
	private boolean hasLinkType(String linktype) {
		// Used both to parse getValues arguments and to validate them, so the two always agree on
		// whether the last argument is a link type. A match on either the inward or the outward
		// description counts.
		Collection issueLinkTypesByInwardDescription = issueLinkTypeManager.getIssueLinkTypesByInwardDescription(linktype);
		Collection issueLinkTypesByOutwardDescription = issueLinkTypeManager.getIssueLinkTypesByOutwardDescription(linktype);
		if (issueLinkTypesByInwardDescription.isEmpty() && issueLinkTypesByOutwardDescription.isEmpty()) {
			return false;
		}
		return true;
	}

	/**Searches issues that have links recorded in the JQLT custom field and one of the given statuses
	 * @param statuses
	 * @param user 
	 * @return
	 */
	private List searchByStatus(String statuses[], User user) throws SearchException {
		// Starts from the parsed clause jqltField = links and ANDs a status clause onto it, giving
		// jqltField = links AND status in (statuses). The search runs as the user with no page
		// limit.
		JqlQueryBuilder newBuilder = JqlQueryBuilder.newBuilder(searchService.parseQuery(user, "jqltField = links").getQuery());
		newBuilder.where().and().status(statuses);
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
		// the mapped IDs when the array is non-empty. Results are not de-duplicated across calls,
		// so getValues merges them in a set.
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
		// The field is looked up by the name jqltField, which searchByStatus queries; validate
		// rejects the function when the field is missing.
		CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
		CustomField customFieldObjectByName = customFieldManager.getCustomFieldObjectByName("jqltField");
		if (customFieldObjectByName == null) {
			return false;
		}
		return true;
	}


}
