/*
 * Stand-in for the host (Jira's OfBiz entity engine): a field compared with a value; it holds
 * what it is given.
 */
package org.ofbiz.core.entity;

public class EntityExpr extends EntityCondition {

    private final String lhs;
    private final EntityOperator operator;
    private final Object rhs;

    public EntityExpr(String lhs, EntityOperator operator, Object rhs) {
        this.lhs = lhs;
        this.operator = operator;
        this.rhs = rhs;
    }

    @Override
    public String toString() {
        return lhs + " " + operator + " " + rhs;
    }
}
