/*
 * Stand-in for the host (Jira): the data types of JQL values.
 */
package com.atlassian.jira;

public class JiraDataTypes {

    /**
     * Only eight types here; Jira's class also has STATUS, PRIORITY and others.
     */
    public static final JiraDataType COMPONENT = new JiraDataType("component");
    public static final JiraDataType DATE = new JiraDataType("date");
    public static final JiraDataType GROUP = new JiraDataType("group");
    public static final JiraDataType ISSUE = new JiraDataType("issue");
    public static final JiraDataType NUMBER = new JiraDataType("number");
    public static final JiraDataType PROJECT = new JiraDataType("project");
    public static final JiraDataType USER = new JiraDataType("user");
    public static final JiraDataType VERSION = new JiraDataType("version");
}
