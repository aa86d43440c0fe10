/*
 * Jira JQL function that returns the IDs of versions whose whole name matches a Java regular
 * expression given as its only argument. validate rejects the call if the license or user check
 * fails, if there is not exactly one argument, or if the pattern is empty, starts with '*' or
 * fails Helper.isValidRegex. getValues serves a cached list for the same user, operand and
 * override flag when caching is on. Otherwise it tests every version name against the pattern,
 * filters by BROWSE permission and mapped projects, and caches what it found. getValues repeats
 * the empty and leading-'*' checks, so such patterns simply yield no versions.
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
import com.obsavan.util.Helper;
import com.obsavan.util.PropertyUtil;
import com.opensymphony.util.TextUtils;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Query returns all the versions whose name matches the given regex.
 *
 */
public class VersionMatchesFunction extends AbstractJqlFunction {

    /**
     * Source of every version whose name getValues tests.
     */
    private final VersionManager versionManager;

    /**
     * Keeps earlier result lists per key and function name.
     */
    private final JQLCacheManager cacheManager;

    /**
     * Gives the cache, Helper and PropertyUtil access to this function's stored settings.
     */
    private final ActiveObjects activeObjects;

    /**
     * Used by isVersionAllowed for the BROWSE check on each matching version's project.
     */
    private final PermissionManager permissionManager;

    public VersionMatchesFunction(VersionManager versionManager, JQLCacheManager cacheManager, ActiveObjects activeObjects, PermissionManager permissionManager) {
        this.versionManager = versionManager;
        this.cacheManager = cacheManager;
        this.activeObjects = activeObjects;
        this.permissionManager = permissionManager;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.VERSION;
    }

    /**
     * validate requires exactly one argument through validateNumberOfArgs.
     */
    public int getMinimumNumberOfExpectedArguments() {
        return 1; // 1 param can be passed
    }

    @Override
    public List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
        // Returned empty when the license is invalid, so nothing matches.
        List queryLiterals = new LinkedList();
        if (LicenseUtils.isValid()) {
            // The key includes user and override flag because the permission filter makes results
            // user-specific.
            JQLCacheKey key = new JQLCacheKey(queryCreationContext.getUser(), functionOperand, queryCreationContext.isSecurityOverriden());
            List<QueryLiteral> cachedElement = (List)cacheManager.getElementFromCache(key, getFunctionName(), activeObjects);
            // Falls through to a fresh scan when caching is off for this function or nothing is
            // cached.
            if (Helper.lookInCache(getFunctionName(), activeObjects) && cachedElement != null) {
                queryLiterals.addAll(cachedElement);
            } else {
                List<String> args = functionOperand.getArgs();
                // With any other argument count, an empty list is cached and returned.
                if (args.size() == 1) {
                    String pattern = args.get(0);
                    // Mirrors validate: an empty pattern or one starting with '*' produces no
                    // versions instead of an exception.
                    if (TextUtils.stringSet(pattern) && !pattern.startsWith("*")) {
                        Collection<Version> versions = versionManager.getAllVersions();
                        List<Long> projectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
                        for (Version v : versions) {
                            // String.matches must match the whole name. For example, "1\\..*"
                            // matches "1.0" and "1.2.3", while "1" does not match "1.0".
                            if (v.getName().matches(pattern)) {
                                if (isVersionAllowed(queryCreationContext, v, projectIds)) {
                                    queryLiterals.add(new QueryLiteral(functionOperand, v.getId()));
                                }
                            }
                        }
                    }
                }
                // Cached even when empty, so later identical queries reuse the empty result.
                cacheManager.addToCache(key, queryLiterals, getFunctionName(), activeObjects);
            }
        }
        return queryLiterals;
    }

    /**
     * The user needs BROWSE permission on the version's project, unless security is overridden. The
     * project must also be among the mapped projects, and an empty mapping allows all.
     */
    private boolean isVersionAllowed(QueryCreationContext queryCreationContext, Version v, List<Long> projectIds) {
        // Override skips the permission lookup entirely through short-circuit evaluation.
        boolean validPermission = queryCreationContext.isSecurityOverriden() || permissionManager.hasPermission(Permissions.BROWSE, v.getProjectObject(), queryCreationContext.getUser());
        //Check for any restricted projects
        boolean validProject = projectIds.size() == 0 || projectIds.contains(v.getProjectObject().getId()) ;
        // Both the permission and the project rule must hold.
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
        // Each failed gate returns at once with a single error, so later checks never run.
        if(!LicenseUtils.isValid()) {
            MessageSet messageSet = new MessageSetImpl();
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
            return messageSet;
        }
        if(!Helper.isValidUser(user, getFunctionName(), activeObjects)) {
            MessageSet messageSet = new MessageSetImpl();
            messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            return messageSet;
        }
        // The base-class helper checks the count against exactly one. The pattern is read only
        // when this passes, so get(0) has an element.
        MessageSet messages = validateNumberOfArgs(operand, 1);
        if (!messages.hasAnyErrors()) {
            String regexArg = operand.getArgs().get(0);
            if (!TextUtils.stringSet(regexArg)) {
                messages.addErrorMessage("The pattern in " + getFunctionName() + " cannot be empty");
            } else if (regexArg.startsWith("*")) {
                messages.addErrorMessage("The regex pattern in " + getFunctionName() + " cannot start with '*'. Use '.*' instead.");
            } else if (!Helper.isValidRegex(regexArg)) {
                messages.addErrorMessage("The regex pattern in " + getFunctionName() + " is not a valid regular expression.");
            }
        }
        return messages;
    }
}
