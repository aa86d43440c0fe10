/*
 * Resolves a JQL function to the IDs of issues selected by link count, link type and a JQL
 * subquery, given as up to three string arguments. getValues checks the license and a cache keyed
 * by user, operand and security-override flag. On a miss, searchByLinks turns the arguments into a
 * clause on the custom field named jqltField and adds a project restriction when projects are
 * mapped. It then parses and runs that JQL with no paging, and the results are cached. validate
 * checks the license, the user's permission, that jqltField exists and the shape of the arguments,
 * using the same helpers searchByLinks uses to decide how each argument is read.
 */
package com.obsavan.function.links;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.search.SearchService.ParseResult;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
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

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Custom Function to find issues by the number of links, link type and the query for the links.
 */
public class HasLinksFunction extends AbstractJqlFunction {
    private static final Logger log = Logger.getLogger(HasLinksFunction.class);
    private final IssueLinkTypeManager issueLinkTypeManager;
	private final SearchService searchService;
	private final JQLCacheManager cacheManager;
	private final ActiveObjects activeObjects;
	private final JqlQueryParser queryParser;
	public HasLinksFunction(final IssueLinkTypeManager issueLinkTypeManager, SearchService searchService
			, final JQLCacheManager cacheManager, ActiveObjects activeObjects, final JqlQueryParser queryParser) {
		this.issueLinkTypeManager = issueLinkTypeManager;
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
                // The arguments are read as strings, and their meaning depends on how many there
                // are and what they contain, as classified in searchByLinks.
                List queryArguments = operand.getArgs();
				List <Issue> issues = null;
				try {
					issues = searchByLinks(queryCreationContext.getUser(),queryArguments);
					for (Issue issue: issues) {
						// Every issue returned by the search is included; all filtering happens in
						// the JQL built from the arguments.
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

	public MessageSet validate(User searcher, FunctionOperand operand, TerminalClause terminalClause) {

		MessageSet messageSet = new MessageSetImpl();
		if (!LicenseUtils.isValid()) {
			messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
		}
		else if (!Helper.isValidUser(searcher,getFunctionName(), activeObjects)) {
			messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
		}
		else if (!isCustomFieldConfigured()) {
			// searchByLinks refers to the field named jqltField in every query it builds, so the
			// search needs that field to exist.
			messageSet.addErrorMessage("JQLT Custom field is not configured. Please check with your administrator.");
		} else {
            List queryArguments = operand.getArgs();
			// Three arguments are read as count, link type and query, in that order. Each one is
			// checked, and every failing one adds its own error.
			if (queryArguments.size() > 3) {
				messageSet.addErrorMessage("Cannot have more than 3 arguments for " + getFunctionName());
			} else if (queryArguments.size() == 3) {
				if (!isPositiveNumber((String) queryArguments.get(0)))
					messageSet.addErrorMessage("Invalid Count "+ (String) queryArguments.get(0) + " in " + getFunctionName());
				if (!isLinkType((String) queryArguments.get(1))) 
					messageSet.addErrorMessage("Invalid Link Type " + (String) queryArguments.get(1) + " in " + getFunctionName());
				if (!isValidQuery((String) queryArguments.get(2),searcher))
					messageSet.addErrorMessage("Invalid JQL Query " + (String) queryArguments.get(2) + " in " + getFunctionName());
			} else if(queryArguments.size() == 2) {
				// Two arguments mirror searchByLinks. A count first lets the second be a link type
				// or a query; otherwise the first must be a link type and the second a query.
				if (isPositiveNumber((String) queryArguments.get(0))) {
					if (!isLinkType((String) queryArguments.get(1)) && !isValidQuery((String) queryArguments.get(1),searcher))
						messageSet.addErrorMessage("First argument is a valid count but second argument in " + getFunctionName() + " is neither a valid link type, nor a valid query");
				} else {
					if (!isLinkType((String) queryArguments.get(0)))
						messageSet.addErrorMessage("First argument in " + getFunctionName() + " is neither a valid count, nor a valid link type");
					else if (!isValidQuery((String) queryArguments.get(1),searcher))
						messageSet.addErrorMessage("First argument is a valid link type but second argument in " + getFunctionName() + " is not a valid query");
				}
			} else if(queryArguments.size() == 1) {
				// A single argument passes if it is a count, a link type or a valid query, tried
				// in that order.
				if (!isPositiveNumber((String) queryArguments.get(0)) && 
					!isLinkType((String) queryArguments.get(0)) && 
					!isValidQuery((String) queryArguments.get(0),searcher))
					messageSet.addErrorMessage("Argument in " + getFunctionName() + " is not a valid count, link type or query");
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
	 * Accepts only strings that parse as an int greater than zero. "0", "-2", "abc", a value
	 * beyond the int range and null all give false, because parseInt throws NumberFormatException
	 * or the value is not positive.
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

	private boolean isLinkType(String link)
	{
		// Empty or null text is never a link type and is not passed to the manager.
		if (StringUtils.isEmpty(link)) {
			return false;
		}
		// A name matches when it equals the inward or the outward description of any link type, so
		// both directions of a link are accepted.
		return (isInwardLinkType(link) || isOutwardLinkType(link));	
	}
	
	private boolean isInwardLinkType(String link)
	{
		return !issueLinkTypeManager.getIssueLinkTypesByInwardDescription(link).isEmpty();
	}
	
	private boolean isOutwardLinkType(String link)
	{
		return !issueLinkTypeManager.getIssueLinkTypesByOutwardDescription(link).isEmpty();
	}
	
	/**
	 * Check if given query is valid or not for given user.
	 * @param query
	 * @param user
	 * @return boolean
	 */
	private boolean isValidQuery(String query,User user) {
		if (StringUtils.isEmpty(query)) {
			return false;
		}		
		// A query counts as valid only if it parses and then validates for this user without
		// errors.
		ParseResult parseResult = searchService.parseQuery(user, query);
    	if (parseResult.isValid()) {
    		if (searchService.validateQuery(user, parseResult.getQuery()).hasAnyErrors()) {
    			return false;
    		} 
    	}
    	else {
    		return false;
    	}
    	return true;
		
	}
	/**
	 * " AND (" the where part of the given query ")", or nothing if it has none: an ORDER BY in it
	 * would not parse inside the parentheses.
	 */
	private String andWhere(String query, User user) {
		String where = Helper.getWhereJql(searchService, user, query);
		// For example, a where part of project = X gives " AND (project = X)", and an empty where
		// part gives an empty string.
		return where.isEmpty() ? "" : " AND (" + where + ")";
	}

	/**
	 * Search for the issues in the linked items that matches the criteria given for this function.
	 * @param user
	 * @param queryArguments
	 * @return List
	 */
	private List <Issue> searchByLinks(User user,List queryArguments) throws SearchException, JqlParseException {
		// Each argument form becomes a jqltField clause. For example, no arguments gives jqltField
		// = links, "3" gives jqltField = links3, and a link type name such as blocks gives
		// jqltField = "blocks".
		StringBuffer jql = new StringBuffer("");
		if (queryArguments.size() == 0) {
			jql.append("jqltField = links");
		} else if (queryArguments.size() == 1) 
		{
			if (isPositiveNumber((String) queryArguments.get(0)))
			{
				jql.append("jqltField = links").append((String) queryArguments.get(0));
			}
			else if (isLinkType((String) queryArguments.get(0)))
			{
				jql.append("jqltField = \"").append((String) queryArguments.get(0)).append("\"");
			}
			else
			{
				// A single argument that is neither a count nor a link type is taken as a query,
				// so its where part is added to the plain links clause.
				jql.append("jqltField = links").append(andWhere((String) queryArguments.get(0), user));
			}
		} else if (queryArguments.size() == 2) {
			if (isPositiveNumber((String) queryArguments.get(0))) {
				if (isLinkType((String) queryArguments.get(1))) {
					// The link type comes before the count inside the quotes, so ("2", "blocks")
					// yields jqltField = "blocks2".
					jql.append("jqltField = \"").append((String) queryArguments.get(1)).append((String) queryArguments.get(0)).append("\"");
				}
				else {
					jql.append("jqltField = links").append((String) queryArguments.get(0)).append(andWhere((String) queryArguments.get(1), user));
				}
			}
			else {
				// When the first argument is not a count it is used as a link type without
				// checking here, and the second is always treated as a query.
				jql.append("jqltField = \"").append((String) queryArguments.get(0)).append("\"").append(andWhere((String) queryArguments.get(1), user));
			}

		} else if(queryArguments.size() == 3) {
			// Three arguments give the type followed by the count in quotes, plus the query's
			// where part. For example, ("2", "blocks", q) yields jqltField = "blocks2" followed by
			// " AND (" the where part of q ")".
			jql.append("jqltField = \"").append((String) queryArguments.get(1)).append((String) queryArguments.get(0)).
			append("\"").append(andWhere((String) queryArguments.get(2), user));
		} 
		List mappedProjects = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
		int mappedProjectsSize = mappedProjects.size();
		// With mapped IDs 10000 and 10001 this appends " AND project in (10000,10001)"; with none,
		// nothing is added and all projects are searched.
		if (mappedProjectsSize > 0)
			jql.append(" AND project in (");
		for (int i=0;i<mappedProjectsSize;i++) {
			jql.append(mappedProjects.get(i));
			if (i != mappedProjectsSize - 1)
				jql.append(",");
		}
		if (mappedProjectsSize > 0)
			jql.append(")");
		// A JqlParseException from the assembled text propagates to getValues, which logs and rethrows it.
		Query query = queryParser.parseQuery(jql.toString());
		// The unlimited pager filter returns all matching issues in one result rather than a page.
		SearchResults results = searchService.search(user, query, PagerFilter.getUnlimitedFilter());
		return results.getIssues();
	}

	private boolean isCustomFieldConfigured()
	{
		// The field is looked up by name, so a custom field with any other name counts as not
		// configured.
		if (ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName("jqltField") != null)
		{
			return true;
		}
		else
			return false;
	}
}
