/*
 * Stand-in for the host (Jira): the text custom field type; its value is the text in
 * customfieldvalue.stringvalue.
 */
package com.atlassian.jira.issue.customfields.impl;

public class GenericTextCFType extends AbstractSingleFieldType {

    public GenericTextCFType() {
        super("stringvalue");
    }
}
