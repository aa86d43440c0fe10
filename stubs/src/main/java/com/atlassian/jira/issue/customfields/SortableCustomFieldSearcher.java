/*
 * Stand-in for the host (Jira): a searcher whose field search results can be sorted by.
 */
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.LuceneFieldSorter;

public interface SortableCustomFieldSearcher {

    LuceneFieldSorter getSorter(CustomField field);
}
