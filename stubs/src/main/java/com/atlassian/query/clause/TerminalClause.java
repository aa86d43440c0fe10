/*
 * Stand-in for the host (Jira's query model): a field compared with an operand, which is a value,
 * a list of values, a function call or EMPTY (null).
 */
package com.atlassian.query.clause;

import com.atlassian.query.operand.FunctionOperand;

import java.util.List;

/**
 * Jira's TerminalClause is an interface with an Operator enum and an Operand, but here the
 * operator is a String and the operand any object, with null for EMPTY.
 */
public class TerminalClause extends Clause {

    private final String operator;
    private final Object operand;

    public TerminalClause(String field, String operator, Object operand) {
        super(field);
        this.operator = operator;
        this.operand = operand;
    }

    public String getOperator() {
        return operator;
    }

    public Object getOperand() {
        return operand;
    }

    @Override
    public String toString() {
        return quote(getName()) + " " + operator + " " + render(operand);
    }

    private static String render(Object operand) {
        if (operand == null) {
            return "EMPTY";
        }
        if (operand instanceof FunctionOperand) {
            return ((FunctionOperand) operand).getName() + render(((FunctionOperand) operand).getArgs());
        }
        if (operand instanceof List) {
            StringBuilder list = new StringBuilder();
            for (Object value : (List<?>) operand) {
                list.append(list.length() == 0 ? "(" : ", ").append(quote(value.toString()));
            }
            return list.append(list.length() == 0 ? "()" : ")").toString();
        }
        return quote(operand.toString());
    }

    private static String quote(String text) {
        return text.matches("[\\w.-]+") && !text.matches("(?i)and|or|not|in|is|empty|null|order|by") ? text : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
