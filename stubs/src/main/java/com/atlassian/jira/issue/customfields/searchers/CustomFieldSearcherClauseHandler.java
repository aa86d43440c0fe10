/*
 * Stand-in for the host (Jira): how clauses on a custom field are validated and matched.
 */
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.jql.query.ActualValueCustomFieldClauseQueryFactory;
import com.atlassian.jira.jql.validator.NumberCustomFieldValidator;

import java.util.Set;

public interface CustomFieldSearcherClauseHandler {

    NumberCustomFieldValidator getClauseValidator();

    ActualValueCustomFieldClauseQueryFactory getClauseQueryFactory();

    Set<String> getSupportedOperators();
}
