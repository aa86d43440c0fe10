/*
 * Stand-in for the host (Jira): matches a clause on a custom field against an issue's Lucene
 * document: each value of the clause goes through the field's index value converter and is looked
 * for among the document's values of the field.
 */
package com.atlassian.jira.jql.query;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.util.NumberIndexValueConverter;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.Arrays;
import java.util.List;

import org.apache.lucene.document.Document;

public class ActualValueCustomFieldClauseQueryFactory {

    private final String documentConstant;
    private final JqlOperandResolver operandResolver;
    private final NumberIndexValueConverter indexValueConverter;
    private final boolean autoComplete;

    public ActualValueCustomFieldClauseQueryFactory(String documentConstant, JqlOperandResolver operandResolver,
                                                     NumberIndexValueConverter indexValueConverter, boolean autoComplete) {
        this.documentConstant = documentConstant;
        this.operandResolver = operandResolver;
        this.indexValueConverter = indexValueConverter;
        this.autoComplete = autoComplete;
    }

    public boolean matches(Document document, TerminalClause clause, Iterable<String> values) {
        List<String> indexed = Arrays.asList(document.getValues(documentConstant));
        boolean found = false;
        for (String value : values) {
            found |= indexed.contains(indexValueConverter.convertToIndexValue(new QueryLiteral((FunctionOperand) null, value)));
        }
        switch (clause.getOperator()) {
            case "=":
            case "in":
                return found;
            case "!=":
            case "not in":
                return !found && !indexed.isEmpty();
            case "is":
                return indexed.isEmpty();
            case "is not":
                return !indexed.isEmpty();
            default:
                return false;
        }
    }
}
