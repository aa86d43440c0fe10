/*
 * Implements a JQL function that takes a component id and an optional link type, and returns the
 * ids of issues linked to that component's issues that are not themselves in the component.
 * validate checks the licence, the user, the jqltField custom field and then the arguments, before
 * getValues runs. On a cache miss, getValues finds the component's issues whose jqltField is
 * links, runs one linkedIssues search per issue, merges the hits and drops those that carry the
 * component. It then stores the list in the shared cache under a key built from user, operand and
 * security flag. Only the linkedIssues searches are limited to the project ids mapped to this
 * function, and an empty mapping means no limit.
 */
package com.obsavan.function.links;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.search.SearchService.ParseResult;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

//Finds the issues linked to the issues of a given component, excluding those already in that component
public class LinkedIssueInComponentFunction extends AbstractJqlFunction {
	/**
	 * Used only by validateLinkType to check the optional second argument against link type
	 * descriptions.
	 */
	private final IssueLinkTypeManager issueLinkTypeManager;
	private final SearchService searchService;
	private final ProjectComponentManager projectComponentManager;
	private final JQLCacheManager cacheManager;
	private final ActiveObjects activeObjects;
	
	public LinkedIssueInComponentFunction(IssueLinkTypeManager issueLinkTypeManager, SearchService searchService, ProjectComponentManager projectComponentManager, JQLCacheManager cacheManager, ActiveObjects activeObjects) {
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.searchService = searchService;
		this.projectComponentManager = projectComponentManager;
		this.cacheManager = cacheManager;
		this.activeObjects = activeObjects;
	}

	@Override
	public JiraDataType getDataType() {
		// getValues returns QueryLiteral issue ids, so the function declares the issue data type.
		return JiraDataTypes.ISSUE;
	}

	@Override
	public int getMinimumNumberOfExpectedArguments() {
		// The link type is optional, and validate rejects more than two arguments.
		return 1;
	}

	@Override
	public List getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause) {
		// Returned empty when the licence is invalid, because no search or cache access happens
		// then.
		List result = new LinkedList();
		if (LicenseUtils.isValid()) {
			// Separate users, argument lists or security-override settings get separate cache
			// entries.
			JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
			// The cache is read before lookInCache is checked, and a hit is used only when caching
			// is enabled for this function name.
			List cachedValues = (List) cacheManager.getElementFromCache(cacheKey, getFunctionName(), activeObjects);
			if (Helper.lookInCache(getFunctionName(), activeObjects) && cachedValues != null) {
				result.addAll(cachedValues);
			}
			else {
				List<Issue> searchedIssues;
				Set<Issue> linkedIssues = new HashSet<Issue>();
				List inputList = operand.getArgs();
				User user = queryCreationContext.getUser();
				// Parsed outside the try, so a non-numeric id throws NumberFormatException from
				// here; validate reports such ids as errors first.
				Long componentId = new Long((String)inputList.get(0));
				String linkType = null;
				// With one argument linkType stays null and getLinkedIssues passes only the issue
				// key to linkedIssues.
				if (inputList.size() == 2) {
					linkType = (String)inputList.get(1);
				}
				try {				
					// An unknown id skips all searches, leaving the result empty; that empty list
					// is still cached below.
					ProjectComponent comp = projectComponentManager.find(componentId);
				    if (comp != null) {
						List mappedProjectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
						// Ids mapped to this function. An empty array means no project restriction
						// in getLinkedIssues. A non-Long entry throws ClassCastException, which
						// the catch below prints and passes on.
						Long[] allowedProjectIds = new Long[mappedProjectIds.size()];
						int count = 0;				
						if (allowedProjectIds.length > 0) {
							for(Object id: mappedProjectIds) {
								allowedProjectIds[count++] = (Long)id;
							}
						}
						// Example: component C holds A and B, A links to X (also in C) and to Y,
						// and B links to Y. The union is {X, Y}, X is dropped by the component
						// check, and the result holds only Y's id.
						searchedIssues = findComponentIssues(componentId, user);
						// One search runs per component issue, and the HashSet merges hits reached
						// from several source issues by Issue equality.
						for (Issue issue:searchedIssues) {
							linkedIssues.addAll(getLinkedIssues(user, issue.getKey(), linkType, allowedProjectIds));
						}
						for(Issue issue: linkedIssues) {
							//Filter out the issues already having the component assigned
							if (!issue.getComponentObjects().contains(comp)) {
								result.add(new QueryLiteral(operand, issue.getId()));	
							}						
						}
				    }
				} catch (Exception ex) {
					// Any failure, including a ClassCastException from the mapped ids, skips the
					// cache write and reaches the caller as a RuntimeException.
					ex.printStackTrace();
					throw new RuntimeException(ex);
				}
				// Reached only when the searches succeeded; a failure is passed on above.
				cacheManager.addToCache(cacheKey, result, getFunctionName(), activeObjects);
			}
		}
		return result;
	}

	@Override
	public MessageSet validate(User user, FunctionOperand operand, TerminalClause terminalClause) {
		// Only the first failing licence, user or field check is reported, and the arguments are
		// checked only when all three pass.
		MessageSet messages = new MessageSetImpl();
		if(!LicenseUtils.isValid()) {
			messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		}
		else if (!Helper.isValidUser(user, getFunctionName(), activeObjects)) {
			messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
		}
		else if (!this.isCustomFieldConfigured()) {
			messages.addErrorMessage("JQLT Custom field is not configured. Please check with your administrator.");
		}
		else {
			List inputList = operand.getArgs();
			if (inputList == null || inputList.size() < 1) {
				messages.addErrorMessage("Minimum One argument expected for " + getFunctionName());
			}
			else if (inputList.size() > 2) {
				messages.addErrorMessage("Cannot have more than 2 arguments for " + getFunctionName());
			}
			else if (inputList.size() == 1){
				this.validateComponent((String)inputList.get(0), messages);
			}
			else if (inputList.size() == 2){
				String component = (String)inputList.get(0);
				String linkType  = (String)inputList.get(1);
				this.validateComponent(component, messages);
				if (TextUtils.stringSet(linkType )) {
					this.validateLinkType(linkType, messages);
				}
				else {
					messages.addErrorMessage("Linktype not given in " + getFunctionName());
				}
			}
		}
		// This warning is added even after errors, whenever the disable-warnings property is
		// exactly "No" and at least one project is mapped.
		if (PropertyUtil.getDisableWarnings().equals("No")) {
			if (PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects).size() > 0)
				messages.addWarningMessage("This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");
		}
		return messages;
	}

	/**
	 * A non-numeric id adds two errors: "not a valid Id", then "Invalid Component", because
	 * projectComponent stays null. Other exceptions from find are printed and end in "Invalid
	 * Component".
	 */
	private void validateComponent(String component, MessageSet messages) {
		ProjectComponent projectComponent = null;
	    try {				
	    	Long compId;	    	
	    	try {
	    		compId = new Long(component);
	    		projectComponent = projectComponentManager.find(compId);
	    	}
	    	catch (NumberFormatException ex) {
	    		messages.addErrorMessage("Component " + component + " in " + getFunctionName() + " is not a valid Id");
	    	}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (projectComponent == null) {
			messages.addErrorMessage("Invalid Component " + component + " in " + getFunctionName());
		}		
	}

	/**
	 * A name is accepted if it matches the inward description of some link type or, failing that,
	 * an outward one; the error is added only when both lookups are empty.
	 */
	private void validateLinkType(String linkType, MessageSet messages) {
		Collection linkTypes = issueLinkTypeManager.getIssueLinkTypesByInwardDescription(linkType);
		if (linkTypes.isEmpty()) {
			linkTypes = issueLinkTypeManager.getIssueLinkTypesByOutwardDescription(linkType);
			if (linkTypes.isEmpty())
				messages.addErrorMessage("Invalid LinkType " + linkType + " in " + getFunctionName());
		}
	}

	private List findComponentIssues(Long componentId, User user) throws SearchException {
		// Starts from the parsed clause jqltField = links and ANDs the component id, so only the
		// component's issues with that field set to links become sources; the unlimited pager
		// returns every match.
		ParseResult parseResult = searchService.parseQuery(user, "jqltField = links");
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder(parseResult.getQuery());
		builder.where().and().component(componentId);
		Query query = builder.buildQuery();
		return searchService.search(user,query, PagerFilter.getUnlimitedFilter()).getIssues();
	}
	    
    /**
     * Builds issue in linkedIssues(key) or linkedIssues(key, linkType), and ANDs project in (...)
     * when projects is non-empty; projects must not be null.
     */
    public List getLinkedIssues(User user, String issueKey, String linkType, Long [] projects) throws SearchException {
    	JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
    	if (projects.length == 0) {
	    	if (linkType == null) {
	    		queryBuilder.where().issue().inFunc("linkedIssues", new String [] {issueKey});
	    	} else {
	    		queryBuilder.where().issue().inFunc("linkedIssues", new String [] {issueKey, linkType});
	    	}
    	} else {
	    	if (linkType == null) {
	    		queryBuilder.where().issue().inFunc("linkedIssues", new String [] {issueKey}).and().project(projects);
	    	} else {
	    		queryBuilder.where().issue().inFunc("linkedIssues", new String [] {issueKey, linkType}).and().project(projects);
	    	}
    	}
    	Query query = queryBuilder.buildQuery();
    	SearchResults searchResults = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
    	return searchResults.getIssues();
    }

    private boolean isCustomFieldConfigured() {
    	boolean result = false;
    	// The field is looked up by name, and any custom field named jqltField counts as
    	// configured.
    	CustomField field = ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName("jqltField");
    	if (field != null) {
			result = true;
		}
    	return result;
    }	
}
