/*
 * Jira JQL function that returns the IDs of versions released after a given date, or before it
 * when the second argument is false. validate checks the license, whether the user may run the
 * function, that there are at most two arguments, the date format, and that a second argument is
 * exactly "true" or "false". getValues serves a cached list for the same user, operand and
 * override flag when caching is on. Otherwise it parses the date, picks the direction, and keeps
 * each released version strictly on that side of the date that passes the permission and
 * project-mapping filter. The list is then cached, even when empty.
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

/**
 * Versions released after/before a particular date
 * Can optionally take a true (after) / false (before) parameter
 *
 */
public class VersionsReleasedAfterDateFunction extends AbstractJqlFunction {

    /**
     * Supplies every version scanned by getValues.
     */
    private final VersionManager versionManager;

    /**
     * Used by isVersionAllowed for BROWSE checks.
     */
    private final PermissionManager permissionManager;

    /**
     * Keeps earlier result lists per key and function name.
     */
    private final JQLCacheManager cacheManager;

    /**
     * Lets the cache, Helper and PropertyUtil read this function's stored settings.
     */
    private final ActiveObjects activeObjects;


    public VersionsReleasedAfterDateFunction(VersionManager versionManager, PermissionManager permissionManager, JQLCacheManager cacheManager, ActiveObjects activeObjects) {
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
        // Only the date is required; the direction flag is optional.
        return 1; // Date should be provided
    }

    @Override
    public List getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause) {
        // Stays empty when the license is invalid, so nothing matches.
        List queryLiterals = new LinkedList();
        List<String> args = operand.getArgs();
        if (LicenseUtils.isValid()) {
            // Results depend on the user's permissions, so user and override flag are part of the
            // key.
            JQLCacheKey key = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
            List<QueryLiteral> cachedElement = (List)cacheManager.getElementFromCache(key, getFunctionName(), activeObjects);
            // A fresh scan runs when caching is off or no list is stored for this key.
            if (Helper.lookInCache(getFunctionName(), activeObjects) && cachedElement != null) {
                queryLiterals.addAll(cachedElement);
            } else {
                // Fetched before the date is parsed, so the lookup happens even when parsing later
                // fails.
                Collection<Version> versions = versionManager.getAllVersions();
                List<Long> projectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
                try {
                    // Stays null for zero or more than two arguments, which skips the loop and
                    // caches an empty list.
                    Date date = null;
                    // Defaults to "after", so a single argument means released after the date.
                    boolean after = true;
                    if (args.size() == 1) {
                        date = DateUtil.getDate(args.get(0));
                    } else if (args.size() == 2) {
                        date = DateUtil.getDate(args.get(0));
                        // parseBoolean is true only for "true" in any case. Any other text means
                        // "before", while validate accepts only exact lowercase "true" or "false".
                        after = Boolean.parseBoolean(args.get(1));
                    }
                    if (date != null) {
                        for (Version v : versions) {
                            if (after) {
                                // Date.after is strict, so a release at exactly the given instant
                                // is left out. For example, with the date 10:00, a 10:00 release
                                // appears in neither the after nor the before result.
                                if (v.getReleaseDate() != null && (v.getReleaseDate().after(date))) {
                                    if (isVersionAllowed(queryCreationContext, v, projectIds)) {
                                        queryLiterals.add(new QueryLiteral(operand, v.getId()));
                                    }
                                }
                            } else {
                                // Versions without a release date are skipped in both directions.
                                if (v.getReleaseDate() != null && (v.getReleaseDate().before(date))) {
                                    if (isVersionAllowed(queryCreationContext, v, projectIds)) {
                                        queryLiterals.add(new QueryLiteral(operand, v.getId()));
                                    }
                                }
                            }
                        }
                    }
                } catch (ParseException e) {
                    // A parse failure happens before the loop, so the empty list is cached.
                    e.printStackTrace();
                }
                cacheManager.addToCache(key, queryLiterals, getFunctionName(), activeObjects);
            }
        }
        return queryLiterals;
    }

    /**
     * A version passes when the user has BROWSE permission on its project, or security is overridden.
     * When projects are mapped, its project must also be mapped, and an empty mapping allows all.
     */
    private boolean isVersionAllowed(QueryCreationContext queryCreationContext, Version v, List<Long> projectIds) {
        // The override skips the permission lookup through short-circuit evaluation.
        boolean validPermission = queryCreationContext.isSecurityOverriden() || permissionManager.hasPermission(Permissions.BROWSE, v.getProjectObject(), queryCreationContext.getUser());
        //Check for any restricted projects
        boolean validProject = projectIds.size() == 0 || projectIds.contains(v.getProjectObject().getId()) ;
        // A version passes only when both the permission and the project rule hold.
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
        if(!LicenseUtils.isValid()) {
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else {
            if (!Helper.isValidUser(user, getFunctionName(), activeObjects)) {
                messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            } else {

                // With no arguments no branch runs and no error is added.
                if (args != null && args.size() > 2) {
                    messageSet.addErrorMessage("No of arguments cannot be more than two for " + getFunctionName());
                } else if (args.size() == 1) {
                    String date = operand.getArgs().get(0);
                    validateDate(date, messageSet);
                } else if (args.size() == 2) {
                    String date = operand.getArgs().get(0);
                    // The date is checked before the flag, so both errors can be reported
                    // together.
                    validateDate(date, messageSet);
                    String beforeAfter = operand.getArgs().get(1);
                    // The check is case-sensitive, so "TRUE" is rejected here even though
                    // parseBoolean would accept it.
                    if (!("true".equals(beforeAfter) || "false".equals(beforeAfter))) {
                        messageSet.addErrorMessage("Second argument in " + getFunctionName() + " must be true or false");
                    }
                }
            }
        }
        return messageSet;
    }

    /*
        Validate date Argument and add error to messageSet if necessary
     */
    private void validateDate(String date, MessageSet messageSet) {
        // Uses the same DateUtil as the parsing in getValues.
        boolean validDate = DateUtil.isValidateDate(date);
        if (!validDate) {
            // The message lists the absolute and relative date forms that are accepted.
            messageSet.addErrorMessage("Invalid Date as argument in " + getFunctionName() + ". Use yyyy/MM/dd format or relative dates (y for year, w for weeks, d for days, h for hours, m for minutes)");
        }

    }
}
