/*
 * Stand-in for the host (Jira): sorts search results by a field; a type only here, as the stand-in sorts by issue id.
 */
package com.atlassian.jira.issue.search;

public interface LuceneFieldSorter {
}
