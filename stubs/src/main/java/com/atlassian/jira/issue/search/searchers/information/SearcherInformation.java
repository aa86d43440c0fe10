/*
 * Stand-in for the host (Jira): what a searcher is and the indexers that write its field's index
 * values.
 */
package com.atlassian.jira.issue.search.searchers.information;

import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;

import java.util.List;

public interface SearcherInformation {

    String getId();

    List<? extends AbstractCustomFieldIndexer> getRelatedIndexers();
}
