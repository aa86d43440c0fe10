/*
 * Stand-in for the host (Jira): sets of JQL operators.
 */
package com.atlassian.jira.jql.operator;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class OperatorClasses {

    public static final Set<String> EQUALITY_AND_RELATIONAL_WITH_EMPTY = Collections.unmodifiableSet(new LinkedHashSet<String>(
            Arrays.asList("=", "!=", "in", "not in", "<", "<=", ">", ">=", "is", "is not")));
}
