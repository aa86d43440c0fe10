/*
 * Stand-in for the host (Jira): turns a JQL value of a number field into the text its index holds;
 * null for a value that is no number.
 */
package com.atlassian.jira.jql.util;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.jql.operand.QueryLiteral;

public class NumberIndexValueConverter {

    private final DoubleConverter doubleConverter;

    public NumberIndexValueConverter(DoubleConverter doubleConverter) {
        this.doubleConverter = doubleConverter;
    }

    public String convertToIndexValue(QueryLiteral literal) {
        try {
            return literal.isEmpty() ? null : doubleConverter.getString(Double.valueOf(literal.asString()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
