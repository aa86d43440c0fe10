/*
 * Implements a JQL function that matches issues whose worklogs were updated within one day from a
 * given date, optionally only worklogs by a given author. validate checks the license, the
 * searcher's permission for this function, time tracking, and the count and format of the
 * arguments. getValues does its work only under a valid license: it serves a cached list when
 * caching is on for the function, or else queries the worklog and jiraissue tables over JDBC,
 * keeps the issue IDs the searcher can see, and caches that list. The function's mapped project
 * IDs narrow the SQL and trigger a warning in validate.
 */
package com.obsavan.function.worklog;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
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
import com.obsavan.util.DateUtil;
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.config.DatasourceInfo;

public class WorkUpdatedOnFunction extends AbstractJqlFunction {

	/**
	 * Compared with the datasource field type name: mssql must match exactly and adds a schema
	 * prefix, while oracle is matched as a prefix and changes the date literal syntax.
	 */
	private static final String DB_TYPE_MSSQL = "mssql";
	private static final String DB_TYPE_ORACLE = "oracle";

	/**
	 * A second argument with this value stands for the searcher running the query.
	 */
	private static final String CURRENT_USER_KEYWORD = "CURRENT_USER";
	private final Logger log = Logger.getLogger(WorkUpdatedOnFunction.class);

	private final WorklogService worklogService ;
	private final JQLCacheManager cacheManager;
	private final ActiveObjects activeObjects;
	private final JqlIssueSupport issueSupport;

	public WorkUpdatedOnFunction(WorklogService worklogService,ActiveObjects activeObjects, 
			JQLCacheManager cacheManager, JqlIssueSupport issueSupport) {
		this.worklogService = worklogService;
		this.activeObjects = activeObjects;
		this.cacheManager = cacheManager;
		this.issueSupport = issueSupport;
	}

	/** Get the DataType of the function */
	public JiraDataType getDataType() {
		// The values returned are issue IDs, so the function is used where issues are compared.
		return JiraDataTypes.ISSUE;
	}

	/** Get minimum number of arguments */
	public int getMinimumNumberOfExpectedArguments() { return 1; }

	/** Perform the logic of the function */
	public List getValues(QueryCreationContext queryCreationContext,
			FunctionOperand operand, TerminalClause terminalClause) {

		final List args = operand.getArgs();
		List literals = new LinkedList();

		// With no valid license the result is an empty list, which matches no issues, and nothing
		// is cached.
		if (LicenseUtils.isValid()) {

			// The key holds the searcher, the operand with its arguments, and the security
			// override, because the visible results differ for each of these.
			JQLCacheKey cacheClauseKey = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());

			// The lookup runs even when caching is off for the function; the result is used only
			// if lookInCache also allows it.
			@SuppressWarnings("unchecked")
			List cachedValues = (List) cacheManager.getElementFromCache(cacheClauseKey, this.getFunctionName(), activeObjects);
			
			if(Helper.lookInCache(this.getFunctionName(), activeObjects) && cachedValues!=null){
				literals.addAll(cachedValues);
			} else {
			
				try {
	
					// A date that cannot be parsed throws ParseException, which skips the query,
					// so an empty list is cached and returned.
					Date date = DateUtil.getDate((String) args.get(0));
					User user = queryCreationContext.getUser();
	
					// An empty list means no project restriction, because queryIssueIds then adds
					// no project clause.
					List mappedProjectIds = PropertyUtil.getMappedProjectIds(this.getFunctionName(), activeObjects);
					List matchingIssueIds = new ArrayList();	
					
					// More than two arguments match neither branch and return nothing; validate
					// reports them as an error. CURRENT_USER for an anonymous searcher, who has
					// logged no work, returns nothing too.
					if (args.size() == 1) {
						matchingIssueIds = queryIssueIds(date, null, mappedProjectIds);
					} else if (args.size() == 2 && (user != null || !CURRENT_USER_KEYWORD.equals(args.get(1)))) {
						String userName = (String) args.get(1);
						// The guard above ensures user is not null when the keyword is replaced by
						// the searcher's name.
						if (CURRENT_USER_KEYWORD.equals(userName)) userName = user.getName();
						matchingIssueIds = queryIssueIds(date, userName, mappedProjectIds);
					}
	
					// Check for Issue Level Security
					for(Long retrievedIssueId : (List<Long>) matchingIssueIds){
						if(isIssueVisible(retrievedIssueId, user)){
							literals.add( new QueryLiteral(operand, retrievedIssueId) );
						}
					}
				} catch (ParseException e) {
				}
				
				// The list is cached even when it is empty.
				cacheManager.addToCache(cacheClauseKey, literals, this.getFunctionName(), activeObjects);
			}
		}
		return literals;
	}

	/**
	 * Returns IDs of issues with a worklog updated in the half-open window from fromDate up to one
	 * day later; a fromDate at 10:00 covers up to 10:00 the next day. SQL failures come back as
	 * RuntimeException, which getValues does not catch.
	 */
	private List queryIssueIds(Date fromDate, String username, List mappedProjectIds) {
		List result = new ArrayList();
		Date toDate = DateUtils.addDays(fromDate, 1);
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{

			DatasourceInfo datasourceInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
			con = new DefaultOfBizConnectionFactory().getConnection();

			// Only MSSQL gets schema-qualified table names; other databases use unqualified names.
			String schemaPrefix = "";
			String dbType = datasourceInfo.getFieldTypeName() ;
			if(DB_TYPE_MSSQL.equals(datasourceInfo.getFieldTypeName())){
				schemaPrefix = datasourceInfo.getSchemaName() + ".";
			}

			String fromDateRef = null;
			String toDateRef = null;

			Timestamp fromTimeStamp = new Timestamp(fromDate.getTime());
			Timestamp toTimeStamp = new Timestamp(toDate.getTime());

			// Oracle gets a to_date call with an explicit format, HH matching HH24; other
			// databases get the Timestamp text form yyyy-mm-dd hh:mm:ss.fffffffff in quotes.
			if(dbType.startsWith(DB_TYPE_ORACLE)){
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				fromDateRef = "to_date('" + dateFormat.format(fromTimeStamp) + "','YYYY/MM/dd HH24:MI:SS')";
				toDateRef = "to_date('" + dateFormat.format(toTimeStamp) + "','YYYY/MM/dd HH24:MI:SS')";
			} else {
				fromDateRef = "'" + fromTimeStamp.toString() + "'";
				toDateRef = "'" + toTimeStamp.toString() + "'";
			}
			StringBuffer query = new StringBuffer();
			// distinct is needed because one issue can have several worklogs in the window.
			query.append("select distinct JI.ID from " + schemaPrefix + "worklog WL inner join " + schemaPrefix + "jiraissue JI on WL.ISSUEID = JI.ID where WL.UPDATED >= " + fromDateRef + " and WL.UPDATED < " + toDateRef);
			
			if(username!=null){
				// The author is bound as a parameter below
				query.append(" and WL.AUTHOR = ?");
			}

			// Joins the IDs with commas, so 10000 and 10001 give "10000,10001"; i moves only when
			// a comma is written, so none follows the last ID.
			if(mappedProjectIds.size() != 0){
				int i = 0;
				StringBuffer projectIdsString = new StringBuffer("");
				for(Long projectId : (List<Long>) mappedProjectIds){
					projectIdsString.append(projectId);
					if(i< mappedProjectIds.size() - 1){
						projectIdsString.append(",");
						i++;
					}
				}
				query.append(" and JI.PROJECT IN (" + projectIdsString.toString() + ")");
			}
			
			// A scrollable result set is requested because the loop below starts with rs.first().
			stmt = con.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			if(username!=null){
				// The author is the only placeholder, so it is always parameter 1.
				stmt.setString(1, username);
			}
			stmt.execute();

			rs = stmt.getResultSet();

			// Iterate through results
			if (rs.first()) {
				do{
					result.add(rs.getLong(1));
				} while (rs.next());
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// Each close has its own try, so a failure closing one resource still lets the others
			// close.
			if(rs != null)
				try{ rs.close();	} catch(SQLException e){ e.printStackTrace(); }
			if(stmt != null)
				try { stmt.close(); } catch(SQLException e){ e.printStackTrace(); }
			if(con != null)
				try{ con.close(); } catch(SQLException e){ e.printStackTrace(); }
		}
		return result;
	}

	private boolean isIssueVisible(Long issueId, User user) {
		// An issue counts as visible only when issueSupport returns it for this user.
		return issueSupport.getIssue(issueId, user) != null;
	}

	/**
	 * Only the first failing check among license, permission, time tracking and argument count
	 * adds an error; with one or two arguments the date and the user are checked separately, so
	 * both errors can appear.
	 */
	@SuppressWarnings("unchecked")
	public MessageSet validate(User searcher, FunctionOperand operand,
			TerminalClause terminalClause) {

		final List args = operand.getArgs();
		MessageSet messageSet = new MessageSetImpl();

		// Check if valid license
		if(!LicenseUtils.isValid()){
			messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		} else if(!Helper.isValidUser(searcher, this.getFunctionName(), activeObjects)) {
			messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
		} else if(!worklogService.isTimeTrackingEnabled()) {
			messageSet.addErrorMessage("Time Tracking is not enabled for " + this.getFunctionName());
		} else if (args == null || args.isEmpty()) {
			messageSet.addErrorMessage("Minimum date required for " + this.getFunctionName());
		} else if(args.size() > 2){
			messageSet.addErrorMessage("No of arguments cannot be more than two for " + this.getFunctionName());
		} else if (args.size() == 1) {
			validateDate((String) args.get(0), messageSet);
		} else if(args.size() == 2){
			validateDate((String) args.get(0), messageSet);
			validateUser((String) args.get(1), messageSet);
		}

		// Runs even after an error, and warns only when warnings are set to exactly "No" and the
		// function is mapped to some projects.
		if(PropertyUtil.getDisableWarnings().equals("No")){
			if(PropertyUtil.getMappedProjectIds(this.getFunctionName(), activeObjects).size() > 0)
				messageSet.addWarningMessage("This function is restricted to selected projects. Please check with the administrators " + "if you don't see the issues from desired projects");
		}

		return messageSet;
	}

	private void validateUser(String userName, MessageSet messageSet) {
		// CURRENT_USER is accepted without a lookup; any other name must belong to an existing
		// user.
		if(!CURRENT_USER_KEYWORD.equals(userName) && !UserUtils.userExists(userName))
			messageSet.addErrorMessage("Invalid User as 2nd argument in " + this.getFunctionName());
	}

	private void validateDate(String fromdate, MessageSet messageSet) {
		// DateUtil decides which formats are accepted; the message only describes them.
		if(!DateUtil.isValidateDate(fromdate))
			messageSet.addErrorMessage("Invalid Date as argument in " + this.getFunctionName() + ". Use yyyy/MM/dd format " +
					"or relative dates (y for year, w for weeks, d for days, h for hours, m for minutes)");
	}
}
