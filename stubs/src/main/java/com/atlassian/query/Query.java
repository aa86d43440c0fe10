/*
 * Stand-in for the host (Jira's query model): a JQL query, its where clause (null for all issues).
 */
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

public class Query {

    private final Clause whereClause;

    public Query(Clause whereClause) {
        this.whereClause = whereClause;
    }

    public Clause getWhereClause() {
        return whereClause;
    }

    @Override
    public String toString() {
        return whereClause == null ? "" : whereClause.toString();
    }
}
