/*
 * Stand-in for the host (Jira): errors and warnings kept in the order they are added.
 */
package com.atlassian.jira.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class MessageSetImpl implements MessageSet {

    private final Set<String> errors = new LinkedHashSet<String>();
    private final Set<String> warnings = new LinkedHashSet<String>();

    public void addErrorMessage(String message) {
        errors.add(message);
    }

    public void addWarningMessage(String message) {
        warnings.add(message);
    }

    public void addMessageSet(MessageSet messageSet) {
        errors.addAll(messageSet.getErrorMessages());
        warnings.addAll(messageSet.getWarningMessages());
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty();
    }

    public Set<String> getErrorMessages() {
        return errors;
    }

    public Set<String> getWarningMessages() {
        return warnings;
    }

    @Override
    public String toString() {
        return "errors " + errors + ", warnings " + warnings;
    }
}
