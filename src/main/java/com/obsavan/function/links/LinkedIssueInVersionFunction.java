/*
 * Implements a JQL function that returns the issues linked to issues having one fix version, given
 * by its numeric id, optionally narrowed to one link type. Linked issues that have that version
 * themselves are left out. On a cache miss, getValues resolves the id, searches the base issues by
 * fix version plus the jqltField clause, calls getLinkedIssues once per base issue, filters, and
 * caches the literals. validate checks the license, the user's permission and the custom field
 * first, then whether the id parses and names a version, and finally the link type.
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
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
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

public class LinkedIssueInVersionFunction extends AbstractJqlFunction {
	private static final Logger logger = Logger
			.getLogger(LinkedIssueInVersionFunction.class);

	private final IssueLinkTypeManager issueLinkTypeManager;
	private final SearchService searchService;
	private final VersionManager versionManager;
	private final JQLCacheManager jqlCacheManager;
	/**
	 * Never used directly here; it is only handed, together with getFunctionName(), to the cache,
	 * Helper and PropertyUtil calls.
	 */
	private final ActiveObjects activeObjects;

	public LinkedIssueInVersionFunction(
			final IssueLinkTypeManager issueLinkTypeManager,
			final SearchService searchService,
			final VersionManager versionManager,
			final JQLCacheManager jqlCacheManager,
			final ActiveObjects activeObjects) {
		this.issueLinkTypeManager = issueLinkTypeManager;
		this.searchService = searchService;
		this.versionManager = versionManager;
		this.jqlCacheManager = jqlCacheManager;
		this.activeObjects = activeObjects;
	}

	public JiraDataType getDataType() {
		return JiraDataTypes.ISSUE;
	}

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
		final JQLCacheKey jqlCacheKey = new JQLCacheKey(queryCreationContext
				.getUser(), operand, queryCreationContext.isSecurityOverriden());
		final List<QueryLiteral> cachedLiterals = (List<QueryLiteral>) jqlCacheManager
				.getElementFromCache(jqlCacheKey, getFunctionName(),
						activeObjects);

		// The cached list is used only when lookInCache allows it and an entry exists. Otherwise
		// the result is recomputed and stored below.
		if (Helper.lookInCache(getFunctionName(), activeObjects)
				&& cachedLiterals != null) {
				issueLiterals.addAll(cachedLiterals);
		} else {
			final Set<Issue> totalLinkedIssues = new HashSet<Issue>();
			final List<String> args = operand.getArgs();
			final User user = queryCreationContext.getUser();
			// validate reports ids that are not numeric; if such an id reached this line, new Long
			// would throw NumberFormatException.
			final Long versionIdPassed = new Long(args.get(0));
			String linkType = null;
			if (args.size() == 2) {
				linkType = args.get(1);
			}
			final Version version = versionManager.getVersion(versionIdPassed);
			// An id with no matching version skips every search, but the empty list is still
			// cached below.
			if (version != null) {
				try {
					final List<Long> projectIds = PropertyUtil
							.getMappedProjectIds(getFunctionName(),
									activeObjects);
					// The mapped projects limit only the linked-issue search; the base search by
					// fix version has no project clause.
					final Long[] projectIdArray = new Long[projectIds.size()];
					if (projectIdArray.length > 0) {
						int index = 0;
						for (final Long projectId : projectIds) {
							projectIdArray[index++] = projectId;
						}
					}
					// search for all the base issues first
					final List<Issue> baseIssues = searchIssuesByFixVersion(
							versionIdPassed, user);
					// collect the issues linked to each base issue
					for (final Issue issue : baseIssues) {
						totalLinkedIssues.addAll(getLinkedIssues(user,
								issue.getKey(), linkType, projectIdArray));
					}
					for (final Issue issue : totalLinkedIssues) {
						// Example: base issue X with fix version 42 is linked to Y (fix version
						// 42) and Z (fix version 43). Y is dropped and only Z's id becomes a
						// literal.
						if (!issue.getFixVersions().contains(version)) {
							issueLiterals.add(new QueryLiteral(
									operand,
									issue.getId()));
						}
					}
				} catch (SearchException e) {
					logger.error("Erro during search:" + e.getMessage(), e);
					throw new RuntimeException(e);
				}
			}
			// This sits outside the try; a SearchException is passed on before it, so nothing is
			// cached then.
			jqlCacheManager.addToCache(jqlCacheKey, issueLiterals,
					getFunctionName(), activeObjects);
		}
		return issueLiterals;
	}

	public MessageSet validate(final User user,
			final FunctionOperand functionOperand,
			final TerminalClause terminalClause) {
		MessageSet set = new MessageSetImpl();
		// The checks run in order, and only the first failure among license, permission and custom
		// field is reported. The project-restriction warning is added regardless of errors.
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
					validateVersionId(args.get(0), set);
				} else if (args.size() == 2) {
					final String versionIdString = args.get(0);
					final String linkType = args.get(1);
					validateVersionId(versionIdString, set);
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
		// The warning appears only when the disable-warnings property is exactly "No" and at least
		// one project is mapped to this function.
		if (PropertyUtil.getDisableWarnings().equals("No")
				&& PropertyUtil.getMappedProjectIds(getFunctionName(),
						activeObjects).size() > 0) {
			warningMessage = "This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects";
			set.addWarningMessage(warningMessage);
		}
		return set;
	}

	/**
	 * A non-numeric id such as "abc" adds two errors: "is not a valid Id" from the catch, then
	 * "Invalid Version" because version stays null. An unset id or an unknown number adds only the
	 * second error.
	 */
	private void validateVersionId(final String versionIdString,
			final MessageSet set) {
		Version version = null;
		Long versionId;
		if (TextUtils.stringSet(versionIdString)) {
			try {
				versionId = new Long(versionIdString);
				version = versionManager.getVersion(versionId);
			} catch (NumberFormatException nfe) {
				set.addErrorMessage("Version " + versionIdString + " in "
						+ getFunctionName() + " is not a valid Id");
			}
		}
		if (version == null) {
			set.addErrorMessage("Invalid Version " + versionIdString + " in "
					+ getFunctionName());
		}
	}

	/**
	 * A name passes if it matches either the inward or the outward description of some link type.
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
	 * ANDs the single fix version onto the fixed jqltField clause. Example: id 42 gives roughly
	 * "jqltField = links AND fixVersion = 42", searched with no page limit.
	 */
	private List<Issue> searchIssuesByFixVersion(Long versionId, final User user)
			throws SearchException {
		final ParseResult parseResult = searchService.parseQuery(user,
				"jqltField = links");
		JqlQueryBuilder jqlQueryBuilder = JqlQueryBuilder.newBuilder(parseResult
				.getQuery());
		jqlQueryBuilder.where().and().fixVersion(versionId);
		final Query query = jqlQueryBuilder.buildQuery();
		return searchService.search(user, query,
				PagerFilter.getUnlimitedFilter()).getIssues();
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
		// project in (ids)" when projects are mapped, and searches as the user. getValues calls
		// this once per base issue.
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
	 * The field is looked up by name. searchIssuesByFixVersion queries this field, so validate
	 * blocks the function when it does not exist.
	 */
	private boolean isCustomFieldConfigured() {
		final CustomFieldManager customFieldManager = ComponentAccessor
				.getCustomFieldManager();
		return customFieldManager
				.getCustomFieldObjectByName("jqltField") != null;
	}
}
