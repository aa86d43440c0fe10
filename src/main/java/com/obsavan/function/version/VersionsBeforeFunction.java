package com.obsavan.function.version;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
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

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.NumberUtils;

/**
 * Query returns the versions of the provided version's project whose
 * 'Sequence' field is higher than that of the provided version
 *
 */
public class VersionsBeforeFunction extends AbstractJqlFunction {

    private final VersionManager versionManager;

    private final PermissionManager permissionManager;

    private final JQLCacheManager cacheManager;

    private final ActiveObjects activeObjects;

    public VersionsBeforeFunction(VersionManager versionManager, PermissionManager permissionManager, JQLCacheManager cacheManager, ActiveObjects activeObjects) {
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
        return 1; // Id of version should be provided
    }

    @Override
    public List getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause) {
        List queryLiterals = new LinkedList();
        if (LicenseUtils.isValid()) {
            JQLCacheKey key = new JQLCacheKey(queryCreationContext.getUser(), operand, queryCreationContext.isSecurityOverriden());
            List<QueryLiteral> cachedElement = (List)cacheManager.getElementFromCache(key, getFunctionName(), activeObjects);
            // A cached list is reused only when caching is enabled for this function and an entry
            // exists. The key carries user and override flag, because results are filtered by
            // permission.
            if (Helper.lookInCache(getFunctionName(), activeObjects) && cachedElement != null) {
                queryLiterals.addAll(cachedElement);
            } else {
                String funcArg = operand.getArgs().get(0);
                // A non-integer argument or an unknown ID adds nothing and gives an empty result.
                // validate is what reports these as errors.
                if (NumberUtils.isDigits(funcArg)) {
                    Long id = new Long(funcArg);
                    Version version = versionManager.getVersion(id);
                    if (version != null) {
                        Project project = version.getProjectObject();
                        List<Long> projectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
                        // Project of the version must be among the mapped projects, if any are mapped
                        if ((projectIds.size() == 0 || projectIds.contains(project.getId())) && isVersionPermitted(queryCreationContext, version)) {
                            for (Version v : project.getVersions()) {
                                // The comparison is strict, so the given version itself is
                                // excluded. For example, with sequences 1, 2 and 3 and the given
                                // version at 2, only the version at sequence 3 is returned.
                                if (v.getSequence() > version.getSequence()) {
                                    queryLiterals.add(new QueryLiteral(operand, v.getId()));
                                }
                            }
                        }
                    }
                }
                // An empty result is cached as well, so repeated lookups of an unknown ID are
                // answered from the cache.
                cacheManager.addToCache(key, queryLiterals, getFunctionName(), activeObjects);
            }
        }
        return queryLiterals;
    }

    /**
     * Only BROWSE permission on the version's project is checked, or a security override. Project
     * mapping is tested by the caller.
     */
    private boolean isVersionPermitted(QueryCreationContext queryCreationContext, Version v) {
        return queryCreationContext.isSecurityOverriden() || permissionManager.hasPermission(Permissions.BROWSE, v.getProjectObject(), queryCreationContext.getUser());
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
        MessageSet messageSet = new MessageSetImpl();
        if(!LicenseUtils.isValid()) {
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else {
            if(!Helper.isValidUser(user, getFunctionName(), activeObjects)){
                messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            } else {
                // This replaces the empty message set created above with the result of the
                // argument-count check. Later errors are added to that set.
                messageSet = validateNumberOfArgs(operand, 1);
                if (!messageSet.hasAnyErrors()) {
                    String funcArg = operand.getArgs().get(0);
                    if (!NumberUtils.isDigits(funcArg)) {
                        messageSet.addErrorMessage("The argument should be a valid Version ID in " + getFunctionName());
                    } else {
                        Long id = new Long(funcArg);
                        Version version = versionManager.getVersion(id);
                        if (version == null) {
                            messageSet.addErrorMessage("Invalid Version ID in " + getFunctionName());
                        } else {
                            List<Long> projectIds = PropertyUtil.getMappedProjectIds(getFunctionName(), activeObjects);
                            // A version outside the mapped projects becomes an error here. In
                            // getValues the same case just yields nothing. Permission is left to
                            // getValues.
                            if (projectIds.size() != 0 && !projectIds.contains(version.getProjectObject().getId())) {
                                messageSet.addErrorMessage("The Version " + version + " does not belong to a project that is configured to use JQL Tricks Plugin");
                            }
                        }
                    }
                }
            }
        }
        return messageSet;
    }
}
