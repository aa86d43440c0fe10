/*
 * Resolves a user-typed JQL function that takes one regular expression to each user whose name
 * matches it in full. After the license and permission checks, validate requires exactly one
 * argument of at least four characters that does not start with '*' and that Helper.isValidRegex
 * accepts. getValues applies the length and leading-star guards again, then scans the users from
 * UserUtils with String.matches. It caches the literals under a key made of the searching user,
 * the operand and the override flag, and returns a stored list instead when Helper.lookInCache
 * allows it.
 */
package com.obsavan.function.user;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class UserMatchesFunction extends AbstractJqlFunction {

    private final JQLCacheManager cacheManager;
    private final ActiveObjects activeObjects;

    public UserMatchesFunction(JQLCacheManager cacheManager, ActiveObjects activeObjects) {
        this.cacheManager = cacheManager;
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
                List args = functionOperand.getArgs();


                // Any argument count other than one yields an empty list, which is still cached
                // below.
                if (args.size() == 1) {
                    String pattern = (String) args.get(0);
                    // Null or empty patterns and patterns of three characters or fewer are refused
                    // here, so 'abc' adds nothing and 'abcd' is used. A leading '*' is also
                    // refused, because Java regex has nothing for it to repeat and String.matches
                    // would throw.
                    if (TextUtils.stringSet(pattern) && pattern.length() > 3 && !pattern.startsWith("*")) {
                        Collection<User> allUsers = UserUtils.getAllUsers();
                        List matchedList = new ArrayList();
                        for (User user : allUsers) {
                            String userName = user.getName();
                            // String.matches must cover the whole name, so the pattern john
                            // matches only the name john, while john.* also matches johnny.
                            if (user.getName().matches(pattern)) {
                                matchedList.add(userName);
                            }
                        }

                        // Literals are added in the order in which UserUtils returned the users.
                        for (int i = 0; i < matchedList.size(); i++) {
                            String userName = (String) matchedList.get(i);
                            finalRes.add(new QueryLiteral(functionOperand, userName));
                        }
                    }
                }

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
            messages.addErrorMessage("You do not have the permission to execute this function. " +
                    "Please contact the Administrator for details");
            return messages;
        }

        // Exactly one argument is required; the pattern checks below run only when this produced
        // no error.
        MessageSet messages = validateNumberOfArgs(functionOperand, 1);

        if (!messages.hasAnyErrors()) {
            String pattern = functionOperand.getArgs().get(0);
            // The rules are exclusive, so only the first failing one is reported; for example, a
            // three-character pattern is never tested as a regex.
            if (!TextUtils.stringSet(pattern) || pattern.length() <= 3) {
                messages.addErrorMessage("The pattern in " + getFunctionName() + " should have atleast 4 characters");
            } else if (pattern.startsWith("*")) {
                messages.addErrorMessage("The regex pattern in " + getFunctionName() + " cannot start with '*'." +
                        " Use '.*' instead.");
            } else if (!Helper.isValidRegex(pattern)) {
                messages.addErrorMessage("The regex pattern in " + getFunctionName() + " is not a valid regular expression.");
            }
        }

        return messages;
    }
}
