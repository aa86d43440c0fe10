/*
 * Stand-in for the host (Jira): parses JQL text into a query: clauses of a field, an operator
 * (=, !=, <, <=, >, >=, ~, !~, in, not in, is, is not) and an operand (a value, a list, a function
 * call or EMPTY), joined by AND, OR, NOT and parentheses; an ORDER BY part is read and ignored.
 */
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JqlQueryParser {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*')|(!=|<=|>=|!~|[=<>~(),])|([^\\s\"'=!<>~(),]+))");

    public Query parseQuery(String jql) throws JqlParseException {
        return new Parser(jql).query();
    }

    private static class Parser {
        private final List<String> tokens = new ArrayList<String>();
        private final List<Boolean> quoted = new ArrayList<Boolean>();
        private int position;

        Parser(String jql) {
            Matcher matcher = TOKEN.matcher(jql);
            int end = 0;
            while (matcher.find() && matcher.start() == end) {
                end = matcher.end();
                String string = matcher.group(1);
                tokens.add(string == null ? matcher.group(matcher.group(2) != null ? 2 : 3)
                        : string.substring(1, string.length() - 1).replaceAll("\\\\(.)", "$1"));
                quoted.add(string != null);
            }
            if (!jql.substring(end).trim().isEmpty()) {
                throw new JqlParseException("Error in the JQL query: unexpected '" + jql.substring(end).trim() + "'.");
            }
        }

        Query query() {
            Clause where = atEnd() || isWord("order") ? null : or();
            if (isWord("order")) {
                position = tokens.size();
            }
            if (!atEnd()) {
                throw new JqlParseException("Error in the JQL query: unexpected '" + tokens.get(position) + "'.");
            }
            return new Query(where);
        }

        private Clause or() {
            Clause clause = and();
            // Only the words OR and AND join clauses; the || or | and && or & that Jira's JQL also
            // accepts are left unread here, so the query ends in an error.
            while (accept("or")) {
                clause = new Clause("OR", clause, and());
            }
            return clause;
        }

        private Clause and() {
            Clause clause = not();
            while (accept("and")) {
                clause = new Clause("AND", clause, not());
            }
            return clause;
        }

        private Clause not() {
            // Only the word NOT negates; Jira's JQL also takes ! for NOT, which this tokenizer
            // cannot read, so the constructor rejects it.
            if (accept("not")) {
                return new Clause("NOT", not());
            }
            if (accept("(")) {
                Clause clause = or();
                expect(")");
                return clause;
            }
            String field = value();
            String operator = next().toLowerCase();
            if (operator.equals("not") || operator.equals("is") && isWord("not")) {
                operator += " " + next().toLowerCase();
            }
            // Jira's history operators, such as WAS and CHANGED, are rejected here.
            if (!operator.matches("=|!=|<|<=|>|>=|~|!~|in|not in|is|is not")) {
                throw new JqlParseException("Error in the JQL query: '" + operator + "' is not an operator.");
            }
            return new TerminalClause(field, operator, operand());
        }

        private Object operand() {
            if (accept("empty") || accept("null")) {
                // EMPTY and NULL become a null operand, where Jira's parser gives an EmptyOperand.
                return null;
            }
            if (accept("(")) {
                return values();
            }
            String value = value();
            if (!quoted.get(position - 1) && accept("(")) {
                return new FunctionOperand(value, values());
            }
            return value;
        }

        private List<String> values() {
            List<String> values = new ArrayList<String>();
            while (!accept(")")) {
                if (!values.isEmpty()) {
                    expect(",");
                }
                values.add(value());
            }
            return values;
        }

        private String value() {
            String token = next();
            if (!quoted.get(position - 1) && token.matches("[=<>~(),]|!=|<=|>=|!~")) {
                throw new JqlParseException("Error in the JQL query: expected a value, not '" + token + "'.");
            }
            return token;
        }

        private String next() {
            if (atEnd()) {
                throw new JqlParseException("Error in the JQL query: the query ends too soon.");
            }
            return tokens.get(position++);
        }

        private boolean atEnd() {
            return position >= tokens.size();
        }

        private boolean isWord(String word) {
            return !atEnd() && !quoted.get(position) && tokens.get(position).equalsIgnoreCase(word);
        }

        private boolean accept(String word) {
            boolean found = isWord(word);
            if (found) {
                position++;
            }
            return found;
        }

        private void expect(String word) {
            if (!accept(word)) {
                throw new JqlParseException("Error in the JQL query: expected '" + word + "'.");
            }
        }
    }
}
