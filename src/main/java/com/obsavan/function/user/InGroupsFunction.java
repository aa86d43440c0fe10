/*
 * Resolves a user-typed JQL function to every user name that belongs to any of the group names
 * passed as arguments. validate rejects the call when the license is invalid, when
 * Helper.isValidUser refuses the searching user for this function, or when a named group does not
 * exist. getValues repeats the license check and then serves a stored list when Helper.lookInCache
 * permits and an entry exists. Otherwise it merges the group memberships from GroupManager into
 * one de-duplicated list, turns each name into a QueryLiteral and caches the result.
 */
package com.obsavan.function.user;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class InGroupsFunction extends AbstractJqlFunction {

    private final JQLCacheManager cacheManager;
    private final GroupManager groupManager;
    private final ActiveObjects activeObjects;

    public InGroupsFunction(JQLCacheManager cacheManager, GroupManager groupManager, ActiveObjects activeObjects) {
        this.cacheManager = cacheManager;
        this.groupManager = groupManager;
        this.activeObjects = activeObjects;
    }

    public JiraDataType getDataType() {
        return JiraDataTypes.USER;
    }

    public int getMinimumNumberOfExpectedArguments() {
        // At least one group name is required, and validate below sets no upper limit on the
        // count.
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
                List resUsers = new ArrayList();
                // Arguments are walked in the order given, so new members of earlier groups come
                // before new members of later ones. For example, a = {x, y} and b = {y, z}, with
                // names returned in that order, give x, y, z.
                for (Iterator iterator = functionOperand.getArgs().iterator(); iterator.hasNext();) {
                    String groupName = (String) iterator.next();
                    Group group = groupManager.getGroup(groupName);
                    // A group that is not found here is skipped rather than failing the search.
                    if (group != null) {
                        Collection<String> usersInGroup = groupManager.getUserNamesInGroup(group);
                        for (Iterator it = usersInGroup.iterator(); it.hasNext();) {
                            String userName = (String) it.next();
                            // Keeps each user name once, by exact string equality, even when the
                            // user belongs to several of the listed groups.
                            if (!resUsers.contains(userName)) {
                                resUsers.add(userName);
                            }
                        }
                    }
                }

                // Literals are built only after the merge, so duplicates are compared as plain
                // names rather than as QueryLiteral objects.
                for (Iterator userIterator = resUsers.iterator(); userIterator.hasNext();) {
                    String userName = (String) userIterator.next();
                    finalRes.add(new QueryLiteral(functionOperand, userName));
                }

                cacheManager.addToCache(cacheKey, finalRes, getFunctionName(), activeObjects);
            }

        }


        return finalRes;


    }

    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        MessageSet messages = new MessageSetImpl();
        // Each early return yields a set holding only that one error, so the permission and group
        // checks are not reported once the license check fails.
        if (!LicenseUtils.isValid()) {
            messages.addErrorMessage("No Valid license installed for JQL Tricks plugin");
            return messages;
        }

        // Helper.isValidUser is given this function's name and the ActiveObjects store to decide
        // whether the searching user may run the function.
        if (!Helper.isValidUser(user, getFunctionName(), activeObjects)) {
            messages.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            return messages;
        }

        for (Iterator iterator = functionOperand.getArgs().iterator(); iterator.hasNext();) {
            String groupName = (String) iterator.next();

            // Every unknown group adds its own message, so two missing names give two errors. No
            // argument-count check is made here.
            if (!groupManager.groupExists(groupName)) {
                messages.addErrorMessage("Invalid Group:" + groupName + " in " + getFunctionName());
            }
        }

        return messages;
    }
}
