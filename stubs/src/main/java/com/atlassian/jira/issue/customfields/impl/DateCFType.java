/*
 * Stand-in for the host (Jira): the date picker custom field type; its value is the date in
 * customfieldvalue.datevalue.
 */
package com.atlassian.jira.issue.customfields.impl;

public class DateCFType extends AbstractSingleFieldType {

    public DateCFType() {
        super("datevalue");
    }
}
