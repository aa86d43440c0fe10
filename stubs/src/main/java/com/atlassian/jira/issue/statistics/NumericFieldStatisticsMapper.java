/*
 * Stand-in for the host (Jira): sorts search results by a number field's index values; the
 * stand-in sorts by issue id, so it holds what it is given.
 */
package com.atlassian.jira.issue.statistics;

import com.atlassian.jira.issue.search.LuceneFieldSorter;

public class NumericFieldStatisticsMapper implements LuceneFieldSorter {

    private final String documentConstant;

    public NumericFieldStatisticsMapper(String documentConstant) {
        this.documentConstant = documentConstant;
    }
}
