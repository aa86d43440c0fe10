/*
 * Stand-in for the host (Jira): a value of a JQL clause or of a function, a text or a number, with
 * the function that produced it; a literal with neither is EMPTY.
 */
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.FunctionOperand;

public class QueryLiteral {

    private final FunctionOperand operand;
    private final String stringValue;
    private final Long longValue;

    public QueryLiteral(FunctionOperand operand, String stringValue) {
        this.operand = operand;
        this.stringValue = stringValue;
        this.longValue = null;
    }

    public QueryLiteral(FunctionOperand operand, Long longValue) {
        this.operand = operand;
        this.stringValue = null;
        this.longValue = longValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    public boolean isEmpty() {
        return stringValue == null && longValue == null;
    }

    public String asString() {
        return toString();
    }

    @Override
    public String toString() {
        return longValue != null ? longValue.toString() : stringValue;
    }
}
