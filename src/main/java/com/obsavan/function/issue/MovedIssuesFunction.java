/*
 * Implements a JQL function that returns the IDs of issues whose change history records a change
 * to the project or issue-type field. getValues either reuses a cached list keyed by user, operand
 * and security-override flag, or maps the arguments to an optional field, old value and new value.
 * It then runs a direct SQL query over the changegroup and changeitem tables through
 * findChangedIssueIds and keeps only the issues the querying user can view, caching that list.
 * validate checks the license, user permission and argument count and shape, and may add a
 * project-restriction warning.
 */
package com.obsavan.function.issue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.util.JqlIssueSupport;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns the issues whose project or issue type was changed.
 * Optional arguments: the changed field ('project' or 'issuetype'), the old value and the new value.
 * ANY as old or new value matches any value.
 */
public class MovedIssuesFunction extends AbstractJqlFunction 
{
	private static final Logger log = LoggerFactory.getLogger(MovedIssuesFunction.class);
	private final JQLCacheManager cacheManager;
	private final ActiveObjects activeObjects;
    private final JqlIssueSupport issueSupport;
    /**
     * Argument text meaning no constraint on the old or new value; it is matched case-sensitively.
     */
    private static final String ANY_VALUE = "ANY";
    /**
     * Datasource field-type name for which table names are prefixed with the configured schema.
     */
    private static final String DB_TYPE_MSSQL = "mssql";

    public MovedIssuesFunction(final JQLCacheManager cacheManager, final ActiveObjects activeObjects, final JqlIssueSupport issueSupport)
    {
	this.cacheManager = cacheManager;
	this.activeObjects = activeObjects;
	this.issueSupport = issueSupport;
    }

    @Override
    public JiraDataType getDataType() { return JiraDataTypes.ISSUE; }

    @Override
    public int getMinimumNumberOfExpectedArguments() { return 0; }
    
    @SuppressWarnings("rawtypes")
    @Override
    public List getValues(final QueryCreationContext queryCreationContext, final FunctionOperand operand, final TerminalClause terminalClause)
    {
	    // Returned empty when the license is invalid; no error is raised.
	    final List results = new LinkedList();
	    
		if (LicenseUtils.isValid())
		{
			User user = queryCreationContext.getUser();
			
			// The key combines user, operand and security-override flag, so results filtered by
			// one user's permissions are not reused for another user.
			final JQLCacheKey key = new JQLCacheKey(user, operand, queryCreationContext.isSecurityOverriden());
			final List elementFromCache = (List) this.cacheManager.getElementFromCache(key, getFunctionName(), this.activeObjects);
			
			if (Helper.lookInCache(getFunctionName(), this.activeObjects) && elementFromCache != null) {
			    results.addAll(elementFromCache);
			}
			else
			{
			    @SuppressWarnings("unchecked")
			    List<String> args = operand.getArgs();
			    
			    // Stays empty for two arguments or more than three, so those calls return nothing;
			    // validate reports an error in both cases.
			    List<Long> issueIds = new ArrayList<Long>();
			    if (args.size() == 0) { issueIds = findChangedIssueIds(null, null, null); }
			    else if (args.size() == 1) { issueIds = findChangedIssueIds(args.get(0), null, null); }
			    else if (args.size() == 3)
			    {
			    	// ANY as the old value, the new value or both is turned into null.
			    	if (ANY_VALUE.equals(args.get(1))) {
			    		// For example ("issuetype", "ANY", "Bug") calls
			    		// findChangedIssueIds("issuetype", null, "Bug"), and ("project", "ANY",
			    		// "ANY") passes two nulls.
			    		issueIds = findChangedIssueIds(args.get(0), null, ANY_VALUE.equals(args.get(2)) ? null : args.get(2));
			    	} else if (ANY_VALUE.equals(args.get(2))) {
			    		issueIds = findChangedIssueIds(args.get(0), args.get(1), null);
			    	} else {
			    		issueIds = findChangedIssueIds(args.get(0), args.get(1), args.get(2));
			    	}
			    }
			    
		        for (Long issueId : issueIds) {
		        	log.debug("Checking permission on issue with ID:"+issueId);
					// Issues the user cannot see are dropped before caching, so the cached list
					// already reflects that user's view.
					if ( canViewIssue(issueId, queryCreationContext.getApplicationUser()) ) {
						results.add(new QueryLiteral(operand, issueId));
				    }
			    }
			    
		        this.cacheManager.addToCache(key, results, getFunctionName(), this.activeObjects);
			}
		}
		
		return results;
    }

	/**
	 * Chooses one of five SQL forms by which of field, old value and new value are null, binds the
	 * non-null ones as parameters, and returns the distinct ISSUEID values of changegroup rows
	 * that own a matching changeitem. Old and new values are compared exactly, as given, against
	 * the stored OLDSTRING and NEWSTRING text.
	 */
	private List findChangedIssueIds(final String field, final String oldValue, final String newValue)
	{
		final List ids = new ArrayList();
		Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        StringBuffer queryToRun = new StringBuffer();
        List<String> params = new ArrayList<String>();
        try
        {
        	// Two factory instances are created; this one only supplies the datasource info used
        	// to detect the database type.
        	DatasourceInfo datasourceInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
            
            con = new DefaultOfBizConnectionFactory().getConnection();
          
            String schemaName = "";
            // The schema prefix is added only for SQL Server, so schema S gives "S.changegroup";
            // other databases use bare table names.
            if (DB_TYPE_MSSQL.equals(datasourceInfo.getFieldTypeName())) {
            	schemaName = datasourceInfo.getSchemaName() + ".";
            }
            
            // With no field, both field names are matched and old and new values are ignored; no
            // parameters are bound.
            if (field == null) {
            	queryToRun.append("select distinct ISSUEID from "+schemaName+"changegroup where ID in "
    					+ "(select GROUPID from "+schemaName+"changeitem where FIELD in ('project','issuetype'))");
            } else if (oldValue != null && newValue != null) {
            	queryToRun.append("select distinct ISSUEID from "+schemaName+"changegroup where ID in "
    					+ "(select GROUPID from "+schemaName+"changeitem where FIELD = ? "
    					+ "AND OLDSTRING = ? "
    					+ "AND NEWSTRING = ?)");
            	params.add(field);
            	params.add(oldValue);
            	params.add(newValue);
            } else if (oldValue != null) {
            	queryToRun.append("select distinct ISSUEID from "+schemaName+"changegroup where ID in "
    					+ "(select GROUPID from "+schemaName+"changeitem where FIELD = ? "
    					+ "AND OLDSTRING = ?)");
            	params.add(field);
            	params.add(oldValue);
            } else if (newValue != null) {
            	queryToRun.append("select distinct ISSUEID from "+schemaName+"changegroup where ID in "
    					+ "(select GROUPID from "+schemaName+"changeitem where FIELD = ? "
    					+ "AND NEWSTRING = ?)");
            	params.add(field);
            	params.add(newValue);
            } else {
				queryToRun.append("select distinct ISSUEID from "+schemaName+"changegroup where ID in "
						+ "(select GROUPID from "+schemaName+"changeitem where FIELD = ?)");
				params.add(field);
			}
        	
            // A scroll-insensitive result set is requested so that rs.first() can be called below.
            stmt = con.prepareStatement(queryToRun.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Parameters are bound in the order they were added, which matches the placeholder
            // order of the chosen query: field, then old value, then new value.
            for (int i = 0; i < params.size(); i++) {
            	stmt.setString(i + 1, params.get(i));
            }
	        stmt.execute();
			rs = stmt.getResultSet();
			 
			// Starts at the first row; on an empty result first() returns false and nothing is
			// added.
			for(boolean next = rs.first(); next; next = rs.next())
			{
			    ids.add(new Long(rs.getLong(1)));
			}
        }
        catch (Exception ex)
        {
            // Any failure is printed and passed on, so no partial list is returned or cached.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        finally
        {
            // Resources are closed in reverse order of opening, and each close failure is printed
            // and ignored so the remaining closes still run.
            if (rs != null)
            {
                try { rs.close(); }
                catch (SQLException ex) { ex.printStackTrace(); }
            }
            if (stmt != null)
            {
                try { stmt.close(); }
                catch (SQLException ex) { ex.printStackTrace(); }
            }
            if (con != null)
            {
                try {con.close();}
                catch (SQLException ex) { ex.printStackTrace(); }
            }
        }

	    return ids;
	}
	
    private boolean canViewIssue(final Long issueId, final ApplicationUser user)
    {
    	
        // An issue counts as viewable only when the issue support returns it for this user; a null
        // result excludes it.
        return issueSupport.getIssue(issueId, user) != null;
    }

	@SuppressWarnings("rawtypes")
	@Override
	public MessageSet validate(final User user, final FunctionOperand operand, final TerminalClause clause) 
	{
		// Only the first failing check of license and permission is reported, and arguments are
		// checked only when both pass.
		MessageSet messageSet = new MessageSetImpl();
    	
    	if (!LicenseUtils.isValid())
    	{
    		messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
    	}
    	else if (!Helper.isValidUser(user, getFunctionName(), this.activeObjects))
    	{
    		messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
    	}
    	else
		{
			@SuppressWarnings("unchecked")
			List<String> args = operand.getArgs();
			
			// Zero arguments passes with no error, and more than three stops before any field
			// check.
			if (args.size() > 3)
			{
				messageSet.addErrorMessage("Cannot have more than 3 arguments in " + getFunctionName());
			}
			else if (args.size() == 1)
			{
				String field = args.get(0);
				if (!field.equals("project") && !field.equals("issuetype")) {
					messageSet.addErrorMessage("First argument should be 'project' or 'issuetype' in " + getFunctionName());
				}
			}
			else if (args.size() == 2)
			{
				String field = args.get(0);
				if (!field.equals("project") && !field.equals("issuetype")) {
					messageSet.addErrorMessage("First argument should be 'project' or 'issuetype' in " + getFunctionName());
				}
				// Two arguments are always an error, even with a valid field, because an old value
				// needs a matching new value; ANY can fill either one.
				messageSet.addErrorMessage("You need to provide a FROM and TO value in " + getFunctionName() + ". Use "+ANY_VALUE+" for any project/issuetype");
			}
			else if (args.size() == 3)
			{
				// With three arguments only the field name is checked; the old and new values are
				// not validated.
				String field = args.get(0);
				if (!field.equals("project") && !field.equals("issuetype")) {
					messageSet.addErrorMessage("First argument should be 'project' or 'issuetype' in " + getFunctionName());
				}
			}
		}
    	
		// The warning is added whenever warnings are enabled and projects are mapped, independent
		// of any errors recorded above.
		if (PropertyUtil.getDisableWarnings().equals("No"))
        {
        	List mappedProjectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
    		
    		if (mappedProjectIds.size() > 0) {
    			messageSet.addWarningMessage("This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");
    		}
        }
		
		return messageSet;
	}
}
