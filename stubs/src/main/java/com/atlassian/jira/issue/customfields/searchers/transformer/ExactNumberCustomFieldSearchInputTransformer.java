/*
 * Stand-in for the host (Jira): turns a number searcher's form input into a clause; the stand-in
 * has no search form, so it holds what it is given.
 */
package com.atlassian.jira.issue.customfields.searchers.transformer;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;

public class ExactNumberCustomFieldSearchInputTransformer implements SearchInputTransformer {

    private final CustomField field;
    private final ClauseNames clauseNames;
    private final String urlParameterName;
    private final CustomFieldInputHelper inputHelper;

    public ExactNumberCustomFieldSearchInputTransformer(CustomField field, ClauseNames clauseNames, String urlParameterName,
                                                        CustomFieldInputHelper inputHelper) {
        this.field = field;
        this.clauseNames = clauseNames;
        this.urlParameterName = urlParameterName;
        this.inputHelper = inputHelper;
    }
}
