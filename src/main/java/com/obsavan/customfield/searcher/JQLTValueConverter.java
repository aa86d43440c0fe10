package com.obsavan.customfield.searcher;

import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.util.NumberIndexValueConverter;

/**
 * Converts the JQL String value that came from user input into an index value that can be searched on.
 */
public class JQLTValueConverter extends NumberIndexValueConverter {
    private final DoubleConverter doubleConverter;

    /**
     * Creates a JQLT value converter.
     *
     * @param doubleConverter converts the values into indexed values for a double number.
     */
    public JQLTValueConverter(DoubleConverter doubleConverter) {
        super(doubleConverter);
        this.doubleConverter = doubleConverter;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Returns null if the query literal is empty, otherwise the String value of the query literal.
     */
    public String convertToIndexValue(final QueryLiteral literal) {
        // An EMPTY literal gives null.
        if (literal.isEmpty()) {
            return null;
        }

        // Returns the text as typed with no numeric conversion, so tokens such as "links3" can be
        // matched.
        return literal.asString();
    }
}
