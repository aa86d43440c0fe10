/*
 * Provides a Jira JQL function that returns the issues carrying an attachment uploaded by one
 * user, either the user named in the single argument or, with no argument, the searcher. getValues
 * runs only with a valid license and attachments enabled. It reuses a cached list for the same
 * searcher, operand and security flag when caching is on for this function. Otherwise it reads
 * matching issue ids with plain JDBC, keeps those the searcher may see and caches the result.
 * validate checks the license, the caller's permission, the attachments setting and the argument
 * before any values are produced.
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
import com.atlassian.jira.user.UserUtils;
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.ofbiz.core.entity.config.DatasourceInfo;

public class AttachedByUserFunction extends AbstractJqlFunction {

	private final JqlIssueSupport	issueSupport;

	private final JQLCacheManager	cacheManager;

	private final AttachmentManager	attachmentManager;
	
	private final ActiveObjects		activeObjects;
	
	private static final String MSSQL_DB_TYPE = "mssql"; // value returned by DatasourceInfo.getFieldTypeName() for MS SQL Server

	public AttachedByUserFunction(final JqlIssueSupport issueSupport, final JQLCacheManager cacheManager,
			final AttachmentManager attachmentManager, final ActiveObjects activeObjects) {
		this.issueSupport = issueSupport;
		this.cacheManager = cacheManager;
		this.attachmentManager = attachmentManager;
		this.activeObjects = activeObjects;
	}

	public JiraDataType getDataType() {
		return JiraDataTypes.ISSUE;
	}

	/**
	 * Returns an empty list when the license is invalid or attachments are off. A cached list is
	 * used only when caching is switched on for this function and an entry exists.
	 */
	@SuppressWarnings("rawtypes")
	public List getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause) {
		final List<QueryLiteral> queryLiterals = new LinkedList<QueryLiteral>();
		if (LicenseUtils.isValid() && attachmentManager.attachmentsEnabled()) {
			// The key includes the searcher and the security-override flag because the stored list
			// is already filtered by what that searcher can see.
			final JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), operand,
					queryCreationContext.isSecurityOverriden());
			@SuppressWarnings("unchecked")
			final List<QueryLiteral> cachedValues = (List<QueryLiteral>) cacheManager.getElementFromCache(cacheKey,
					getFunctionName(), activeObjects);
			if (Helper.lookInCache(getFunctionName(), activeObjects) && cachedValues != null) {
				queryLiterals.addAll(cachedValues);
			} else {
				// Two users are involved: userToCheck is always the searcher and decides
				// visibility, while jqlUser is whose attachments are sought.
				User userToCheck = queryCreationContext.getUser();
				User jqlUser = userToCheck;
				if(operand.getArgs().size() == 1) {
					jqlUser = UserUtils.getUser(operand.getArgs().get(0));
				}
				// An empty mapped-project list means the query is not limited to any projects.
				List<Long> issueIds = getIssueIdsAttachedByUser(jqlUser, PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects));
				for (final Long issueId : issueIds) {
					if (isIssueVisible(issueId, userToCheck)) {
						queryLiterals.add(new QueryLiteral(operand, issueId));
					}
				}
				// The filtered list is cached even when empty, so an empty result is reused on
				// later hits.
				cacheManager.addToCache(cacheKey, queryLiterals, getFunctionName(), activeObjects);
			}
		}
		return queryLiterals;
	}

	/**
	 * An issue counts as visible only when the issue support returns a non-null issue for this
	 * user.
	 */
	private boolean isIssueVisible(Long issueId, User user) {
		return issueSupport.getIssue(issueId, user) != null;
	}

	/**
	 * Any failure while querying is printed and passed on, so no partial list is returned. An
	 * anonymous searcher has attached nothing.
	 */
	private List<Long> getIssueIdsAttachedByUser(User userToCheck, List<Long> mappedProjectIds) {
		List<Long> issueIds = new ArrayList<Long>();
		if (userToCheck == null) return issueIds;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			DatasourceInfo dsInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
			con = new DefaultOfBizConnectionFactory().getConnection();
			String tableSchemaName = "";
			// Table names are prefixed with the schema only for MS SQL Server
			if (MSSQL_DB_TYPE.equals(dsInfo.getFieldTypeName())) {
				tableSchemaName = dsInfo.getSchemaName() + ".";
			}
			StringBuffer sb = new StringBuffer();
			// Joins the ids with commas and no trailing comma. For example, [10000, 10001] gives
			// "10000,10001", which goes into the IN clause.
			if (mappedProjectIds.size() != 0) {
				int i = 0;
				StringBuffer projectIdList = new StringBuffer("");
				for (final Long projId : mappedProjectIds) {
					projectIdList.append(projId);
					if (i < mappedProjectIds.size() - 1) {
						projectIdList.append(",");
						i++;
					}
				}
				sb.append("select distinct JI.ID from " + tableSchemaName + "fileattachment FA inner join " + tableSchemaName + "jiraissue JI on FA.ISSUEID = JI.ID where FA.AUTHOR = ? and JI.PROJECT IN (" + projectIdList.toString() + ")");
			} else {

				sb.append("select distinct JI.ID from " + tableSchemaName + "fileattachment FA inner join " + tableSchemaName + "jiraissue JI on FA.ISSUEID = JI.ID where FA.AUTHOR = ?");
			}
			// The result set must be scrollable because the read loop starts with rs.first(). JDBC
			// rejects first() on a forward-only result set.
			stmt = con.prepareStatement(sb.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			// The username is bound as the only parameter and matched against the attachment's
			// author column.
			stmt.setString(1, userToCheck.getName());
			stmt.execute();
			rs = stmt.getResultSet();
			// rs.first() returns false for no rows, so the method then returns an empty list.
			for (boolean hasRecords = rs.first(); hasRecords; hasRecords = rs.next()) {
				issueIds.add(rs.getLong(1));
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// Each close is in its own try, so a failing close still lets the statement and
			// connection be closed.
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
	 * A license error does not return early, so the project-restriction warning may still be
	 * added. A permission error returns at once without it.
	 */
	public MessageSet validate(User user, FunctionOperand operand, TerminalClause terminalClause) {
		MessageSet messageSet = new MessageSetImpl();
		if (!LicenseUtils.isValid()) {
			messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		} else if (!Helper.isValidUser(user, getFunctionName(), activeObjects)) {
			messageSet
					.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
			return messageSet;
		} else {
			if(!attachmentManager.attachmentsEnabled()) {
				messageSet.addErrorMessage("Attachments Not enabled for " + getFunctionName());
			} else {
				// Only zero or one argument is accepted, and a single argument must name an
				// existing user.
				if(operand.getArgs().size() > 1) {
					messageSet.addErrorMessage("Cannot have more than one argument in " + getFunctionName());
				} else if(operand.getArgs().size() == 1) {
					String userName = operand.getArgs().get(0);
					if(!UserUtils.userExists(userName)) {
						messageSet.addErrorMessage("Invalid User:" + userName + " in " + getFunctionName());
					}
				}
			}
		}
		// The warning appears only when the disable-warnings setting is exactly "No" and the
		// function is mapped to at least one project.
		if (PropertyUtil.getDisableWarnings().equals("No")
				&& PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects).size() > 0) {
			messageSet
					.addWarningMessage("This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");
		}
		return messageSet;
	}

	/**
	 * With zero arguments the searcher's own attachments are sought.
	 */
	public int getMinimumNumberOfExpectedArguments() {
		return 0;
	}
}
