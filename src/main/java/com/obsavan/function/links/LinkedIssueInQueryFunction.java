/*
 * Implements a JQL function that returns the issues linked to the issues matched by a JQL query.
 * The query is the first argument, and an optional second argument narrows the links to one link
 * type. validate checks the license, the user's permission and whether the jqltField custom field
 * exists, and only then checks the arguments. getValues either reuses a cached list of literals or
 * computes a new one: searchBaseIssues finds the base issues, getLinkedIssues runs once per base
 * issue, and the merged issues become issue-id literals that are then cached. A non-empty list of
 * project ids, read from PropertyUtil under this function's name, limits both searches.
 */
package com.obsavan.function.links;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.search.SearchService.ParseResult;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchException;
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

public class LinkedIssueInQueryFunction extends AbstractJqlFunction {
	private static final Logger logger = Logger
			.getLogger(LinkedIssueInQueryFunction.class);

	private final IssueLinkTypeManager issueLinkTypeManager;
	private final SearchService searchService;
	private final JQLCacheManager jqlCacheManager;
	/**
	 * Never used directly here; it is only handed, together with getFunctionName(), to the cache,
	 * Helper and PropertyUtil calls.
	 */
	private final ActiveObjects activeObjects;

	public LinkedIssueInQueryFunction(
			final IssueLinkTypeManager issueLinkTypeManager,
			final SearchService searchService,
			final JQLCacheManager jqlCacheManager,
			final ActiveObjects activeObjects) {
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.searchService = searchService;
		this.jqlCacheManager = jqlCacheManager;
		this.activeObjects = activeObjects;
	}

	public JiraDataType getDataType() {
		return JiraDataTypes.ISSUE;
	}

	/**
	 * Only the query is required; validate also accepts a link type as the second argument and
	 * rejects a third.
	 */
	public int getMinimumNumberOfExpectedArguments() {
		return 1;
	}

	public List getValues(final QueryCreationContext queryCreationContext,
			final FunctionOperand operand, final TerminalClause terminalClause) {
		List<QueryLiteral> issueLiterals = new LinkedList<QueryLiteral>();
		// Without a valid license the function matches nothing, and nothing is cached.
		if (!LicenseUtils.isValid()) {
			return issueLiterals;
		}
		// The key is built from the executing user, the operand carrying both arguments and the
		// security-override flag.
		final JQLCacheKey jqlCacheKey = new JQLCacheKey(queryCreationContext
				.getUser(), operand, queryCreationContext.isSecurityOverriden());
		final List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager
				.getElementFromCache(jqlCacheKey, getFunctionName(),
						activeObjects);

		// The cached list is used only when lookInCache allows it and an entry exists. Otherwise
		// the result is recomputed and written back, even when lookInCache returned false.
		if (Helper.lookInCache(getFunctionName(), activeObjects)
				&& cachedLiterals != null) {
			issueLiterals.addAll(cachedLiterals);
		} else {
			// A set merges repeats, so an issue linked to two base issues and returned as equal
			// Issue objects yields one literal.
			final Set<Issue> totalLinkedIssues = new HashSet<Issue>();
			final List<String> args = operand.getArgs();
			final User user = queryCreationContext.getUser();
			final String jqlQuery = args.get(0);
			String linkType = null;
			// validate allows at most two arguments, so a size of 2 means a link type was given.
			// With one argument linkType stays null and getLinkedIssues uses linkedIssues with the
			// key alone.
			if (args.size() == 2) {
				linkType = args.get(1);
			}
			try {
				final List<Long> projectIds = PropertyUtil.getMappedProjectIds(
						getFunctionName(), activeObjects);
				// With no mapped projects the array has length zero, and both searches then add no
				// project clause.
				final Long[] projectIdArray = new Long[projectIds.size()];
				if (projectIdArray.length > 0) {
					int index = 0;
					for (final Long projectId : projectIds) {
						projectIdArray[index++] = projectId;
					}
				}
				// search for all the base issues first
				final List<Issue> baseIssues = searchBaseIssues(user, jqlQuery,
						projectIdArray);
				// collect the issues linked to each base issue
				for (final Issue issue : baseIssues) {
					totalLinkedIssues.addAll(getLinkedIssues(user, issue
							.getKey(), linkType, projectIdArray));

				}
				// The literals carry issue ids, which fits the ISSUE data type returned by
				// getDataType.
				for (final Issue issue : totalLinkedIssues) {
					issueLiterals.add(new QueryLiteral(operand,
							issue.getId()));
				}
			} catch (SearchException e) {
				// The error is logged and rethrown unchecked, so the whole query fails instead of
				// returning part of a list.
				logger.error("Erro during search:" + e.getMessage(), e);
				throw new RuntimeException(e);
			}
			// This sits outside the try, so it is reached only when the searches succeeded.
			jqlCacheManager.addToCache(jqlCacheKey, issueLiterals,
					getFunctionName(), activeObjects);
		}
		return issueLiterals;
	}

	/**
	 * The checks run in order, and only the first failure among license, permission and custom
	 * field is reported. The arguments are checked only when all three pass. The
	 * project-restriction warning is added afterwards, whatever errors came before.
	 */
	public MessageSet validate(final User user,
			final FunctionOperand functionOperand,
			final TerminalClause terminalClause) {
		MessageSet set = new MessageSetImpl();
		String warningMessage = null;
		if (!LicenseUtils.isValid()) {
			set.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		} else if (!Helper.isValidUser(user, getFunctionName(), activeObjects)) {
			set
					.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");

		} else if (!isCustomFieldConfigured()) {
			set
					.addErrorMessage("JQLT Custom field is not configured. Please check with your administrator.");
		} else {
			final List<String> args = functionOperand.getArgs();
			if (args == null || args.size() < 1) {
				set.addErrorMessage("Minimum One argument expected for "
						+ getFunctionName());
			} else {
				if (args.size() > 2) {
					set.addErrorMessage("Cannot have more than 2 arguments for "
							+ getFunctionName());
				} else if (args.size() == 1) {
					validateJqlQuery(args.get(0), user, set);
				} else if (args.size() == 2) {
					final String jqlQuery = args.get(0);
					final String linkType = args.get(1);
					validateJqlQuery(jqlQuery, user, set);
					// An unset link type argument gets its own error and never reaches the link
					// type lookup.
					if (TextUtils.stringSet(linkType)) {
						validateLinkType(linkType, set);
					} else {
						set.addErrorMessage("Linktype not given in "
								+ getFunctionName());
					}

				}
			}
		}
		// The warning appears only when the disable-warnings property is exactly the string "No"
		// and at least one project is mapped to this function.
		if (PropertyUtil.getDisableWarnings().equals("No")
				&& PropertyUtil.getMappedProjectIds(getFunctionName(),
						activeObjects).size() > 0) {
			warningMessage = "This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects";
			set.addWarningMessage(warningMessage);
		}
		return set;
	}

	/**
	 * A query that does not parse yields one generic error. A parsed query has whatever messages
	 * searchService.validateQuery reports for this user merged into the set.
	 */
	private void validateJqlQuery(final String jqlQuery, final User user,
			final MessageSet set) {
		final ParseResult parseResult = searchService.parseQuery(user, jqlQuery);
		if (!parseResult.isValid()) {
			set
					.addErrorMessage("Invalid JQL Query in function: "
							+ getFunctionName());
		} else {
				set.addMessageSet(searchService.validateQuery(user, parseResult.getQuery()));
		}
	}

	/**
	 * A name passes if it matches either the inward or the outward description of some link type.
	 * For a type described outward as "blocks" and inward as "is blocked by", either string is
	 * accepted.
	 */
	private void validateLinkType(final String linkType, final MessageSet set) {
		final Collection inwardLinkTypes = issueLinkTypeManager
				.getIssueLinkTypesByInwardDescription(linkType);
		final Collection outwardLinkTypes = issueLinkTypeManager
				.getIssueLinkTypesByOutwardDescription(linkType);

		if (inwardLinkTypes.isEmpty() && outwardLinkTypes.isEmpty()) {
			set.addErrorMessage("Invalid LinkType " + linkType + " in "
					+ getFunctionName());
		}

	}

	/**
	 * Example: the query "status = Open" gives the search string "(status = Open) AND jqltField =
	 * links". With no where part, only the jqltField clause remains.
	 */
	private List<Issue> searchBaseIssues(final User user,
			final String jqlQuery, final Long[] projectIds)
			throws SearchException {
		// The parentheses keep the user's query as one unit. "a OR b" becomes "(a OR b) AND
		// jqltField = links", not "a OR (b AND jqltField = links)". Only its where part is taken:
		// an ORDER BY in it would not parse inside them.
		final String where = Helper.getWhereJql(searchService, user, jqlQuery);
		final String jqlQueryForLinkField = (where.isEmpty() ? "" : "(" + where
				+ ") AND ") + "jqltField = links";
		final ParseResult parseResult = searchService.parseQuery(user,
				jqlQueryForLinkField);
		// If the combined string does not parse, the error is only logged and an empty list is
		// returned, so getValues produces no literals and caches that empty result.
		if (parseResult.isValid()) {
			if (projectIds.length == 0) {
				// The unlimited pager returns every match in one page, however many base issues
				// there are.
				return searchService.search(user, parseResult.getQuery(),
						PagerFilter.getUnlimitedFilter()).getIssues();
			} else {
				// The mapped projects are ANDed onto the parsed query, which amounts to appending
				// "AND project in (ids)".
				final JqlQueryBuilder jqlQueryBuilder = JqlQueryBuilder
						.newBuilder(parseResult.getQuery());
				jqlQueryBuilder.where().and().project(projectIds);
				final Query query = jqlQueryBuilder.buildQuery();
				return searchService.search(user, query,
						PagerFilter.getUnlimitedFilter()).getIssues();
			}
		} else {
			logger.warn("Error parsing jqlQuery: " + parseResult.getErrors());
		}
		return Collections.emptyList();
	}

	/**
	 * Get all issues linked with the "issueKey".
	 * 
	 * @param user
	 *            The user who is executing the function.
	 * @param issueKey
	 *            The issue key for which linked issues are to retrieved.
	 * @return Collection of linked issues.
	 */
	public List<Issue> getLinkedIssues(final User user, final String issueKey,
			final String linkType, final Long[] projectIds)
			throws SearchException {
		// Builds "issue in linkedIssues(key)" or "issue in linkedIssues(key, linkType)", adds "AND
		// project in (ids)" when projects are mapped, and searches as the given user. getValues
		// runs this once per base issue, so the number of searches grows with the number of base
		// issues.
		JqlQueryBuilder jqlQueryBuilder = JqlQueryBuilder.newBuilder();
		if (projectIds.length == 0) {
			if (linkType == null) {
				jqlQueryBuilder.where().issue().inFunc("linkedIssues",
						new String[] { issueKey });
			} else {
				jqlQueryBuilder.where().issue().inFunc("linkedIssues",
						new String[] { issueKey, linkType });
			}

		} else {
			if (linkType == null) {
				jqlQueryBuilder.where().issue().inFunc("linkedIssues",
						new String[] { issueKey }).and().project(projectIds);
			} else {
				jqlQueryBuilder.where().issue().inFunc("linkedIssues",
						new String[] { issueKey, linkType }).and().project(
						projectIds);
			}
		}
		final Query query = jqlQueryBuilder.buildQuery();
		return searchService.search(user, query,
				PagerFilter.getUnlimitedFilter()).getIssues();
	}

	/**
	 * The field is looked up by name. Both base searches query this same field, so validate stops
	 * the function before any search names a field that does not exist.
	 */
	private boolean isCustomFieldConfigured() {
		final CustomFieldManager customFieldManager = ComponentAccessor
				.getCustomFieldManager();
		return customFieldManager
				.getCustomFieldObjectByName("jqltField") != null;
	}
}
