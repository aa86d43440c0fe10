/*
 * Provides a Jira JQL function that resolves to the ids of issues having a worklog whose STARTDATE
 * falls in a one-day window from a given date, optionally limited to one worklog author. validate
 * reports licence, per-function permission, time-tracking and argument problems, and warns when
 * admins have mapped the function to selected projects. getValues looks in a per-function cache
 * and, on a miss, runs queryIssueIdsStarted over a fresh connection, keeps only ids the searcher
 * may read through isIssueVisible, then caches the list. Mapped project ids narrow both the SQL
 * and the warning.
 */
package com.obsavan.function.worklog;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.issue.Issue;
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

/**
 * Holds only final collaborators set in the constructor, so each search keeps its state in method
 * locals.
 */
public class WorkStartedOnFunction extends AbstractJqlFunction {
    
    private final Logger log = Logger.getLogger(WorkStartedOnFunction.class);
    
    /**
     * Matched against the datasource field type name: the MSSQL string needs an exact match and
     * adds a schema prefix, while the Oracle string is a prefix test, so names beginning with it
     * use to_date.
     */
    private static final String DB_TYPE_MSSQL = "mssql";
    private static final String DB_TYPE_ORACLE = "oracle";
    
    /**
     * Literal second argument replaced by the searcher's name in getValues and exempted from the
     * existence check in validateUserArgument.
     */
    private static final String CURRENT_USER_KEYWORD = "CURRENT_USER";
    
    private final WorklogService worklogService;
    private final JQLCacheManager cacheManager;
    private final ActiveObjects activeObjects;
    private final JqlIssueSupport issueSupport;
    
    /**
     * Parameter order differs from WorkLoggedOnFunction's constructor, so positional wiring must
     * follow this signature.
     */
    public WorkStartedOnFunction (WorklogService worklogService, ActiveObjects activeObjects, JQLCacheManager cacheManager, JqlIssueSupport issueSupport) {
        this.worklogService = worklogService;
        this.activeObjects = activeObjects;    
        this.cacheManager = cacheManager;
        this.issueSupport = issueSupport;
    }

    /**
     * Values produced are issue ids, suiting clauses that compare against issues.
     */
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    /**
     * The date is required; the author is optional.
     */
    public int getMinimumNumberOfExpectedArguments() {
        return 1;  
    }

    /**
     * Returns an empty list, never null, when the licence is invalid, the date fails to parse, or
     * nothing matches.
     */
    public List getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause) {
        
        final List<String> args = operand.getArgs();
        final List<QueryLiteral> literals = new LinkedList<QueryLiteral>();

        if(LicenseUtils.isValid()) {  //Check if the license is valid
            
            // Searcher, operand (name plus arguments) and the security-override flag together form
            // the key, so different users or arguments do not share entries.
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
            // Read before lookInCache is checked; the entry is used only when caching is enabled
            // for this function and the entry exists.
            List<QueryLiteral> cachedResults = (List<QueryLiteral>)cacheManager.getElementFromCache(cacheKey, this.getFunctionName(), activeObjects);
            
            if(Helper.lookInCache(this.getFunctionName(), activeObjects) && cachedResults != null) {

                literals.addAll(cachedResults);
                
            } else {
            
                try {
                    
                    // Parses a yyyy/MM/dd date or a relative offset; on ParseException the empty
                    // catch leaves the list empty and it is still cached.
                    Date givenDate = DateUtil.getDate(args.get(0));
                    
                    final User user = queryCreationContext.getUser();
                    
                    // Empty means the SQL applies no project restriction.
                    List<Long> mappedProjectids = PropertyUtil.getMappedProjectIds(this.getFunctionName(), activeObjects);
                    List<Long> queryOutput = new ArrayList<Long>();
                    
                    // More than two arguments fall through both branches and leave the result
                    // empty. validate flags that case. So does CURRENT_USER for an anonymous
                    // searcher, who has logged no work.
                    if(args.size() == 1) {

                        //Search with provided date
                        queryOutput = queryIssueIdsStarted(givenDate, null, mappedProjectids);

                    } else if(args.size() == 2 && (user != null || !CURRENT_USER_KEYWORD.equals(args.get(1)))) {
                        
                        // When this holds the keyword, the branch condition has already ensured
                        // user is non-null.
                        String userName = args.get(1);
                        
                        if(CURRENT_USER_KEYWORD.equals(userName))
                            userName = user.getName();
                        
                        //Search by user and date
                        queryOutput = queryIssueIdsStarted(givenDate, userName, mappedProjectids);       
                        
                    } 
                    
                    // One lookup per returned id; the SQL ignores permissions, so this filter is
                    // what removes issues the searcher cannot read.
                    for(Long issueId : queryOutput) {
                        
                        //Check if the  issue is visible to user
                        if(isIssueVisible(issueId, user)) {
                            literals.add(new QueryLiteral(operand, issueId) );
                        }
                    }
    
                } catch(ParseException pe) { }  //Invalid dates are reported by validate
                
                // Runs after either branch, so empty results from a bad date, three or more
                // arguments, or anonymous CURRENT_USER are cached too.
                cacheManager.addToCache(cacheKey, literals, this.getFunctionName(), activeObjects);

            }
        }
            
        return literals;
    }
    
    /**
     * Returns the Issue Ids where work started on the given date
     * @param givenDate Date on which work started
     * @param userName Author of the worklog, or null for any author
     * @param mappedProjectIds Projects to restrict the search to, or empty for all
     * @return the matching issue ids
     */
    private List<Long> queryIssueIdsStarted(Date givenDate, String userName, List<Long> mappedProjectIds) {
        
        List<Long> issueIds = new ArrayList<Long>();
        // The window runs from the given instant to one calendar day later, excluding the end; a
        // midnight date therefore covers exactly that day.
        Date endDate = DateUtils.addDays(givenDate, 1);

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {            
            // Datasource info picks dialect and schema; the connection is closed in finally.
            DatasourceInfo dsInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
            conn = new DefaultOfBizConnectionFactory().getConnection();
            
            // Empty unless on MSSQL, where schema name and dot prefix both tables.
            String schema = "";
            String dbType = dsInfo.getFieldTypeName();
            
            if (DB_TYPE_MSSQL.equals(dsInfo.getFieldTypeName()))
               schema = dsInfo.getSchemaName() + ".";
            
            // Timestamps let the non-Oracle branch use Timestamp.toString for its literal text.
            Timestamp givenStartDate = new Timestamp(givenDate.getTime());
            Timestamp givenEndDate = new Timestamp(endDate.getTime());
               
            String sGivenStartDate, sGivenEndDate;
                
            // Oracle gets the dates converted with to_date
            if(dbType.startsWith(DB_TYPE_ORACLE)) {
                    
                // Both the Java pattern and the Oracle mask use 24-hour time, so the text
                // round-trips to the same instant.
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    
                sGivenStartDate = "to_date('" + sDateFormat.format(givenStartDate) + "','YYYY/MM/dd HH24:MI:SS')";
                sGivenEndDate = "to_date('" + sDateFormat.format(givenEndDate) + "','YYYY/MM/dd HH24:MI:SS')";
                    
            } else {
                    
                // Timestamp.toString yields the JDBC escape form with fractional seconds, quoted
                // as a literal.
                sGivenStartDate = "'" + givenStartDate.toString() + "'";
                sGivenEndDate = "'" + givenEndDate.toString() + "'";
            }
                
            StringBuffer query = new StringBuffer();
                
            final String SELECT_ISSUE = "select distinct JI.ID";
            // Joining jiraissue exposes JI.PROJECT for the filter, and distinct folds several
            // worklogs on one issue into one id.
            final String FROM_PART = " from "+ schema + "worklog WL"+" inner join "+schema+"jiraissue JI on WL.ISSUEID = JI.ID";
            // STARTDATE is the date the work was recorded as started, which can differ from when
            // the worklog was created; the upper bound is exclusive.
            final String WHERE_PART = " where WL.STARTDATE >= " + sGivenStartDate + " and WL.STARTDATE < " + sGivenEndDate ;
                
            query.append(SELECT_ISSUE);
            query.append(FROM_PART);
            query.append(WHERE_PART);
                
            // Author is the only bound parameter, so it is index 1 whenever present.
            if(userName != null) {
                    
                query.append(" and WL.AUTHOR = ?");
            }
                
            // Joins ids with commas and no trailing comma: with three ids, indexes 0 and 1 each
            // add a comma and index 2 does not.
            if(mappedProjectIds.size() != 0) {
                
                int index = 0;
                
                StringBuffer projectIds = new StringBuffer("");
                
                for (Long id : mappedProjectIds) {
                    
                    projectIds.append(id);
                    
                    if(index < (mappedProjectIds.size() - 1)) {

                        projectIds.append(",");
                        index++;
                    }
                }
                
                query.append(" and JI.PROJECT IN (" + projectIds.toString() + ")");
            }
                
            // Scroll-insensitive is required because JDBC does not allow rs.first on a
            // forward-only result set.
            stmt = conn.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            if(userName != null)
                stmt.setString(1, userName);
            stmt.execute();
            rs = stmt.getResultSet();
                
            // False on an empty result, so an empty list is returned.
            boolean hasRow = rs.first();
                
            while(hasRow) {
    
                // Column 1 is JI.ID.
                issueIds.add(rs.getLong(1));
                hasRow = rs.next();
            }            
        } catch (Exception e) {
            // Any exception is passed on, so no partial list is returned or cached.
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            
            // Closed in reverse order of opening, each in its own try so one failing close does
            // not skip the rest.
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
            
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                } 
            }
        }      
        
        return issueIds;
    }
    
    /**
     * Checks whether the issue is visible to the user
     * @param issueId
     * @param user
     * @return true if the issue can be read by the user
     */
    private boolean isIssueVisible(Long issueId, User user) {
        
        // Null means the issue is missing or unreadable by this user, so the method reports false.
        Issue issue = issueSupport.getIssue(issueId, user);
        
        if(issue != null) 
            return true;
        
        return false;
    }

    /**
     * The else-if chain reports only the first failure among licence, permission, time tracking
     * and missing arguments; argument checks run only after those pass. The project warning is
     * added regardless, even alongside errors.
     */
    public MessageSet validate(User user, FunctionOperand operand, TerminalClause terminalClause) {
        
        final List<String> args = operand.getArgs();
        final MessageSet messageSet = new MessageSetImpl();
        
        if(!LicenseUtils.isValid()) {   //Check if the license is valid
            
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
            
        } else if (!Helper.isValidUser(user, this.getFunctionName(), activeObjects)) {
            
            messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            
        } else if(!worklogService.isTimeTrackingEnabled()) {
            
            messageSet.addErrorMessage("Time Tracking is not enabled for "+this.getFunctionName());
            
        } else if(args == null || args.isEmpty()) {

            messageSet.addErrorMessage("Minimum date required for "+this.getFunctionName());
            
        } else {
            
            // With two arguments both are checked, so date and user errors can appear together.
            if(args.size() > 2) {
                
                messageSet.addErrorMessage("No of arguments cannot be more than two for "+this.getFunctionName());
                
            } else if(args.size() == 1) {
                
                validateDateArgument(args.get(0), messageSet);
                
            } else if(args.size() == 2) {
                
                String date = args.get(0);
                String username = args.get(1);
            
                validateDateArgument(date, messageSet);
                validateUserArgument(username, messageSet);
            }

        }

        // Add warning message
        if(PropertyUtil.getDisableWarnings().equals("No")) {
            
            // Warning appears only when the disable-warnings setting is exactly "No" and at least
            // one project is mapped.
            List<Long> mappedProjectids = PropertyUtil.getMappedProjectIds(this.getFunctionName(), activeObjects);
            
            if(mappedProjectids.size() > 0) {
                messageSet.addWarningMessage("This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");
            }
        }
        
        return messageSet;        
    }
    
    /**
     * Validate the user (2nd) argument
     * @param username
     * @param messageSet
     */
    private void validateUserArgument(String username, MessageSet messageSet) {
        
        // The keyword resolves at search time, so it passes here even for anonymous searchers,
        // whose search then returns nothing.
        if(!CURRENT_USER_KEYWORD.equals(username)) {

            if(!UserUtils.userExists(username))                
                messageSet.addErrorMessage("Invalid User as 2nd argument in "+this.getFunctionName());            
        } 
    }
    
    /**
     * Validate the date argument
     * @param date
     * @param messageSet
     */
    private void validateDateArgument(String date, MessageSet messageSet) {
        
        // getValues parses the same text with DateUtil.getDate, so both must accept the formats
        // named in this message.
        if(!DateUtil.isValidateDate(date))                
            messageSet.addErrorMessage("Invalid Date as argument in "+this.getFunctionName()+". Use yyyy/MM/dd format or relative dates (y for year, w for weeks, d for days, h for hours, m for minutes)");
    }
}
