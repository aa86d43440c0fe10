/*
 * A cache key that combines a user, a JQL function operand and a security-override flag. Two keys
 * are equal when the flag and operand match and the users are either both null or equal. hashCode
 * covers the same three values, so a key must not be changed through its setters while it sits in
 * a hash-based map.
 */
package com.obsavan.bean;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.query.operand.FunctionOperand;

public class JQLCacheKey
{

    /**
     * May be null; a null-user key only matches another null-user key.
     */
    private User user;

    private FunctionOperand operand;

    private boolean          securityOverriden;

    public JQLCacheKey(User user, FunctionOperand operand, boolean securityOverriden)
    {
        super();
        this.user = user;
        this.operand = operand;
        this.securityOverriden = securityOverriden;
    }

    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    public FunctionOperand getOperand()
    {
        return operand;
    }

    public void setOperand(FunctionOperand operand)
    {
        this.operand = operand;
    }

    public boolean isSecurityOverriden()
    {
        return securityOverriden;
    }

    public void setSecurityOverriden(boolean securityOverriden)
    {
        this.securityOverriden = securityOverriden;
    }

    @Override
    public boolean equals(Object anotherCacheKey)
    {
        // A null argument gives false; when one user is null and the other is not, neither branch
        // matches and the result is false.
        JQLCacheKey cacheKeyIncoming = (JQLCacheKey) anotherCacheKey;
        if (cacheKeyIncoming != null)
        {
            if (this.user == null && cacheKeyIncoming.user == null)
                return (securityOverriden == cacheKeyIncoming.isSecurityOverriden() && operand.equals(cacheKeyIncoming.operand));
            else if (this.user != null && cacheKeyIncoming.user != null)
                return (securityOverriden == cacheKeyIncoming.isSecurityOverriden() && operand.equals(cacheKeyIncoming.operand) && user.equals(cacheKeyIncoming.user));
        }
        return false;
    }

    /**
     * Consistent with equals: over the flag, the operand and the user (0 for none).
     */
    @Override
    public int hashCode()
    {
        return (operand.hashCode() * 31 + (user == null ? 0 : user.hashCode())) * 31 + (securityOverriden ? 1 : 0);
    }

}
