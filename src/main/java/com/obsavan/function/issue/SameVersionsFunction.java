/*
 * Answers a JQL function with the IDs of issues whose fix versions and affected versions contain
 * the same elements. getValues checks the license, then a cache keyed by user, operand and
 * security-override flag. On a miss it calls searchIssues, which fetches every issue that has both
 * fields set, limited to mapped projects when any exist. It then compares the two version
 * collections of each issue in memory and caches the resulting literals. validate runs separately
 * and reports license, permission and argument-count errors, plus a project-restriction warning.
 */
package com.obsavan.function.issue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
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

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Custom Function to find issues whose Fix version is same as the Affected version.
 */
public class SameVersionsFunction extends AbstractJqlFunction {
	private final JQLCacheManager cacheManager;
	private final ActiveObjects activeObjects;
	private final SearchService searchService;
	public SameVersionsFunction(final JQLCacheManager cacheManager, ActiveObjects activeObjects, SearchService searchService) {
	    this.cacheManager = cacheManager;
	    this.activeObjects = activeObjects;
	    this.searchService = searchService;
	}

	@Override
	public JiraDataType getDataType() {
		return JiraDataTypes.ISSUE;
	}

	@Override
	public int getMinimumNumberOfExpectedArguments() {
		return 0;
	}

	@Override
	public List getValues(QueryCreationContext queryCreationContext,
			FunctionOperand operand, TerminalClause terminalClause) {
		List values = new LinkedList();
		// With no valid license the empty list is returned, so the clause matches no issues and
		// nothing is cached.
		if (LicenseUtils.isValid()) {
			JQLCacheKey key = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
			
			// The cache is read before lookInCache is asked. A stored list is used only when
			// caching is enabled for this function and the entry exists; otherwise the search runs
			// again and its result is stored under the same key.
			List cachedLiterals = (List)cacheManager.getElementFromCache(key, getFunctionName(), activeObjects);
			if (Helper.lookInCache(getFunctionName(), activeObjects) && cachedLiterals != null)
			{
				values.addAll(cachedLiterals);
			}
			else
			{
				Collection <Issue>issues = null;
				try {
					issues = searchIssues(queryCreationContext.getUser());
					for (Issue issue: issues) {
						// isEqualCollection ignores order but counts each element, so fix {1.0,
						// 2.0} against affected {2.0, 1.0} matches, while {1.0} against {1.0, 2.0}
						// does not.
						if (CollectionUtils.isEqualCollection(issue.getFixVersions(), issue.getAffectedVersions()))
							values.add(new QueryLiteral(operand,issue.getId()));
					}
					// This line is reached only after the search and loop complete; a
					// SearchException is passed on and nothing is cached.
					cacheManager.addToCache(key, values, getFunctionName(), activeObjects);
				} catch (SearchException e) {
					e.printStackTrace();
					// getValues cannot declare SearchException, so it is wrapped in an unchecked
					// exception after the stack trace is printed.
					throw new RuntimeException(e);
				}
			}
		}
		return values;
	}

	public MessageSet validate(User searcher, FunctionOperand operand, TerminalClause terminalClause) {
		
		MessageSet messageSet = new MessageSetImpl();
		if (!LicenseUtils.isValid()) {
			messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		} else if (!Helper.isValidUser(searcher,getFunctionName(), activeObjects)) {
			messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
		} else {
			// validateNumberOfArgs returns a new set that replaces the empty one; it is reached
			// only when the license and permission checks pass.
			messageSet = validateNumberOfArgs(operand, 0);
		}
		/*
		 * If the warnings are not disabled and the function is mapped to selected projects show a warning
		 */
		if (PropertyUtil.getDisableWarnings().equals("No")) {
			List mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
			if (mappedProjects.size() > 0) {
				messageSet.addWarningMessage("This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");
			}
		}

		return messageSet;
	}
	
	/**
	 * Get a list of all issues containing both fix version and affected versions
	 * irrespective of whether they are equal or unequal.
	 * @param user
	 * @return List
	 */
	private List searchIssues(User user) throws SearchException {
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		List mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
		int mappedProjectsSize = mappedProjects.size();
		if (mappedProjectsSize > 0) {
			// The mapped IDs are copied into a Long array because the builder's project clause
			// takes the IDs as an array.
			Long arr[] = new Long[mappedProjectsSize];
			int i = 0;
			Iterator <Long>mappedProjectsIterator = mappedProjects.iterator();
			while (mappedProjectsIterator.hasNext()) {
				arr[i++] = mappedProjectsIterator.next();
			}
			builder.where().project(arr).and().fixVersion().isNotEmpty().and().affectedVersion().isNotEmpty();
		} else {
			// Requiring both fields to be non-empty means issues with no versions at all never
			// reach the equality test, so two empty lists are never reported as equal.
			builder.where().fixVersion().isNotEmpty().and().affectedVersion().isNotEmpty();
		}
		Query query = builder.buildQuery();
		// The unlimited pager filter returns every matching issue in one result instead of a
		// single page.
		SearchResults results = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
		return results.getIssues();
	}
}
