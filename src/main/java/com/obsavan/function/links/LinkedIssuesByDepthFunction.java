/*
 * Implements a JQL function that returns the ids of issues reachable from a starting issue through
 * issue links, up to a given number of hops, optionally limited to one link type description.
 * validate checks the licence, caller access, that linking is enabled, the argument count, the
 * issue key, the depth and the link type before a query runs. getValues then either serves a
 * cached result or walks the link graph one level at a time, running one nested linkedIssues
 * search per issue through getLinkedIssues. A shared list of searched keys keeps any issue from
 * being searched twice. The final literals, minus the starting issue, are cached per user, operand
 * and security-override flag.
 */
package com.obsavan.function.links;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class LinkedIssuesByDepthFunction extends AbstractJqlFunction {
    private static final Logger log = Logger.getLogger(LinkedIssuesByDepthFunction.class);
	private final IssueLinkManager issueLinkManager;
	private final IssueManager issueManager;
	private final IssueLinkTypeManager issueLinkTypeManager;
	private final SearchService searchService;
	private final JQLCacheManager cacheManager;
	/**
	 * Passed together with getFunctionName() to each cache, user-access and project-mapping helper
	 * call.
	 */
	private final ActiveObjects activeObjects;
	
	public LinkedIssuesByDepthFunction(IssueLinkManager issueLinkManager, IssueManager issueManager, IssueLinkTypeManager issueLinkTypeManager,SearchService searchService, JQLCacheManager cacheManager, ActiveObjects activeObjects)
	{
		this.issueLinkManager = issueLinkManager;
		this.issueManager = issueManager;
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.searchService = searchService;
		this.cacheManager = cacheManager;
		this.activeObjects = activeObjects;
	}
	
	@Override
	public JiraDataType getDataType() {
		return JiraDataTypes.ISSUE;
	}
	
	@Override
	public int getMinimumNumberOfExpectedArguments() {
		return 2; //Issue Key and depth
	}

	@Override
	public List getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
		List queryLiterals= new LinkedList();
       
		// Without a valid licence the empty list is returned and nothing is cached.
		if(LicenseUtils.isValid())
		{
			//check if values are there in cache
			JQLCacheKey cacheKey= new JQLCacheKey(queryCreationContext.getUser(), functionOperand, queryCreationContext.isSecurityOverriden());	
			// The cache is always read, but the entry is used only when caching is switched on for
			// this function and an entry exists; otherwise the result is recomputed and stored
			// again at the end.
			List cachedValues = (List) cacheManager.getElementFromCache(cacheKey, getFunctionName(),activeObjects);
			if(Helper.lookInCache(getFunctionName(),activeObjects) && cachedValues != null)
			{
				queryLiterals.addAll(cachedValues);
	    	}
	        else //not there in cache - so query and put the values in cache
	        {
				List<String> args = functionOperand.getArgs();
				String currentIssueKey = null;
				//store success results
				Set<Issue> linkedIssuesSet = new HashSet<Issue>();
				//store already searched keys
				List<String> searchedIssueKeys = new ArrayList<String>();
				List<Issue> issuesList = null;
				int depthLimit =0;
				if (args.size() == 2)
				{
					currentIssueKey = args.get(0);
					// A depth argument of 2 gives depthLimit 3: the root search yields level 1,
					// the call at depth 1 adds level 1 and searches its links, the call at depth 2
					// adds level 2, and depth 3 stops, so issues up to two links away are
					// returned.
					depthLimit = Integer.parseInt(args.get(1)) + 1;
					try {
						// The root key is not yet in searchedIssueKeys, so this call always
						// searches and never returns null.
						issuesList = getLinkedIssues(queryCreationContext.getUser(), currentIssueKey, null, linkedIssuesSet, searchedIssueKeys);
						linkedIssuesSet.addAll(issuesList); 
						// Skipped for a depth argument of 1 (depthLimit 2), where the directly
						// linked issues are already the full result.
						if(depthLimit>2)
							collectLinkedIssuesByDepth(queryCreationContext.getUser(),issuesList,depthLimit,1,null,linkedIssuesSet,searchedIssueKeys);
					} 
					catch (SearchException e) {
                        // The failure is passed on, so nothing is returned or cached.
                        log.error("Erro during search:" + e.getMessage(), e);
                        throw new RuntimeException(e);
					}
				}
				else if (args.size() == 3)
				{
					currentIssueKey = args.get(0);
					depthLimit = Integer.parseInt(args.get(1)) + 1;
					// Passed unchanged to the linkedIssues function at every hop, so the whole
					// walk follows only links with this description.
					String linkType = args.get(2);
					try {
						issuesList = getLinkedIssues(queryCreationContext.getUser(), currentIssueKey, linkType, linkedIssuesSet, searchedIssueKeys);
						linkedIssuesSet.addAll(issuesList); 
						if(depthLimit>2)
							collectLinkedIssuesByDepth(queryCreationContext.getUser(),issuesList,depthLimit,1,linkType,linkedIssuesSet,searchedIssueKeys);
					} 
					catch (SearchException e) {
                        log.error("Erro during search:" + e.getMessage(), e);
                        throw new RuntimeException(e);
					}
				}
				// The walk can lead back to the starting issue through its neighbours' links, so
				// it is dropped here by comparing its key with the first argument.
				for (Issue issue : linkedIssuesSet) {
					if(!issue.getKey().equals(currentIssueKey))
						queryLiterals.add(new QueryLiteral(functionOperand, issue.getId()));
				}
                // Also reached when the argument count is neither 2 nor 3, in which case an empty
                // list is cached.
                cacheManager.addToCache(cacheKey, queryLiterals, getFunctionName(),activeObjects);	
	        }
		}

		return queryLiterals;
	}
	
	/**
	 * Walks one level per call. Each call adds the issues it was handed, not the ones it fetches;
	 * the fetched ones are added by the next call. Recursion stops once depth reaches
	 * depthLimit, so the last level fetched is never added. A whole level is searched before
	 * the next, so each issue is searched at the first level that reaches it.
	 */
	private void collectLinkedIssuesByDepth(	User user, List<Issue> issuesList, int depthLimit, int depth, String linkType, Set<Issue> linkedIssues, List searchedIssueKeys) throws SearchException {
		if(depth<depthLimit)
		{
			List<Issue> nextLevel = new ArrayList<Issue>();
			for (Issue issue : issuesList) {
				// Returns null for keys already searched, including repeats within nextLevel, so
				// those issues contribute no further links.
				List<Issue> linkedIssuesList = getLinkedIssues(user, issue.getKey(), linkType, linkedIssues, searchedIssueKeys);
				linkedIssues.addAll(issuesList);
				if(linkedIssuesList != null && (!linkedIssuesList.isEmpty()))
				{
					nextLevel.addAll(linkedIssuesList);
				}
			}
			// An empty level ends the walk before depthLimit, once no unsearched issue had links.
			if(!nextLevel.isEmpty())
				collectLinkedIssuesByDepth(user,nextLevel,depthLimit,depth+1,linkType,linkedIssues,searchedIssueKeys);
			
			depth++;
		}
	}

	@Override
	public MessageSet validate(User searcher, FunctionOperand operand, TerminalClause terminalClause) {
		MessageSet messages = new MessageSetImpl();
        // An invalid licence records an error but, unlike the next two cases, still falls through
        // to the project-restriction warning at the end.
        if(!LicenseUtils.isValid())
        {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        }
        else if(!Helper.isValidUser(searcher, getFunctionName(),activeObjects))
        {
        	messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
        	return messages;
        }
        else
        {
        	if(!issueLinkManager.isLinkingEnabled())
        	{
        		messages.addErrorMessage("Linking is not enabled for "+getFunctionName());
        		return messages;
        	}
        	List<String> args = operand.getArgs();
        	if (args == null || args.size() < 2)
        	{
        		messages.addErrorMessage("Minimum two arguments expected for " + getFunctionName());
        	}
        	else if (args.size() > 3)
        	{
        		messages.addErrorMessage("Cannot have more than 3 arguments for " + getFunctionName());
        	}
        	else if (args.size() == 2) 
        	{
        		String key = args.get(0);
        		String depth = args.get(1);
        		// Both checks run, so a bad key and a bad depth are reported together.
        		validateIssue(key, messages);
        		validateDepth(depth, messages);
        	}
        	else if (args.size() == 3)
        	{
        		String key = args.get(0);
        		String depth = args.get(1);
        		String linkType = args.get(2);
        		validateIssue(key, messages);
        		validateDepth(depth, messages);
        		// An empty third argument is an error rather than being treated as any link type.
        		if(TextUtils.stringSet(linkType))
        			validateLinkType(linkType, messages);
        		else
        			messages.addErrorMessage("Linktype not given in "+ getFunctionName());
        	}
        }
        // warn about the project restriction unless warnings are disabled
        if(PropertyUtil.getDisableWarnings().equals("No") && PropertyUtil.getMappedProjectIds(getFunctionName(),activeObjects).size()>0)
			messages.addWarningMessage("This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");
		return messages;
	}
	
	/**
	 * Only descriptions are compared: a value passes when it equals the inward or outward
	 * description of any link type, and the error is added only when both lookups come back empty.
	 */
	private void validateLinkType(String linkType, MessageSet messages) {
		List inwardLinkTypes = issueLinkTypeManager.getIssueLinkTypesByInwardDescription(linkType);
    	List outwardLinkTypes = issueLinkTypeManager.getIssueLinkTypesByOutwardDescription(linkType);
    	if(inwardLinkTypes.isEmpty())
    	{
    		if(outwardLinkTypes.isEmpty())
    		{
    			messages.addErrorMessage("Invalid LinkType "+ linkType +" in "+ getFunctionName());
    		}
    	}
	}

	/**
	 * Besides existing, the issue must belong to one of the mapped projects whenever any mapping
	 * is configured; with no mapping every existing issue passes.
	 */
	private void validateIssue(String key, MessageSet messages) {
		Issue issue = issueManager.getIssueObject(key);
		if(issue ==  null)
		{
			messages.addErrorMessage("Invalid issue "+ key +" in "+ getFunctionName());
		}
		else
		{
			List<Long> mappedProjectIds = PropertyUtil.getMappedProjectIds(getFunctionName(),activeObjects);
            if(mappedProjectIds.size()>0 && !mappedProjectIds.contains(issue.getProjectObject().getId()))
            {
            	messages.addErrorMessage("Issue "+ key +" in "+ getFunctionName() + " does not belong to a project that is configured to use JQL Tricks Plugin");
            }
		}
	}

	/**
	 * Accepts only positive integers: "0" or "-2" gives the zero-or-negative error, "two" the
	 * not-a-number error.
	 */
	private void validateDepth(String depth, MessageSet messages) {
		try
    	{
    		int i = Integer.parseInt(depth);
    		if(i <= 0)
    			messages.addErrorMessage("Depth cannot be Zero or Negative for "+ getFunctionName());
    	}
    	catch(NumberFormatException e)
    	{
    		messages.addErrorMessage("Second argument should be a number for "+ getFunctionName());
    	}
	}

	/**
	 * Runs one search equal to issue in linkedIssues(key) or linkedIssues(key, linkType) as the
	 * given user with no page limit. A key already in searchedIssueKeys returns null without
	 * searching. The key is recorded only after the search returns, so a search that throws leaves
	 * it unrecorded.
	 */
	public List getLinkedIssues(User user, String currentIssueKey, String linkType, Set<Issue> issues, List searchedIssueKeys) throws SearchException
	{
		if(searchedIssueKeys.contains(currentIssueKey))
			return null;
		else
		{
			JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
			if(linkType == null)
				queryBuilder.where().issue().inFunc("linkedIssues", currentIssueKey);
			else
    			queryBuilder.where().issue().inFunc("linkedIssues", currentIssueKey,linkType);
			Query query = queryBuilder.buildQuery();
	    	SearchResults searchResults = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
	    	searchedIssueKeys.add(currentIssueKey);
	    	return searchResults.getIssues();
		}
	}
	
	
	
}
