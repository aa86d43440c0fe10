/*
 * Stand-in for the host (Jira): a custom field searcher module, first told its module, then
 * initialised for one field.
 */
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

/**
 * Extends nothing, unlike Jira's, which gets init(CustomField) and three getters from
 * IssueSearcher.
 */
public interface CustomFieldSearcher {

    void init(CustomFieldSearcherModuleDescriptor descriptor);

    CustomFieldSearcherModuleDescriptor getDescriptor();

    void init(CustomField field);

    SearcherInformation getSearchInformation();

    SearchInputTransformer getSearchInputTransformer();

    SearchRenderer getSearchRenderer();

    CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler();
}
