/*
 * Stand-in for the host (Jira): renders a searcher on the search form; a type only here, as the stand-in has no search form.
 */
package com.atlassian.jira.issue.search.searchers.renderer;

public interface SearchRenderer {
}
