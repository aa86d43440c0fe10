/*
 * Stand-in for the host (Jira): a custom field's clause validator, clause query factory, operators
 * and data type.
 */
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.jql.query.ActualValueCustomFieldClauseQueryFactory;
import com.atlassian.jira.jql.validator.NumberCustomFieldValidator;

import java.util.Set;

public class SimpleCustomFieldSearcherClauseHandler implements CustomFieldSearcherClauseHandler {

    private final NumberCustomFieldValidator clauseValidator;
    private final ActualValueCustomFieldClauseQueryFactory clauseQueryFactory;
    private final Set<String> supportedOperators;
    /**
     * Kept but never given out in this stub, unlike Jira, whose clause handler also returns its
     * data type through getDataType.
     */
    private final JiraDataType dataType;

    public SimpleCustomFieldSearcherClauseHandler(NumberCustomFieldValidator clauseValidator, ActualValueCustomFieldClauseQueryFactory clauseQueryFactory,
                                                  Set<String> supportedOperators, JiraDataType dataType) {
        this.clauseValidator = clauseValidator;
        this.clauseQueryFactory = clauseQueryFactory;
        this.supportedOperators = supportedOperators;
        this.dataType = dataType;
    }

    public NumberCustomFieldValidator getClauseValidator() {
        return clauseValidator;
    }

    public ActualValueCustomFieldClauseQueryFactory getClauseQueryFactory() {
        return clauseQueryFactory;
    }

    public Set<String> getSupportedOperators() {
        return supportedOperators;
    }
}
