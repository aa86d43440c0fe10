/*
 * Stand-in for the host (Jira): the condition of a clause on one field.
 */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.Arrays;

/**
 * Builds only an IN clause on a function and IS NOT EMPTY, unlike Jira's ConditionBuilder, which
 * offers many more conditions.
 */
public class ConditionBuilder {

    private final JqlClauseBuilder builder;
    private final String field;

    ConditionBuilder(JqlClauseBuilder builder, String field) {
        this.builder = builder;
        this.field = field;
    }

    public JqlClauseBuilder inFunc(String functionName, String... args) {
        return builder.add(new TerminalClause(field, "in", new FunctionOperand(functionName, Arrays.asList(args))));
    }

    public JqlClauseBuilder isNotEmpty() {
        return builder.add(new TerminalClause(field, "is not", null));
    }
}
