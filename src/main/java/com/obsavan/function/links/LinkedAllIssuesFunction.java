/*
 * Provides a JQL function that follows issue links outward from one starting issue, step by step,
 * optionally along a single link type, and returns the IDs of every issue it reaches except the
 * start. validate checks the licence, the user's permission, that linking is enabled, the argument
 * count, and that the issue and link type exist. getValues runs Jira's built-in linkedIssues
 * search from the start key, and collectLinkedIssues repeats that search on each result. Both
 * methods share the foundIssues and searchedKeys fields, which getValues resets on each run, so
 * getLinkedIssues works only after that reset. Results are cached per user, operand and
 * security-override flag.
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
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Function to return issues by searching recursively through all {@link IssueLinkType}
 *
 */
public class LinkedAllIssuesFunction extends AbstractJqlFunction {
	
	private final static Logger logger = Logger.getLogger(LinkedAllIssuesFunction.class);

	private final IssueLinkManager issueLinkManager;
	private final IssueManager issueManager;
	private final IssueLinkTypeManager issueLinkTypeManager;
	private final SearchService searchService;
	private final JQLCacheManager cacheManager;
	/**
	 * Passed together with the function name to the cache, Helper and PropertyUtil lookups, which
	 * read this function's stored settings from it.
	 */
	private final ActiveObjects activeObjects;
	/**
	 * Issues gathered during one uncached getValues run. Reset at the start of each run; getValues
	 * is synchronized, as this function is shared by all searches.
	 */
	private Set foundIssues;
	/**
	 * Keys already passed to getLinkedIssues during the current run. getLinkedIssues returns null
	 * for any key found here, which ends the recursion on link cycles such as A to B to A and
	 * limits each key to one search per run.
	 */
	private List searchedKeys;

	/**
	 * @param issueLinkManager
	 * @param issueManager
	 * @param issueLinkTypeManager
	 * @param searchService
	 * @param cacheManager
	 * @param activeObjects
	 */
	public LinkedAllIssuesFunction(IssueLinkManager issueLinkManager, IssueManager issueManager, IssueLinkTypeManager issueLinkTypeManager, SearchService searchService, JQLCacheManager cacheManager, ActiveObjects activeObjects) {
		this.issueLinkManager = issueLinkManager;
		this.issueManager = issueManager;
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.searchService = searchService;
		this.cacheManager = cacheManager;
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
		// The start issue key is required. A link type may follow as a second argument, and
		// validate rejects a third.
		return 1;
	}

	/* (non-Javadoc)
	 * @see com.atlassian.jira.jql.function.JqlFunction#getValues(com.atlassian.jira.jql.query.QueryCreationContext, com.atlassian.query.operand.FunctionOperand, com.atlassian.query.clause.TerminalClause)
	 */
	@Override
	public synchronized List getValues(QueryCreationContext context, FunctionOperand operand, TerminalClause clause) {
		List list = new LinkedList();
		if (LicenseUtils.isValid()) {
			// The cache key combines the user, the operand (issue key and optional link type) and
			// the security-override flag, so different users never share a cached result.
			JQLCacheKey key = new JQLCacheKey(context.getUser(), operand,
					context.isSecurityOverriden());
			List elementFromCache = (List) cacheManager.getElementFromCache(key,
					getFunctionName(), activeObjects);
			// The result is recomputed when caching is switched off for this function or nothing
			// is cached for this key; otherwise the cached list is copied into the result.
			if (!Helper.lookInCache(getFunctionName(), activeObjects)
					|| elementFromCache == null) {
				List args = operand.getArgs();
				User user = context.getUser();
				String issueKey = null;
				// Resets the shared state for this run; keys left over from an earlier run would
				// make getLinkedIssues skip those issues.
				foundIssues = new HashSet();
				searchedKeys = new ArrayList();
				// Mapped projects restrict every linked-issue search. An empty mapping gives a
				// zero-length array, which getLinkedIssues treats as no project filter.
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
				// Any other argument count leaves foundIssues empty, so an empty list is returned
				// and cached.
				if (args.size() == 1) {
					issueKey = (String) args.get(0);
					try {
						// This first search cannot return null because searchedKeys was just
						// cleared.
						List searchedIssues = getLinkedIssues(user, issueKey, null, projects);
						foundIssues.addAll(searchedIssues);
						// Walks outward from the direct links. Example with links A–B and B–C,
						// starting from A: searching A gives [B]; collect([B]) searches B and gets
						// [A, C]; collect([A, C]) finds A already searched (null) and searches C,
						// which gives [B]; collect([B]) finds B already searched. foundIssues ends
						// as {A, B, C}.
						collectLinkedIssues(user, searchedIssues, null, projects);
					} catch (SearchException e) {
						// Search failures are logged and rethrown unchecked, because getValues
						// cannot declare SearchException.
						logger.error("Erro during search:" + e.getMessage(), e);
						throw new RuntimeException(e);
					}
				} else if (args.size() == 2) {
					issueKey = (String) args.get(0);
					String linktype = (String) args.get(1);
					try {
						List searchedIssues = getLinkedIssues(user, issueKey, linktype, projects);
						foundIssues.addAll(searchedIssues);
						collectLinkedIssues(user, searchedIssues, linktype, projects);
					} catch (SearchException e) {
						logger.error("Erro during search:" + e.getMessage(), e);
						throw new RuntimeException(e);
					}
				}
				Iterator iterator = foundIssues.iterator();
				while (iterator.hasNext()) {
					Issue issue = (Issue) iterator.next();
					// Drops the start issue, which comes back through reverse links; in the
					// example above only B and C are returned.
					if (!issue.getKey().equals(issueKey)) {
						list.add(new QueryLiteral(operand, issue.getId()));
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

	/**
	 * @param user
	 * @param searchedIssues
	 * @param linktype
	 * @param projects 
	 */
	private void collectLinkedIssues(User user, List searchedIssues, String linktype, Long[] projects) throws SearchException {
		Iterator iterator = searchedIssues.iterator();
		while (iterator.hasNext()) {
			Issue issue = (Issue) iterator.next();
			List linkedIssues = getLinkedIssues(user, issue.getKey(), linktype, projects);
			// Adds the list being walked rather than the new results. The new results are added
			// when the recursive call walks them, and the set absorbs the repeated additions.
			foundIssues.addAll(searchedIssues);
			if (linkedIssues != null &&  !linkedIssues.isEmpty()) {
				collectLinkedIssues(user, linkedIssues, linktype, projects);
			}
		}

	}

	/* (non-Javadoc)
	 * @see com.atlassian.jira.jql.function.JqlFunction#validate(com.atlassian.crowd.embedded.api.User, com.atlassian.query.operand.FunctionOperand, com.atlassian.query.clause.TerminalClause)
	 */
	@Override
	public MessageSet validate(User user, FunctionOperand operand, TerminalClause clause) {
		// Only the first failure among the licence, permission and linking checks is reported;
		// argument checks run only when all three pass.
		MessageSet set = new MessageSetImpl();
		if (!LicenseUtils.isValid()) {
			set.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		} else if (!Helper.isValidUser(user, getFunctionName(), activeObjects)) {
			set.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
		} else {
			if (!issueLinkManager.isLinkingEnabled()) {
				set.addErrorMessage("Linking is not enabled for " + getFunctionName());
				// Returning here skips the project-restriction warning at the end.
				return set;
			}
			List args = operand.getArgs();
			if(args==null || args.size()<1)
			{
				set.addErrorMessage("Minimum One argument expected for " + getFunctionName());
			}
			else if (args.size() > 2)
			{
				set.addErrorMessage("Cannot have more than 2 arguments for " + getFunctionName());
			}
			else if(args.size() == 1){
				String issueKey = (String) args.get(0);
				validateIssueExists(issueKey, set);
			}
			else if (args.size() == 2) {
				String issueKey = (String) args.get(0);
				String linkType = (String) args.get(1);
				validateIssueExists(issueKey, set);
				// An empty or null link type argument is an error; it is not treated as "no link
				// type".
				if (TextUtils.stringSet(linkType)) {
					validateLinkType(linkType, set);
				} else {
					set.addErrorMessage("Linktype not given in " + getFunctionName());
				}
			}
		}
		// The warning is added alongside any errors unless linking was disabled. It appears when
		// warnings are not disabled (the setting reads "No") and the function is mapped to at
		// least one project.
		if((PropertyUtil.getDisableWarnings()).equals("No") && PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects).size() > 0 ) {
			set.addWarningMessage("This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");
		}
		return set;

	}

	/** Checks if the LinkType is valid
	 * @param linkType
	 * @param set
	 */
	private void validateLinkType(String linkType, MessageSet set) {
		// A link type is accepted if it matches the inward or the outward description of any link
		// type.
		Collection issueLinkTypesByInwardDescription = issueLinkTypeManager.getIssueLinkTypesByInwardDescription(linkType);
		Collection issueLinkTypesByOutwardDescription = issueLinkTypeManager.getIssueLinkTypesByOutwardDescription(linkType);
		if (issueLinkTypesByInwardDescription.isEmpty() && issueLinkTypesByOutwardDescription.isEmpty()) {
			set.addErrorMessage("Invalid LinkType " + linkType + " in " + getFunctionName());
		}

	}

	/** Checks if the Issue is valid
	 * @param issueKey
	 * @param set
	 */
	private void validateIssueExists(String issueKey, MessageSet set) {
		// Existence is checked by key through IssueManager; a missing issue adds an error but the
		// remaining checks still run.
		Issue issue = issueManager.getIssueObject(issueKey);
		if(issue == null){
			set.addErrorMessage("Invalid issue " + issueKey + " in " + getFunctionName());
		}
	}

	/** Executes a JQL to get list of {@link Issue}, or null if the key was already searched
	 * @param user
	 * @param issueKey
	 * @param linktype 
	 * @param projects
	 * @return
	 */
	public List getLinkedIssues(User user, String issueKey, String linktype, Long[] projects) throws SearchException {
		// A null result, rather than an empty list, marks a key that was already searched, so
		// callers must handle both.
		List issues = null;
		// searchedKeys must have been set by getValues before any call, since it is read here.
		if(!searchedKeys.contains(issueKey))
		{
			JqlQueryBuilder newBuilder = JqlQueryBuilder.newBuilder();

			// Builds one of four queries: issue in linkedIssues(key) or linkedIssues(key,
			// linktype), ANDed with project in the mapped IDs when any are mapped.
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
			// The search runs as the given user, and the unlimited pager returns every match
			// rather than one page.
			SearchResults searchResults = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
			// The key is marked only after the search succeeds; a SearchException leaves it
			// unmarked.
			searchedKeys.add(issueKey);
			issues = searchResults.getIssues(); 
		}
		return issues;
	}
}
