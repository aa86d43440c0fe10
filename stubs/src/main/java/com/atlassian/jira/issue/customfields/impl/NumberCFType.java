/*
 * Stand-in for the host (Jira): the number custom field type; its value is the number in
 * customfieldvalue.numbervalue.
 */
package com.atlassian.jira.issue.customfields.impl;

public class NumberCFType extends AbstractSingleFieldType {

    public NumberCFType() {
        super("numbervalue");
    }
}
