/*
 * Stand-in for the host (Jira): renders a custom field's searcher on the search form; the
 * stand-in has no search form, so it holds what it is given.
 */
package com.atlassian.jira.issue.customfields.searchers.renderer;

import com.atlassian.jira.issue.customfields.SingleValueCustomFieldValueProvider;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.web.FieldVisibilityManager;

public class CustomFieldRenderer implements SearchRenderer {

    private final ClauseNames clauseNames;
    private final CustomFieldSearcherModuleDescriptor descriptor;
    private final CustomField field;
    private final SingleValueCustomFieldValueProvider valueProvider;
    private final FieldVisibilityManager fieldVisibilityManager;

    public CustomFieldRenderer(ClauseNames clauseNames, CustomFieldSearcherModuleDescriptor descriptor, CustomField field,
                               SingleValueCustomFieldValueProvider valueProvider, FieldVisibilityManager fieldVisibilityManager) {
        this.clauseNames = clauseNames;
        this.descriptor = descriptor;
        this.field = field;
        this.valueProvider = valueProvider;
        this.fieldVisibilityManager = fieldVisibilityManager;
    }
}
