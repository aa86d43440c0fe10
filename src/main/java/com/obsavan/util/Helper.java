package com.obsavan.util;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.security.groups.GroupManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Helper class of JQL Tricks
 *
 */
public class Helper {
    private static final String allGroupsValue = "JQLT_ALL";
    private static final String groupSeparator = "#&&#";

	/**
	 * Function-specific groups take precedence, and the global setting applies only when none are
	 * mapped. The global value JQLT_ALL admits everyone, even a null user; in every other case a
	 * null user is refused.
	 */
	public static boolean isValidUser(final User user, final String fn, ActiveObjects ao) {
        final GroupManager groupManager = ComponentManager.getComponentInstanceOfType(GroupManager.class);
        // Prepare allowed groups for current function
        List fnGroups = PropertyUtil.getFnGroups(fn, ao);
		// If no groups set to the function, then use global one
		if (fnGroups.size() == 0) {
			// Prepare allow groups
			final String allowedGroups = PropertyUtil.getGroups();
			// If obsavan is available to all groups, return true immediately
			if (allowedGroups.equals(allGroupsValue)) return true;
			// If user is not logged in, then return false
			if (user == null) return false;
			// The separator has no regex metacharacters, so split treats it literally. It must
			// match the separator PropertyUtil uses for the stored value.
			final List allowedGroupNames = Arrays.asList(allowedGroups.split(groupSeparator));
	        // Loop for all user groups
	        for (final Iterator groupIt = ((Collection) groupManager.getGroupNamesForUser(user.getName())).iterator(); groupIt.hasNext();) {
	            final String group = (String) groupIt.next();
	            if (allowedGroupNames.contains(group)) {
	                return true;
	            }
	        }
		} else { // Function specific groups set
			// If user is not logged in, then return false
			if (user == null) return false;
			// Loop for all user groups
			for (final Iterator groupIt = ((Collection) groupManager.getGroupNamesForUser(user.getName())).iterator(); groupIt.hasNext();) {
	            final String group = (String) groupIt.next();
	            if (fnGroups.contains(group)) {
	                return true;
	            }
	        }
		}
        return false;
	}


	/**
	 * Whether the pattern compiles as a regular expression.
	 */
	public static boolean isValidRegex(final String pattern) {
		try {
			Pattern.compile(pattern);
			return true;
		} catch (PatternSyntaxException e) {
			return false;
		}
	}

	/**
	 * The where part of a query that parses, without its ORDER BY, which would not parse inside
	 * parentheses or before an added condition; "" when it has none.
	 */
	public static String getWhereJql(final SearchService searchService, final User user, final String jql) {
		return searchService.getJqlString(JqlQueryBuilder.newClauseBuilder(searchService.parseQuery(user, jql).getQuery()
				.getWhereClause()).buildQuery());
	}

	/**
	 * Appends to and returns the same buffer. Project ids 10 and 20 add " AND project in (10,20)",
	 * and no mapped projects leave it unchanged.
	 */
	public static StringBuffer getModifiedQuery(final StringBuffer query, final String fn, ActiveObjects ao) {
		List mappedProjectIds = PropertyUtil.getMappedProjectIds(fn, ao);
        final int s = mappedProjectIds.size();
        if (s > 0) {
	        query.append(" AND project in (");
            int i = 0;
	        for (final Iterator projectIdIt = mappedProjectIds.iterator(); projectIdIt.hasNext();) {
	            final Long projectId = (Long) projectIdIt.next();
	            query.append(projectId);
                // The comma goes only between ids, never after the last one.
                if (++i < s) query.append(",");
	        }
	        query.append(")");
	    }
		return query;
	}

    /**
     * Look the result of of sub-query in cache enabled or not for the function fn
     * @param fn
     * @return
     */
    public static boolean lookInCache(final String fn, ActiveObjects ao) {
        // A function delay of 0 disables the cache, -1 defers to the global delay, and any other
        // value enables it.
        Integer fnDelay = PropertyUtil.getFnDelay(fn, ao);
        if (fnDelay == 0){
            // Delay is disable so don't look in the cache
            return false;
        } else if (fnDelay == -1) {
            // Delay is global so get global cache delay property
            try {
                // A global delay that does not parse as a number counts as enabled; only a parsed
                // 0 disables.
                Long globalCacheDelay = new Long(PropertyUtil.getCacheDelay());
                if (globalCacheDelay != 0) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception exc) {
                return true;
            }
        } else {
            // Delay is set for the function so look in the cache
            return true;
        }
    }

}
