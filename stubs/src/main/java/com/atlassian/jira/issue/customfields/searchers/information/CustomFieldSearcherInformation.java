/*
 * Stand-in for the host (Jira): a custom field searcher's id, name and indexers.
 */
package com.atlassian.jira.issue.customfields.searchers.information;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CustomFieldSearcherInformation implements SearcherInformation {

    private final String id;
    /**
     * nameKey and field are kept but unread in this stub, unlike Jira, where getNameKey and
     * getField return them.
     */
    private final String nameKey;
    private final List<? extends AbstractCustomFieldIndexer> indexers;
    private final AtomicReference<CustomField> field;

    public CustomFieldSearcherInformation(String id, String nameKey, List<? extends AbstractCustomFieldIndexer> indexers,
                                          AtomicReference<CustomField> field) {
        this.id = id;
        this.nameKey = nameKey;
        this.indexers = indexers;
        this.field = field;
    }

    public String getId() {
        return id;
    }

    public List<? extends AbstractCustomFieldIndexer> getRelatedIndexers() {
        return indexers;
    }
}
