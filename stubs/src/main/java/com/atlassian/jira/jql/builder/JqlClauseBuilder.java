/*
 * Stand-in for the host (Jira): adds clauses to a query's where clause, joined by AND; one value
 * gives field = value, more give field in (values).
 */
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;

import java.util.ArrayList;
import java.util.List;

public class JqlClauseBuilder {

    private Clause clause;

    JqlClauseBuilder(Clause clause) {
        this.clause = clause;
    }

    /**
     * Returns the builder unchanged, since every added clause is joined by AND anyway; in Jira,
     * and() sets how the next clause joins the query.
     */
    public JqlClauseBuilder and() {
        return this;
    }

    public JqlClauseBuilder project(Long... ids) {
        return add("project", (Object[]) ids);
    }

    public JqlClauseBuilder component(Long... ids) {
        return add("component", (Object[]) ids);
    }

    public JqlClauseBuilder component(String... names) {
        return add("component", (Object[]) names);
    }

    public JqlClauseBuilder fixVersion(Long... ids) {
        return add("fixVersion", (Object[]) ids);
    }

    public JqlClauseBuilder status(String... names) {
        return add("status", (Object[]) names);
    }

    public ConditionBuilder issue() {
        return new ConditionBuilder(this, "issue");
    }

    public ConditionBuilder fixVersion() {
        return new ConditionBuilder(this, "fixVersion");
    }

    public ConditionBuilder affectedVersion() {
        return new ConditionBuilder(this, "affectedVersion");
    }

    JqlClauseBuilder add(TerminalClause terminalClause) {
        clause = clause == null ? terminalClause : new Clause("AND", clause, terminalClause);
        return this;
    }

    private JqlClauseBuilder add(String field, Object... values) {
        List<String> texts = new ArrayList<String>();
        for (Object value : values) {
            texts.add(String.valueOf(value));
        }
        return add(texts.size() == 1 ? new TerminalClause(field, "=", texts.get(0)) : new TerminalClause(field, "in", texts));
    }

    public Query buildQuery() {
        return new Query(clause);
    }

    Clause getClause() {
        return clause;
    }
}
