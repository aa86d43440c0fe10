/*
 * Implements a JQL function that takes a saved filter id and an optional link type, and returns
 * the ids of all issues linked to the filter's issues. validate checks the licence, the user, the
 * jqltField custom field, the filter id and the link type. On a cache miss, getValues reruns the
 * filter's JQL narrowed to jqltField = links, runs one linkedIssues search per issue found, merges
 * the hits and caches the list. No issues are excluded from the result. The project ids mapped to
 * this function limit both the filter search and the linked searches, and an empty mapping means
 * no limit.
 */
package com.obsavan.function.links;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.search.SearchService.ParseResult;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

//Finds all the issues linked to the issues of a given filter
public class LinkedIssueInFilterFunction extends AbstractJqlFunction {
	/**
	 * Records search failures and filter ids that cannot be resolved.
	 */
	private static final Logger logger = Logger.getLogger(LinkedIssueInFilterFunction.class);
	private final IssueLinkTypeManager issueLinkTypeManager;
	/**
	 * Resolves a filter id to a saved search in the calling user's service context, both in
	 * validateFilter and in findFilterIssues.
	 */
	private final SearchRequestService searchRequestService;
	private final SearchService searchService;
	private final JQLCacheManager cacheManager;
	private final ActiveObjects activeObjects;

	public LinkedIssueInFilterFunction(IssueLinkTypeManager issueLinkTypeManager, SearchService searchService, JQLCacheManager cacheManager, ActiveObjects activeObjects, SearchRequestService searchRequestService) {
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.searchService = searchService;
		this.cacheManager = cacheManager;
		this.searchRequestService = searchRequestService;
		this.activeObjects = activeObjects;
	}

	@Override
	public JiraDataType getDataType() {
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
			List cachedValues = (List) cacheManager.getElementFromCache(cacheKey, getFunctionName(), activeObjects);
			// A cached list is used only when lookInCache allows caching for this function name.
			if (Helper.lookInCache(getFunctionName(), activeObjects) && cachedValues != null) {
				result.addAll(cachedValues);
			}
			else {
				List<Issue> searchedIssues;
				Set<Issue> issuesForFilter = new HashSet<Issue>();
				List inputList = operand.getArgs();
				User user = queryCreationContext.getUser();
				// Kept as a string here, because findFilterIssues parses it and returns no issues
				// for a non-numeric id instead of throwing.
				String filterId = (String)inputList.get(0);
				String linkType = null;
				if (inputList.size() == 2) {
					linkType = (String)inputList.get(1);
				}
				try {
					// A non-Long mapped id throws ClassCastException, and the catch below handles
					// only SearchException, so that error passes through unchanged.
					List mappedProjectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
					Long[] allowedProjectIds = new Long[mappedProjectIds.size()];
					int count = 0;				
					if (allowedProjectIds.length > 0) {
						for(Object id: mappedProjectIds) {
							allowedProjectIds[count++] = (Long)id;
						}
					}
					// The same project limit applies to the filter's own issues and to the linked
					// ones.
					searchedIssues = findFilterIssues(user, filterId, allowedProjectIds);
					for (Issue issue:searchedIssues) {
						// One search runs per filter issue, and the HashSet merges hits reached
						// from several source issues by Issue equality.
						issuesForFilter.addAll(getLinkedIssues(user, issue.getKey(), linkType, allowedProjectIds));
					}
					for(Issue issue: issuesForFilter) {
						// Linked issues that are also in the filter are kept, because nothing is
						// excluded here.
						result.add(new QueryLiteral(operand, issue.getId()));
					}
				} catch (SearchException ex) {
					// A failed search skips the cache write and reaches the caller as a
					// RuntimeException.
					logger.error("Erro during search:" + ex.getMessage(), ex);
					throw new RuntimeException(ex);
				}
				// Also reached with an empty result when the filter is missing or its id is
				// non-numeric, so that empty list is cached too.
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
		if (!LicenseUtils.isValid()) {
			messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		}
		else if (!Helper.isValidUser(user, getFunctionName(), activeObjects)) {
			messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
		}
		else if (!this.isCustomFieldConfigured()) {
			// findFilterIssues adds the clause jqltField = links to the filter's JQL, so the field
			// has to exist first.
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
				this.validateFilter((String)inputList.get(0), user, messages);
			}
			else if (inputList.size() == 2){
				String filter = (String)inputList.get(0);
				String linkType  = (String)inputList.get(1);
				// With two arguments the filter and the link type are both checked, so both errors
				// can appear together.
				this.validateFilter(filter, user, messages);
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
	 * A non-numeric id and a filter that getFilter does not return for this user give the same
	 * error message.
	 */
	private void validateFilter(String filter, User user, MessageSet messages) {		
		JiraServiceContextImpl serviceContext = new JiraServiceContextImpl(user);
    	Long filterId;	    	
    	try {
    		filterId = new Long(filter);
    		if (searchRequestService.getFilter(serviceContext, filterId) == null) {
    			messages.addErrorMessage("Invalid Filter Id in function: "  + getFunctionName());
    		} 
    	}
    	catch (NumberFormatException ex) {
    		messages.addErrorMessage("Invalid Filter Id in function: " + getFunctionName());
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
	
	/**
	 * Returns the empty list when the id is non-numeric or the filter is not found, and only logs
	 * a warning in both cases.
	 */
	private List findFilterIssues(User user, String filterId, Long[] allowedProjects) throws SearchException {
		JiraServiceContextImpl serviceContext = new JiraServiceContextImpl(user);
		List issues = Collections.emptyList();
	    try {				
	    	Long actualId = new Long(filterId);
			SearchRequest searchRequest = searchRequestService.getFilter(serviceContext, actualId);		
	    	if (searchRequest != null) {				
				// Example: the saved JQL project = A ORDER BY created DESC is cut at the first
				// "order by" in any letter case, leaving project = A, which becomes (project = A )
				// AND jqltField = links.
				String jql = searchService.getJqlString(searchRequest.getQuery());
				// Drop the ordering so the filter query can be wrapped in parentheses
				if (jql.toLowerCase().contains("order by"))
					jql = jql.substring(0, jql.toLowerCase().indexOf("order by"));
				// The parentheses keep an OR in the filter from binding to the added AND. "a OR b"
				// becomes "(a OR b) AND jqltField = links"; a filter with no condition adds none.
				String complexJql = (jql.trim().isEmpty() ? "" : "(" + jql + ") AND ") + "jqltField = links";  
				ParseResult parseResult = searchService.parseQuery(user, complexJql);
				// With no mapped projects the parsed query runs unchanged; otherwise the builder
				// ANDs project in (...) onto it.
				if (allowedProjects.length == 0) {					
					SearchResults sResults = searchService.search(user,parseResult.getQuery(), PagerFilter.getUnlimitedFilter());
					issues = sResults.getIssues();  
				}
				else {
					JqlQueryBuilder builder = JqlQueryBuilder.newBuilder(parseResult.getQuery());
					builder.where().and().project(allowedProjects);
					Query query = builder.buildQuery();
					SearchResults sResults = searchService.search(user,query, PagerFilter.getUnlimitedFilter());
					issues = sResults.getIssues();
				}	
    		} else {
    			logger.warn("Invalid Filter Id in function: " + filterId);			
    		}
		} catch (NumberFormatException ex) {
			logger.warn("Invalid Filter Id in function: " + filterId);			
		}
		return issues;
	}

    /**
     * Builds issue in linkedIssues(key) or linkedIssues(key, linkType), and ANDs project in (...)
     * when allowedProjects is non-empty; the array must not be null.
     */
    public List getLinkedIssues(User user, String issueKey, String linkType, Long [] allowedProjects) throws SearchException {
    	JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
    	if (allowedProjects.length == 0) {    		
	    	if (linkType == null) {
	    		queryBuilder.where().issue().inFunc("linkedIssues", new String [] {issueKey});
	    	} else {
	    		queryBuilder.where().issue().inFunc("linkedIssues", new String [] {issueKey, linkType});
	    	}
    	} else {
	    	if (linkType == null) {
	    		queryBuilder.where().issue().inFunc("linkedIssues", new String [] {issueKey}).and().project(allowedProjects);
	    	} else {
	    		queryBuilder.where().issue().inFunc("linkedIssues", new String [] {issueKey, linkType}).and().project(allowedProjects);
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
