/*
 * Stand-in for the host (Jira): checks that each value of a clause on a number custom field has an
 * index value.
 */
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.util.NumberIndexValueConverter;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

public class NumberCustomFieldValidator {

    private final JqlOperandResolver operandResolver;
    private final NumberIndexValueConverter indexValueConverter;
    private final I18nHelper.BeanFactory beanFactory;

    public NumberCustomFieldValidator(JqlOperandResolver operandResolver, NumberIndexValueConverter indexValueConverter,
                                      I18nHelper.BeanFactory beanFactory) {
        this.operandResolver = operandResolver;
        this.indexValueConverter = indexValueConverter;
        this.beanFactory = beanFactory;
    }

    /**
     * Takes values that are already resolved and never uses the operand resolver or bean factory;
     * Jira's validator takes the searcher and the clause, resolves the operands itself and
     * localises its messages.
     */
    public MessageSet validate(TerminalClause clause, Iterable<String> values) {
        MessageSet messages = new MessageSetImpl();
        for (String value : values) {
            if (indexValueConverter.convertToIndexValue(new QueryLiteral((FunctionOperand) null, value)) == null) {
                messages.addErrorMessage("The value '" + value + "' is not valid for the field '" + clause.getName() + "'.");
            }
        }
        return messages;
    }
}
