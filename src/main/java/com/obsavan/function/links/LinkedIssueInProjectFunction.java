/*
 * Implements a JQL function that takes a project key and an optional link type, and returns the
 * ids of issues linked to that project's issues that belong to some other project. validate checks
 * the licence, the user, the jqltField custom field, the project key and the link type. On a cache
 * miss, getValues resolves the key, finds the project's issues whose jqltField is links, and runs
 * one linkedIssues search per issue, limited to the mapped project ids. It keeps only hits outside
 * the project and caches the list under a key built from user, operand and security flag.
 */
package com.obsavan.function.links;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.search.SearchService.ParseResult;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

//Finds all the issues linked to the issues of a given project, excluding issues of that project
public class LinkedIssueInProjectFunction extends AbstractJqlFunction {
	private static final Logger logger = Logger.getLogger(LinkedIssueInProjectFunction.class);
	private final IssueLinkTypeManager issueLinkTypeManager;
	private final SearchService searchService;
	/**
	 * Resolves the key argument both in getValues and in validateProject.
	 */
	private final ProjectManager projectManager;
	private final JQLCacheManager cacheManager;
	private final ActiveObjects activeObjects;
	
	public LinkedIssueInProjectFunction(IssueLinkTypeManager issueLinkTypeManager, SearchService searchService, ProjectManager projectManager, JQLCacheManager cacheManager, ActiveObjects activeObjects) {
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.searchService = searchService;
		this.projectManager = projectManager;
		this.cacheManager = cacheManager;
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
			JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
			List cachedValues = (List) cacheManager.getElementFromCache(cacheKey, getFunctionName(), activeObjects);
			// A cached list is used only when lookInCache allows caching for this function name.
			if (Helper.lookInCache(getFunctionName(), activeObjects) && cachedValues != null) {
				result.addAll(cachedValues);
			}
			else {
				List<Issue> searchedIssues;
				Set<Issue> linkedIssues = new HashSet<Issue>();
				List inputList = operand.getArgs();
				User user = queryCreationContext.getUser();
				String projectKey = (String)inputList.get(0);
				String linkType = null;
				if (inputList.size() == 2) {
					linkType = (String)inputList.get(1);
				}
				// An unknown key leaves project null, which skips the searches but still caches
				// the empty result below.
				Project project = projectManager.getProjectObjByKey(projectKey);
				if (project != null) {
					try {				
						// A non-Long mapped id throws ClassCastException, which the
						// SearchException catch does not handle.
						List mappedProjectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
						Long[] allowedProjectIds = new Long[mappedProjectIds.size()];
						int count = 0;				
						if (allowedProjectIds.length > 0) {
							for(Object id: mappedProjectIds) {
								allowedProjectIds[count++] = (Long)id;
							}
						}
						// The source issues are searched by the resolved project's id, with no
						// mapped-project limit.
						searchedIssues = findProjectIssues(project.getId(), user);
						for (Issue issue:searchedIssues) {
							// One search runs per project issue, and the HashSet merges hits
							// reached from several source issues by Issue equality.
							linkedIssues.addAll(getLinkedIssues(user, issue.getKey(), linkType, allowedProjectIds));
						}			
						for(Issue issue: linkedIssues) {
							//Filter out the issues of the same project
							if (!project.equals(issue.getProjectObject())) {
								result.add(new QueryLiteral(operand, issue.getId()));	
							}
						}
					} catch (SearchException ex) {
						// A failed search skips the cache write and reaches the caller as a
						// RuntimeException.
						logger.error("Erro during search:" + ex.getMessage(), ex);
						throw new RuntimeException(ex);
					}
				}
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
				this.validateProject((String)inputList.get(0), messages);
			}
			else if (inputList.size() == 2){
				String project = (String)inputList.get(0);
				String linkType  = (String)inputList.get(1);
				// With two arguments the project and the link type are both checked, so both
				// errors can appear together.
				this.validateProject(project, messages);
				if (TextUtils.stringSet(linkType)) {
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
	 * A key that TextUtils.stringSet rejects is never looked up and gets the same invalid-project
	 * error as an unknown key.
	 */
	private void validateProject(String projectKey, MessageSet messages) {
		Project project = null;
    	if (TextUtils.stringSet(projectKey)) { 
    		project = projectManager.getProjectObjByKey(projectKey);
    	}
		if (project == null) {
			messages.addErrorMessage("Invalid Project " + projectKey + " in " + getFunctionName());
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
	 * Starts from the parsed clause jqltField = links and ANDs the project id; the unlimited pager
	 * returns every match.
	 */
	private List findProjectIssues(Long projectId, User user) throws SearchException {
		ParseResult parseResult = searchService.parseQuery(user, "jqltField = links");
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder(parseResult.getQuery());
		builder.where().and().project(projectId);
		Query query = builder.buildQuery();
		return searchService.search(user,query, PagerFilter.getUnlimitedFilter()).getIssues();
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
    	// The searches parse jqltField = links, so any custom field with that name counts as
    	// configured.
    	CustomField field = ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName("jqltField");
    	if (field != null) {
			result = true;
		}
    	return result;
    }	
}
