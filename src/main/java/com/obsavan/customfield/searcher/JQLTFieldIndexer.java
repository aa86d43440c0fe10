/*
 * Writes text tokens under this custom field's document id that describe an issue's relationships:
 * issue links per direction of each link type, remote links per relationship, subtasks, versions
 * and components. Most categories add a presence token plus the same token with the count
 * appended, so queries can match "has any" or an exact count. The searchable and non-searchable
 * entry points differ only in the Lucene index mode. Nothing is written when the licence check
 * fails.
 */
package com.obsavan.customfield.searcher;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;
import com.atlassian.jira.util.dbc.Assertions;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.obsavan.licence.LicenseUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

public class JQLTFieldIndexer extends AbstractCustomFieldIndexer {
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final IssueLinkManager issueLinkManager;
    private final CustomFieldManager customFieldManager;
    private final RemoteIssueLinkManager remoteIssueLinkManager;

    public JQLTFieldIndexer(FieldVisibilityManager fieldVisibilityManager, final CustomField customField,
                           final DoubleConverter doubleConverter,
                           final IssueLinkTypeManager issueLinkTypeManager,
                           final IssueLinkManager issueLinkManager,
                           final CustomFieldManager customFieldManager,
                           final RemoteIssueLinkManager remoteIssueLinkManager) {
        // Assertions.notNull throws at construction when the custom field is null.
        super(fieldVisibilityManager, Assertions.notNull("customField", customField));
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.issueLinkManager = issueLinkManager;
        this.customFieldManager = customFieldManager;
        this.remoteIssueLinkManager = remoteIssueLinkManager;
    }

    public void addDocumentFieldsSearchable(Document doc, Issue issue)
    {
        // NOT_ANALYZED_NO_NORMS keeps each token as one exact term, so "links2" only matches that
        // exact text.
        addIndexFields(doc, issue, Field.Index.NOT_ANALYZED_NO_NORMS);
    }

    public void addDocumentFieldsNotSearchable(Document doc, Issue issue)
    {
        // Field.Index.NO stores the tokens without indexing them, so they cannot be searched.
        addIndexFields(doc, issue, Field.Index.NO);
    }

    private void addIndexFields(Document doc, Issue issue, Field.Index index) {
        // With an invalid licence the document gets no tokens for this field, so no query on it
        // matches the issue.
        if(!LicenseUtils.isValid()) {
            return;
        }
        // Overriding security counts every linked issue, including ones the current user may not
        // be allowed to see.
        LinkCollection linkCollection = issueLinkManager.getLinkCollectionOverrideSecurity(issue);
        Collection relatedIssues = linkCollection.getAllIssues();
        if(relatedIssues != null && relatedIssues.size() > 0) {
            doc.add(new Field(getDocumentFieldId(), "links", Field.Store.YES, index));
            // For example, three linked issues give the tokens "links" and "links3".
            doc.add(new Field(getDocumentFieldId(), "links" + relatedIssues.size(), Field.Store.YES, index));

            // This per-type loop only runs when the issue has at least one link; an issue with no
            // links gets "links0" and no per-type zero tokens.
            Collection issueLinkTypes = issueLinkTypeManager.getIssueLinkTypes();
            for(Iterator it = issueLinkTypes.iterator(); it.hasNext();) {
                IssueLinkType linkType = (IssueLinkType) it.next();
                String inwardName = linkType.getInward();
                List inIssues = linkCollection.getInwardIssues(linkType.getName());
                if(inIssues != null && inIssues.size() > 0) {
                    // The token is the type's inward description text, e.g. "is blocked by" and,
                    // with two issues, "is blocked by2". A type whose inward and outward texts are
                    // equal writes both directions under the same text.
                    doc.add(new Field(getDocumentFieldId(), inwardName, Field.Store.YES, index));
                    doc.add(new Field(getDocumentFieldId(), inwardName + inIssues.size(), Field.Store.YES, index));
                } else {
                    // A link type with no issues in this direction still gets a zero-count token
                    // such as "is blocked by0".
                    doc.add(new Field(getDocumentFieldId(), inwardName + "0", Field.Store.YES, index));
                }
                String outwardName = linkType.getOutward();
                List outIssues = linkCollection.getOutwardIssues(linkType.getName());
                if(outIssues != null && outIssues.size() > 0) {
                    doc.add(new Field(getDocumentFieldId(), outwardName, Field.Store.YES, index));
                    doc.add(new Field(getDocumentFieldId(), outwardName + outIssues.size(), Field.Store.YES, index));
                } else {
                    doc.add(new Field(getDocumentFieldId(), outwardName + "0", Field.Store.YES, index));
                }
            }

        } else {
            doc.add(new Field(getDocumentFieldId(), "links0", Field.Store.YES, index));
        }

        // Unlike issue links, an issue without remote links gets no "remoteLinks0" token.
        Collection remotelinks = remoteIssueLinkManager.getRemoteIssueLinksForIssue(issue);
        if(remotelinks != null && remotelinks.size() > 0) {
            String prefix = "remoteLinks_";
            doc.add(new Field(getDocumentFieldId(), "remoteLinks", Field.Store.YES, index));
            doc.add(new Field(getDocumentFieldId(), "remoteLinks" + remotelinks.size(), Field.Store.YES, index));

            Map relationshipToLinkMap = new HashMap();
            for (Object remoteLinkObject : remotelinks) {
                RemoteIssueLink remotelink = (RemoteIssueLink) remoteLinkObject;
                // A null or empty relationship is grouped under "links to".
                String relationship = StringUtils.defaultIfEmpty(remotelink.getRelationship(), "links to");
                List existing = (List) relationshipToLinkMap.get(relationship);
                if (existing == null) {
                    existing = new ArrayList();
                }
                existing.add(remotelink);
                relationshipToLinkMap.put(relationship, existing);
                // Each remote link's URL is also written as a token of its own.
                doc.add(new Field(getDocumentFieldId(), remotelink.getUrl(), Field.Store.YES, index));
            }

            final Set<String> relationshipKeys = relationshipToLinkMap.keySet();
            for (String relationshipKey: relationshipKeys) {
                List links = (List) relationshipToLinkMap.get(relationshipKey);
                // For example, two links with relationship "mentioned in" give
                // "remoteLinks_mentioned in" and "remoteLinks_mentioned in2".
                doc.add(new Field(getDocumentFieldId(),
                prefix + relationshipKey, Field.Store.YES, index));
                doc.add(new Field(getDocumentFieldId(),
                prefix + relationshipKey + links.size(), Field.Store.YES, index));
            }
        }

        // Subtasks themselves get no subtask tokens at all, not even "subtasks0".
        if(!issue.isSubTask()) {
            Collection subTaskObjects = issue.getSubTaskObjects();
            if(subTaskObjects != null && subTaskObjects.size() > 0) {
                doc.add(new Field(getDocumentFieldId(), "subtasks", Field.Store.YES, index));
                doc.add(new Field(getDocumentFieldId(), "subtasks" + subTaskObjects.size(), Field.Store.YES, index));
                for(Iterator it = subTaskObjects.iterator(); it.hasNext();) {
                    Issue subtask = (Issue) it.next();
                    // One token per subtask with its issue type name, e.g. "subtasksBug"; two Bug
                    // subtasks write that term twice.
                    doc.add(new Field(getDocumentFieldId(), "subtasks" + subtask.getIssueTypeObject().getName(), Field.Store.YES, index));
                }
            } else {
                doc.add(new Field(getDocumentFieldId(), "subtasks0", Field.Store.YES, index));
            }
        }

        // Fix versions, affected versions and components write no zero-count token when empty.
        Collection fixVersions = issue.getFixVersions();
        if(fixVersions != null && fixVersions.size() > 0) {
            doc.add(new Field(getDocumentFieldId(), "versions", Field.Store.YES, index));
            doc.add(new Field(getDocumentFieldId(), "versions" + fixVersions.size(), Field.Store.YES, index));
        }

        Collection affectedVersions = issue.getAffectedVersions();
        if(affectedVersions != null && affectedVersions.size() > 0) {
            doc.add(new Field(getDocumentFieldId(), "affects", Field.Store.YES, index));
            doc.add(new Field(getDocumentFieldId(), "affects" + affectedVersions.size(), Field.Store.YES, index));
        }

        // Only custom fields whose type is VersionCFType are counted. Tokens combine "versions"
        // with the field id, e.g. "versionscustomfield_10100" and "versionscustomfield_101002" for
        // two versions.
        List versionCFs = customFieldManager.getCustomFieldObjects(issue);
        for(Iterator it = versionCFs.iterator(); it.hasNext();) {
            CustomField versionCF = (CustomField) it.next();
            if((versionCF.getCustomFieldType()) instanceof VersionCFType) {
                Object value = issue.getCustomFieldValue(versionCF);
                if(value != null) {
                    // A non-null value of a version custom field is cast to Collection so that its
                    // size can be counted.
                    Collection values = (Collection) value;
                    doc.add(new Field(getDocumentFieldId(), "versions" + versionCF.getId(), Field.Store.YES, index));
                    doc.add(new Field(getDocumentFieldId(), "versions" + versionCF.getId() + values.size(), Field.Store.YES, index));
                }
            }
        }

        Collection components = issue.getComponentObjects();
        if(components != null && components.size() > 0) {
            doc.add(new Field(getDocumentFieldId(), "components", Field.Store.YES, index));
            doc.add(new Field(getDocumentFieldId(), "components" + components.size(), Field.Store.YES, index));
        }
    }
}
