/*
 * Stand-in for the host (Jira): an entity a user viewed, from the userhistoryitem table.
 */
package com.atlassian.jira.user;

public class UserHistoryItem {

    private final String entityId;

    UserHistoryItem(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
