/*
 * Stand-in for the host (Jira): writes a custom field's index values of an issue into a Lucene
 * document, under the field's id.
 */
package com.atlassian.jira.issue.index.indexers.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.web.FieldVisibilityManager;

import org.apache.lucene.document.Document;

public abstract class AbstractCustomFieldIndexer {

    private final FieldVisibilityManager fieldVisibilityManager;
    private final CustomField customField;

    protected AbstractCustomFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField) {
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.customField = customField;
    }

    public String getDocumentFieldId() {
        return customField.getId();
    }

    /**
     * Writes the issue's values, searchable: the stand-in shows every field in every issue.
     */
    public void addIndex(Document document, Issue issue) {
        addDocumentFieldsSearchable(document, issue);
    }

    public abstract void addDocumentFieldsSearchable(Document document, Issue issue);

    public abstract void addDocumentFieldsNotSearchable(Document document, Issue issue);
}
