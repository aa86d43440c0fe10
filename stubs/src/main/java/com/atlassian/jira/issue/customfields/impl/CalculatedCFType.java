/*
 * Stand-in for the host (Jira): the base of custom field types whose value is calculated, not
 * entered.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

import java.util.HashMap;
import java.util.Map;

public abstract class CalculatedCFType implements CustomFieldType {

    /**
     * What the field's view is given: the issue, the field and its place in the layout.
     */
    public Map getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("issue", issue);
        parameters.put("field", field);
        parameters.put("fieldLayoutItem", fieldLayoutItem);
        return parameters;
    }

    public abstract Object getSingularObjectFromString(String string);

    public abstract String getStringFromSingularObject(Object singularObject);

    public abstract Object getValueFromIssue(CustomField field, Issue issue);
}
