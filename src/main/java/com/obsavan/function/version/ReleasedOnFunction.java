/*
 * Jira JQL function that returns the IDs of versions whose release date falls on the same calendar
 * day as its single date argument. validate checks the license, whether the user may run the
 * function, and the argument count and date format, adding errors to one MessageSet. getValues
 * first tries a cached result keyed by user, operand and security override. Otherwise it scans
 * every version, keeps those released that day that pass the permission and project-mapping
 * filter, and caches the list. The cache switch, the project mapping and the user check are all
 * looked up through ActiveObjects under this function's name.
 */
package com.obsavan.function.version;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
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

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;

/**
 * Query returns all versions which were released on a particular date
 *
 */
public class ReleasedOnFunction extends AbstractJqlFunction {

    /**
     * Supplies every version in the instance for getValues to scan.
     */
    private final VersionManager versionManager;

    /**
     * Used only by isVersionAllowed for the BROWSE check.
     */
    private final PermissionManager permissionManager;

    /**
     * Holds earlier results per key and function name so repeated queries can skip the scan.
     */
    private final JQLCacheManager cacheManager;

    /**
     * Passed to the cache, Helper and PropertyUtil calls, which read their per-function settings
     * through it.
     */
    private final ActiveObjects activeObjects;

    public ReleasedOnFunction(VersionManager versionManager, PermissionManager permissionManager, JQLCacheManager cacheManager, ActiveObjects activeObjects) {
        this.versionManager = versionManager;
        this.permissionManager = permissionManager;
        this.cacheManager = cacheManager;
        this.activeObjects = activeObjects;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.VERSION;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // This is only the minimum; validate rejects more than one argument.
        return 1; // Date should be provided
    }

    @Override
    public List getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause) {
        // Stays empty when the license is invalid, so the clause then matches no versions.
        List queryLiterals = new LinkedList();
        List<String> args = operand.getArgs();
        if (LicenseUtils.isValid()) {
            // The result depends on the user's permissions and on the override flag, so both are
            // part of the key to keep one user's list from being served to another.
            JQLCacheKey key = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
            List<QueryLiteral> cachedElement = (List)cacheManager.getElementFromCache(key, getFunctionName(), activeObjects);
            // A cached result is used only if caching is enabled for this function. A cached empty
            // list is non-null and is reused too.
            if (Helper.lookInCache(getFunctionName(), activeObjects) && cachedElement != null) {
                queryLiterals.addAll(cachedElement);
            } else {
                Collection<Version> versions = versionManager.getAllVersions();
                // An empty list means no project restriction; see isVersionAllowed.
                List<Long> projectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
                try {
                    // Any other argument count adds nothing, and the empty list is still cached.
                    if (args.size() == 1) {
                        // Parsing happens before the loop, so a ParseException leaves the list
                        // empty.
                        Date date = DateUtil.getDate(args.get(0));
                        for (Version v : versions) {
                            Date releaseDate = v.getReleaseDate();
                            // isSameDay ignores the time of day. A release at 00:00 and an
                            // argument at 14:30 on the same day match, but a release one minute
                            // past midnight the next day does not.
                            if (releaseDate != null && DateUtils.isSameDay(releaseDate, date)) {
                                if (isVersionAllowed(queryCreationContext, v, projectIds)) {
                                    queryLiterals.add(new QueryLiteral(operand, v.getId()));
                                }
                            }
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The list is cached even when it is empty, including after a parse failure.
                cacheManager.addToCache(key, queryLiterals, getFunctionName(), activeObjects);
            }
        }
        return queryLiterals;
    }

    /**
     * A version passes only if the user holds BROWSE permission on its project, or security is
     * overridden. When any projects are mapped to this function, its project must also be one of
     * them. An empty mapping allows every project.
     */
    private boolean isVersionAllowed(QueryCreationContext queryCreationContext, Version v, List<Long> projectIds) {
        // The || short-circuits, so no permission lookup happens when security is overridden.
        boolean validPermission = queryCreationContext.isSecurityOverriden() || permissionManager.hasPermission(Permissions.BROWSE, v.getProjectObject(), queryCreationContext.getUser());
        //Check for any restricted projects
        boolean validProject = projectIds.size() == 0 || projectIds.contains(v.getProjectObject().getId()) ;
        return validPermission && validProject;
    }

    /**
     * Validates the number of arguments.
     *
     * @param user current user
     * @param operand the operand to be validated.
     * @param terminalClause the clause containing the function
     * @return a MessageSet containing any messages that are the result of validation. If no errors occurred then
     * the method must return an empty MessageSet
     */
    @Override
    public MessageSet validate(User user, FunctionOperand operand, TerminalClause terminalClause) {
        List<String> args = operand.getArgs();
        MessageSet messageSet = new MessageSetImpl();
        if(!LicenseUtils.isValid()){
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else {
            if(!Helper.isValidUser(user, getFunctionName(), activeObjects)){
                messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            } else {
                // With no arguments neither branch runs and the set stays empty.
                if (args != null && args.size() > 1) {
                    messageSet.addErrorMessage("No of arguments cannot be more than one for " + getFunctionName());
                } else if (args.size() == 1) {
                    String date = operand.getArgs().get(0);
                    // validateDate adds its error to the same set rather than returning one.
                    validateDate(date, messageSet);
                }
            }
        }
        // An empty set means the clause is accepted.
        return messageSet;
    }

    /*
        This method will check for validity of the provided date
     */
    private void validateDate(String dateString, MessageSet messageSet){
        boolean validDate = DateUtil.isValidateDate(dateString);
        if (!validDate) {
            // The message lists the absolute and relative date forms that DateUtil accepts.
            messageSet.addErrorMessage("Invalid Date as argument in " + getFunctionName() + ". Use yyyy/MM/dd format or relative dates (y for year, w for weeks, d for days, h for hours, m for minutes)");
        }
    }
}
