/*
 * Stand-in for the host (Jira): builds a query, from nothing or on an existing query's where
 * clause; or a clause builder on a given clause.
 */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;

public class JqlQueryBuilder {

    private final JqlClauseBuilder where;

    private JqlQueryBuilder(Query query) {
        where = new JqlClauseBuilder(query == null ? null : query.getWhereClause());
    }

    public static JqlQueryBuilder newBuilder() {
        return new JqlQueryBuilder(null);
    }

    public static JqlQueryBuilder newBuilder(Query query) {
        return new JqlQueryBuilder(query);
    }

    public static JqlClauseBuilder newClauseBuilder(Clause clause) {
        return new JqlClauseBuilder(clause);
    }

    public JqlClauseBuilder where() {
        return where;
    }

    public Query buildQuery() {
        return new Query(where.getClause());
    }
}
