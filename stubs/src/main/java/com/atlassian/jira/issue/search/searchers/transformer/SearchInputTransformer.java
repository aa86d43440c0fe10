/*
 * Stand-in for the host (Jira): turns search form input into clauses; a type only here, as the stand-in has no search form.
 */
package com.atlassian.jira.issue.search.searchers.transformer;

public interface SearchInputTransformer {
}
