/*
 * Resolves a user-typed JQL function with no arguments to the leads of each project that
 * ProjectManager returns. validate checks the license, then the searching user's permission
 * through Helper.isValidUser, then that no arguments were passed, and it stops at the first
 * failure. getValues returns an empty list without a valid license. It returns a cached list when
 * Helper.lookInCache allows it and one is stored for this user, operand and override flag, and
 * otherwise builds and caches a fresh list.
 */
package com.obsavan.function.user;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ProjectLeadsFunction extends AbstractJqlFunction {

    private final ProjectManager projectManager;
    private final JQLCacheManager cacheManager;
    private final ActiveObjects activeObjects;


    public ProjectLeadsFunction(ProjectManager projectManager, JQLCacheManager cacheManager, ActiveObjects activeObjects) {
        this.projectManager = projectManager;
        this.cacheManager = cacheManager;
        this.activeObjects = activeObjects;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.USER;
    }

    public int getMinimumNumberOfExpectedArguments() {
        return 0;
    }

    public List getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {

        List finalRes = new LinkedList();
        if (LicenseUtils.isValid()) {
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), functionOperand, queryCreationContext.isSecurityOverriden());
            List cachedUsers = (List) cacheManager.getElementFromCache(cacheKey, getFunctionName(), activeObjects);
            if (Helper.lookInCache(getFunctionName(), activeObjects) && cachedUsers != null) {
                finalRes.addAll(cachedUsers);
            } else {
                // The project list is fetched without reference to the searcher. The cache key
                // still includes the user, so each searcher gets a separate entry.
                List projects = projectManager.getProjectObjects();

                for (Iterator iterator = projects.iterator(); iterator.hasNext();) {
                    Project p = (Project) iterator.next();
                    User lead = p.getLead();
                    // No de-duplication is done: a person who leads two projects appears twice.
                    // For example, leads A, A and B give three literals.
                    if (lead != null) {
                        finalRes.add(new QueryLiteral(functionOperand, lead.getName()));
                    }
                }

                // Even an empty list is cached, for example when there are no projects or no
                // project has a lead.
                cacheManager.addToCache(cacheKey, finalRes, getFunctionName(), activeObjects);
            }
        }


        return finalRes;
    }

    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        if (!LicenseUtils.isValid()) {
            MessageSet messages = new MessageSetImpl();
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
            return messages;
        }

        if (!Helper.isValidUser(user, getFunctionName(), activeObjects)) {
            MessageSet messages = new MessageSetImpl();
            messages.addErrorMessage("You do not have the permission to" +
                    " execute this function. Please contact the Administrator for details");
            return messages;
        }

        // Reached only after both checks pass; any argument at all makes the call invalid.
        return validateNumberOfArgs(functionOperand, 0);
    }
}
