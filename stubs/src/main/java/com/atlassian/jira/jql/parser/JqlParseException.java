/*
 * Stand-in for the host (Jira): JQL text that does not parse.
 */
package com.atlassian.jira.jql.parser;

public class JqlParseException extends RuntimeException {

    public JqlParseException(String message) {
        super(message);
    }
}
