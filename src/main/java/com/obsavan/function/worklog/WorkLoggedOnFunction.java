/*
 * Provides a Jira JQL function that resolves to the ids of issues having a worklog whose CREATED
 * time falls in a one-day window from a given date, optionally limited to one worklog author.
 * validate reports licence, per-function permission, time-tracking and argument problems, plus a
 * warning when the function is limited to mapped projects. getValues consults a per-function cache
 * and, on a miss, runs queryIssueIdsCreated over a fresh database connection, keeps only ids that
 * isIssueVisible accepts for the searcher, and caches the list. The admin-mapped project ids
 * narrow both the SQL and the warning.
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
 * Holds only final collaborators set in the constructor, so all per-search state lives in method
 * locals.
 */
public class WorkLoggedOnFunction extends AbstractJqlFunction {
    
    private final Logger log = Logger.getLogger(WorkLoggedOnFunction.class);
    
    /**
     * Compared with the datasource field type name: the MSSQL value must match exactly and adds a
     * schema prefix, while the Oracle value is a prefix match, so any type name starting with it
     * takes the to_date path.
     */
    private static final String DB_TYPE_MSSQL = "mssql";
    private static final String DB_TYPE_ORACLE = "oracle";
    
    /**
     * Literal second argument that getValues replaces with the searcher's name and
     * validateUserArgument exempts from the existence check.
     */
    private static final String CURRENT_USER_KEYWORD = "CURRENT_USER";
    
    private final WorklogService worklogService;
    private final JQLCacheManager cacheManager;
    private final JqlIssueSupport issueSupport;    
    private final ActiveObjects activeObjects;
    
    /**
     * Parameter order differs from WorkStartedOnFunction's constructor, so wiring by position must
     * follow this signature.
     */
    public WorkLoggedOnFunction (WorklogService worklogService, JQLCacheManager cacheManager, JqlIssueSupport issueSupport, ActiveObjects activeObjects) {
        this.worklogService = worklogService;    
        this.cacheManager = cacheManager;
        this.issueSupport = issueSupport;
        this.activeObjects = activeObjects;
    }

    /**
     * Values produced are issue ids, so the function fits clauses that compare against issues.
     */
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    /**
     * Only the date is required; the author is an optional second argument.
     */
    public int getMinimumNumberOfExpectedArguments() {
        return 1;  
    }

    /**
     * Returns an empty list, never null, when the licence check fails, when the date cannot be
     * parsed, or when no row matches.
     */
    public List getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause) {
        
        final List<String> args = operand.getArgs();
        final List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        
        if(LicenseUtils.isValid()) {  //Check if the license is valid

            // The key combines searcher, operand (function name and arguments) and the
            // security-override flag, so different users or argument lists never share an entry.
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
            // The cache is read before the lookInCache check; the fetched entry is used only when
            // caching is switched on for this function and an entry exists.
            List<QueryLiteral> cachedResults = (List<QueryLiteral>)cacheManager.getElementFromCache(cacheKey, this.getFunctionName(), activeObjects);
            
            if(Helper.lookInCache(this.getFunctionName(), activeObjects) && cachedResults != null) {

                literals.addAll(cachedResults);
                
            } else {
                try {
                    
                    // Accepts a yyyy/MM/dd date or a relative offset; a ParseException skips to
                    // the empty catch, and the empty list is still cached below.
                    Date givenLoggedDate = DateUtil.getDate(args.get(0));
                    
                    final User user = queryCreationContext.getUser();
                    
                    // An empty list here means no project restriction in the SQL.
                    List<Long> mappedProjectids = PropertyUtil.getMappedProjectIds(this.getFunctionName(), activeObjects);
                    List<Long> queryOutput = new ArrayList<Long>();

                    // With more than two arguments neither branch runs and the result stays empty.
                    // validate reports that case as an error. CURRENT_USER for an anonymous
                    // searcher, who has logged no work, leaves it empty too.
                    if(args.size() == 1) {

                        //Search with provided date        
                        queryOutput = queryIssueIdsCreated(givenLoggedDate, null, mappedProjectids);
                        
                    } else if(args.size() == 2 && (user != null || !CURRENT_USER_KEYWORD.equals(args.get(1)))) {
                        
                        // The branch condition guarantees user is non-null whenever this holds the
                        // keyword, so user.getName below cannot hit a null searcher.
                        String userName = args.get(1);
                        
                        if(CURRENT_USER_KEYWORD.equals(userName))
                            userName = user.getName();
                        
                        //Search by user and date
                        queryOutput = queryIssueIdsCreated(givenLoggedDate, userName, mappedProjectids);
                        
                    } 
                    
                    // Each id costs one issue lookup; ids the searcher cannot read are dropped, so
                    // the SQL, which ignores permissions, never leaks hidden issues.
                    for(Long issueId : queryOutput) {
                        
                        //Check if the  issue is visible to user
                        if(isIssueVisible(issueId, user)) {
                            literals.add(new QueryLiteral(operand, issueId) );
                        }
                    }
                    
                } catch(ParseException pe) { }  //Invalid dates are reported by validate

                // Written after either branch, so empty results from a bad date, too many
                // arguments or an anonymous CURRENT_USER are cached as well.
                cacheManager.addToCache(cacheKey, literals, this.getFunctionName(), activeObjects);
            }
        }
            
        return literals;
    }
    
    /**
     * Returns the Issue Ids where work is logged on the given date
     * @param givenLoggedDate Date on which work is logged
     * @param userName   Author of the worklog, or null for any author
     * @param mappedProjectIds Projects to restrict the search to, or empty for all
     * @return the matching issue ids
     */
    private List<Long> queryIssueIdsCreated(Date givenLoggedDate, String userName, List<Long> mappedProjectIds) {
        
        List<Long> issueIds = new ArrayList<Long>();
        // Half-open window from the given instant to the same time one calendar day later; a
        // midnight date covers that whole day, while a relative date such as two hours ago covers
        // the 24 hours from that moment.
        Date endDate = DateUtils.addDays(givenLoggedDate, 1);

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {            
            // Datasource info decides dialect and schema; the connection opened next is closed in
            // finally.
            DatasourceInfo dsInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
            conn = new DefaultOfBizConnectionFactory().getConnection();
            
            // Stays empty except on MSSQL, where the schema name and a dot prefix both table
            // names.
            String schema = "";
            String dbType = dsInfo.getFieldTypeName();   
            
            if (DB_TYPE_MSSQL.equals(dsInfo.getFieldTypeName()))
               schema = dsInfo.getSchemaName() + ".";
            
            // Converted to Timestamp so the non-Oracle branch can use Timestamp.toString for its
            // literal.
            Timestamp givenStartDate = new Timestamp(givenLoggedDate.getTime());
            Timestamp givenEndDate = new Timestamp(endDate.getTime());
           
            String sGivenStartDate, sGivenEndDate;
            
            // Oracle gets the dates converted with to_date
            if(dbType.startsWith(DB_TYPE_ORACLE)) {
                
                // The Java pattern and the Oracle mask both use a 24-hour clock, so the formatted
                // text parses back to the same instant.
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                
                sGivenStartDate = "to_date('" + sDateFormat.format(givenStartDate) + "','YYYY/MM/dd HH24:MI:SS')";
                sGivenEndDate = "to_date('" + sDateFormat.format(givenEndDate) + "','YYYY/MM/dd HH24:MI:SS')";
                
            } else {
                
                // Timestamp.toString gives the JDBC escape form with fractional seconds, quoted
                // here as a literal for the database to read.
                sGivenStartDate = "'" + givenStartDate.toString() + "'";
                sGivenEndDate = "'" + givenEndDate.toString() + "'";    
            }
                
            StringBuffer query = new StringBuffer();
            
            final String SELECT_ISSUE = "select distinct JI.ID";
            // The join reaches JI.PROJECT for the project filter and lets distinct collapse
            // several worklogs on one issue into one id.
            final String FROM_PART = " from "+ schema + "worklog WL"+" inner join "+schema+"jiraissue JI on WL.ISSUEID = JI.ID";
            // CREATED is when the worklog row was recorded, not when the work started; the upper
            // bound is exclusive so the next day's midnight falls outside.
            final String WHERE_PART = " where WL.CREATED >= " + sGivenStartDate + " and WL.CREATED < " + sGivenEndDate ;
            
            query.append(SELECT_ISSUE);
            query.append(FROM_PART);
            query.append(WHERE_PART);
            
            // The author is the only bound parameter, so when present it is always index 1.
            if(userName != null) {
                
                query.append(" and WL.AUTHOR = ?");            
            }  
            
            // Builds a comma list with no trailing comma: for ids 10000 and 10001, index 0 is
            // below size minus 1 so a comma follows the first, then index 1 is not, giving
            // 10000,10001.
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
                
            // Scroll-insensitive type is needed because JDBC rejects rs.first on a forward-only
            // result set.
            stmt = conn.prepareStatement(query.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            if(userName != null)
                stmt.setString(1, userName);
            stmt.execute();
            rs = stmt.getResultSet();              
            // first returns false on an empty result, so the loop adds nothing and an empty list
            // is returned.
            boolean hasRow = rs.first();
            
            while(hasRow) {

                // Column 1 is JI.ID from the select.
                issueIds.add(rs.getLong(1));
                hasRow = rs.next();
            } 
            
        } catch (Exception e) {
            // Any failure is passed on, so no partial list is returned or cached.
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            
            // Closed in reverse order of opening; each close has its own try so one failure does
            // not skip the others.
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
        
        // A null issue means the id is unknown or not readable by this user, which isIssueVisible
        // maps to false.
        Issue issue = issueSupport.getIssue(issueId, user);
        
        if(issue != null) 
            return true;
        
        return false;
    }

    /**
     * Checks run as an else-if chain, so only the first failure among licence, permission, time
     * tracking and missing arguments is reported; argument errors appear only when those pass. The
     * project warning is added independently, even beside errors.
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
            
            // With exactly two arguments both checks run, so a bad date and an unknown user can be
            // reported together.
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
            
            // The warning appears only when the disable-warnings setting is exactly "No" and at
            // least one project is mapped.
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
        
        // The keyword is resolved at search time, so it passes here even for an anonymous
        // searcher, who then gets an empty result.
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
        
        // The same date text is parsed again by DateUtil.getDate in getValues, so both must accept
        // the formats this message lists.
        if(!DateUtil.isValidateDate(date))                
            messageSet.addErrorMessage("Invalid Date as argument in "+this.getFunctionName()+". Use yyyy/MM/dd format or relative dates (y for year, w for weeks, d for days, h for hours, m for minutes)");
    }
}
