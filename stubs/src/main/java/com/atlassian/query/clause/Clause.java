/*
 * Stand-in for the host (Jira's query model): a clause of a JQL query; this class joins clauses
 * with AND, OR or NOT, and TerminalClause compares a field.
 */
package com.atlassian.query.clause;

import java.util.Arrays;
import java.util.List;

public class Clause {

    private final String name;
    private final List<Clause> clauses;

    public Clause(String name, Clause... clauses) {
        this.name = name;
        this.clauses = Arrays.asList(clauses);
    }

    /**
     * AND, OR or NOT; for a terminal clause, its field.
     */
    public String getName() {
        return name;
    }

    public List<Clause> getClauses() {
        return clauses;
    }

    @Override
    public String toString() {
        if (name.equals("NOT")) {
            return "NOT (" + clauses.get(0) + ")";
        }
        StringBuilder jql = new StringBuilder();
        for (Clause clause : clauses) {
            jql.append(jql.length() == 0 ? "" : " " + name + " ").append(clause instanceof TerminalClause ? clause : "(" + clause + ")");
        }
        return jql.toString();
    }
}
