/*
 * Resolves a user-typed JQL function that takes one project key to the lead of that project.
 * validate checks the license, then the user's permission via Helper.isValidUser, then that
 * exactly one argument was given and that ProjectManager knows the key, in that order. When the
 * license is valid, getValues returns a cached list if Helper.lookInCache allows it and one is
 * stored for this user, operand and override flag. Otherwise it looks the project up, adds the
 * lead's name when one is set, and caches the list, which holds at most one literal.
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

import java.util.LinkedList;
import java.util.List;

public class ProjectLeadFunction extends AbstractJqlFunction {

    private final ProjectManager projectManager;
    private final JQLCacheManager cacheManager;
    private final ActiveObjects activeObjects;


    public ProjectLeadFunction(JQLCacheManager cacheManager, ProjectManager projectManager, ActiveObjects activeObjects) {
        this.cacheManager = cacheManager;
        this.projectManager = projectManager;
        this.activeObjects = activeObjects;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.USER;
    }

    public int getMinimumNumberOfExpectedArguments() {
        return 1;
    }

    public List getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
        List finalRes = new LinkedList();
        if (LicenseUtils.isValid()) {
            JQLCacheKey cacheKey = new JQLCacheKey(queryCreationContext.getUser(), functionOperand, queryCreationContext.isSecurityOverriden());
            List cachedUsers = (List) cacheManager.getElementFromCache(cacheKey, getFunctionName(), activeObjects);
            if (Helper.lookInCache(getFunctionName(), activeObjects) && cachedUsers != null) {
                finalRes.addAll(cachedUsers);
            } else {
                // validate below accepts only a single argument that names a known project; this
                // branch reads that same first argument.
                String projectKey = functionOperand.getArgs().get(0);
                Project project = projectManager.getProjectObjByKey(projectKey);

                User lead = project.getLead();
                // A project without a lead contributes nothing, giving an empty list that is still
                // cached.
                if (lead != null) {
                    finalRes.add(new QueryLiteral(functionOperand, lead.getName()));
                }

                // Stored under the key from above, so repeated searches by the same user with the
                // same argument can skip the project lookup.
                cacheManager.addToCache(cacheKey, finalRes, getFunctionName(), activeObjects);
            }
        }

        return finalRes;

    }

    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        // Checks run in a fixed order, and each failure returns a fresh set holding one message,
        // so later checks never add to it.
        if (!LicenseUtils.isValid()) {
            MessageSet messages = new MessageSetImpl();
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
            return messages;
        }

        if (!Helper.isValidUser(user, getFunctionName(), activeObjects)) {
            MessageSet messages = new MessageSetImpl();
            messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            return messages;
        }


        // validateNumberOfArgs requires exactly one argument. The project lookup runs only when
        // that check produced no error, so get(0) is never reached on an empty argument list.
        MessageSet messages = validateNumberOfArgs(functionOperand, 1);
        if (!messages.hasAnyErrors()) {
            String projectKey = functionOperand.getArgs().get(0);

            Project project = projectManager.getProjectObjByKey(projectKey);
            // An unknown key adds an error that names the function but not the key itself.
            if (project == null) {
                messages.addErrorMessage("Invalid Project Key in " + getFunctionName());
            }
        }

        return messages;

    }
}
