/*
 * Stand-in for the host (Jira): a saved filter, its query parsed from its JQL.
 */
package com.atlassian.jira.issue.search;

import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.query.Query;

public class SearchRequest {

    private final String jql;

    public SearchRequest(String jql) {
        this.jql = jql;
    }

    public Query getQuery() {
        return new JqlQueryParser().parseQuery(jql);
    }
}
