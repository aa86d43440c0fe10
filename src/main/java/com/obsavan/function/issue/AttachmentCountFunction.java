/*
 * Provides a Jira JQL function that returns issues whose number of attachments meets a comparison.
 * With no argument the test is "more than 0", with one argument "equal to N", and with two
 * arguments N is compared using the given operator. getValues runs only with a valid license. It
 * returns a cached list for the same searcher, operand and security flag when caching is on.
 * Otherwise, if attachments are enabled, it counts attachments per issue with plain JDBC, keeps
 * the issues the searcher may see and caches them. validate checks the license, the caller's
 * permission, the attachments setting and the arguments.
 */
package com.obsavan.function.issue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.util.JqlIssueSupport;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.config.DatasourceInfo;

public class AttachmentCountFunction extends AbstractJqlFunction {

	private static final Logger		LOG					= Logger.getLogger(AttachmentCountFunction.class);
	private static final String MSSQL_DB_TYPE = "mssql"; // value returned by DatasourceInfo.getFieldTypeName() for MS SQL Server

	private final AttachmentManager	attachmentManager;

	private final JqlIssueSupport	issueSupport;

	private final JQLCacheManager	cacheManager;
	
	private final ActiveObjects		activeObjects;

	/**
	 * The second argument must be exactly one of these strings; getIssueIdsByAttachmentCount
	 * places it directly into the HAVING clause.
	 */
	private final static String[]	OPERATORS			= new String[] { "<", "<=", "=", "!=", ">", ">=" };


	public AttachmentCountFunction(final AttachmentManager attachmentManager, final JqlIssueSupport issueSupport,
			final JQLCacheManager cacheManager, final ActiveObjects activeObjects) {
		this.attachmentManager = attachmentManager;
		this.issueSupport = issueSupport;
		this.cacheManager = cacheManager;
		this.activeObjects = activeObjects;
	}

	@Override
	public JiraDataType getDataType() {
		return JiraDataTypes.ISSUE;
	}

	/**
	 * The cache is checked before the attachments setting. On a cache miss with attachments
	 * disabled, the list stays empty and nothing is cached.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public List getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause) {
		List<String> args = operand.getArgs();
		List<QueryLiteral> queryLiterals = new LinkedList<QueryLiteral>();
		if (LicenseUtils.isValid()) {
			User user = queryCreationContext.getUser();
			// The searcher is part of the key because the cached list is already filtered by that
			// searcher's visibility.
			JQLCacheKey cacheKey = new JQLCacheKey(user, operand, queryCreationContext.isSecurityOverriden());
			@SuppressWarnings("unchecked")
			final List<QueryLiteral> cachedValues = (List<QueryLiteral>) cacheManager.getElementFromCache(cacheKey,
					getFunctionName(), activeObjects);
			if (Helper.lookInCache(getFunctionName(), activeObjects) && cachedValues != null) {
				queryLiterals.addAll(cachedValues);
			} else {
				if(attachmentManager.attachmentsEnabled()) {
					List<Long> issueIds = getIssueIdsByAttachmentCount(args, PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects));
					for (final Long issueId : issueIds) {
						// Visibility is checked per issue against the searcher, and hidden issues
						// are dropped before caching.
						if (isIssueVisible(issueId, user)) {
							queryLiterals.add(new QueryLiteral(operand, issueId));
						}
					}
					cacheManager.addToCache(cacheKey, queryLiterals, getFunctionName(), activeObjects);
				}
			}
		}
		return queryLiterals;
	}

	private boolean isIssueVisible(Long issueId, User user) {
		return issueSupport.getIssue(issueId, user) != null;
	}

	/**
	 * Derives the comparison from the arguments. No arguments gives "> 0", ("3") gives "= 3", and
	 * ("2", ">=") gives ">= 2". parseInt throws NumberFormatException for a non-numeric first
	 * argument, and validateNumber reports that same input as an error.
	 */
	private List<Long> getIssueIdsByAttachmentCount(List<String> args, List<Long> mappedProjectIds) {
		List<Long> issueIds = new ArrayList<Long>();
		int length = args.size();
		int attachmentCount = 0;
		if (length > 0) {
			attachmentCount = Integer.parseInt(args.get(0));
		}
		String operator = "=";
		if (length == 0) {
			operator = ">";
		} else if (length == 2) {
			operator = args.get(1);
		}
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			DatasourceInfo dsInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
			con = new DefaultOfBizConnectionFactory().getConnection();
			// The result set must be scrollable because the loop below begins with rs.first(),
			// which JDBC rejects on a forward-only result set.
			stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			String tableSchemaName = "";
			// Table names are prefixed with the schema only for MS SQL Server
			if (MSSQL_DB_TYPE.equals(dsInfo.getFieldTypeName())) {
				tableSchemaName = dsInfo.getSchemaName() + ".";
			}
			StringBuffer sb = new StringBuffer();
			// The inner join yields rows only for issues that have attachments. Issues with none
			// form no group, so a condition such as "= 0" or "< 1" matches nothing.
			sb.append("select issueid , count(*) as total from " + tableSchemaName + "fileattachment FA inner join " + tableSchemaName + "jiraissue JI on FA.ISSUEID = JI.ID");
			// The project filter is a WHERE clause, so it is applied before grouping and counting.
			if (mappedProjectIds.size() > 0) {
				int i = 0;
				StringBuffer projectIdList = new StringBuffer("");
				for (final Long projId : mappedProjectIds) {
					projectIdList.append(projId);
					if (i < mappedProjectIds.size() - 1) {
						projectIdList.append(",");
						i++;
					}
				}
				sb.append(" where JI.PROJECT IN (" + projectIdList.toString() + ")");
			}
			// For arguments ("2", ">="), the query ends with " group by issueid having count(*) >=
			// 2".
			sb.append(" group by issueid having count(*) " + operator + " " + attachmentCount);

			stmt.execute(sb.toString());
			rs = stmt.getResultSet();
			// rs.first() is false when no issue qualifies, so an empty list is returned.
			for (boolean hasRecords = rs.first(); hasRecords; hasRecords = rs.next()) {
				issueIds.add(rs.getLong(1));
			}

		} catch (Exception e) {
			// Failures are printed and passed on, so no partial list is returned or cached.
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// Each resource is closed in its own try, so one failing close does not stop the
			// others.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		return issueIds;
	}

	/**
	 * The checks form one else-if chain, so at most one error is reported. A permission error
	 * returns at once without the project warning.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public MessageSet validate(final User user, final FunctionOperand functionOperand,
			final TerminalClause terminalClause) {
		List<String> args = functionOperand.getArgs();
		final MessageSet messageSet = new MessageSetImpl();
		if (!LicenseUtils.isValid()) {
			messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		} else if (!Helper.isValidUser(user, getFunctionName(), activeObjects)) {
			messageSet.addErrorMessage(
					"You do not have the permission to execute this function. Please contact the Administrator for details");
			return messageSet;
		} else if (!attachmentManager.attachmentsEnabled()) {
			messageSet.addErrorMessage("Attachments are not enabled!");
		} else if (args != null && args.size() > 2) {
			messageSet.addErrorMessage("No of arguments cannot be more than two for " + getFunctionName());
		} else if (args != null && args.size() == 1) {
			// A single argument must be a number; the comparison then defaults to equality.
			validateNumber(args.get(0), messageSet);
		} else if (args != null && args.size() == 2) {
			validateNumber(args.get(0), messageSet);
			validateOperator(args.get(1), messageSet);
		}

		// The warning appears only when the disable-warnings setting is exactly "No" and at least
		// one project is mapped.
		if (PropertyUtil.getDisableWarnings().equals("No")
				&& PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects).size() > 0) {
			messageSet.addWarningMessage(
					"This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");
		}

		return messageSet;
	}

	/**
	 * The match is exact, so a variant such as "=>" or one with surrounding spaces is rejected.
	 */
	private void validateOperator(String operator, MessageSet messageSet) {
		if (!ArrayUtils.contains(OPERATORS, operator)) {
			messageSet.addErrorMessage("Invalid Operator as 2nd argument for " + getFunctionName());
		}
	}

	/**
	 * Any value parseInt accepts passes, including negative numbers such as "-1".
	 */
	private void validateNumber(String number, MessageSet messageSet) {
		try {
			Integer.parseInt(number);
		} catch (final NumberFormatException e) {
			messageSet.addErrorMessage("First argument should be a number for " + getFunctionName());
		}
	}

	/**
	 * Zero arguments are allowed and mean issues with at least one attachment.
	 */
	@Override
	public int getMinimumNumberOfExpectedArguments() {
		return 0;
	}
}
