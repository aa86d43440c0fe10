/*
 * Stand-in for the host (Jira): Jira's texts.
 */
package com.atlassian.jira.util;

public class I18nHelper {

    /**
     * Gives the texts of a user; a type only here.
     */
    public static class BeanFactory {
    }
}
