/*
 * Resolves a JQL function to the IDs of issues chosen by their number of remote links and by link
 * title, given as up to two string arguments. getValues checks the license and a cache keyed by
 * user, operand and security-override flag. On a miss, searchByRemoteLinks encodes the arguments
 * into a clause on the custom field named jqltField and adds any mapped-project restriction. It
 * runs that query with no paging, and the literals are cached. validate checks the license, the
 * user's permission, that the field exists and the shape of the arguments, and warns when the
 * function is limited to mapped projects.
 */
package com.obsavan.function.links;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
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

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Custom Function to find issues by the number of remote links of given title.
 */
public class HasRemoteLinksFunction extends AbstractJqlFunction {
    private static final Logger log = Logger.getLogger(HasRemoteLinksFunction.class);
	private final SearchService searchService;
	private final JQLCacheManager cacheManager;
	private final ActiveObjects activeObjects;
	private final JqlQueryParser queryParser;
	public HasRemoteLinksFunction(SearchService searchService
			, final JQLCacheManager cacheManager, ActiveObjects activeObjects, final JqlQueryParser queryParser) {
		this.searchService = searchService;
		this.cacheManager = cacheManager;
		this.queryParser = queryParser;
		this.activeObjects = activeObjects;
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
		if (LicenseUtils.isValid()) {
			JQLCacheKey key = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
			
			// A cached list is used only when caching is enabled for this function and an entry
			// exists for this key; otherwise the search runs and its result is stored.
			List customValues = (List)cacheManager.getElementFromCache(key, getFunctionName(), activeObjects);
			if (Helper.lookInCache(getFunctionName(), activeObjects) && customValues != null)
			{
				values.addAll(customValues);
			}
			else
			{
				List queryArguments = operand.getArgs();
				List <Issue> issues = null;
				try {
					issues = searchByRemoteLinks(queryCreationContext.getUser(),queryArguments);
					for (Issue issue: issues) {
						// Every returned issue is included; the selection is done entirely by the
						// JQL built from the arguments.
						values.add(new QueryLiteral(operand,issue.getId()));
					}
					// This is reached only on success; a parse or search error is passed on
					// and nothing is cached.
					cacheManager.addToCache(key, values, getFunctionName(), activeObjects);
				} catch (SearchException e) {
					log.error("Error during search:"+e.getMessage(),e);
					throw new RuntimeException(e);
				} catch(JqlParseException e) {
					log.error("Error parsing JQL Query:"+e.getMessage(),e);
					throw new RuntimeException(e);
				}
			}
		}
		return values;
	}
	
	public MessageSet validate(User user, FunctionOperand operand, TerminalClause clause) {

		MessageSet messageSet = new MessageSetImpl();
		if (!LicenseUtils.isValid()) {
			messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		}
		else if (!Helper.isValidUser(user,getFunctionName(), activeObjects)) {
			messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
		}
		else if (!isCustomFieldConfigured()) {
			// searchByRemoteLinks refers to the field named jqltField in every query it builds.
			messageSet.addErrorMessage("JQLT Custom field is not configured. Please check with your administrator.");
		} else {
            List queryArguments = operand.getArgs();
			if (queryArguments.size() > 2) {
				messageSet.addErrorMessage("Cannot have more than 2 arguments for " + getFunctionName());
			} else if (queryArguments.size() == 2) {
				// Two arguments are read as count then title. Both are checked, and each failure
				// adds its own error.
				if (!isPositiveNumber((String) queryArguments.get(0)))
					messageSet.addErrorMessage("Invalid Count "+ (String) queryArguments.get(0) + " in " + getFunctionName());
				if (!TextUtils.stringSet((String) queryArguments.get(1)))
					messageSet.addErrorMessage("Linktype not given in " + getFunctionName());
			} else if (queryArguments.size() == 1) {
				// One argument passes if it is a positive count or any non-empty text. So "0"
				// passes and is later used as a title, producing jqltField = "remoteLinks_0".
				boolean isCountOrLinkType = false;
				if (isPositiveNumber((String) queryArguments.get(0)))
					isCountOrLinkType = true;
				else if(TextUtils.stringSet((String) queryArguments.get(0)))
					isCountOrLinkType = true;
				if (!isCountOrLinkType)
					messageSet.addErrorMessage("Argument should be a valid number or link type in " + getFunctionName());
			}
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
	 * Only ints above zero count; "0", "-1", non-numeric text and null return false through the
	 * caught NumberFormatException or the sign test.
	 */
	private boolean isPositiveNumber(String number)
	{
		boolean returnValue = false;
		int numberInt;
		try {
			numberInt = Integer.parseInt(number);
			if (numberInt > 0)
				returnValue = true; 
		}
		catch (NumberFormatException nfe) {
			// returnValue is false here.
		}
		return returnValue;
	}

	/**
	 * Search for the issues in the linked items that matches the criteria given for this function.
	 * @param user
	 * @param queryArguments
	 * @return List
	 */
	private List searchByRemoteLinks(User user,List queryArguments) throws SearchException, JqlParseException {
		StringBuffer jql = new StringBuffer("");
		// No arguments gives jqltField = remoteLinks, and a single count such as "3" gives
		// jqltField = remoteLinks3.
		if (queryArguments.size() == 0) {
			jql.append("jqltField = remoteLinks");
		} else if (queryArguments.size() == 1) 
		{
			if (isPositiveNumber((String) queryArguments.get(0)))
			{
				jql.append("jqltField = remoteLinks").append((String) queryArguments.get(0));
			}
			else
			{
				// Any other single argument is a title, prefixed with remoteLinks_ and quoted, so
				// "Wiki" gives jqltField = "remoteLinks_Wiki".
				jql.append("jqltField = \"remoteLinks_").append((String) queryArguments.get(0)).append("\"");
			}
		} else if (queryArguments.size() == 2) {
			// The title comes before the count inside the quotes, so ("2", "Wiki") gives jqltField
			// = "remoteLinks_Wiki2". The count is checked only in validate, not here.
			jql.append("jqltField = \"remoteLinks_").append((String) queryArguments.get(1)).
			append((String) queryArguments.get(0)).append("\"");
		} 
		List mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
		int mappedProjectsSize = mappedProjects.size();
		// With mapped IDs 10000 and 10001 this appends " AND project in (10000,10001)"; with none,
		// all projects are searched.
		if (mappedProjectsSize > 0)
			jql.append(" AND project in (");
		for (int i=0;i<mappedProjectsSize;i++) {
			jql.append(mappedProjects.get(i));
			if (i != mappedProjectsSize - 1)
				jql.append(",");
		}
		if (mappedProjectsSize > 0)
			jql.append(")");

		// A JqlParseException from the assembled text reaches getValues, which logs it and
		// rethrows it unchecked.
		Query query = queryParser.parseQuery(jql.toString());
		// The unlimited pager filter returns all matching issues in one result rather than a page.
		SearchResults results = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
		return results.getIssues();
	}
	private boolean isCustomFieldConfigured()
	{
		// The field is looked up by name, so only a custom field named exactly jqltField counts as
		// configured.
		if (ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName("jqltField") != null)
		{
			return true;
		}
		else
			return false;
	}
}
