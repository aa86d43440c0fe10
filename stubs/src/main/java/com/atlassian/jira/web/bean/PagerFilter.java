/*
 * Stand-in for the host (Jira): the page of search results wanted; the stand-in gives them all.
 */
package com.atlassian.jira.web.bean;

public class PagerFilter {

    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter();
    }
}
