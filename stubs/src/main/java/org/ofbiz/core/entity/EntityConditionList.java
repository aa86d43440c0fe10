/*
 * Stand-in for the host (Jira's OfBiz entity engine): conditions joined by an operator; it holds
 * what it is given.
 */
package org.ofbiz.core.entity;

import java.util.List;

public class EntityConditionList extends EntityCondition {

    private final List<? extends EntityCondition> conditions;
    private final EntityOperator operator;

    public EntityConditionList(List<? extends EntityCondition> conditions, EntityOperator operator) {
        this.conditions = conditions;
        this.operator = operator;
    }

    @Override
    public String toString() {
        StringBuilder joined = new StringBuilder();
        for (EntityCondition condition : conditions) {
            joined.append(joined.length() == 0 ? "(" : ") " + operator + " (").append(condition);
        }
        return joined.append(")").toString();
    }
}
