/*
 * Stand-in for the host (Jira): resolves the operands of JQL clauses; the stand-in's search resolves them itself.
 */
package com.atlassian.jira.jql.operand;

public class JqlOperandResolver {
}
