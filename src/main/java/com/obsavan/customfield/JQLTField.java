/*
 * Calculated number custom field whose value is 0.0 both when read from an issue and when parsed
 * from any string. Display turns the Double into text through the injected DoubleConverter.
 * Velocity parameters are the superclass's, unchanged with or without an issue.
 */
package com.obsavan.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

import java.util.Map;

public class JQLTField extends CalculatedCFType {


    private final DoubleConverter converter;

    public JQLTField(final DoubleConverter converter) {
        this.converter = converter;
    }

    @Override
    public Map getVelocityParameters(final Issue issue, final CustomField field, final FieldLayoutItem fieldLayoutItem) {
        final Map displayParams = super.getVelocityParameters(issue, field, fieldLayoutItem);
        if (issue == null) {
            return displayParams;
        }
        field.getRelevantConfig(issue);
        return displayParams;
    }

    public Object getSingularObjectFromString(final String string) {
        return Double.valueOf(0);
    }

    public String getStringFromSingularObject(final Object o) {
        // Anything other than a Double here fails with ClassCastException.
        return converter.getString((Double) o);
    }

    public Object getValueFromIssue(final CustomField field, final Issue issue) {
        return Double.valueOf(0);
    }

}
