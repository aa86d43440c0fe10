/*
 * Stand-in for the host (Jira): the base of a JQL function module. The host tells each function
 * the name its descriptor gives it.
 */
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.List;

public abstract class AbstractJqlFunction {

    private String functionName;

    public void init(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public abstract JiraDataType getDataType();

    public abstract int getMinimumNumberOfExpectedArguments();

    public abstract List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause);

    public abstract MessageSet validate(User searcher, FunctionOperand operand, TerminalClause terminalClause);

    /**
     * An error unless the function has exactly the expected number of arguments.
     */
    protected MessageSet validateNumberOfArgs(FunctionOperand operand, int expected) {
        MessageSet messages = new MessageSetImpl();
        if (operand.getArgs().size() != expected) {
            messages.addErrorMessage("Function '" + getFunctionName() + "' expected " + expected + " argument(s) but received " + operand.getArgs().size() + ".");
        }
        return messages;
    }
}
