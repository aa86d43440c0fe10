/*
 * Defines a user-typed JQL function that takes no arguments and resolves to the names of users
 * whose User entity row has active set to 0. getValues returns an empty list when
 * LicenseUtils.isValid() is false. Otherwise it asks JQLCacheManager for a list stored under a key
 * built from the searching user, the operand and the security-override flag. On a miss it queries
 * through OfBizDelegator, keeps the names UserUtils still reports as existing, and stores the
 * fresh list back under the same key.
 */
package com.obsavan.function.user;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.collect.MapBuilder;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.ofbiz.core.entity.GenericValue;

public class InActiveUserFunction extends AbstractJqlFunction {

    private final JQLCacheManager cacheManager;
    private final ActiveObjects activeObjects;
    private final OfBizDelegator ofBizDelegator;

    public InActiveUserFunction(JQLCacheManager cacheManager, ActiveObjects activeObjects, OfBizDelegator ofBizDelegator) {
        this.cacheManager = cacheManager;
        this.activeObjects = activeObjects;
        this.ofBizDelegator = ofBizDelegator;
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
            // The cached list is fetched first but used only when Helper.lookInCache allows
            // caching for this function name and an entry was found; in any other case the result
            // is rebuilt.
            if (Helper.lookInCache(getFunctionName(), activeObjects) && cachedUsers != null) {
                finalRes.addAll(cachedUsers);
            } else {
                // findByAnd returns the rows whose active field equals 0, so each GenericValue is
                // an inactive user record. An empty result gives an empty list, which is still
                // cached below.
                List gvs = ofBizDelegator.findByAnd("User", MapBuilder.build("active", 0));

                for (Iterator iterator = gvs.iterator(); iterator.hasNext();) {
                    GenericValue user = (GenericValue) iterator.next();
                    String userName = user.getString("userName");
                    // Names come from raw entity rows, so each is checked against the user API,
                    // and a name the API does not find adds no literal.
                    if (UserUtils.userExists(userName)) {
                        finalRes.add(new QueryLiteral(functionOperand, userName));
                    }
                }

                // Stored under the key built above, so the next call with the same user, operand
                // and override flag can take the cached branch if lookInCache allows it.
                cacheManager.addToCache(cacheKey, finalRes, getFunctionName(), activeObjects);
            }
        }

        return finalRes;

    }

    public MessageSet validate(User user, FunctionOperand functionOperand, TerminalClause terminalClause) {
        // Validation only checks that the function was called with no arguments.
        return validateNumberOfArgs(functionOperand, 0);
    }
}
