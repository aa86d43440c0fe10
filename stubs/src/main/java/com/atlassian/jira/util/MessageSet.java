/*
 * Stand-in for the host (Jira): the errors and warnings of a validation.
 */
package com.atlassian.jira.util;

import java.util.Set;

public interface MessageSet {

    void addErrorMessage(String message);

    void addWarningMessage(String message);

    void addMessageSet(MessageSet messageSet);

    boolean hasAnyErrors();

    Set<String> getErrorMessages();

    Set<String> getWarningMessages();
}
